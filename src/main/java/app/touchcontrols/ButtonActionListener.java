/*
 * Handles clicks on the settings panel's buttons. The action id, fixed at construction, picks what
 * happens. Each action changes options or visibility through the panel it holds, then saves, asks
 * the host to reset its layout, or rebuilds the panel so its widgets show the current values.
 */
package app.touchcontrols;

import android.view.View;

/** Fired by the panel's buttons: keyboard, reset everything, done, edit layout, reset layout. */
public final class ButtonActionListener implements View.OnClickListener {
    public final int action;
    public final SettingsPanel panel;

    public ButtonActionListener(SettingsPanel panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                panel.host.pokeTouch();
                return;
            case 1: {
                // Sets every look, gyro, stick and control option to fixed defaults and swaps the
                // control list for a fresh default layout; showFps is not among the fields set
                // here.
                TouchConfig settings = panel.settings;
                settings.lookSensitivity = 1.0f;
                settings.lookVRatio = 0.9f;
                settings.lookSmooth = 8.0f;
                settings.lookMax = 8.0f;
                settings.lookAccel = 0.0f;
                settings.invertY = false;
                settings.lookMode = 0;
                settings.gyroMode = 0;
                settings.gyroSensitivity = 1.0f;
                settings.gyroInvertX = false;
                settings.gyroInvertY = false;
                settings.opacity = 0.55f;
                settings.scale = 1.0f;
                settings.floatingStick = false;
                settings.stickDead = 0.06f;
                settings.stickAntiDead = 0.2f;
                settings.stickZone = 0.42f;
                settings.autoSprint = false;
                settings.slide = false;
                settings.haptics = true;
                settings.palmDp = 0.0f;
                settings.hideWithPad = true;
                settings.edgeGuard = false;
                settings.menuStick = false;
                settings.sprintJump = false;
                settings.fitMenus = true;
                settings.items.clear();
                settings.items.addAll(TouchControl.defaultControls());
                // The restored values are saved first. applySettings then pushes them to the
                // overlay and look controller, and rebuild recreates the widgets, which would
                // otherwise still show the values they were built with.
                settings.save();
                panel.host.resetLayout();
                SettingsPanel.applySettings(panel);
                panel.rebuild();
                return;
            }
            case 2:
                // Done acts only while the panel is visible: it hides the panel, saves and redraws
                // the overlay. A click on a hidden panel does nothing.
                boolean isShowing = panel.getVisibility() == View.VISIBLE;
                if (isShowing) {
                    panel.setVisibility(View.GONE);
                    panel.settings.save();
                    panel.host.overlay.invalidate();
                    return;
                }
                return;
            case 3:
                // Close the panel and switch the overlay into edit mode.
                panel.setVisibility(View.GONE);
                // Unlike Done, this saves and enters edit mode whether or not the panel was
                // showing.
                panel.settings.save();
                panel.host.overlay.setEditMode(true);
                return;
            default:
                // Reset layout (action 4, and any unknown id) leaves the options alone and saves
                // nothing here; rebuild then makes the panel match the state resetLayout leaves.
                panel.host.resetLayout();
                panel.rebuild();
                return;
        }
    }
}
