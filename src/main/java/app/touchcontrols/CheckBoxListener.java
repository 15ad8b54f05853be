package app.touchcontrols;

import android.widget.CompoundButton;

/** checkbox listener: writes the checked state to the setting selected by the
 *  owner's kind and applies the change. */
public final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    public final IntSettingListener owner;
    public CheckBoxListener(final IntSettingListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
        SettingsPanel store = owner.panel;
        // Kinds 1, 2, 5 and 6 map to saved settings; every other kind toggles showFps, which is
        // never saved.
        switch (owner.kind) {
            case 1: { store.settings.gyroInvertX = checked; SettingsPanel.applySettings(store); break; }
            case 2: { store.settings.gyroInvertY = checked; SettingsPanel.applySettings(store); break; }
            case 5: { store.settings.haptics     = checked; SettingsPanel.applySettings(store); break; }
            case 6: { store.settings.hideWithPad = checked; SettingsPanel.applySettings(store); break; }
            default:{ store.settings.showFps     = checked; SettingsPanel.applySettings(store); break; }
        }
    }
}
