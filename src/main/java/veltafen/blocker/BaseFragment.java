/*
 * Shared fragment base whose handleBackPress returns false, so MainActivity passes every back
 * press on to FragmentNavigator.
 */
package veltafen.blocker;

import android.support.v4.app.Fragment;
import android.util.Log;

public class BaseFragment extends Fragment {

    private static final String logTag = BaseFragment.class.getSimpleName();


    public boolean handleBackPress() {
        Log.e(logTag, "onBackPressed: ");
        return false;
    }


}
