package app.touchcontrols;

/** The owner a CheckBoxListener writes through; IntSettingListener is the one kind. */
public interface PanelRef {
}
