/*
 * Stand-in for SDL's game surface (org.libsdl.app.SDLSurface): a plain SurfaceView, since the
 * stand-in engine renders nothing.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
