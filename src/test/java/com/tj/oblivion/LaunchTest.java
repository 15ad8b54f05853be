/*
 * Checks OblivionActivity's start and lifecycle through AppHarness. It covers what a default
 * launch loads, builds and writes, and keyboard-only mode. It also checks the release and save on
 * pause, the restart on resume, the immersive flags after focus, and the capped rebuild of a game
 * surface narrower than the screen. Log checks read port/plus_log.txt, which another thread may
 * still be writing.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppHarness {
    @Test
    public void launchLoadsTheGameAndBuildsTheTouchUi() throws Exception {
        // Made before launch so that startup finds them; the log must then show DXVK_CONFIG_FILE
        // pointing at dxvk.conf, and LB_NOASYNC=1.
        port("save").mkdirs();
        Files.write(port("dxvk.conf").toPath(), new byte[0]);
        Files.write(port("save/noasync.txt").toPath(), new byte[0]);
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // A recorded earlier exit (pid 42, native crash, status 6), which last_exit.txt must
        // report along with the device RAM.
        shadowOf(am).addApplicationExitInfo("com.tj.oblivion", 42, ApplicationExitInfo.REASON_CRASH_NATIVE, 6);
        launch();
        assertTrue(Native.loaded);
        assertTrue(Pad.ready);
        assertArrayEquals(new String[] { game().getPath() }, activity.getArguments());
        assertSame(activity.mLayout, overlay.getParent());
        assertSame(activity.mLayout, activity.menu.getParent());
        assertEquals(View.GONE, activity.menu.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(new File(activity.getCacheDir(), "driver_tmp").isDirectory());
        String exits = new String(Files.readAllBytes(port("last_exit.txt").toPath()));
        assertTrue(exits, exits.contains(": reason CRASH_NATIVE status 6 importance"));
        assertTrue(exits.contains("device RAM "));
        // The argument line comes from another thread, so this waits up to 200 × 10 ms, 2 s, for
        // it.
        for (int i = 0; i < 200 && !log().contains("main: argument 1"); i++) Thread.sleep(10);
        String log = log();
        // A launch without extras first reports its own absolute log path and LB_TOUCH 2.
        assertTrue(log.startsWith("native init: log " + port("plus_log.txt").getAbsolutePath() + ", LB_TOUCH 2\n"));
        assertTrue(log.contains("SDL: setenv DXVK_CONFIG_FILE=" + port("dxvk.conf").getAbsolutePath()));
        assertTrue(log.contains("SDL: setenv LB_NOASYNC=1"));
        assertTrue(log.contains("main: argument 1: " + game().getPath()));
    }

    @Test
    public void keyboardModeOffersOnlyTheKeyboardControl() throws Exception {
        // ui_fps 1 is asked for, yet the readout stays off in keyboard mode.
        launch("ui_touch", 0, "ui_fps", 1);
        assertTrue(overlay.keyboardMode);
        assertFalse(overlay.fpsVisible);
        // Only kbd answers: a touch on A is not handled and presses nothing, while kbd sends a
        // touch down for device 4242, finger 77.
        assertFalse(touch(MotionEvent.ACTION_DOWN, x("a"), y("a")));
        assertEquals(0, Pad.buttons);
        assertTrue(touch(MotionEvent.ACTION_DOWN, x("kbd"), y("kbd")));
        assertTrue(log().contains("SDL: touch device 4242 finger 77 action 0"));
    }

    @Test
    public void pauseReleasesAndSavesAndResumeRestarts() throws Exception {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        assertEquals(0x1000, Pad.buttons);
        // Kept to check that resume starts a new look thread numbered one higher.
        int session = activity.lookController.threadSessionId;
        // Paused with A still held: the buttons drop to zero and the look thread stops. The log
        // gains the cache and touch notes and ends with an all-zero pad line.
        controller.pause();
        assertEquals(0, Pad.buttons);
        assertFalse(activity.lookController.running);
        String log = log();
        assertTrue(log.contains("dxvk: pipeline cache"));
        assertTrue(log.contains("note: touch: 1 presses (taps held "));
        assertTrue(log.trim().endsWith("pad: buttons 0x0 left 0,0 right 0,0 triggers 0,0"));
        assertTrue(port("touch.xml").isFile());
        assertEquals(0, overlay.pressCount);
        controller.resume();
        assertTrue(activity.lookController.running);
        assertEquals(session + 1, activity.lookController.threadSessionId);
        assertFalse(overlay.inputLocked);
        tap("a");
        assertEquals(0x1000, Pad.buttons);
    }

    @Test
    public void focusPassesCheckTheWindowAndKeepItImmersive() throws Exception {
        launch();
        View decor = activity.getWindow().getDecorView();
        // The flags are cleared so that the focus pass must set them again.
        decor.setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // 1300 ms covers the delayed window check, which logs the screen and surface sizes before
        // re-asserting fullscreen.
        advance(1300);
        String log = log();
        assertTrue(log.contains("note: screen 2340x1080"));
        assertTrue(log.contains("game surface 2340x1080 at 0,0"));
        assertTrue(log.contains("(covers the screen)\nnote: re-asserting fullscreen"));
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Test
    public void shortSurfaceIsRebuiltAtMostTwice() throws Exception {
        launch();
        activity.mSurface.setLayoutParams(new RelativeLayout.LayoutParams(1000, 1080));
        idle();
        controller.windowFocusChanged(true);
        advance(1300);
        assertTrue(log().contains("game surface 1000x1080 at 0,0"));
        assertTrue(log().contains("(short: rebuilding)"));
        // The rebuild hides the surface 200 ms later and shows it again 150 ms after that.
        assertEquals(1, activity.recoverAttempts);
        advance(200);
        assertEquals(View.GONE, activity.mSurface.getVisibility());
        advance(150);
        assertEquals(View.VISIBLE, activity.mSurface.getVisibility());
        advance(3000);
        // Another focus pass after the first rebuild makes the second attempt.
        controller.windowFocusChanged(true);
        advance(4000);
        assertEquals(2, activity.recoverAttempts);
    }
}
