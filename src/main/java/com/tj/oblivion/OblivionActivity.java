package com.tj.oblivion;

import app.touchcontrols.ActionRunnable;
import app.touchcontrols.SettingsPanel;
import app.touchcontrols.SurfaceResizeRunnable;
import app.touchcontrols.SystemBars;
import app.touchcontrols.TouchConfig;
import app.touchcontrols.TouchControl;
import app.touchcontrols.WindowHelper;

import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public class OblivionActivity extends SDLActivity {

    /**
     * Static, so it survives activity recreation within the process; it is written only while
     * still null.
     */
    public static volatile String driverDir;

    /**
     * SDL loads these in array order, so a library must come after the ones it links against.
     */
    @Override public String[] getLibraries() {
        return new String[] {
            "SDL2",
            "dxvk_d3d9",
            "main"
        };
    }

    /**
     * The game path is the only argument; with no "game" extra the native side gets none.
     */
    @Override public String[] getArguments() {
        String gameDir = getIntent().getStringExtra("game");
        return gameDir == null ? new String[0] : new String[] { gameDir };
    }

    public SharedPreferences prefs;

    // Our touch UI, built around SDL's own surface (see setupUi()).
    public TouchOverlay overlay;
    public GyroStickController lookController;
    public TouchConfig settings;
    public SettingsPanel menu;

    // Set once checkWindow() has shown and re-hidden the bars; later passes only
    // repeat that while the navigation bar is visible.
    public boolean fullscreenApplied;

    // Caps the recovery so a window that refuses to cover the screen doesn't turn
    // into a rebuild loop.
    public int recoverAttempts;

    /**
     * Order matters here. Os.setenv runs before super.onCreate loads the native libraries, so they
     * see those variables from the start. SDLActivity.nativeSetenv is itself a native call, so it
     * can only run after super.onCreate.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Record why the previous session ended, plus the device's memory state, in the port folder.
        if (Build.VERSION.SDK_INT >= 30) try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<android.app.ApplicationExitInfo> exits = WindowHelper.getExitReasons(am);
            String gameDir0 = getIntent().getStringExtra("game");
            java.io.File diag = gameDir0 != null ? new java.io.File(gameDir0, "port") : null;
            if (diag != null) diag.mkdirs();
            // FileWriter truncates, so each launch with recorded exits replaces the file. With no
            // exits, or no game path, the previous file is left as it was.
            if (!exits.isEmpty() && diag != null)
                try (java.io.FileWriter fw = new java.io.FileWriter(
                        new java.io.File(diag, "last_exit.txt"))) {
                    for (android.app.ApplicationExitInfo e : exits) {
                        String reason;
                        switch (e.getReason()) {
                            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
                                reason = "LOW_MEMORY"; break;
                            case android.app.ApplicationExitInfo.REASON_ANR:
                                reason = "ANR"; break;
                            case android.app.ApplicationExitInfo.REASON_CRASH:
                                reason = "CRASH_JAVA"; break;
                            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
                                reason = "CRASH_NATIVE"; break;
                            case android.app.ApplicationExitInfo.REASON_SIGNALED:
                                reason = "SIGNALED"; break;
                            case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
                                reason = "USER_REQUESTED"; break;
                            case android.app.ApplicationExitInfo.REASON_EXIT_SELF:
                                reason = "EXIT_SELF"; break;
                            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                                reason = "EXCESSIVE_RESOURCE_USAGE"; break;
                            case android.app.ApplicationExitInfo.REASON_OTHER:
                                reason = "OTHER"; break;
                            default: reason = "code " + e.getReason();
                        }
                        // PSS and RSS are in kB, so /1024 gives MB: 524288 kB is written as 512MB.
                        fw.write(new java.util.Date(e.getTimestamp()) + ": reason " + reason +
                                " status " + e.getStatus() + " importance " + e.getImportance() +
                                " pss " + (e.getPss() / 1024) + "MB rss " + (e.getRss() / 1024) +
                                "MB desc " + e.getDescription() + "\n");
                    }
                    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // MemoryInfo values are in bytes; 3221225472 / 1048576 is written as 3072MB.
                    fw.write("device RAM " + (mi.totalMem / 1048576) + "MB, available now " +
                            (mi.availMem / 1048576) + "MB, low-memory threshold " +
                            (mi.threshold / 1048576) + "MB\n");
                } catch (Exception ignored) {}
        } catch (Exception ignored) {}
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);

        // Driver, hook and cache locations for the native side, exported before SDL starts.
        String driverDirExtra = getIntent().getStringExtra("driver_dir");
        String driverLib = getIntent().getStringExtra("driver_lib");
        // Only the first launch in this process records the driver directory.
        if (driverDir == null) driverDir = driverDirExtra == null ? "" : driverDirExtra;
        try {
            // A missing extra becomes an empty string rather than an unset variable. Overwrite is
            // true, so values from an earlier launch in this process are replaced.
            Os.setenv("LB_DRIVER_DIR", driverDirExtra != null ? driverDirExtra : "", true);
            Os.setenv("LB_DRIVER_LIB", driverLib != null ? driverLib : "", true);
            // LB_HOOK_DIR and LB_DRIVER_TMP end with '/', LB_PIPECACHE_DIR does not; keep each
            // form as it is.
            Os.setenv("LB_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
            java.io.File tmpDir = new java.io.File(getCacheDir(), "driver_tmp");
            tmpDir.mkdirs();
            Os.setenv("LB_DRIVER_TMP", tmpDir.getPath() + "/", true);
            java.io.File cacheDir = new java.io.File(getFilesDir(), "shadercache");
            cacheDir.mkdirs();
            Os.setenv("LB_PIPECACHE_DIR", cacheDir.getPath(), true);
        } catch (Exception ignored) {}
        try {
            // Lay out into the display cutout, keep the screen on and go fullscreen.
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30; older devices get
            // SHORT_EDGES.
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Applied before SDL builds its layout. It is applied again on resume, on focus gain
            // and during surface recovery.
            applyImmersive();
        } catch (Throwable ignored) {}

        super.onCreate(savedInstanceState);
        // Without loaded libraries or SDL's layout there is nothing to attach the overlay to, so
        // native init and the UI are skipped.
        if (mBrokenLibraries || mLayout == null) return;
        // A null "game" extra means no native log file.
        Native.init(getIntent().getStringExtra("game"));
        // Per-game DXVK config, if the port has one: point dxvk at it.
        try {
            String gameDir = getIntent().getStringExtra("game");
            if (gameDir != null) {
                java.io.File portCfg = new java.io.File(gameDir, "port/dxvk.conf");
                if (portCfg.isFile()) SDLActivity.nativeSetenv("DXVK_CONFIG_FILE", portCfg.getAbsolutePath());
                // The file port/save/noasync.txt switches on LB_NOASYNC.
                if (new java.io.File(gameDir, "port/save/noasync.txt").isFile())
                    SDLActivity.nativeSetenv("LB_NOASYNC", "1");
            }
        } catch (Throwable ignored) {}
        // The on-screen controls are drawn over SDL's own surface; ui_touch 0 turns them off.
        setupUi(getIntent().getIntExtra("ui_touch", 1) == 0);
    }

    /**
     * Build the on-screen controls and the settings panel on top of the layout SDL
     * provides, carrying over settings from the old touch preferences on first use.
     */
    public final void setupUi(boolean keyboardMode) {
        // Without keyboard mode the touch buttons need the pad bridge; warn if it failed to load.
        boolean padReady = keyboardMode || Pad.checkAvailable();

        settings = new TouchConfig(getIntent().getStringExtra("game"));

        // First launch on the new touch scheme: carry over what the user set up under the old
        // one (its flat SharedPreferences) instead of silently reverting them to defaults.
        // Runs only when this game has no layout file yet.
        SharedPreferences legacy = getSharedPreferences("touch", MODE_PRIVATE);
        // Migration needs a known layout file path that does not exist yet. A null settings.file
        // skips it.
        if (legacy != null && settings.file != null && !settings.file.isFile()) {
            java.util.Map<String, ?> m = null;
            try { m = legacy.getAll(); } catch (Exception ignored) {}
            // Runs only when the old preferences hold layout_v1 or lookSens. Each missing key
            // keeps the current value. Keys such as lookSmooth3 and lookMode3 differ from the
            // field names; keep them as they are.
            if (m != null && !m.isEmpty() && (m.containsKey("layout_v1") || m.containsKey("lookSens"))) {
                settings.lookSensitivity = TouchConfig.getFloat(m, "lookSens", settings.lookSensitivity);
                settings.lookVRatio = TouchConfig.getFloat(m, "lookVRatio", settings.lookVRatio);
                settings.lookSmooth = TouchConfig.getFloat(m, "lookSmooth3", settings.lookSmooth);
                settings.lookMax = TouchConfig.getFloat(m, "lookMax", settings.lookMax);
                settings.lookAccel = TouchConfig.getFloat(m, "lookAccel", settings.lookAccel);
                settings.invertY = TouchConfig.getBoolean(m, "invertY", settings.invertY);
                Object lookMode = m.get("lookMode3");
                // Read straight from the map, so only a numeric stored value applies; anything
                // else keeps the current mode.
                settings.lookMode = lookMode instanceof Number ? ((Number) lookMode).intValue() : settings.lookMode;
                Object gyroMode = m.get("gyroMode");
                settings.gyroMode = gyroMode instanceof Number ? ((Number) gyroMode).intValue() : settings.gyroMode;
                settings.gyroSensitivity = TouchConfig.getFloat(m, "gyroSens", settings.gyroSensitivity);
                settings.gyroInvertX = TouchConfig.getBoolean(m, "gyroInvX", settings.gyroInvertX);
                settings.gyroInvertY = TouchConfig.getBoolean(m, "gyroInvY", settings.gyroInvertY);
                settings.opacity = TouchConfig.getFloat(m, "opacity", settings.opacity);
                settings.scale = TouchConfig.getFloat(m, "scale", settings.scale);
                settings.floatingStick = TouchConfig.getBoolean(m, "floatingStick", settings.floatingStick);
                settings.stickDead = TouchConfig.getFloat(m, "stickDead", settings.stickDead);
                settings.stickAntiDead = TouchConfig.getFloat(m, "stickAntiDead", settings.stickAntiDead);
                settings.stickZone = TouchConfig.getFloat(m, "stickZone", settings.stickZone);
                settings.autoSprint = TouchConfig.getBoolean(m, "autoSprint", settings.autoSprint);
                settings.slide = TouchConfig.getBoolean(m, "slide", settings.slide);
                settings.haptics = TouchConfig.getBoolean(m, "haptics", settings.haptics);
                settings.palmDp = TouchConfig.getFloat(m, "palmDp", settings.palmDp);
                settings.hideWithPad = TouchConfig.getBoolean(m, "hideWithPad", settings.hideWithPad);
                settings.edgeGuard = TouchConfig.getBoolean(m, "edgeGuard", settings.edgeGuard);
                settings.menuStick = TouchConfig.getBoolean(m, "menuStick", settings.menuStick);
                settings.sprintJump = TouchConfig.getBoolean(m, "sprintJump", settings.sprintJump);
                settings.fitMenus = TouchConfig.getBoolean(m, "fitMenus", settings.fitMenus);
                Object lj = m.get("layout_v1");
                if (lj instanceof String) {
                    try {
                        // layout_v1 is a JSON array of objects keyed by "id". Non-objects and
                        // unknown ids are skipped. A parse error abandons the layout part only;
                        // the scalar settings above are still saved.
                        JSONArray arr = new JSONArray((String) lj);
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            TouchControl c = settings.findItem(o.optString("id"));
                            if (c != null) c.applyJson(o);
                        }
                    } catch (Exception ignored) {}
                }
                settings.save();
            }
        }

        // The launch config can override the profile for this launch (look mode/gyro/fps overlay).
        settings.lookMode = getIntent().getIntExtra("ui_lookmode", settings.lookMode);
        settings.gyroMode = getIntent().getIntExtra("ui_gyro", settings.gyroMode);
        settings.showFps = getIntent().getIntExtra("ui_fps", 0) == 1;
        lookController = new GyroStickController(this, settings);
        overlay = new TouchOverlay(this, settings, lookController, this);
        overlay.keyboardMode = keyboardMode;
        overlay.invalidate();
        // The FPS display shows only with touch controls, never in keyboard mode.
        boolean fpsShown = settings.showFps && !keyboardMode;
        overlay.setFpsVisible(fpsShown);
        // The settings panel uses the device's default theme.
        android.view.ContextThemeWrapper themed = new android.view.ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
        menu = new SettingsPanel(themed, settings, this);
        RelativeLayout.LayoutParams fill = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // RelativeLayout draws children in the order they were added, so the settings panel, added
        // second, sits above the overlay.
        mLayout.addView(overlay, fill);
        mLayout.addView(menu, new RelativeLayout.LayoutParams(fill));

        // Runs only after the overlay exists.
        lookController.applySettings();
        if (!padReady)
            Toast.makeText(this, "Touch buttons unavailable (pad bridge failed to load).", Toast.LENGTH_LONG).show();
    }

    /** BACK leaves edit mode or closes the settings panel instead of backgrounding the game. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // overlay is null when setupUi never ran, and BACK then passes through. Both DOWN and UP
        // are consumed so the system never sees half a pair, but only UP acts.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && overlay != null
                && (menu.getVisibility() == View.VISIBLE || overlay.editMode)) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (overlay.editMode) {
                    overlay.setEditMode(false);
                    settings.save();
                } else if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.GONE);
                    menu.settings.save();
                    menu.host.overlay.invalidate();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * The pipeline cache is saved even when setupUi never ran.
     */
    @Override public void onPause() {
        // Save the pipeline cache.
        Native.pipeCacheSave();
        // The overlay and controller exist only after setupUi() ran; a pause that
        // lands before it has nothing to stop.
        if (overlay != null) {
            // Log this session's touch statistics, then reset them.
            Native.note("touch: " + overlay.pressCount + " presses (taps held " +
                TouchOverlay.feedbackDuration() + " ms), " + overlay.strayTapCount +
                " near-misses, " + overlay.palmCount + " palms ignored, " +
                overlay.cancelCount + " cancelled gestures, menu joystick " + overlay.cursorCount +
                ", sprint-jumps " + overlay.jumpAssistCount);
            // Counters reset after logging, so each note covers one foreground session.
            overlay.jumpAssistCount = 0;
            overlay.cursorCount = 0;
            overlay.cancelCount = 0;
            overlay.palmCount = 0;
            overlay.strayTapCount = 0;
            overlay.pressCount = 0;
            // While paused the overlay isn't receiving touches, so a finger held at the
            // transition must not still be "pressing" a button on resume.
            overlay.inputLocked = true;
            overlay.resetAllTouches();
            if (overlay.inputManager != null)
                overlay.inputManager.unregisterInputDeviceListener(overlay);
            // The FPS task is stopped here; onResume posts it again when the display is visible.
            overlay.mainHandler.removeCallbacks(overlay.fpsTask);
            // Stop the look thread and the gyro sensor.
            synchronized (lookController.lock) {
                // Cleared under the lock, and notify wakes a thread waiting on that lock so it
                // sees running false.
                lookController.running = false;
                lookController.lock.notify();
            }
            lookController.setSensorEnabled(false);
            // Release every synthesized gamepad button/stick/trigger so nothing is stuck pressed.
            // lastButtons = -1 makes push() send the all-zero state.
            synchronized (Pad.class) {
                // Synchronizing on Pad.class shares the lock with Pad's static synchronized
                // methods, so setRight cannot interleave with this reset.
                Pad.buttons = Pad.leftX = Pad.leftY = Pad.rightX = Pad.rightY = Pad.triggerL = Pad.triggerR = 0;
                // Nothing is sent if Pad.ready is false.
                Pad.lastButtons = -1;
                Pad.push();
            }
            settings.save();
        }
        // super.onPause runs last, after the state above is saved.
        super.onPause();
    }

    /**
     * Logs the screen, window and game-surface geometry. Re-shows and re-hides the
     * bars on the first pass and whenever the navigation bar is visible, and rebuilds
     * the layout (at most twice) when the game surface falls short of the screen.
     */
    public final void checkWindow() {
        // Runs only with a surface and window focus. Any failure is dropped, since this is
        // diagnostic and recovery only.
        try {
            if (mSurface != null && hasWindowFocus()) {
                View decor = getWindow().getDecorView();
                Point screen = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(screen);
                int width = mSurface.getWidth();
                int height = mSurface.getHeight();
                int[] location = new int[2];
                // Example on a 2400x1080 screen: a surface at 0,0 that is 2340 wide ends at 2340,
                // which is below 2396, so it is short; 2398 wide would not be. A zero-sized
                // surface never counts as short.
                mSurface.getLocationOnScreen(location);
                // Short: the surface ends more than 4 px before the screen's right or bottom edge.
                boolean shortSurface = width > 0 && height > 0
                        && (location[0] + width < screen.x - 4 || location[1] + height < screen.y - 4);
                int sdk = Build.VERSION.SDK_INT;
                boolean navBarVisible = false;
                String bars = "";
                // Bar visibility is read only on API 30+. Below that navBarVisible stays false, so
                // only the first pass re-asserts fullscreen.
                if (sdk >= 30 && decor.getRootWindowInsets() != null) {
                    WindowInsets insets = decor.getRootWindowInsets();
                    navBarVisible = insets.isVisible(WindowInsets.Type.navigationBars());
                    Insets navSize = insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                    bars = ", nav bar " + (navBarVisible ? "SHOWN" : "hidden") + " (size "
                            + navSize.left + "/" + navSize.top + "/" + navSize.right + "/" + navSize.bottom
                            + "), status bar "
                            + (insets.isVisible(WindowInsets.Type.statusBars()) ? "SHOWN" : "hidden");
                }
                String display = "";
                // Display details are best-effort; a failure only shortens the log line.
                try {
                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                    Display.Mode mode = defaultDisplay.getMode();
                    display = ", display #" + defaultDisplay.getDisplayId() + " physical "
                            + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight();
                    if (sdk >= 30) {
                        Rect max = getWindowManager().getMaximumWindowMetrics().getBounds();
                        Rect current = getWindowManager().getCurrentWindowMetrics().getBounds();
                        display = display + ", max window " + max.width() + "x" + max.height()
                                + ", current window " + current.toShortString();
                    }
                    if (isInMultiWindowMode()) display = display + ", MULTI-WINDOW";
                } catch (Throwable ignored) {}
                Native.note("screen " + screen.x + "x" + screen.y + display
                        + ", window " + decor.getWidth() + "x" + decor.getHeight()
                        + ", game surface " + width + "x" + height + " at " + location[0] + "," + location[1]
                        + bars + ", ui flags 0x" + Integer.toHexString(decor.getSystemUiVisibility())
                        + (shortSurface ? " (short: rebuilding)" : " (covers the screen)"));
                // The flag is set first, so later passes repeat this only while the navigation bar
                // shows. The bars are shown here, and the delayed ActionRunnable follows 200 ms
                // later.
                if (!fullscreenApplied || navBarVisible) {
                    fullscreenApplied = true;
                    Native.note("re-asserting fullscreen (bars shown, then hidden again)");
                    if (Build.VERSION.SDK_INT >= 30 && decor.getWindowInsetsController() != null) {
                        decor.getWindowInsetsController()
                                .show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    decor.postDelayed(new ActionRunnable(this, 3), 200);
                }
                // At most two rebuilds while recoverAttempts is below 2; each attempt waits 250 ms
                // before resizing the surface.
                if (shortSurface && recoverAttempts < 2) {
                    recoverAttempts++;
                    applyImmersive();
                    decor.requestLayout();
                    if (mLayout != null) mLayout.requestLayout();
                    // The resize uses the screen size measured in this pass.
                    decor.postDelayed(new SurfaceResizeRunnable(mSurface, screen), 250);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Called repeatedly, including before SDL has built its layout, so it must stay idempotent.
     * Errors are dropped. It sets both the API 30 insets controller and the legacy system UI
     * flags.
     */
    public final void applyImmersive() {
        try {
            View decor = getWindow().getDecorView();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // A colour of 0 is fully transparent ARGB.
            getWindow().setNavigationBarColor(0);
            getWindow().setStatusBarColor(0);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 29) {
                // Turn off the contrast scrims the system may draw behind the bars.
                SystemBars.disableNavBarContrast(getWindow());
                SystemBars.disableStatusBarContrast(getWindow());
            }
            getWindow().setNavigationBarDividerColor(0);
            if (sdk >= 30) {
                // Draw behind the system bars and hide them.
                WindowHelper.disableDecorFit(getWindow());
                WindowInsetsController iic = decor.getWindowInsetsController();
                if (iic != null) {
                    iic.hide(android.view.WindowInsets.Type.systemBars());
                    WindowHelper.setBarsBehavior(iic);
                }
            }
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Throwable ignored) {}
    }

    /**
     * Clears and refills the same list, so anything holding settings.items sees the defaults.
     */
    public final void resetLayout() {
        settings.items.clear();
        settings.items.addAll(TouchControl.defaultControls());
        // Back to the default opacity and scale.
        settings.opacity = 0.55f; settings.scale = 1f;
        settings.save();
        // The previous stick reference pointed into the cleared items, so it is looked up again.
        overlay.stickControl = overlay.layout.findItem("stick");
        overlay.invalidate();
        overlay.resetControlStates();
    }

    @Override public void onResume() {
        super.onResume();
        applyImmersive();
        if (overlay != null) {
            overlay.inputLocked = false;
            overlay.resetAllTouches();
            // With a null handler, callbacks arrive on the calling thread's looper.
            if (overlay.inputManager != null)
                overlay.inputManager.registerInputDeviceListener(overlay, null);
            // The pad can have changed while we were away: re-derive the pad state now.
            overlay.refreshGamepadState();
            // Removing before posting keeps at most one FPS task queued across repeated resumes.
            overlay.mainHandler.removeCallbacks(overlay.fpsTask);
            overlay.fpsLastTime = 0;
            if (overlay.fpsVisible) overlay.mainHandler.post(overlay.fpsTask);
            lookController.applySettings();
            synchronized (lookController.lock) {
                // The look thread is still running: nothing more to start.
                if (lookController.running) return;
                lookController.running = true;
                // A fresh session: zero the state left over from the last one.
                lookController.threadSessionId++;
                lookController.velY = 0;
                lookController.velX = 0;
                lookController.accY = 0;
                lookController.accX = 0;
            }
            // Started outside the lock; running was already set to true inside it.
            new Thread(lookController, "SkyLook").start();
            // The gyro runs only when gyroMode is non-zero.
            lookController.setSensorEnabled(lookController.settings.gyroMode != 0 && lookController.running);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersive();
            View v = getWindow().getDecorView();
            // Follow-up passes once the window has had time to settle.
            v.postDelayed(new ActionRunnable(this, 0), 500);
            v.postDelayed(new ActionRunnable(this, 1), 1200);
            v.postDelayed(new ActionRunnable(this, 2), 3500);
        }
    }

    /** Sends a synthetic tap (down, then up) near the top centre of the screen. */
    public final void pokeTouch() {
        try {
            // onNativeTouch takes x and y as fractions of the surface. On a 1080-tall surface, ty
            // 0.07 is about 76 px from the top.
            int id = 4242, finger = 77; float tx = 0.5f, ty = 0.07f;
            onNativeTouch(id, finger, MotionEvent.ACTION_DOWN, tx, ty, 1.0f);
            onNativeTouch(id, finger, MotionEvent.ACTION_UP, tx, ty, 0.0f);
        } catch (Throwable ignored) {}
    }
}
