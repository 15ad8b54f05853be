package app.touchcontrols;

/** The owner a SliderListener writes through; IntSettingListener is the one kind. */
public interface PanelHolder {
}
