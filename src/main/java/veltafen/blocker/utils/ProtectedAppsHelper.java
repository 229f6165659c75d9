/*
 * Shows the prompt only where the package manager resolves the vendor's protected-apps activity;
 * elsewhere it returns without a word. The positive button then opens that activity with the same
 * intent that was resolved.
 */
package veltafen.blocker.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import veltafen.blocker.R;

/**
 * Huawei phones stop background apps that are not in their "protected apps" list, which would end
 * the blocking service. Where that screen exists, the user is asked to add the app there.
 */
public class ProtectedAppsHelper {

    private static final ComponentName PROTECTED_APPS = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");

    public static void showProtectedAppsPrompt(final Context context) {
        final Intent intent = new Intent().setComponent(PROTECTED_APPS);
        // When no installed activity matches the explicit component, resolving gives null and
        // nothing is shown.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return;
        }
        new AlertDialog.Builder(context, R.style.HuaweiAlertDialog)
                .setTitle(R.string.protected_apps)
                .setMessage(context.getString(R.string.app_name) + context.getString(R.string.protected_apps_text))
                .setPositiveButton(R.string.protected_apps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
