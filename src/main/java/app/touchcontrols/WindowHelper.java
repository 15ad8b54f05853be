package app.touchcontrols;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

/** Window and process helpers: setDecorFitsSystemWindows and WindowInsetsController. */
public abstract class WindowHelper {

    // There is no platform constant to mean "the last three".
    public static List<ApplicationExitInfo> getExitReasons(ActivityManager am) {
        // A null package means this app's own, pid 0 matches every process, and 3 keeps at most
        // the three most recent records.
        return am.getHistoricalProcessExitReasons(null, 0, 3);
    }

    /** Open content edge to edge so it can paint under the system bars. */
    public static void disableDecorFit(Window w) {
        // Needs API 30 or later, as does WindowInsetsController.
        w.setDecorFitsSystemWindows(false);
    }

    /** Transient bars, revealed by a swipe. */
    public static void setBarsBehavior(WindowInsetsController c) {
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

}
