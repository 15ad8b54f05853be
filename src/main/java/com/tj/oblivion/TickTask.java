package com.tj.oblivion;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Overlay work posted to its main handler: 0 refreshes the FPS readout,
 * 1 refreshes the controls, anything else drives the blink pulse.
 */
public final class TickTask implements Runnable {
    public final int what;
    public final TouchOverlay view;

    public TickTask(TouchOverlay view, int what) {
        this.what = what;
        this.view = view;
    }

    @Override
    public void run() {
        TouchOverlay v = view;
        switch (what) {
            case 0: {
                // Frames per second from the change in Native's cumulative
                // counters since the previous tick.
                if (!v.fpsVisible) break;
                long word = Native.presentCounts();
                // presents sit in the high 32 bits and frames in the low 32.
                int presents = (int) (word >>> 32);
                int frames = (int) word;
                long now = SystemClock.uptimeMillis();
                // The first tick, with fpsLastTime still 0, only records the baseline counters.
                if (v.fpsLastTime != 0 && now > v.fpsLastTime) {
                    // The larger of the two counter deltas wins; 30 over 500 ms gives 60.
                    int fps = Math.round(Math.max(presents - v.fpsLastPresents,
                            frames - v.fpsLastFrames)
                            / ((now - v.fpsLastTime) / 1000f));
                    if (fps != v.fps) {
                        v.fps = fps;
                        v.invalidate();
                    }
                }
                v.fpsLastTime = now;
                v.fpsLastPresents = presents;
                v.fpsLastFrames = frames;
                // Reschedules itself only while the readout is visible; hiding it ends the chain.
                v.mainHandler.postDelayed(this, 500);
                break;
            }
            case 1: {
                v.updateControls();
                break;
            }
            default: {
                // pulseStart 0 means no pulse is running.
                if (v.pulseStart == 0) break;
                long elapsed = SystemClock.uptimeMillis() - v.pulseStart;
                Handler handler = v.mainHandler;
                if (elapsed < 700) {
                    // Toggle about every 1.5 game frames, clamped to 30–80 ms.
                    v.pulseFlag = !v.pulseFlag;
                    v.pushPadState();
                    float frame = Native.getFrameMs();
                    // A 16.7 ms frame gives 25, raised to 30; an unknown frame time uses 34,
                    // giving 51 ms.
                    handler.postDelayed(this, (long) Math.max(30, Math.min(80,
                            (frame > 0 ? frame : 34) * 1.5f)));
                } else if (elapsed < 950) {
                    v.pulseFlag = false;
                    v.pushPadState();
                    // The extra millisecond makes the next run land at or past 950 ms, so the
                    // final branch runs.
                    handler.postDelayed(this, 950 - elapsed + 1);
                } else {
                    v.pulseStart = 0;
                    v.pulseFlag = false;
                    v.pushPadState();
                }
            }
        }
    }
}
