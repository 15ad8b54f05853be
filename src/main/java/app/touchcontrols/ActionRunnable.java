package app.touchcontrols;

import android.view.KeyEvent;
import android.view.SurfaceView;

import com.tj.oblivion.OblivionActivity;

/**
 * Posted work for the activity or its surface. Actions 0 and 3 reapply immersive mode, 1 and 2
 * enforce fullscreen.
 */
public final class ActionRunnable implements Runnable {
    public final int actionId;
    public final KeyEvent.Callback target;

    public ActionRunnable(KeyEvent.Callback target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void run() {
        int id = this.actionId;
        KeyEvent.Callback receiver = this.target;
        // Actions 0 to 3 need an OblivionActivity target and any other needs a SurfaceView, or the
        // cast throws ClassCastException.
        switch (id) {
            case 0:
                String str = OblivionActivity.driverDir;
                ((OblivionActivity) receiver).applyImmersive();
                return;
            case 1:
                String str2 = OblivionActivity.driverDir;
                ((OblivionActivity) receiver).checkWindow();
                return;
            case 2:
                String str3 = OblivionActivity.driverDir;
                ((OblivionActivity) receiver).checkWindow();
                return;
            case 3:
                String str4 = OblivionActivity.driverDir;
                ((OblivionActivity) receiver).applyImmersive();
                return;
            default:
                SurfaceView surfaceView = (SurfaceView) receiver;
                String str5 = OblivionActivity.driverDir;
                // 0 is View.VISIBLE; this undoes the hide done in SurfaceResizeRunnable.
                surfaceView.setVisibility(0);
                return;
        }
    }
}
