package app.touchcontrols;

import android.widget.CompoundButton;

/** checkbox listener: writes the checked state to the setting selected by the
 *  owner's kind and applies the change. */
public final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    public final PanelRef owner;
    public CheckBoxListener(final SettingPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {
        // The cast always holds, since the constructor only accepts a SettingPanel.
        SettingPanel panel = (SettingPanel) owner;
        int kind = panel.kind;
        SettingsStore store = panel.store;
        // Kinds 1, 2, 5 and 6 map to saved settings; every other kind toggles showMenu, which is
        // never saved.
        switch (kind) {
            case 1: { store.config.gyroInvertX = checked; SettingsStore.apply(store); break; }
            case 2: { store.config.gyroInvertY = checked; SettingsStore.apply(store); break; }
            case 5: { store.config.haptics     = checked; SettingsStore.apply(store); break; }
            case 6: { store.config.hideWithPad = checked; SettingsStore.apply(store); break; }
            default:{ store.config.showMenu    = checked; SettingsStore.apply(store); break; }
        }
    }
}
