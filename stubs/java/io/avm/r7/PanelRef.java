/*
 * Stand-in for the update-check service (io.avm.r7.PanelRef). There is no update server here:
 * it logs the installed version that it would have checked and reports no update.
 */
package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public final class PanelRef {
    public static void checkForUpdate(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        Log.i("PanelRef", activity.getPackageName() + " " + version + ": no update");
    }
}
