/*
 * Checks how right-hand look input reaches the game. A swipe on a free spot sends deltas through
 * the native look path, seen as look: log lines. With Native.logHandle zeroed, the control thread
 * moves Pad's right stick instead. Look mode 1 turns the spot into a virtual right stick, and
 * dragged triggers and the menu cursor stick also move the view. Gyroscope events fed to
 * GyroStickController turn the view according to display rotation, inversion and hold mode.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

public class LookTest extends AppHarness {
    /**
     * Right of centre at mid height on a 1080 px tall screen, where a touch starts a look rather
     * than pressing a control.
     */
    static final float LOOK_X = 1400, LOOK_Y = 540;

    @Test
    public void swipeLookPushesDeltasToTheGame() throws Exception {
        launch();
        touch(MotionEvent.ACTION_DOWN, LOOK_X, LOOK_Y);
        touch(MotionEvent.ACTION_MOVE, LOOK_X + 30, LOOK_Y);
        // 30 px at density 3 is 10 units, times lookSensitivity 1 and gain 6.
        assertTrue(log().contains("look: +60.00 -0.00"));
        touch(MotionEvent.ACTION_MOVE, LOOK_X + 30, LOOK_Y + 30);
        // Vertical motion is scaled by lookVRatio 0.9 and negated for the native path.
        assertTrue(log().contains("look: +0.00 -54.00"));
    }

    @Test
    public void withoutTheNativeLookPathTheControlThreadMovesTheRightStick() throws Exception {
        launch();
        Native.logHandle = 0;
        touch(MotionEvent.ACTION_DOWN, LOOK_X, LOOK_Y);
        touch(MotionEvent.ACTION_MOVE, LOOK_X + 30, LOOK_Y);
        // The control thread runs on its own, so this polls up to 400 × 5 ms, 2 s, for the stick
        // to move.
        for (int i = 0; i < 400 && Pad.rightX <= 0; i++) Thread.sleep(5);
        assertTrue(Pad.rightX > 0);
        assertFalse(log().contains("look: +"));
    }

    @Test
    public void lookModeOneIsAVirtualRightStick() throws Exception {
        launch("ui_lookmode", 1);
        // The pixel distance for full deflection, so a move of one range to the right gives 32767.
        float range = overlay.getStickRange();
        touch(MotionEvent.ACTION_DOWN, LOOK_X, LOOK_Y);
        touch(MotionEvent.ACTION_MOVE, LOOK_X + range, LOOK_Y);
        assertEquals(32767, Pad.rightX);
        // A finger held still keeps the stick where it is; the control thread does not centre it.
        Thread.sleep(300);
        assertEquals(32767, Pad.rightX);
        // A move of 3% of the range stays in the dead zone, so the vertical axis stays 0.
        touch(MotionEvent.ACTION_MOVE, LOOK_X, LOOK_Y - 0.03f * range);
        assertEquals(0, Pad.rightY);
        touch(MotionEvent.ACTION_UP, LOOK_X, LOOK_Y);
        assertEquals(0, Pad.rightX);
    }

    @Test
    public void triggerButtonsAlsoLookWhenDragged() throws Exception {
        launch();
        touch(MotionEvent.ACTION_DOWN, x("rt"), y("rt"));
        // 6 px at density 3 is 2 dp, under the 3 dp threshold, so there is no look yet.
        touch(MotionEvent.ACTION_MOVE, x("rt") + 6, y("rt"));
        assertFalse(log().contains("look: +"));
        // Past 3 dp the drag starts looking from where the finger is.
        touch(MotionEvent.ACTION_MOVE, x("rt") + 36, y("rt"));
        // The 36 px point became the origin, so this further 30 px is 10 units times gain 6, which
        // is 60; the trigger stays fully down.
        touch(MotionEvent.ACTION_MOVE, x("rt") + 66, y("rt"));
        assertTrue(log().contains("look: +60.00"));
        assertEquals(255, Pad.triggerR);
    }

    @Test
    public void menuCursorStickTakesTheRightStickWhileTheGameIsNotLooking() throws Exception {
        launch();
        overlay.layout.menuStick = true;
        Thread.sleep(350);
        float range = overlay.getStickRange();
        touch(MotionEvent.ACTION_DOWN, LOOK_X, LOOK_Y);
        // The touch becomes a menu cursor: a full-range move left gives -32767 and sets
        // externalOverride, and lifting the finger clears both.
        assertEquals(1, overlay.cursorCount);
        touch(MotionEvent.ACTION_MOVE, LOOK_X - range, LOOK_Y);
        assertEquals(-32767, Pad.rightX);
        assertTrue(overlay.lookController.externalOverride);
        touch(MotionEvent.ACTION_UP, LOOK_X - range, LOOK_Y);
        assertEquals(0, Pad.rightX);
        assertFalse(overlay.lookController.externalOverride);
    }

    Sensor gyro;

    /** Adds a gyroscope, which the activity finds when it next resumes, and turns the display to 90 degrees. */
    void addGyro() {
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(gyro);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    }

    void turn(long nanos, float x, float y) {
        // Calls the listener directly, so events arrive even while the activity is paused and the
        // listener is unregistered.
        activity.lookController.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(nanos).setValues(new float[] { x, y, 0 }).build());
    }

    @Test
    public void gyroscopeTurnsTheView() throws Exception {
        launch("ui_gyro", 1);
        addGyro();
        controller.pause().resume();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        assertTrue(shadowOf(sensors).hasListener(activity.lookController));
        // Three events 5 ms apart; each event after the first adds 5 ms of turning.
        for (int i = 0; i < 3; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                    .setTimestamp(1_000_000_000L + i * 5_000_000L).setValues(new float[] { 1, 0, 0 }).build());
        // 1 rad/s over 5 ms at sensitivity 1 is 6.35 units, turning the view left.
        assertTrue(log().contains("look: -6.35"));
        // Pausing removes the listener, and resuming again leaves the activity resumed for the
        // harness's teardown.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity.lookController));
        controller.resume();
    }

    @Test
    public void gyroAxesFollowRotationInversionAndHoldMode() {
        launch("ui_lookmode", 1, "ui_gyro", 2);
        addGyro();
        // Paused so that no real sensor events arrive; only turn feeds the controller.
        controller.pause();
        GyroStickController look = activity.lookController;
        turn(1_000_000_000L, 1, 0);
        // While touching: no hold, no motion.
        turn(1_005_000_000L, 1, 0);
        assertEquals(0, look.accX, 0);
        // With one hold counted, 5 ms at rates 1 and 2 under rotation 90 gives accX -6.35 and accY
        // +12.7, so x is negated and y is kept.
        look.adjustHoldCount(true);
        turn(1_010_000_000L, 1, 2);
        assertEquals(-6.35f, look.accX, 0.01f);
        assertEquals(12.7f, look.accY, 0.01f);
        // A stall longer than 0.1 s is skipped.
        turn(1_300_000_000L, 1, 0);
        assertEquals(-6.35f, look.accX, 0.01f);
        look.settings.gyroInvertX = true;
        look.settings.invertY = true;
        // At rotation 270 with both inversions set, the next event adds the same signed amounts
        // again; lastRotation is reset first so that the new rotation takes effect.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        look.lastRotation = -1;
        turn(1_305_000_000L, 1, 2);
        assertEquals(-6.35f - 6.35f, look.accX, 0.01f);
        assertEquals(12.7f + 12.7f, look.accY, 0.01f);
        controller.resume();
    }
}
