package com.tj.oblivion;

/** Emulated controller state handed to native code. push() sends the current
 *  state; it only crosses JNI when something actually changed. */
abstract class Pad {

    public static boolean ready;

    public static int buttons;

    /**
     * Sent exactly as set; no clamping happens here.
     */
    public static int leftX, leftY, rightX, rightY, triggerL, triggerR;

    // Last-pushed state, compared raw so an unchanged state is not sent again.
    public static int lastButtons = -1, lastLeftX, lastLeftY, lastRightX, lastRightY,
            lastTriggerL, lastTriggerR;

    /** Send the current emulated-controller state out over JNI. */
    public static void push() {
        // Not synchronized itself. Callers hold the Pad.class lock, as setRight and onPause do, so
        // the snapshot and the send stay consistent.
        if (!ready) return;
        if (buttons == lastButtons && leftX == lastLeftX && leftY == lastLeftY &&
                rightX == lastRightX && rightY == lastRightY &&
                triggerL == lastTriggerL && triggerR == lastTriggerR) return;
        // The snapshot is taken before nSet, so a failed send is not retried. Instead ready turns
        // false and blocks pushes until checkAvailable succeeds.
        lastButtons = buttons;
        lastLeftX = leftX; lastLeftY = leftY; lastRightX = rightX; lastRightY = rightY;
        lastTriggerL = triggerL; lastTriggerR = triggerR;
        try { nSet(buttons, leftX, leftY, rightX, rightY, triggerL, triggerR); }
        catch (Throwable t) { ready = false; }
    }

    /** Report whether the native pad bridge answers with version 1 or later. */
    public static synchronized boolean checkAvailable() {
        // Once ready, the bridge is not queried again.
        if (ready) return true;
        try { ready = nVersion() >= 1; } catch (Throwable t) { ready = false; }
        return ready;
    }

    public static synchronized void setRight(int x, int y) {
        rightX = x; rightY = y;
        push();
    }

    private static native int nVersion();

    private static native void nSet(int buttonFlags, int lx, int ly, int rx, int ry,
                                    int ltrig, int rtrig);
}
