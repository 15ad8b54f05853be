/*
 * Checks how overlay touches become gamepad state in Pad: buttons, toggles, triggers, sticks,
 * sprint assists, hotkeys, action controls and hiding. A quick tap is held for a minimum time and
 * then released from the main looper, so tests advance it 200 ms before checking a release. The
 * tests expect mask 0x1000 for A, 0x4000 for X, 0x8000 for Y, and 0x100 for LB and sprint.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

public class PadTest extends AppHarness {
    /**
     * Kept as floats because fingers takes each point as a float array.
     */
    static final float FINGER = MotionEvent.TOOL_TYPE_FINGER, PALM = MotionEvent.TOOL_TYPE_PALM;

    @Test
    public void heldButtonReachesTheGameUntilReleasePlusMinimumHold() throws Exception {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        // Still held after 500 ms, and reported in the pad log line.
        advance(500);
        assertEquals(0x1000, Pad.buttons);
        assertTrue(log().contains("pad: buttons 0x1000 left 0,0 right 0,0 triggers 0,0"));
        touch(MotionEvent.ACTION_UP, x("a"), y("a"));
        assertEquals(0, Pad.buttons);
        // A quick tap is held for the minimum time, then released.
        tap("a");
        assertEquals(0x1000, Pad.buttons);
        advance(200);
        assertEquals(0, Pad.buttons);
        assertTrue(log().trim().endsWith("pad: buttons 0x0 left 0,0 right 0,0 triggers 0,0"));
    }

    @Test
    public void toggleLatchesAndTriggersDriveTheirAxis() {
        launch();
        // LB latches on the first tap and unlatches on the second, each checked after the 200 ms
        // hold.
        tap("lb");
        advance(200);
        assertEquals(0x100, Pad.buttons);
        tap("lb");
        advance(200);
        assertEquals(0, Pad.buttons);
        touch(MotionEvent.ACTION_DOWN, x("rt"), y("rt"));
        // Holding RT sets the right trigger to the full 255 and leaves the left one at 0.
        assertEquals(255, Pad.triggerR);
        assertEquals(0, Pad.triggerL);
        touch(MotionEvent.ACTION_UP, x("rt"), y("rt"));
        advance(200);
        assertEquals(0, Pad.triggerR);
    }

    @Test
    public void slidingMovesThePressOnlyWhenSlideIsOn() {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        // With slide off, the press stays on A when the finger moves onto X; with slide on, the
        // same move presses X instead.
        touch(MotionEvent.ACTION_MOVE, x("x"), y("x"));
        advance(200);
        assertEquals(0x1000, Pad.buttons);
        touch(MotionEvent.ACTION_UP, x("x"), y("x"));
        overlay.layout.slide = true;
        touch(MotionEvent.ACTION_DOWN, x("a"), y("a"));
        touch(MotionEvent.ACTION_MOVE, x("x"), y("x"));
        advance(200);
        assertEquals(0x4000, Pad.buttons);
    }

    @Test
    public void palmsAndNearMissesPressNothingButAreCounted() throws Exception {
        launch();
        // A palm-type touch on A presses nothing and is counted as a palm.
        fingers(MotionEvent.ACTION_DOWN, 0, new float[] { 0, x("a"), y("a"), PALM });
        assertEquals(0, Pad.buttons);
        assertEquals(1, overlay.palmCount);
        fingers(MotionEvent.ACTION_UP, 0, new float[] { 0, x("a"), y("a"), PALM });
        // 140 px right of A: outside its hit circle, inside the near-miss ring.
        touch(MotionEvent.ACTION_DOWN, x("a") + 140, y("a"));
        assertEquals(0, Pad.buttons);
        assertEquals(1, overlay.strayTapCount);
        touch(MotionEvent.ACTION_UP, x("a") + 140, y("a"));
        // Pausing writes both counts into the touch summary.
        controller.pause();
        assertTrue(log().contains(" 1 near-misses, 1 palms ignored"));
        controller.resume();
    }

    @Test
    public void hotkeySendsKeyDownThenKeyUp() throws Exception {
        launch();
        // Key down goes at once; key up comes only after the 200 ms minimum hold, on the next log
        // line.
        tap("f5");
        assertTrue(log().contains("SDL: key down 135"));
        assertFalse(log().contains("SDL: key up 135"));
        advance(200);
        assertTrue(log().contains("SDL: key down 135\nSDL: key up 135"));
    }

    @Test
    public void stickDeflectsTheLeftAxisPastItsDeadZone() throws Exception {
        launch();
        float r = overlay.getControlRadius(item("stick"));
        touch(MotionEvent.ACTION_DOWN, x("stick"), y("stick"));
        // 5% of the radius is inside the 0.06 dead zone, so the axis stays 0; the full radius
        // gives 32767.
        touch(MotionEvent.ACTION_MOVE, x("stick") + 0.05f * r, y("stick"));
        assertEquals(0, Pad.leftX);
        touch(MotionEvent.ACTION_MOVE, x("stick") + r, y("stick"));
        assertEquals(32767, Pad.leftX);
        assertEquals(0, Pad.leftY);
        // Half way out: the rest past the 0.06 dead zone is stretched onto 0.2..1.
        touch(MotionEvent.ACTION_MOVE, x("stick"), y("stick") - 0.5f * r);
        // Upward finger motion gives a positive leftY: 0.44 / 0.94 ≈ 0.468, so 0.2 + 0.8 × 0.468 ≈
        // 0.574, and times 32767 that is about 18824, within 2.
        assertEquals(Math.round(32767 * (0.2f + 0.8f * (0.44f / 0.94f))), Pad.leftY, 2);
        assertTrue(log().contains("left 32767,0"));
        touch(MotionEvent.ACTION_UP, x("stick"), y("stick"));
        assertEquals(0, Pad.leftY);
    }

    @Test
    public void floatingStickStartsUnderTheFingerAndOverflowSprints() {
        launch();
        overlay.layout.floatingStick = true;
        overlay.layout.autoSprint = true;
        float r = overlay.getControlRadius(item("stick"));
        touch(MotionEvent.ACTION_DOWN, 700, 700);
        assertNotNull(overlay.stickPointer);
        touch(MotionEvent.ACTION_MOVE, 700 + r, 700);
        assertEquals(32767, Pad.leftX);
        assertEquals(0, Pad.buttons);
        // One radius gives full deflection without sprint; 1.3 radii overflow the stick and press
        // sprint.
        touch(MotionEvent.ACTION_MOVE, 700 + 1.3f * r, 700);
        assertEquals(0x100, Pad.buttons);
    }

    @Test
    public void jumpWhileSprintingPulsesJumpAndLiftsSprint() {
        launch();
        overlay.layout.autoSprint = true;
        overlay.layout.sprintJump = true;
        float r = overlay.getControlRadius(item("stick"));
        float[] stick = { 0, x("stick") + 1.3f * r, y("stick"), FINGER };
        fingers(MotionEvent.ACTION_DOWN, 0, new float[] { 0, x("stick"), y("stick"), FINGER });
        fingers(MotionEvent.ACTION_MOVE, 0, stick);
        assertEquals(0x100, Pad.buttons);
        // A second finger on Y while sprinting counts one assist and lifts sprint at once. Jump
        // goes down on the next looper run. After 1000 ms both buttons are held and the pulse has
        // ended.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, stick, new float[] { 1, x("y"), y("y"), FINGER });
        assertEquals(1, overlay.jumpAssistCount);
        assertEquals(0, Pad.buttons);
        idle();
        assertEquals(0x8000, Pad.buttons);
        advance(1000);
        assertEquals(0x8100, Pad.buttons);
        assertEquals(0, overlay.pulseStart);
    }

    @Test
    public void actionButtonsOpenTheCardTypeAndHideTheControls() throws Exception {
        launch();
        tap("gear");
        assertEquals(View.VISIBLE, activity.menu.getVisibility());
        activity.menu.setVisibility(View.GONE);
        // The keyboard control sends a touch down, then a touch up, at 0.500,0.070, with pressure
        // 1 and then 0.
        tap("kbd");
        assertTrue(log().contains("SDL: touch device 4242 finger 77 action 0 at 0.500,0.070 pressure 1.00\n"
                + "SDL: touch device 4242 finger 77 action 1 at 0.500,0.070 pressure 0.00"));
        // The hide control toggles: the first tap hides the pad so that A presses nothing, and the
        // second brings it back.
        tap("hide");
        tap("a");
        assertEquals(0, Pad.buttons);
        tap("hide");
        tap("a");
        assertEquals(0x1000, Pad.buttons);
    }

    @Test
    public void connectedGamepadHidesControlsUntilTheEyeOverrides() {
        launch();
        InputManager input = activity.getSystemService(InputManager.class);
        ShadowInputManager shadow = Shadow.extract(input);
        shadow.addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        // A gamepad-source device with id 7 is registered and then announced to the overlay
        // directly.
        overlay.onInputDeviceAdded(7);
        assertTrue(overlay.controlsHidden());
        tap("a");
        assertEquals(0, Pad.buttons);
        // The hide control still works and overrides the gamepad hiding; the 200 ms lets the tap's
        // hold end.
        tap("hide");
        tap("a");
        assertEquals(0x1000, Pad.buttons);
        advance(200);
        // Without hideWithPad a connected pad hides nothing.
        overlay.layout.hideWithPad = false;
        // The override is cleared too, so that only hideWithPad decides.
        overlay.gamepadOverride = false;
        assertFalse(overlay.controlsHidden());
    }
}
