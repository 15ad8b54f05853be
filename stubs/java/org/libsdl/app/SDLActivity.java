/*
 * Stand-in for SDL's Android glue (org.libsdl.app.SDLActivity), which no package registry
 * serves: only the members the app calls. It loads the native libraries, lays SDL's surface
 * out and runs the engine's main on its own thread; the natives are the stand-in engine's
 * (stubs/native/engine.c).
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** Set when a library of getLibraries() failed to load; nothing else is built then. */
    public boolean mBrokenLibraries;
    public RelativeLayout mLayout;
    public SDLSurface mSurface;
    public Thread mSDLThread;

    /** Loaded in this order, so a library comes after the ones it links against. */
    public String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    /** The arguments handed to the engine's main. */
    public String[] getArguments() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("SDL", "native library failed to load", e);
            mBrokenLibraries = true;
            return;
        }
        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
    }

    /** The engine's main starts when the activity is first resumed, once the app has set the game up. */
    @Override protected void onResume() {
        super.onResume();
        if (mBrokenLibraries || mSDLThread != null) return;
        final String[] arguments = getArguments();
        mSDLThread = new Thread(() -> nativeRunMain(arguments), "SDLThread");
        mSDLThread.start();
    }

    /** Ends the engine's main and waits for its thread. */
    @Override protected void onDestroy() {
        if (mSDLThread != null) {
            nativeQuit();
            try { mSDLThread.join(); } catch (InterruptedException ignored) {}
            mSDLThread = null;
        }
        super.onDestroy();
    }

    public static native void nativeRunMain(String[] arguments);
    public static native void nativeQuit();
    public static native void nativeSetenv(String name, String value);
    public static native void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                            float x, float y, float p);
    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
}
