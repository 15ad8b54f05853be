/*
 * Checks the settings card and the layout editor as a player would use them. The card opens from
 * the gear control, and widgets are found by their label text and driven by clicks, taps and
 * spinner selections. Each test then checks TouchConfig fields, prefs, overlay state and the JSON
 * stored in port/touch.xml. One editor test ends and relaunches the activity to show that moved
 * and added controls survive.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.touchcontrols.TouchConfig;
import app.touchcontrols.TouchControl;

import java.nio.file.Files;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

public class SettingsCardTest extends AppHarness {
    /** Opens the card with the gear button, as a player would. */
    void openCard() {
        tap("gear");
        idle();
    }

    /** The button or checkbox with this text, or the slider or spinner under this label. */
    View widget(String label) {
        // Breadth-first from the card; the first TextView in that order whose text starts with
        // label wins, so a shorter label can match a longer one.
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(activity.menu);
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
            else if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) {
                // The labelled widget is taken to be the second child of the label's parent.
                // Buttons, checkboxes included, are returned themselves. A label with neither a
                // slider nor a spinner beside it is passed over.
                View next = ((ViewGroup) v.getParent()).getChildAt(1);
                if (v instanceof Button) return v;
                if (next instanceof SeekBar || next instanceof Spinner) return next;
            }
        }
        throw new AssertionError(label);
    }

    /** A player's tap on a slider at this fraction of its track. */
    void slide(String label, float fraction) {
        SeekBar bar = (SeekBar) widget(label);
        // Track positions skip the padding: fraction 0.5 on a 600 px bar with 30 px on each side
        // lands at 30 + 0.5 × 540 = 300.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time, which moves the slider there.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
    }

    String saved() throws Exception { return new String(Files.readAllBytes(port("touch.xml").toPath()), "UTF-8"); }

    /** The stored layout entry of this control, or null. */
    JSONObject stored(String id) throws Exception {
        // The file holds JSON despite its name; layout entries sit in the layout_v1 array and are
        // matched by id.
        JSONArray layout = new JSONObject(saved()).getJSONArray("layout_v1");
        for (int i = 0; i < layout.length(); i++)
            if (layout.getJSONObject(i).getString("id").equals(id)) return layout.getJSONObject(i);
        return null;
    }

    @Test
    public void cardControlsWriteAndApplyTheirSettings() throws Exception {
        launch();
        openCard();
        assertEquals(View.VISIBLE, activity.menu.getVisibility());
        slide("Opacity", 1f);
        assertEquals(1f, activity.settings.opacity, 0.01f);
        // Half the track gives about 0.707, so sensitivity does not follow the slider linearly.
        slide("Look sensitivity", 0.5f);
        assertEquals(0.707f, activity.settings.lookSensitivity, 0.02f);
        widget("Invert gyro left/right").performClick();
        assertTrue(activity.settings.gyroInvertX);
        ((Spinner) widget("Gyro aim")).setSelection(2);
        // idle lets the spinner selection reach the card before the check.
        idle();
        assertEquals(2, activity.settings.gyroMode);
        widget("Show FPS counter").performClick();
        assertTrue(overlay.fpsVisible);
        assertTrue(activity.prefs.getBoolean("fps", false));
        // Done closes the card and saves, with opacity written as the integer 1.
        widget("Done").performClick();
        assertEquals(View.GONE, activity.menu.getVisibility());
        assertTrue(saved().contains("\"gyroMode\":2,\"gyroSens\":1,\"gyroInvX\":true"));
        assertTrue(saved().contains("\"opacity\":1,"));
    }

    @Test
    public void resetEverythingRestoresEveryDefault() throws Exception {
        launch();
        TouchConfig s = activity.settings;
        // Every setting is moved off its default, A is moved and a blank control is added, so the
        // reset must undo each kind of change.
        s.lookSensitivity = s.lookVRatio = s.lookSmooth = s.lookMax = s.lookAccel = s.gyroSensitivity = 3f;
        s.opacity = s.scale = s.stickDead = s.stickAntiDead = s.stickZone = s.palmDp = 0.3f;
        s.lookMode = s.gyroMode = 1;
        s.invertY = s.gyroInvertX = s.gyroInvertY = s.floatingStick = s.autoSprint = s.slide = true;
        s.edgeGuard = s.menuStick = s.sprintJump = true;
        s.haptics = s.hideWithPad = s.fitMenus = false;
        item("a").x = 0.1f;
        s.items.add(new TouchControl());
        openCard();
        widget("Reset everything").performClick();
        // A config built in a new empty folder saves the defaults; the reset file must match it
        // byte for byte, and the overlay must point at the new stick item.
        TouchConfig fresh = new TouchConfig(tmp.newFolder().getPath());
        fresh.save();
        assertEquals(new String(Files.readAllBytes(fresh.file.toPath()), "UTF-8"), saved());
        assertSame(s.findItem("stick"), overlay.stickControl);
    }

    @Test
    public void lookModeHidesTheSwipeSlidersAndBackClosesTheCard() throws Exception {
        launch();
        openCard();
        ((Spinner) widget("Right-hand look")).setSelection(1);
        idle();
        assertEquals(1, activity.settings.lookMode);
        // Look mode 1 hides the group two levels above the smoothing slider.
        assertEquals(View.GONE, ((View) widget("Smoothing").getParent().getParent()).getVisibility());
        slide("Size (all controls)", 0f);
        assertEquals(0.5f, activity.settings.scale, 0.01f);
        // Back closes the card on key up, not on key down, and closing saves lookMode under the
        // key lookMode3.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.menu.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.menu.getVisibility());
        assertTrue(saved().contains("\"lookMode3\":1,") && saved().contains("\"scale\":0.5,"));
    }

    @Test
    public void layoutButtonsEditResetAndType() throws Exception {
        launch();
        item("a").x = 0.1f;
        openCard();
        widget("Reset layout").performClick();
        // Reset layout puts A back at 0.742 and leaves the card open.
        assertEquals(0.742f, item("a").x, 0);
        assertEquals(View.VISIBLE, activity.menu.getVisibility());
        widget("On-screen keyboard").performClick();
        assertTrue(log().contains("SDL: touch device 4242 finger 77 action 1"));
        // Edit layout closes the card, enters the editor and pauses the game, which is logged as
        // paused 1.
        widget("Edit layout").performClick();
        assertEquals(View.GONE, activity.menu.getVisibility());
        assertTrue(overlay.editMode);
        assertTrue(log().contains("paused 1"));
    }

    void tapAt(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void layoutEditorMovesControlsAndAddsHotkeysThatLast() throws Exception {
        launch();
        openCard();
        widget("Edit layout").performClick();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        // A drag of 234 px to the left moves A from 0.742 to 0.642, a tenth of a 2340 px wide
        // overlay, and presses nothing.
        touch(MotionEvent.ACTION_MOVE, x("a") - 234, y("a"));
        touch(MotionEvent.ACTION_UP, x("a"), y("a"));
        assertEquals(0.642f, item("a").x, 0.001f);
        assertEquals(0, Pad.buttons);
        // Lays out the editor's buttons so that addRect has a position before it is tapped;
        // layoutHotkeyDialog does the same for the slots.
        overlay.layoutButtons();
        tapAt(overlay.addRect.centerX(), overlay.addRect.centerY());
        assertTrue(overlay.hotkeyDialogOpen);
        overlay.layoutHotkeyDialog();
        tapAt(overlay.hotkeySlots[0].centerX(), overlay.hotkeySlots[0].centerY());
        assertFalse(overlay.hotkeyDialogOpen);
        // The first slot gives the new control hk1 the key code 8.
        assertEquals(8, item("hk1").keyCode);
        tapAt(overlay.doneRect.centerX(), overlay.doneRect.centerY());
        assertFalse(overlay.editMode);
        assertTrue(log().contains("paused 0"));
        // Ended and relaunched, so the moved A and hk1 must come back from the saved file.
        controller.pause().stop().destroy();
        launch();
        assertEquals(0.642f, item("a").x, 0.001f);
        tap("hk1");
        assertTrue(log().contains("SDL: key down 8"));
    }

    @Test
    public void editorPinchesTogglesAndDeletesControls() throws Exception {
        launch();
        overlay.layout.items.add(TouchControl.fromJson(new JSONObject(
                "{\"id\":\"hk2\",\"t\":2,\"k\":9,\"cu\":1,\"x\":0.5,\"y\":0.6,\"d\":60}")));
        overlay.setEditMode(true);
        float[] a = { 0, x("a"), y("a"), MotionEvent.TOOL_TYPE_FINGER };
        fingers(MotionEvent.ACTION_DOWN, 0, a);
        // The second finger's distance from the first grows from 100 to 150 px, a factor of 1.5,
        // and A's diameter is expected to be 90 afterwards.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, a, new float[] { 1, x("a") + 100, y("a"), 1 });
        fingers(MotionEvent.ACTION_MOVE, 0, a, new float[] { 1, x("a") + 150, y("a"), 1 });
        assertEquals(90f, item("a").diameter, 0.01f);
        fingers(MotionEvent.ACTION_POINTER_UP, 1, a, new float[] { 1, x("a") + 150, y("a"), 1 });
        fingers(MotionEvent.ACTION_UP, 0, a);
        // A tap on a built-in control flips its visibility; the badge deletes a custom one.
        tapAt(x("b"), y("b"));
        assertFalse(item("b").visible);
        float r = overlay.getControlRadius(item("hk2"));
        // A tap 0.6 radius left of and below hk2's centre hits its delete badge.
        tapAt(x("hk2") - 0.6f * r, y("hk2") + 0.6f * r);
        assertNull(item("hk2"));
        tapAt(x("fps"), y("fps"));
        assertTrue(overlay.fpsVisible);
        assertTrue(activity.prefs.getBoolean("fps", false));
        // Back leaves the editor and saves: b is stored as hidden, and hk2 is gone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(overlay.editMode);
        assertFalse(stored("b").getBoolean("v"));
        assertNull(stored("hk2"));
        // The card shows the editor's choice, and a change on it keeps the readout.
        openCard();
        assertTrue(((CheckBox) widget("Show FPS counter")).isChecked());
        slide("Opacity", 1f);
        assertTrue(overlay.fpsVisible);
        assertTrue(activity.prefs.getBoolean("fps", false));
    }

    @Test
    public void fpsCounterShowsTheGameFrameRate() throws Exception {
        launch("ui_fps", 1);
        // Half a second passes in real time and on the looper before the rate is read; a rate from
        // 40 to 90 is accepted.
        Thread.sleep(500);
        advance(500);
        assertTrue("fps " + overlay.fps, overlay.fps >= 40 && overlay.fps <= 90);
        // The editor pauses the game: no new frames.
        overlay.setEditMode(true);
        Thread.sleep(100);
        advance(500);
        Thread.sleep(500);
        advance(500);
        // With the game paused by the editor, the rate falls to 0; hiding the readout sets it to
        // -1, and later looper time leaves it there.
        assertEquals(0, overlay.fps);
        overlay.setFpsVisible(false);
        assertEquals(-1, overlay.fps);
        advance(1000);
        assertEquals(-1, overlay.fps);
    }
}
