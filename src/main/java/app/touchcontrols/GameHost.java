package app.touchcontrols;

/** The activity a TouchOverlay belongs to (OblivionActivity). */
public interface GameHost {
}
