/*
 * Reacts to the right-hand look choice: it stores the index as lookMode, shows the swipe-only
 * options group for index 0 and hides it otherwise, then reapplies all settings.
 */
package app.touchcontrols;

import android.view.View;
import android.widget.LinearLayout;

public final class LookModeListener implements IndexCallback {
    public final SettingsPanel panel;
    public final LinearLayout layout;

    public LookModeListener(SettingsPanel panel, LinearLayout layout) {
        this.panel = panel;
        this.layout = layout;
    }

    @Override
    public final void onIndexChanged(int selectedIndex) {
        // Any index other than 0 hides the group, not only 1.
        panel.settings.lookMode = selectedIndex;
        // Hide the whole look drag panel if using the right stick instead
        int visibility = selectedIndex == 0 ? View.VISIBLE : View.GONE;
        layout.setVisibility(visibility);
        SettingsPanel.applySettings(panel);
    }
}
