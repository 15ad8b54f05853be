/*
 * Checks a surface against a minimum size and, when either side is too small, hides it and
 * schedules ActionRunnable action 4 to show it again.
 */
package app.touchcontrols;

import android.graphics.Point;
import android.view.SurfaceView;
import android.view.View;

import org.libsdl.app.SDLSurface;

public final class SurfaceResizeRunnable implements Runnable {
    public final SurfaceView surface;
    public final Point minSize;

    public SurfaceResizeRunnable(SDLSurface surface, Point minSize) {
        this.surface = surface;
        this.minSize = minSize;
    }

    @Override
    public final void run() {
        // Any exception, including one from a null minSize, is swallowed, so a failed check leaves
        // the surface as it was.
        try {
            // Allows 4 px of slack per side: with minSize.y 1080, a height of 1076 passes and 1075
            // triggers.
            if (surface.getHeight() < minSize.y - 4 || surface.getWidth() < minSize.x - 4) {
                // The surface is hidden and shown again 120 ms later through action 4.
                surface.setVisibility(View.GONE);
                surface.postDelayed(new ActionRunnable(surface, 4), 120L);
            }
        } catch (Throwable unused) {
        }
    }
}
