/*
 * Keeps a singleton history of BaseFragment screens and puts each pushed or popped screen into the
 * content frame of the attached MainActivity through the support FragmentManager. The activity
 * must call attach before navigating. Every show, pop and handleBack call does nothing while no
 * activity is attached or after it has been collected. The fragments list is the history: show
 * adds the new screen after committing it, and pop puts an older entry back in the frame before
 * dropping the newer ones. trimStack shortens the history after drawer navigation.
 */
package veltafen.blocker;

import android.os.Build;
import android.support.v4.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import veltafen.blocker.utils.UiUtils;

public class FragmentNavigator {
    private final String logTag = FragmentNavigator.class.getSimpleName();

    public static int interstitialsShown = 0;

    /**
     * Navigation history, oldest first; the last entry is the fragment most recently placed in the
     * frame. MainActivity also clears this list directly.
     */
    public ArrayList<BaseFragment> fragments = new ArrayList<>();

    private static FragmentNavigator instance;
    /**
     * Weak so the singleton, which outlives any one activity, does not keep a destroyed
     * MainActivity reachable.
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * handleBack ignores back presses while this is nonzero.
     */
    private AtomicInteger busyCount = new AtomicInteger();


    private FragmentNavigator() {
    }


    /**
     * Creates the single instance lazily on the first call.
     */
    public static FragmentNavigator getInstance() {
        if (instance == null) {
            instance = new FragmentNavigator();
        }
        return instance;
    }


    public void attach(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }


    public void push(BaseFragment fragment) {
        show(fragment, null, false, 0, 0);
    }


    public void pushWithTransition(BaseFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            show(fragment, null, false, R.anim.fragment_in, R.anim.fragment_out_half_translate);
        } else {
            show(fragment, null, false, R.anim.fragment_in, R.anim.fragment_out_full_translate);
        }
    }


    /**
     * With replaceTop, the current top entry leaves the history before the new fragment is added,
     * so going back skips it. Animations apply only when both ids are positive, and then the fixed
     * in/out pair for the platform level is used rather than the ids passed in.
     */
    public void show(BaseFragment fragment, String tag, boolean replaceTop, int animIn, int animOut) {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (activityRef.get().getCurrentFocus() != null)
            UiUtils.hideKeyboard(activityRef.get().getCurrentFocus());

        BaseFragment currentFragment = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);


        FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();

        if (replaceTop && currentFragment != null) {
            fragments.remove(fragments.size() - 1);
        }

        if (animIn > 0 && animOut > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out_half_translate);
            } else {
                transaction.setCustomAnimations(R.anim.fragment_in, R.anim.fragment_out_full_translate);
            }
        }

        // replace removes whatever sits in the content frame; only the fragments list, not a
        // FragmentManager back stack, remembers what came before.
        transaction.replace(activityRef.get().getContentFrame().getId(), fragment, tag);
        transaction.commit();
        fragments.add(fragment);
    }


    public void pop(int count) {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (activityRef.get().getCurrentFocus() != null)
            UiUtils.hideKeyboard(activityRef.get().getCurrentFocus());


        // Picks the entry count places below the top; e.g. history [A,B,C] with count 1 gives
        // index 3-1-1=1, so B. count must be smaller than the history size, or get throws.
        BaseFragment previousFragment = fragments.get(fragments.size() - count - 1);


        FragmentTransaction transaction = activityRef.get().getSupportFragmentManager().beginTransaction();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transaction.setCustomAnimations(R.anim.fragment_pop_in_half_translate, R.anim.fragment_pop_out);
        } else {
            transaction.setCustomAnimations(R.anim.fragment_pop_in_full_translate, R.anim.fragment_pop_out);
        }

        // Reuses the fragment object kept in history, together with the tag it was first committed
        // with.
        transaction.replace(activityRef.get().getContentFrame().getId(), previousFragment, previousFragment.getTag());
        transaction.commit();


        // History is trimmed only after the commit is queued, so the entry shown above stays on
        // top.
        for (int i = 0; i < count; i++) {
            fragments.remove(fragments.size() - 1);
        }

    }


    public void popOne() {
        pop(1);
    }


    public void handleBack() {
        if (activityRef == null || activityRef.get() == null)
            return;

        if (busyCount.intValue() != 0) {
            return;
        }


        // With one entry left, back finishes the activity instead of leaving an empty frame; an
        // empty history ignores the press.
        if (fragments.size() == 1) {
            fragments.clear();
            activityRef.get().finish();
        } else if (!fragments.isEmpty()) {
            popOne();
        }

    }


    /**
     * Keeps only the first and last entries, e.g. [A,B,C,D] becomes [A,D]; if both have the same
     * class the first is dropped too, leaving [D].
     */
    public void trimStack() {

        int i = fragments.size();
        while (i-- > 2) {
            fragments.remove(1);
        }

        if (fragments.size() == 2) {
            if (fragments.get(0).getClass().equals(fragments.get(1).getClass())) {
                fragments.remove(0);
            }
        }
    }

}
