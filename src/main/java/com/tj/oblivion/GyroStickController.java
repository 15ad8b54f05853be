package com.tj.oblivion;

import app.touchcontrols.TouchConfig;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.LockSupport;

/**
 * Gyro → right-stick camera control.
 *
 * The sensor thread converts raw angular velocity into yaw/pitch deltas and
 * either hands them to the native look path or accumulates them; the control
 * thread turns the accumulator into a smoothed virtual right stick.
 */
public final class GyroStickController implements Runnable, SensorEventListener {

    public final Context context;
    public final Object lock = new Object();
    public final TouchConfig settings;
    public final float density;

    // Everything below is guarded by `lock`.
    public float accX, accY;
    public boolean running;
    public int threadSessionId;

    // Control-thread state.
    public float velX, velY;
    public int lastRotation = -1;
    public SensorManager sensorManager;
    public HandlerThread sensorThread;
    public long lastSensorNanos;
    public long lastPushNanos;
    // Rotation-watcher throttle: poll the rotation at most twice a second. The
    // rotation only changes on an orientation change, so re-checking it on every
    // sensor callback (~200 Hz) wastes cycles for no benefit.
    public long lastRotationNanos;
    public boolean stickActive;
    public boolean gyroActive;
    // When set, the control thread leaves the Pad's right stick alone. Read
    // without taking `lock`.
    public volatile boolean  externalOverride;
    // Number of active requests for gyro input while in hold mode. Guarded by lock.
    public int gyroHolds;

    public GyroStickController(Context context, TouchConfig settings) {
        this.context = context;
        this.settings = settings;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Pushes the look smoothing settings to the native side. */
    public void applySettings() {
        // Native smoothing is told to take pushed deltas only in look mode 0; every other mode
        // leaves all motion to the stick path.
        boolean push = settings.lookMode == 0;
        Native.lookConfig(settings.lookSmooth, settings.lookMax, push);
    }

    /**
     * Hand one delta to the native look path when it is active and recently
     * fed; otherwise accumulate it for the control thread's stick path (sending
     * the native side an empty keepalive delta in look mode 0).
     */
    public void emitDelta(long nowNs, float dx, float dy) {
        boolean pushActive = false;
        if (settings.lookMode == 0
                && Native.loaded
                && (Native.logHandle & 1) != 0) {
            long idleMs = Native.lookIdleMs();
            // A negative idle time counts as inactive, as does 300 ms or more without feed, so
            // deltas fall back to the accumulator instead of being dropped.
            pushActive = idleMs >= 0 && idleMs < 300;
        }
        if (pushActive) {
            // Pitch is negated for the native path; the accumulator keeps the sign as given.
            Native.lookPush(nowNs, dx, -dy);
        } else {
            if (settings.lookMode == 0) {
                Native.lookPush(nowNs, 0, 0);
            }
            synchronized (lock) {
                accX += dx;
                accY += dy;
                // Wakes the control thread from its 250 ms idle wait so the first delta after rest
                // is acted on at once.
                lock.notify();
            }
        }
    }

    /** Start/stop the gyroscope listener on its own handler thread. */
    public void setSensorEnabled(boolean enabled) {
        // gyroActive changes only after registration or unregistration actually happens; a missing
        // sensor service or gyroscope returns with the state untouched.
        if (enabled == gyroActive) return;
        if (sensorManager == null) {
            sensorManager = (SensorManager)
                    context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) return;
        Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro == null) return;
        if (enabled) {
            sensorThread = new HandlerThread("SkyGyro",
                    android.os.Process.THREAD_PRIORITY_DISPLAY);
            sensorThread.start();
            // Zeroed so the first event after enabling only seeds the timestamp instead of
            // producing a dt that spans the disabled period.
            lastSensorNanos = 0;
            // 5000 µs requests about 200 Hz; callbacks run on sensorThread, not the main thread.
            sensorManager.registerListener(this, gyro, 5000,
                    new Handler(sensorThread.getLooper()));
        } else {
            sensorManager.unregisterListener(this);
            // quitSafely lets events already queued on the looper finish first.
            if (sensorThread != null) sensorThread.quitSafely();
            sensorThread = null;
        }
        gyroActive = enabled;
    }

    /** Add or remove one request for gyro aiming; the count never drops below zero. */
    public void adjustHoldCount(boolean held) {
        synchronized (lock) {
            // An unmatched release is clamped at 0, so one later hold still enables input.
            gyroHolds = Math.max(0, gyroHolds + (held ? 1 : -1));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) return;
        long nanos = event.timestamp;
        if (lastSensorNanos == 0) {
            lastSensorNanos = nanos;
            return;
        }
        float dt = (nanos - lastSensorNanos) / 1.0e9f;
        lastSensorNanos = nanos;
        // The timestamp is already advanced, so after a dropped stall the next event measures from
        // this one.
        if (dt <= 0 || dt > 0.1f) return; // skip stalls
        // Hold mode: only feed the camera while something requests it.
        if (settings.gyroMode == 2) {
            synchronized (lock) {
                // Checked after the timestamp update, so the first held event gets a fresh dt, not
                // the gap since the last held one.
                if (gyroHolds == 0) return;
            }
        }
        // Re-read the display rotation at most every 500 ms.
        if (lastRotation < 0 || nanos - lastRotationNanos > 500_000_000L) {
            // Used if the window service lookup throws.
            int rotation = Surface.ROTATION_90;
            try {
                WindowManager wm =
                        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                rotation = wm.getDefaultDisplay().getRotation();
            } catch (Throwable ignored) {
            }
            lastRotation = rotation;
            lastRotationNanos = nanos;
        }

        // Map the sensor axes to screen yaw/pitch for the current rotation.
        float vx = event.values[0];
        float vy = event.values[1];
        switch (lastRotation) {
            case Surface.ROTATION_90: vy = -vy; break;
            case Surface.ROTATION_180: { float t = -vx; vx = -vy; vy = t; } break;
            case Surface.ROTATION_270: vx = -vx; break;
            // ROTATION_0 and any unexpected value swap the two axes.
            default: { float t = vx; vx = vy; vy = t; } break;
        }

        // Ignore spin below 0.012 rad/s, then scale by 1270 × sensitivity.
        if (Math.abs(vx) < 0.012f) vx = 0;
        if (Math.abs(vy) < 0.012f) vy = 0;
        // With sensitivity 1 and dt 0.005 s, scale is 6.35, so 1 rad/s over one 5 ms sample gives
        // 6.35 units.
        float scale = settings.gyroSensitivity * 1270f * dt;

        // Rotate the device right (+rate) -> swing the view right (+dYaw).
        float dYaw = -vx * scale * (settings.gyroInvertX ? -1f : 1f);
        float dPitch = -vy * scale * (settings.gyroInvertY ? -1f : 1f);
        // The general Invert-Y setting flips gyro pitch as well.
        dPitch *= settings.invertY ? -1f : 1f;
        // Neither the native push nor the accumulator is touched for a fully filtered sample.
        if (dYaw == 0 && dPitch == 0) return;
        // Stamp the delta with the current monotonic time, not the sensor timestamp.
        emitDelta(System.nanoTime(), dYaw, dPitch);
    }

    /** Control thread: integrate the accumulator into a smoothed virtual stick. */
    @Override
    public void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (Throwable ignored) {
        }
        long lastNs = System.nanoTime();
        int session;
        synchronized (lock) {
            // Captured once; when threadSessionId moves on or running clears, this thread exits at
            // its next pass, letting a newer thread take over.
            session = threadSessionId;
        }

        while (true) {
            float moveX, moveY;
            long now;
            synchronized (lock) {
                if (!running || threadSessionId != session) return;
                velX += accX;
                velY += accY;
                accX = 0;
                accY = 0;
                if (Math.abs(velX) < 0.01f && Math.abs(velY) < 0.01f) {
                    velX = 0;
                    velY = 0;
                    // Centre the stick once when motion stops, unless another
                    // writer currently owns it.
                    if (stickActive) {
                        stickActive = false;
                        if (!externalOverride) Pad.setRight(0, 0);
                    }
                    try {
                        // Returns on timeout or on emitDelta's notify; running and the session are
                        // rechecked at the top.
                        lock.wait(250);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Reset so idle time is not counted as dt by the smoothing below.
                    lastNs = System.nanoTime();
                    continue;
                }
                now = System.nanoTime();
                // Exponential smoothing: 1 - exp(-dt / max(lookSmooth, 30 ms)),
                // with dt at least 0.1 ms.
                float smooth = Math.max(settings.lookSmooth, 30f);
                float rawDtMs = Math.max((now - lastNs) / 1.0e6f, 0.1f);
                // With smooth 30 and 3 ms since the last step, the factor is about 0.095, so
                // roughly 9.5% of the velocity is released per step.
                float timeFactor = (float) (1.0 - Math.exp(-rawDtMs / smooth));
                moveX = velX * timeFactor;
                moveY = velY * timeFactor;
                // Snapping the small remainder lets velocity reach exactly zero and fall into the
                // idle branch.
                if (Math.abs(velX - moveX) < 0.05f) moveX = velX;
                if (Math.abs(velY - moveY) < 0.05f) moveY = velY;
                velX -= moveX;
                velY -= moveY;
            }

            // Turn the step into a stick deflection: rate per ms over a 3.5 gain,
            // normalised with a minimum strength of 0.22.
            lastNs = now;
            long nowNs = System.nanoTime();
            // The first push after construction assumes a 3 ms step.
            float dtMs = lastPushNanos == 0 ? 3f
                    : (nowNs - lastPushNanos) / 1.0e6f;
            lastPushNanos = nowNs;
            dtMs = Math.max(1f, Math.min(dtMs, 20f)); // belt clamp (~50..1000 Hz)
            float gain = 3.5f;
            float nx = moveX / dtMs / gain;
            // moveX 10 over 3 ms gives 10 / 3 / 3.5 ≈ 0.95.
            float ny = moveY / dtMs / gain;
            float mag = (float) Math.sqrt(ny * ny + nx * nx);
            int stickX, stickY;
            if (mag > 0.01f) {
                // Any motion above 0.01 deflects at least 22%; mag 0.5 gives 0.61, and mag 1 or
                // more gives full deflection.
                float strength = Math.min(1f, Math.min(mag, 1f) * 0.78f + 0.22f);
                stickX = Math.round(nx / mag * strength * 32767);
                // 32767 is full scale for a signed 16-bit axis; Y is negated for the stick.
                stickY = Math.round(-ny / mag * strength * 32767);
            } else {
                stickY = 0;
                stickX = 0;
            }
            if (externalOverride) {
                // Kept false so the idle branch will not centre a stick another writer owns.
                stickActive = false;
            } else {
                stickActive = stickX != 0 || stickY != 0;
                Pad.setRight(stickX, stickY);
            }
            LockSupport.parkNanos(3_000_000); // ~3 ms cadence
        }
    }

}
