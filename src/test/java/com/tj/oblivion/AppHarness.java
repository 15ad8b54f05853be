/*
 * Base for the activity tests: launch() starts OblivionActivity fully, with an intent that names a
 * temporary game folder and carries optional int extras. It keeps the controller, activity and
 * overlay in fields that every helper reads. touch, tap and fingers build MotionEvents and send
 * them straight to the overlay. They share downTime, so all events of one gesture carry the down
 * time of its ACTION_DOWN. x and y turn a control's fractional layout position into overlay
 * pixels, idle and advance run the main looper, and close ends the activity after each test.
 */
package com.tj.oblivion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.touchcontrols.TouchControl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts OblivionActivity as Android would, on a temporary game folder, and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * A new empty folder for each test, removed afterwards; it serves as the game folder, and its
     * port subfolder holds the log and the saved layout.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ActivityController<OblivionActivity> controller;
    OblivionActivity activity;
    TouchOverlay overlay;
    /**
     * Set only on ACTION_DOWN and reused by every later event; an event sent before any down
     * carries 0.
     */
    long downTime;

    File game() { return tmp.getRoot(); }

    File port(String name) { return new File(game(), "port/" + name); }

    /** Extras come in pairs: name, int value. */
    OblivionActivity launch(Object... extras) {
        // Native state lives on in this JVM: a new launch opens its own log and pad state.
        Native.loaded = false;
        Pad.lastButtons = -1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OblivionActivity.class)
                .putExtra("game", game().getPath());
        // Pairs are read by position, so launch("ui_touch", 0, "ui_fps", 1) adds two int extras; a
        // value that is not an Integer fails the cast, and an odd count runs past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        controller = Robolectric.buildActivity(OblivionActivity.class, intent).setup();
        activity = controller.get();
        overlay = activity.overlay;
        // Runs what startup posted to the main looper, so the first assertion sees it done.
        idle();
        return activity;
    }

    @After
    public void close() {
        // Null when a test failed before launching; otherwise the activity is ended in Android's
        // order.
        if (controller != null) controller.pause().stop().destroy();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Unlike idle, this moves the looper clock forward, so delayed tasks such as timed releases
     * get to run.
     */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    String log() throws Exception { return new String(Files.readAllBytes(port("plus_log.txt").toPath())); }

    /**
     * Layout positions are fractions, so x 0.5 on a 2340 px wide overlay is 1170 px.
     */
    float x(String id) { return overlay.layout.findItem(id).x * overlay.getWidth(); }

    float y(String id) { return overlay.layout.findItem(id).y * overlay.getHeight(); }

    /** One finger: ACTION_DOWN starts a gesture, ACTION_MOVE and ACTION_UP continue it. */
    boolean touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        boolean handled = overlay.dispatchTouchEvent(e);
        e.recycle();
        return handled;
    }

    void tap(String id) {
        touch(MotionEvent.ACTION_DOWN, x(id), y(id));
        touch(MotionEvent.ACTION_UP, x(id), y(id));
    }

    /** Several fingers; each point is {id, x, y, toolType}. The acting finger is at index. */
    void fingers(int action, int index, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) points[i][0];
            props[i].toolType = (int) points[i][3];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // The pointer index is packed into the action bits, so ACTION_POINTER_DOWN with index 1
        // marks the second point as the new finger.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), points.length, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
        overlay.dispatchTouchEvent(e);
        e.recycle();
    }

    TouchControl item(String id) { return overlay.layout.findItem(id); }
}
