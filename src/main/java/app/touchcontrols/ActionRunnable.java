/*
 * Runs one of a fixed set of deferred actions on a stored target, such as the one
 * SurfaceResizeRunnable posts. Ids 0 and 3 reapply immersive mode on the activity, ids 1 and 2
 * re-check its window, and any other id makes a SurfaceView visible.
 */
package app.touchcontrols;

import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.tj.oblivion.OblivionActivity;

public final class ActionRunnable implements Runnable {
    public final int actionId;
    public final KeyEvent.Callback target;

    public ActionRunnable(KeyEvent.Callback target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target is cast according to the id, so ids 0 to 3 need an activity and any other id
        // needs a SurfaceView, or the cast throws ClassCastException.
        switch (actionId) {
            case 0:
                ((OblivionActivity) target).applyImmersive();
                return;
            case 1:
                ((OblivionActivity) target).checkWindow();
                return;
            case 2:
                ((OblivionActivity) target).checkWindow();
                return;
            case 3:
                ((OblivionActivity) target).applyImmersive();
                return;
            default:
                // This undoes the hide done in SurfaceResizeRunnable.
                ((SurfaceView) target).setVisibility(View.VISIBLE);
                return;
        }
    }
}
