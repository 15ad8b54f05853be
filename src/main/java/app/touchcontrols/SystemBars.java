/*
 * Static wrappers for platform calls that turn off navigation and status bar contrast enforcement
 * on a window, and that build the predefined tick vibration effect.
 */
package app.touchcontrols;

import android.os.VibrationEffect;
import android.view.Window;

/** System bar contrast and vibration helpers. */
public abstract class SystemBars {

    public static void disableNavBarContrast(Window w) { w.setNavigationBarContrastEnforced(false); }
    public static void disableStatusBarContrast(Window w) { w.setStatusBarContrastEnforced(false); }

    public static VibrationEffect tickEffect() {
        return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
    }

}
