/*
 * Stores each reported index as the gyro mode, then pushes the settings to the overlay and look
 * controller through SettingsPanel.applySettings.
 */
package app.touchcontrols;

public final class IntSettingListener implements IndexCallback {
    public final int kind;
    public final SettingsPanel panel;

    public IntSettingListener(SettingsPanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void onIndexChanged(int selectedIndex) {
        panel.settings.gyroMode = selectedIndex;
        SettingsPanel.applySettings(panel);
    }
}
