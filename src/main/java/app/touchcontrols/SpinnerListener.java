package app.touchcontrols;

import android.view.View;
import android.widget.AdapterView;

/** spinner listener: forwards the selected index to the callback.
 *  the first onItemSelected call (fired when the spinner is set up) is ignored. */
public final class SpinnerListener implements AdapterView.OnItemSelectedListener {
    public final IndexCallback callback;
    public boolean ignoreFirst;
    public SpinnerListener(final IndexCallback callback) {
        this.callback = callback;
        ignoreFirst = true;
    }

    @Override
    public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
        // The first call is consumed whatever its source, so the callback never sees the initial
        // selection.
        if (ignoreFirst) { ignoreFirst = false; return; }
        callback.onIndexChanged(pos);
    }

    @Override public void onNothingSelected(AdapterView<?> p) {}
}
