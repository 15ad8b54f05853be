package app.touchcontrols;

/** receives a selected index */
public interface IndexCallback {
    /**
     * Receives the selected position; SpinnerListener skips the first selection.
     */
    void onIndexChanged(int idx);
}
