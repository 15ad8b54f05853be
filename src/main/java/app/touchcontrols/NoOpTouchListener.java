/*
 * Touch listener that never consumes an event; returning false leaves the view's own touch
 * handling, such as scrolling, in effect.
 */
package app.touchcontrols;

import android.view.MotionEvent;
import android.view.View;

public final class NoOpTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
