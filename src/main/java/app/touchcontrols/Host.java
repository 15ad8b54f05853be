package app.touchcontrols;

/** The activity a SettingsPanel belongs to (OblivionActivity). */
public interface Host {
}
