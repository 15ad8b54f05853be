package com.tj.oblivion;

import java.io.File;

/**
 * JNI bridge to the native runtime. Every method is guarded: until init() has
 * succeeded, calls do nothing and getters return their fallback values.
 */
abstract class Native {

    /**
     * Handle returned by nInit on success; stays 0 when init failed or never ran.
     */
    public static int logHandle;

    public static boolean loaded;

    private static native int nInit(String logPath, int lbTouch);

    private static native float nFrameMs();

    private static native void nNote(String message);

    private static native void nPipeCacheSave();

    private static native void nLookPush(long timeMs, float dx, float dy);

    private static native void nLookConfig(int invertV, float degPerUnit, float touchToUnit, float smooth);

    private static native void nSetPaused(int paused);

    private static native long nLookIdleMs();

    private static native long nPresentCounts();

    /**
     * Synchronized and returns early once loaded, so native init succeeds at most once. A failure
     * of any kind, including a missing library, leaves loaded false, so a later call tries again.
     * A null installDir passes a null log path.
     */
    public static synchronized void init(String installDir) {
        if (loaded) return;
        try {
            String logPath = null;
            if (installDir != null) {
                // The native log goes into the game's port folder.
                File dir = new File(installDir, "port");
                // The result of mkdirs is ignored; the log path is passed even if the folder could
                // not be created.
                dir.mkdirs();
                logPath = new File(dir, "plus_log.txt").getAbsolutePath();
            }
            logHandle = nInit(logPath, 2);
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            logHandle = 0;
        }
    }

    /** Passes the look settings on to the native side. */
    public static void lookConfig(float accel, float precisionVRatio, boolean invertY) {
        if (!loaded) return;
        // The native argument order differs from this method's. The touch scale is fixed at
        // 1/3500, about 0.000286 units per touch unit.
        try { nLookConfig(invertY ? 1 : 0, accel, 1f / 3500f, precisionVRatio); }
        catch (Throwable ignored) {}
    }

    public static float getFrameMs() {
        if (!loaded) return 0;
        // Any Throwable, such as a link error for a missing symbol, maps to 0, so callers never
        // see the failure.
        try { return nFrameMs(); } catch (Throwable t) { return 0; }
    }

    public static void note(String s) {
        if (!loaded) return;
        try { nNote(s); } catch (Throwable ignored) {}
    }

    public static void pipeCacheSave() {
        if (!loaded) return;
        try { nPipeCacheSave(); } catch (Throwable ignored) {}
    }

    public static void setPaused(boolean v) {
        if (!loaded) return;
        try { nSetPaused(v ? 1 : 0); } catch (Throwable ignored) {}
    }

    /** Look idle time in ms as reported by the native side, or -1 when it is unavailable. */
    public static long lookIdleMs() {
        if (!loaded) return -1;
        try { return nLookIdleMs(); } catch (Throwable t) { return -1; }
    }

    /** Present counters from the native side, or 0 when it is unavailable. */
    public static long presentCounts() {
        if (!loaded) return 0L;
        try { return nPresentCounts(); } catch (Throwable t) { return 0L; }
    }

    /** Feed one look sample to the native side. */
    public static void lookPush(long timeMs, float dx, float dy) {
        if (!loaded) return;
        try { nLookPush(timeMs, dx, dy); } catch (Throwable ignored) {}
    }
}
