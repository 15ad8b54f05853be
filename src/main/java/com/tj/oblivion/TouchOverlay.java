/*
 * Draws the on-screen game controls over the game view and turns touches into shared gamepad
 * state, SDL key events and look motion, and also hosts an in-place layout editor. onTouchEvent
 * gives each new pointer a TouchState type, keeps it in pointers by pointer id, updates it on
 * moves and ends it through handlePointerUp; resetAllTouches ends every pointer at once. After
 * each handled event, pushPadState folds pressed pad buttons, trigger bits, the movement stick and
 * the jump-assist pulse into the Pad fields under the Pad class lock. Key hold timers, the FPS
 * counter and the pulse are driven by TickTask callbacks posted on mainHandler. onDraw reads the
 * same state to paint the controls, rings and edit widgets.
 */
package com.tj.oblivion;

import app.touchcontrols.SystemBars;
import app.touchcontrols.SettingsPanel;
import app.touchcontrols.TouchConfig;
import app.touchcontrols.TouchControl;
import app.touchcontrols.TouchState;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

// On-screen touch controls drawn over the game view; also hosts the layout editor.
//
// Control types: 0 pad button, 1 movement stick, 2 keyboard hotkey, 3 action button, 4 FPS counter.
// Pointer types: 1 control, 2 stick, 3 look, 4 ignored, 5 edit drag, 6 edit pinch, 7 cursor stick,
// 8 edit "Done", 9 edit "+", 10 hotkey slot.
public final class TouchOverlay extends View implements InputManager.InputDeviceListener {
    /**
     * Control list plus stick, look and display settings; edits made here are written back with
     * layout.save().
     */
    public final TouchConfig layout;
    public final GyroStickController lookController;
    public final OblivionActivity host;
    /**
     * Live touches keyed by MotionEvent pointer id. An entry is added on each down, removed on its
     * up, and the whole map is cleared by resetAllTouches.
     */
    public final SparseArray<TouchState> pointers = new SparseArray<>();
    /**
     * These paints are shared by every draw helper, which changes colour, width and style on each
     * use, so each drawing step sets what it needs before drawing.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();
    public final Vibrator vibrator;
    public final InputManager inputManager;
    public final float density;

    /**
     * Cursor-stick finger position (touchX, touchY) and the centre of its ring (ringX, ringY), in
     * view pixels.
     */
    public float touchX, touchY;
    public float ringX, ringY;
    /**
     * Positions at the last redraw; moves under 1.5 dp from them skip invalidate. The -1 start
     * values make the first move redraw.
     */
    public float lastTouchX = -1f, lastTouchY = -1f;
    public float lastStickX = -1f, lastStickY = -1f;
    /**
     * pulseStart is nonzero while a jump-assist pulse runs and is reset to 0 once 950 ms have
     * passed; pulseFlag decides whether bit 0x8000 is put back during the first 700 ms.
     */
    public boolean pulseFlag;
    public long pulseStart;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The control with id "stick", looked up once in the constructor. When null, the movement
     * stick never starts and getStickRange falls back to layout.scale.
     */
    public TouchControl stickControl;
    /**
     * The single touch that drives the movement stick; a new stick touch can start only while this
     * is null.
     */
    public TouchState stickPointer;
    /**
     * In edit mode, the finger that grabbed a control; a second finger going down while it and
     * selectedControl are set starts a pinch resize.
     */
    public TouchState pinchPointer;
    /**
     * anchorX/anchorY is the stick centre and pointerX/pointerY the finger, in pixels;
     * stickOutX/stickOutY is the remapped output in -1..1 with y growing downward.
     */
    public float anchorX, anchorY;
    public float pointerX, pointerY;
    public float stickOutX, stickOutY;
    /**
     * True only with autoSprint when the finger is more than 1.2 radii from the anchor;
     * pushPadState then adds bit 0x100 and onDraw tints the knob.
     */
    public boolean stickOverflow;
    /**
     * Offset from the grabbed control's centre to the finger, so the control does not jump to the
     * finger while dragged.
     */
    public float dragOffsetX, dragOffsetY;
    /**
     * Finger spacing and control diameter at the start of a pinch; the new diameter is their ratio
     * times the current spacing.
     */
    public float pinchStartDistance;
    public float pinchStartDiameter;
    public TouchControl selectedControl;

    /**
     * keyboardMode limits drawing and touch to the "kbd" control; inputLocked and editMode both
     * make pushPadState send an all-zero pad.
     */
    public boolean keyboardMode;
    public boolean inputLocked;
    public boolean editMode;
    public boolean hotkeyDialogOpen;
    public boolean manuallyHidden;
    public boolean gamepadConnected;
    public boolean gamepadOverride;

    /**
     * fps is -1 until a value is known, which draws as "--".
     */
    public boolean fpsVisible;
    public int fps = -1;
    public int fpsLastFrames;
    public int fpsLastPresents;
    public long fpsLastTime;

    /**
     * Counters only incremented in this class.
     */
    public int pressCount, strayTapCount, palmCount, cancelCount, cursorCount, jumpAssistCount;
    /**
     * Safe margins in pixels set in onLayout; the FPS box is clamped inside them.
     */
    public int insetLeft, insetTop, insetRight, insetBottom;

    /**
     * Touch driving the cursor stick. While it is set, lookController.externalOverride is true and
     * sendStickAxes writes the right stick.
     */
    public TouchState cursorPointer;
    /**
     * Three tasks on the main looper told apart by their code: the FPS tick posted by
     * setFpsVisible, the key-release timer posted by updateControls, and the jump-assist pulse
     * posted by pressControl.
     */
    public final TickTask fpsTask = new TickTask(this, 0);
    public final TickTask timerTask = new TickTask(this, 1);
    public final TickTask pulseTask = new TickTask(this, 2);

    /**
     * Hit and draw rectangles; layoutButtons and layoutHotkeyDialog recompute them before each
     * use, so they follow size changes.
     */
    public final RectF doneRect = new RectF();
    public final RectF addRect = new RectF();
    public final RectF dialogRect = new RectF();
    /**
     * Slot i of the add-hotkey grid stands for hotkey i + 1.
     */
    public final RectF[] hotkeySlots = new RectF[] { new RectF(), new RectF(), new RectF(), new RectF(),
            new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * Scratch objects reused by the draw helpers; their contents are only meaningful within one
     * helper call.
     */
    public final Path iconPath = new Path();
    public final RectF tempRect = new RectF();

    /**
     * Sets up paints and services, finds the stick control and reads the current gamepad state so
     * controlsHidden is right from the first draw.
     */
    public TouchOverlay(Context context, TouchConfig layout, GyroStickController lookController,
            OblivionActivity host) {
        super(context);
        this.layout = layout;
        this.lookController = lookController;
        this.host = host;
        this.density = context.getResources().getDisplayMetrics().density;

        // Drawing and touch only: never takes focus or clicks.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_NONE, null);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // A failed vibrator lookup leaves vibrator null, which vibrate() checks before use.
        Vibrator vib = null;
        try {
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable ignored) {
        }
        this.vibrator = vib;
        this.inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);

        stickControl = layout.findItem("stick");
        invalidate();
        refreshGamepadState();
    }

    /**
     * Keeps the low 24 bits of an ARGB colour and puts the alpha byte on top;
     * withAlpha(0xFF5FA8E0, 128) gives 0x805FA8E0. Alpha is expected in 0–255.
     */
    public static int withAlpha(int color, int alpha) {
        return color & 0xffffff | alpha << 24;
    }

    /**
     * Clamps to 0..1 before scaling, so 0.55 gives 140 and 1.3 gives 255.
     */
    public static int alpha255(float level) {
        return Math.round(Math.max(0f, Math.min(1f, level)) * 255f);
    }

    public static float distance(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * Press feedback lasts 2.5 frames, clamped to 60–180 ms. A 16.7 ms frame gives 41.75, raised
     * to 60; the 34 ms fallback gives 85; a 100 ms frame gives 250, capped at 180.
     */
    public static long feedbackDuration() {
        float ms = Native.getFrameMs();
        if (!(ms > 0f))
            ms = 34f; // fallback when no frame time is known
        // The negated test also sends NaN and zero frame times to the fallback.
        return (long) Math.max(60f, Math.min(180f, ms * 2.5f));
    }

    /**
     * Turns the FPS counter on or off; a repeated call with the same value does nothing.
     */
    public final void setFpsVisible(boolean visible) {
        if (visible == fpsVisible)
            return;
        fpsVisible = visible;
        // Removing before posting keeps only one fpsTask chain running, and the reset counters
        // make the first tick start from scratch.
        mainHandler.removeCallbacks(fpsTask);
        fps = -1;
        fpsLastTime = 0L;
        if (visible)
            mainHandler.post(fpsTask);
        invalidate();
    }

    // Held keys (hotkeys and non-toggle pad buttons) stay down while touched or until their
    // minimum press time has passed.
    public final void updateKeyState(TouchControl control, long now) {
        // Only hotkeys and non-toggle pad buttons have hold timers; toggles and action buttons
        // keep pressed by other paths.
        int type = control.type;
        if (!(type == 2 || (type == 0 && !control.toggle)))
            return;
        // A key is down while any finger holds it, or until the minimum hold end in holdUntil
        // passes. A very short tap therefore still lasts feedbackDuration() ms.
        boolean down = control.fingerCount > 0 || now < control.holdUntil;
        // Acts only on a change, so each press sends exactly one key down and one key up to SDL.
        if (down == control.pressed)
            return;
        control.pressed = down;
        // Hotkeys go out as SDL key events here; pad buttons reach Pad later through pushPadState.
        if (type == 2) {
            try {
                if (down)
                    SDLActivity.onNativeKeyDown(control.keyCode);
                else
                    SDLActivity.onNativeKeyUp(control.keyCode);
            } catch (Throwable ignored) {
            }
        }
        invalidate();
    }

    /**
     * Refreshes every timed key and reschedules timerTask for the earliest pending release. A tap
     * at t=1000 with 85 ms feedback sets holdUntil 1085; if the finger lifts at 1030 the key stays
     * down and timerTask runs at 1086 to release it.
     */
    public final void updateControls() {
        long now = SystemClock.uptimeMillis();
        long nextClear = Long.MAX_VALUE;
        for (int i = 0; i < layout.items.size(); i++) {
            TouchControl control = layout.items.get(i);
            updateKeyState(control, now);
            int type = control.type;
            boolean timed = type == 2 || (type == 0 && !control.toggle);
            // Only released keys still inside their hold window need a timed release; held keys
            // are released by releaseControl.
            if (timed && control.fingerCount == 0 && control.holdUntil > now)
                nextClear = Math.min(nextClear, control.holdUntil);
        }
        pushPadState();
        // Clearing first keeps at most one pending timerTask.
        mainHandler.removeCallbacks(timerTask);
        // Runs just after the earliest deadline, when now < holdUntil no longer holds for that
        // key.
        if (nextClear != Long.MAX_VALUE)
            mainHandler.postAtTime(timerTask, nextClear + 1L);
    }

    /**
     * Turns the cursor finger into right-stick axes using the same dead-zone remap as the movement
     * stick.
     */
    public final void sendStickAxes() {
        if (cursorPointer == null)
            return;
        // Keep the cursor inside the ring: drag the ring along when the finger overshoots.
        float radius = getStickRange();
        float dx = touchX - ringX;
        float dy = touchY - ringY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Radius 100 with the finger 150 px right of the ring moves the ring 50 px right, leaving
        // the finger on the rim with dist 100.
        if (dist > radius) {
            ringX = touchX - dx / dist * radius;
            ringY = touchY - dy / dist * radius;
            dx = touchX - ringX;
            dy = touchY - ringY;
            dist = radius;
        }
        int outX = 0;
        int outY = 0;
        // Dead-zone remap: with stickDead 0.1 and stickAntiDead 0.2, a relative distance of 0.55
        // becomes 0.2 + 0.8 × (0.45 / 0.9) = 0.6.
        float rel = dist / Math.max(radius, 1f);
        float magnitude = Math.min(rel, 1f);
        if (magnitude <= layout.stickDead)
            magnitude = 0f;
        else
            magnitude = Math.min(1f, layout.stickAntiDead
                    + (1f - layout.stickAntiDead) * ((magnitude - layout.stickDead)
                            / (1f - layout.stickDead)));
        // The 0.001 guard keeps the direction division away from a zero distance.
        if (dist > 0.001f && magnitude > 0f) {
            outX = Math.round(dx / dist * magnitude * 32767f);
            // Screen y grows downward, so y is negated to make an upward drag positive.
            outY = Math.round(-dy / dist * magnitude * 32767f);
        }
        Pad.setRight(outX, outY);
    }

    /**
     * Computes the movement stick output from anchor and finger; pushPadState scales it and
     * negates y when sending.
     */
    public final void updateStickTarget() {
        if (stickControl == null)
            return;
        // The full control radius is the travel here, while the look and cursor rings use 80% of
        // it.
        float radius = getControlRadius(stickControl);
        float dx = pointerX - anchorX;
        float dy = pointerY - anchorY;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // A floating stick drags its anchor behind the finger. With autoSprint the anchor
        // stays put, so the finger can travel past the ring.
        if (layout.floatingStick && !layout.autoSprint && dist > radius) {
            anchorX = pointerX - dx / dist * radius;
            anchorY = pointerY - dy / dist * radius;
            dx = pointerX - anchorX;
            dy = pointerY - anchorY;
            dist = radius;
        }
        // autoSprint leaves the anchor in place, so the finger can go past 1.2 radii, which sets
        // the sprint overflow.
        stickOverflow = layout.autoSprint && dist > radius * 1.2f;
        float distance = Math.min(dist / Math.max(radius, 1f), 1f);
        float afterDead = distance <= layout.stickDead
                ? 0f
                : layout.stickAntiDead + (1f - layout.stickAntiDead)
                        * ((distance - layout.stickDead) / (1f - layout.stickDead));
        if (afterDead > 1f)
            afterDead = 1f;

        // A centred or dead-zone finger gives zero output in both axes.
        if (!(dist < 0.001f) && afterDead != 0f) {
            stickOutX = dx / dist * afterDead;
            stickOutY = dy / dist * afterDead;
        } else {
            stickOutY = 0f;
            stickOutX = 0f;
        }
    }

    /**
     * Drives both the enabled state of the "+" edit button and whether a tap on it opens the slot
     * dialog.
     */
    public final boolean hasEmptyHotkeySlots() {
        for (int i = 1; i <= 8; i++) {
            String id = "hk" + i;
            if (layout.findItem(id) == null)
                return true;
        }
        return false;
    }

    public final void vibrate() {
        if (layout.haptics) {
            Vibrator vib = vibrator;
            if (vib != null) {
                try {
                    // API 29 and up uses SystemBars.tickEffect(). Older versions use a 12 ms one-shot
                    // at amplitude 90. Nothing happens with haptics off or no vibrator.
                    vib.vibrate(Build.VERSION.SDK_INT >= 29 ? SystemBars.tickEffect()
                            : VibrationEffect.createOneShot(12L, 90));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Treats any non-virtual device with a gamepad or joystick source as a connected pad.
     */
    public final void refreshGamepadState() {
        boolean found = false;
        try {
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int id : deviceIds) {
                InputDevice device = InputDevice.getDevice(id);
                if (device != null && !device.isVirtual()) {
                    int sources = device.getSources();
                    if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Acts only on a change of connection state.
        if (found != gamepadConnected) {
            // A newly connected pad drops an earlier override, so auto-hide with a pad applies
            // again.
            if (found)
                gamepadOverride = false;
            gamepadConnected = found;
            // When this change hides the controls, active touches and toggle latches are dropped
            // so no button stays held under hidden controls.
            if (controlsHidden()) {
                resetAllTouches();
                resetControlStates();
            }
            invalidate();
        }
    }

    /**
     * Unlatches every toggle and pushes the result, so no latched button stays on in Pad.
     */
    public final void resetControlStates() {
        for (TouchControl control : layout.items)
            control.latched = false;
        pushPadState();
        invalidate();
    }

    /**
     * Places "Done" and "+" side by side just right of the screen centre.
     */
    public final void layoutButtons() {
        float width = getWidth();
        float height = getHeight();
        // size is half the button side: the smaller of 34 dp and 6% of the short screen side. On
        // 2400×1080 at density 3 it is 64.8, so "Done" is 129.6 px square centred at x 1281, y
        // 540, and "+" is centred 162 px left at x 1119, leaving a 32.4 px gap.
        float size = Math.min(density * 34f, Math.min(width, height) * 0.06f);
        float centerY = height * 0.5f;
        float centerX = size * 0.5f * 0.5f + (width * 0.5f + size);
        doneRect.set(centerX - size, centerY - size, centerX + size, centerY + size);
        float radius = doneRect.height() * 0.5f;
        float addX = doneRect.centerX() - (2f * radius + 0.5f * radius);
        float addY = doneRect.centerY();
        addRect.set(addX - radius, addY - radius, addX + radius, addY + radius);
    }

    /**
     * Centres a dialog capped at 380×210 dp and splits it below a 36 dp title band into a 4×2 grid
     * of equal cells with 14 dp padding and 12 dp by 10 dp gaps.
     */
    public final void layoutHotkeyDialog() {
        float width = getWidth();
        float height = getHeight();
        float d = this.density;
        float dialogW = Math.min(0.62f * width, 380f * d);
        float dialogH = Math.min(0.55f * height, 210f * d);
        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        float halfW = dialogW * 0.5f;
        float halfH = dialogH * 0.5f;
        dialogRect.set(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH);
        float pad = 14f * d;
        float gapX = 12f * d;
        float gapY = 10f * d;
        float gridTop = d * 36f + dialogRect.top;
        float gridHeight = dialogRect.bottom - gridTop - pad;
        // Four cells and three gaps fill the width inside the padding, and two rows with one gap
        // fill the height under the title.
        float cellW = (dialogW - pad * 2f - 3f * gapX) / 4f;
        float cellH = (gridHeight - gapY) / 2f;
        for (int i = 0; i < 8; i++) {
            int col = i % 4;
            int row = i / 4;
            float left = (cellW + gapX) * col + (dialogRect.left + pad);
            float top = (cellH + gapY) * row + gridTop;
            hotkeySlots[i].set(left, top, left + cellW, top + cellH);
        }
    }

    /**
     * Draws one round control: in edit mode as a visibility preview with a checkbox or delete
     * badge, otherwise dark when idle and filled with its own colour when lit.
     */
    public final void drawControl(Canvas canvas, TouchControl control, boolean dimmed) {
        float opacity = layout.opacity * control.opacity;
        // dimmed caps opacity at 0.35 for the "hide" control while the rest are hidden; edit mode
        // raises it to at least 0.45 so faint controls stay editable.
        if (dimmed)
            opacity = Math.min(opacity, 0.35f);
        if (editMode)
            opacity = Math.max(opacity, 0.45f);
        // A toggle shows as lit while latched, even after the finger has left.
        boolean lit = control.pressed || (control.toggle && control.latched);
        float cx = control.x * getWidth();
        float cy = control.y * getHeight();
        float radius = getControlRadius(control);
        float d = this.density;
        // Edit mode draws fill, ring and label from visibility alone (0.6 shown, 0.25 hidden) and
        // never shows the pressed state.
        if (editMode) {
            float level = control.visible ? 0.6f : 0.25f;
            fillPaint.setColor(withAlpha(control.color, alpha255(level * 0.5f)));
            canvas.drawCircle(cx, cy, radius, fillPaint);
            strokePaint.setStrokeWidth(d * 1.8f);
            strokePaint.setColor(withAlpha(control.color, alpha255(level)));
            canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() * 0.5f, strokePaint);
            int labelAlpha = alpha255(Math.min(1f, level * 1.5f));
            String label = control.label;
            if (label == null)
                label = "";
            if (label.startsWith("@")) {
                drawIcon(canvas, label, cx, cy, radius, withAlpha(0xFFF2EEE4, labelAlpha));
            } else if (label.length() > 0) {
                // Label size is 62% of the radius, kept within 11–22 dp.
                float size = Math.max(d * 11f, Math.min(22f * d, 0.62f * radius));
                textPaint.setTextSize(size);
                float measured = textPaint.measureText(label);
                // Labels wider than 1.5 radii shrink to fit: radius 60 with a 120 px label scales
                // the size by 90 / 120.
                if (measured > radius * 1.5f)
                    textPaint.setTextSize(size * radius * 1.5f / measured);
                textPaint.setColor(withAlpha(0xFFF2EEE4, labelAlpha));
                textPaint.getTextBounds(label, 0, label.length(), textBounds);
                // Adding half the text bounds height to the centre places the baseline so the
                // glyphs sit vertically centred.
                canvas.drawText(label, cx, textBounds.height() * 0.5f + cy, textPaint);
            }
            float offset = 0.6f * radius;
            // The badge geometry here matches the delete hit test in handlePointerUp for edit
            // drags.
            if (control.custom) {
                // Delete badge on user-added controls.
                float badgeX = cx - offset;
                float badgeY = cy + offset;
                float badge = Math.min(radius * 0.42f, d * 13f);
                fillPaint.setColor(0xE6D9443A);
                canvas.drawCircle(badgeX, badgeY, badge, fillPaint);
                strokePaint.setStrokeWidth(d * 2f);
                strokePaint.setColor(0xFFEDE6D6);
                canvas.drawCircle(badgeX, badgeY, badge, strokePaint);
                accentPaint.setColor(Color.WHITE);
                accentPaint.setStrokeWidth(d * 2.4f);
                accentPaint.setStyle(Paint.Style.STROKE);
                float half = badge * 0.5f;
                float top = badgeY - half;
                float bottom = badgeY + half;
                float left = badgeX - half;
                float right = badgeX + half;
                canvas.drawLine(left, top, right, bottom, accentPaint);
                canvas.drawLine(left, bottom, right, top, accentPaint);
            } else {
                drawCheckbox(canvas, cx - offset, cy + offset, radius, control.visible);
            }
            return;
        }
        // An idle control is a dark disc at 55% of opacity; a lit one is filled with its own
        // colour at a higher alpha.
        int fillColor;
        int fillAlpha;
        if (lit) {
            fillColor = control.color;
            fillAlpha = alpha255(Math.min(1f, 0.85f * opacity + 0.2f));
        } else {
            fillAlpha = alpha255(0.55f * opacity);
            fillColor = 0xFF0B0B0D;
        }
        fillPaint.setColor(withAlpha(fillColor, fillAlpha));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // A latched toggle gets a thicker ring and a small dot above its centre.
        strokePaint.setStrokeWidth((control.toggle && control.latched ? 3.2f : 1.8f) * d);
        strokePaint.setColor(withAlpha(control.color, alpha255(Math.min(1f, 1.25f * opacity))));
        canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() * 0.5f, strokePaint);
        float size = Math.max(d * 11f, Math.min(22f * d, 0.62f * radius));
        textPaint.setTextSize(size);
        int labelAlpha = alpha255(Math.min(1f, opacity * 1.5f + 0.1f));
        textPaint.setColor(withAlpha(lit ? Color.WHITE : 0xFFF2EEE4, labelAlpha));
        String label = control.label;
        if (label == null)
            label = "";
        if (label.startsWith("@")) {
            drawIcon(canvas, label, cx, cy, radius, withAlpha(lit ? Color.WHITE : 0xFFF2EEE4, labelAlpha));
            if (control.toggle && control.latched) {
                fillPaint.setColor(withAlpha(Color.WHITE, labelAlpha));
                canvas.drawCircle(cx, cy - radius * 0.72f, d * 2.6f, fillPaint);
            }
            return;
        }
        float measured = textPaint.measureText(label);
        if (measured > radius * 1.5f)
            textPaint.setTextSize(size * radius * 1.5f / measured);
        // An empty label is measured as "A" so a baseline still exists; nothing is drawn for it.
        textPaint.getTextBounds(label.length() == 0 ? "A" : label, 0, Math.max(1, label.length()), textBounds);
        float baseline = textBounds.height() * 0.5f + cy;
        if (label.length() > 0)
            canvas.drawText(label, cx, baseline, textPaint);
        if (control.toggle && control.latched) {
            fillPaint.setColor(withAlpha(Color.WHITE, labelAlpha));
            canvas.drawCircle(cx, cy - radius * 0.72f, d * 2.6f, fillPaint);
        }
    }

    /**
     * Draws an edit-mode button; disabled buttons get a fainter fill, ring and label.
     */
    public final void drawRoundButton(Canvas canvas, RectF bounds, int color, String label, boolean enabled) {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float radius = bounds.width() * 0.5f;
        fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255(enabled ? 0.55f : 0.3f)));
        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        float d = this.density;
        strokePaint.setStrokeWidth(1.8f * d);
        strokePaint.setColor(withAlpha(color, alpha255(enabled ? 1f : 0.45f)));
        canvas.drawCircle(centerX, centerY, radius - strokePaint.getStrokeWidth() * 0.5f, strokePaint);
        int labelAlpha = alpha255(!enabled ? 0.5f : 1f);
        // "+" is drawn as two crossed strokes instead of text.
        if (label.equals("+")) {
            float arm = radius * 0.42f;
            accentPaint.setStyle(Paint.Style.STROKE);
            accentPaint.setStrokeWidth(d * 2.6f);
            accentPaint.setColor(withAlpha(0xFFF2EEE4, labelAlpha));
            canvas.drawLine(centerX - arm, centerY, centerX + arm, centerY, accentPaint);
            canvas.drawLine(centerX, centerY - arm, centerX, centerY + arm, accentPaint);
        } else {
            float size = Math.max(11f * d, Math.min(d * 18f, 0.52f * radius));
            textPaint.setTextSize(size);
            float measured = textPaint.measureText(label);
            if (measured > radius * 1.5f)
                textPaint.setTextSize(size * radius * 1.5f / measured);
            textPaint.setColor(withAlpha(0xFFF2EEE4, labelAlpha));
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            canvas.drawText(label, centerX, textBounds.height() * 0.5f + centerY, textPaint);
        }
    }

    /**
     * Draws a small rounded square, green with a tick when checked and dark otherwise; its half
     * side is at most 13 dp.
     */
    public final void drawCheckbox(Canvas canvas, float cx, float cy, float radius, boolean checked) {
        float d = this.density;
        float half = Math.min(radius * 0.42f, 13f * d);
        tempRect.set(cx - half, cy - half, cx + half, cy + half);
        // The tick is a two-segment path drawn with the shared accent paint.
        fillPaint.setColor(checked ? 0xE63DC46A : 0x66000000);
        float corner = 0.3f * half;
        canvas.drawRoundRect(tempRect, corner, corner, fillPaint);
        strokePaint.setStrokeWidth(2f * d);
        strokePaint.setColor(0xFFEDE6D6);
        canvas.drawRoundRect(tempRect, corner, corner, strokePaint);
        if (checked) {
            accentPaint.setColor(Color.WHITE);
            accentPaint.setStrokeWidth(d * 2.6f);
            accentPaint.setStyle(Paint.Style.STROKE);
            iconPath.reset();
            iconPath.moveTo(cx - 0.45f * half, cy);
            float rise = 0.4f * half;
            iconPath.lineTo(cx - 0.1f * half, cy + rise);
            iconPath.lineTo(half * 0.5f + cx, cy - rise);
            canvas.drawPath(iconPath, accentPaint);
            accentPaint.setStyle(Paint.Style.STROKE);
        }
    }

    // Labels starting with '@' name a drawn icon instead of text.
    public final void drawIcon(Canvas canvas, String name, float cx, float cy, float radius, int color) {
        // Icons scale with the control: size is 42% of the radius, and the stroke is at least 1.6
        // dp.
        float size = radius * 0.42f;
        fillPaint.setColor(color);
        accentPaint.setColor(color);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(Math.max(density * 1.6f, 0.08f * radius));
        boolean up = name.equals("@up");
        // The four arrow names share the triangle branch below; any other unknown name draws
        // nothing.
        if (!up && !name.equals("@down") && !name.equals("@left") && !name.equals("@right")) {
            if (name.equals("@gear")) {
                float outer = 1.18f * size;
                float inner = 0.84f * size;
                float hole = size * 0.42f;
                iconPath.reset();
                // EVEN_ODD makes the inner circle added after the outline cut a hole through the
                // gear.
                iconPath.setFillType(Path.FillType.EVEN_ODD);
                // Each tooth adds four points: its top edge on the outer radius, then down to the
                // inner radius and along to where the next tooth starts.
                for (int tooth = 0; tooth < 8; tooth++) {
                    double angle = tooth * (2 * Math.PI) / 8.0;
                    double halfTooth = 0.1649336f;
                    double start = angle - halfTooth;
                    double end = angle + halfTooth;
                    // π/4 is one tooth pitch, so next is where the following tooth begins on the
                    // inner radius.
                    double next = angle + Math.PI / 4 - halfTooth;
                    float x1 = (float) Math.cos(start) * outer + cx;
                    float y1 = (float) Math.sin(start) * outer + cy;
                    float x2 = (float) Math.cos(end) * outer + cx;
                    float y2 = (float) Math.sin(end) * outer + cy;
                    float x3 = (float) Math.cos(end) * inner + cx;
                    float y3 = (float) Math.sin(end) * inner + cy;
                    float x4 = (float) Math.cos(next) * inner + cx;
                    float y4 = (float) Math.sin(next) * inner + cy;
                    if (tooth == 0)
                        iconPath.moveTo(x1, y1);
                    else
                        iconPath.lineTo(x1, y1);
                    iconPath.lineTo(x2, y2);
                    iconPath.lineTo(x3, y3);
                    iconPath.lineTo(x4, y4);
                }
                iconPath.close();
                iconPath.addCircle(cx, cy, hole, Path.Direction.CCW);
                accentPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(iconPath, accentPaint);
                // The fill type is set back to WINDING because iconPath is shared with the
                // checkbox and arrow drawings.
                iconPath.setFillType(Path.FillType.WINDING);
                accentPaint.setStyle(Paint.Style.STROKE);
            } else if (name.equals("@kbd")) {
                // The keyboard icon is an outlined case, two rows of four small key squares, and a
                // space bar below.
                float halfW = 1.2f * size;
                float halfH = 0.75f * size;
                tempRect.set(cx - halfW, cy - halfH, halfW + cx, halfH + cy);
                float corner = 0.2f * size;
                canvas.drawRoundRect(tempRect, corner, corner, accentPaint);
                float key = size * 0.32f;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        float kx = col * size * 0.52f + (cx - 0.78f * size);
                        float ky = row * size * 0.42f + (cy - size * 0.35f);
                        float keyHalfW = 0.35f * key;
                        float keyHalfH = 0.3f * key;
                        canvas.drawRect(kx - keyHalfW, ky - keyHalfH, kx + keyHalfW, keyHalfH + ky, fillPaint);
                    }
                }
                float bar = 0.55f * size;
                canvas.drawRect(cx - bar, size * 0.42f + cy, cx + bar, bar + cy, fillPaint);
            } else if (name.equals("@eye")) {
                // The eye outline is two quadratic curves meeting at the left and right corners,
                // with a filled pupil.
                float halfW = 1.15f * size;
                float left = cx - halfW;
                float halfH = 0.7f * size;
                float right = halfW + cx;
                tempRect.set(left, cy - halfH, right, halfH + cy);
                iconPath.reset();
                iconPath.moveTo(left, cy);
                float bulge = 1.3f * size;
                iconPath.quadTo(cx, cy - bulge, right, cy);
                iconPath.quadTo(cx, cy + bulge, left, cy);
                iconPath.close();
                canvas.drawPath(iconPath, accentPaint);
                canvas.drawCircle(cx, cy, 0.38f * size, fillPaint);
                // The eye gets a slash while touch controls are hidden.
                if (controlsHidden()) {
                    float slash = 0.8f * size;
                    canvas.drawLine(cx - size, cy + slash, cx + size, cy - slash, accentPaint);
                }
            }
        } else {
            // Each arrow is a triangle with its tip one size from the centre and its base 0.6 size
            // on the opposite side.
            iconPath.reset();
            if (name.equals("@up")) {
                iconPath.moveTo(cx, cy - size);
                float base = 0.6f * size + cy;
                iconPath.lineTo(cx + size, base);
                iconPath.lineTo(cx - size, base);
            } else if (name.equals("@down")) {
                iconPath.moveTo(cx, cy + size);
                float base = cy - 0.6f * size;
                iconPath.lineTo(cx + size, base);
                iconPath.lineTo(cx - size, base);
            } else if (name.equals("@left")) {
                iconPath.moveTo(cx - size, cy);
                float base = 0.6f * size + cx;
                iconPath.lineTo(base, cy - size);
                iconPath.lineTo(base, cy + size);
            } else {
                iconPath.moveTo(cx + size, cy);
                float base = cx - 0.6f * size;
                iconPath.lineTo(base, cy - size);
                iconPath.lineTo(base, cy + size);
            }
            iconPath.close();
            canvas.drawPath(iconPath, fillPaint);
        }
    }

    /**
     * Ends the cursor stick; it does nothing if none is active, so it can be called freely from
     * resets.
     */
    public final void releaseCursor() {
        if (cursorPointer == null)
            return;
        cursorPointer = null;
        // Centring the right stick and clearing externalOverride gives look control back to
        // lookController.
        Pad.setRight(0, 0);
        lookController.externalOverride = false;
        invalidate();
    }

    /**
     * Ends one pointer's role. Cases that break reach the final invalidate; cases that return skip
     * it.
     */
    public final void handlePointerUp(TouchState state, boolean cancelled) {
        float d = this.density;
        switch (state.type) {
            case 1: {
                // active marks a look-drag button that added a look hold, which is released here.
                if (state.active)
                    lookController.adjustHoldCount(false);
                TouchControl control = state.item;
                if (control != null) {
                    // A cancelled action button only clears pressed, so releaseControl never runs
                    // its action.
                    if (cancelled && control.type == 3) {
                        control.pressed = false; // cancel never fires aux actions
                        break;
                    }
                    releaseControl(control);
                }
                return;
            }
            // Only the current stick pointer may centre the stick and clear overflow.
            case 2:
                if (stickPointer != state)
                    return;
                stickPointer = null;
                stickOutY = 0f;
                stickOutX = 0f;
                stickOverflow = false;
                break;
            // Each look touch added one hold when it went down. In look mode 1 the right stick is
            // centred unless the cursor stick owns it.
            case 3:
                lookController.adjustHoldCount(false);
                if (layout.lookMode != 1)
                    return;
                lookController.stickActive = false;
                if (!lookController.externalOverride)
                    Pad.setRight(0, 0);
                break;
            // An edit drag that moved less than 12 dp counts as a tap: on a custom control it may
            // hit the delete badge, on the FPS counter it toggles the counter, and on others it
            // toggles visibility.
            case 5:
                if (pinchPointer == state)
                    pinchPointer = null;
                if (state.item != null && !cancelled
                        && distance(state.startX, state.startY, state.curX, state.curY) < 12f * d) {
                    TouchControl control = state.item;
                    if (control.custom) {
                        float radius = getControlRadius(control);
                        float cx = control.x * getWidth();
                        float offset = 0.6f * radius;
                        float cy = control.y * getHeight() + offset;
                        float delete = Math.min(radius * 0.42f, 13f * d);
                        // The test uses the touch-down point and accepts anything within the badge
                        // radius plus 8 dp of the badge centre.
                        if (distance(state.startX, state.startY, cx - offset, cy) <= d * 8f + delete) {
                            TouchControl removed = state.item;
                            removed.fingerCount = 0;
                            removed.pressed = false;
                            layout.items.remove(removed);
                            if (selectedControl == removed)
                                selectedControl = null;
                            layout.save();
                            invalidate();
                        }
                        // A tap on a custom control away from its badge changes nothing.
                        return;
                    }
                    // The FPS choice is stored both in the layout and in the host preferences
                    // under "fps".
                    if (control.type == 4) {
                        setFpsVisible(layout.showFps = !fpsVisible);
                        try {
                            host.prefs.edit().putBoolean("fps", fpsVisible).apply();
                        } catch (Throwable ignored) {
                        }
                    } else {
                        control.visible = !control.visible;
                    }
                    layout.save();
                    invalidate();
                }
                return;
            case 6:
                if (pinchPointer == state)
                    pinchPointer = null;
                return;
            case 7:
                if (cursorPointer == state)
                    releaseCursor();
                return;
            case 8:
                // A tap on "Done" under 16 dp of travel leaves edit mode and saves the layout.
                if (!cancelled && distance(state.startX, state.startY, state.curX, state.curY) < d * 16f) {
                    setEditMode(false);
                    layout.save();
                }
                return;
            case 9:
                // The dialog opens only when at least one of the eight hotkey slots is free.
                if (!cancelled && distance(state.startX, state.startY, state.curX, state.curY) < d * 16f
                        && hasEmptyHotkeySlots()) {
                    hotkeyDialogOpen = true;
                    break;
                }
                return;
            case 10:
                // A tap on a free slot (slot 1–8 with no "hk" control yet) adds that hotkey; slot
                // 0 or a taken slot adds nothing.
                if (!cancelled && distance(state.startX, state.startY, state.curX, state.curY) < d * 16f) {
                    int slot = state.slot;
                    if (slot >= 1 && slot <= 8 && layout.findItem("hk" + slot) == null) {
                        int existing = 0;
                        for (int i = 1; i <= 8; i++) {
                            if (layout.findItem("hk" + i) != null)
                                existing++;
                        }
                        TouchControl hotkey = new TouchControl();
                        hotkey.id = "hk" + slot;
                        hotkey.type = 2;
                        hotkey.label = Integer.toString(slot);
                        hotkey.subtitle = "";
                        // Slot n maps to the digit key n, since the Android key codes for 1 to 8
                        // are consecutive.
                        hotkey.keyCode = KeyEvent.KEYCODE_1 + slot - 1;
                        hotkey.color = Color.parseColor("#B98CD0");
                        hotkey.diameter = 46f;
                        hotkey.opacity = 1f;
                        hotkey.visible = true;
                        hotkey.custom = true;
                        // New hotkeys are staggered by how many already exist: with two, x = 0.50
                        // and y = 0.68, so they do not stack on one spot.
                        float offset = existing;
                        hotkey.x = TouchControl.clamp(0.04f * offset + 0.42f, 0.05f, 0.95f);
                        hotkey.y = TouchControl.clamp(offset * 0.03f + 0.62f, 0.05f, 0.95f);
                        layout.items.add(hotkey);
                        selectedControl = hotkey;
                        layout.save();
                        invalidate();
                    }
                }
                // Any release in the dialog closes it, even a cancelled one or one outside the
                // slots.
                hotkeyDialogOpen = false;
                break;
            default:
                return;
        }
        invalidate();
    }

    // Turns a finger's motion into look deltas, one sample per historical point.
    public final void updatePointerMotion(TouchState state, float x, float y, long segTime) {
        // Deltas are taken from the last recorded position, and dt from the last sample time in
        // ms.
        float deltaX = x - state.curX;
        float deltaY = y - state.curY;
        long previous = state.lastTime;
        float dt = segTime - previous;
        // The clamp keeps lastTime from going backward when samples arrive out of order.
        if (segTime < previous)
            segTime = previous;
        state.curX = x;
        state.curY = y;
        state.lastTime = segTime;
        if (deltaX != 0f || deltaY != 0f) {
            // Sample times are in ms and emitDelta takes nanoseconds.
            long nanos = segTime * 1_000_000L;
            float scale = lookController.density;
            // Deltas are divided by lookController.density before gain is applied.
            float dx = deltaX / scale;
            float dy = deltaY / scale;
            TouchConfig settings = lookController.settings;
            // Base gain is six times lookSensitivity; acceleration multiplies it further when
            // lookAccel is positive and time has passed.
            float gain = settings.lookSensitivity * 6f;
            if (settings.lookAccel > 0f && dt > 0f) {
                // Speed is distance per ms divided by 1.2, capped at 2.5, and gain grows by
                // lookAccel times that. With lookSensitivity 1 and lookAccel 0.5, a 12-unit move over 8
                // ms gives speed 1.25 and gain 6 × 1.625 = 9.75.
                float speed = Math.min((float) Math.sqrt(dy * dy + dx * dx) / dt / 1.2f, 2.5f);
                gain *= settings.lookAccel * speed + 1f;
            }
            // Vertical motion is scaled by lookVRatio and flipped when invertY is set.
            lookController.emitDelta(nanos, dx * gain,
                    dy * gain * settings.lookVRatio * (settings.invertY ? -1f : 1f));
        }
    }

    /**
     * Draws everything from the current state: in keyboard mode only the keyboard control,
     * otherwise each control, then the cursor ring, the look ring and the edit widgets in that
     * order.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        if (keyboardMode) {
            TouchControl keyboard = layout.findItem("kbd");
            if (keyboard != null)
                drawControl(canvas, keyboard, false);
            return;
        }
        // With the controls hidden and not editing, only the FPS counter and the "hide" control are
        // drawn, the latter dimmed.
        boolean padHidden = controlsHidden() && !editMode;
        float d = this.density;
        for (int i = 0; i < layout.items.size(); i++) {
            TouchControl control = layout.items.get(i);
            // The FPS box shows in play only while enabled, and always in edit mode, where it
            // carries a checkbox instead of the number.
            if (control.type == 4) {
                if (fpsVisible || editMode) {
                    String text = (fps >= 0 ? Integer.toString(fps) : "--") + " FPS";
                    textPaint.setTextSize(Math.max(d * 9f, getControlRadius(control) * 0.62f));
                    float textSize = textPaint.getTextSize();
                    float boxW = 0.9f * textSize + textPaint.measureText(text);
                    float boxH = textSize * 1.45f;
                    float halfW = boxW / 2f;
                    // The box centre is clamped inside the safe insets, so a counter placed at x =
                    // 1.0 still shows fully.
                    float centerX = Math.max(insetLeft + halfW,
                            Math.min(getWidth() - insetRight - halfW, control.x * getWidth()));
                    float halfH = boxH / 2f;
                    float centerY = Math.max(insetTop + halfH,
                            Math.min(getHeight() - insetBottom - halfH, control.y * getHeight()));
                    float opacity = control.opacity;
                    if (editMode)
                        opacity = Math.max(opacity, 0.6f);
                    tempRect.set(centerX - halfW, centerY - halfH, halfW + centerX, centerY + halfH);
                    fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255((editMode ? 0.5f : opacity) * 0.55f)));
                    canvas.drawRoundRect(tempRect, halfH, halfH, fillPaint);
                    if (editMode) {
                        drawCheckbox(canvas, centerX, centerY, boxH * 0.5f, fpsVisible);
                    } else {
                        textPaint.setColor(withAlpha(0xFFF2EEE4, alpha255(opacity)));
                        // Bounds of "0" give a steady baseline while the digits change.
                        textPaint.getTextBounds("0", 0, 1, textBounds);
                        canvas.drawText(text, centerX, textBounds.height() * 0.5f + centerY, textPaint);
                    }
                }
            } else if ((!padHidden || "hide".equals(control.id)) && (control.visible || editMode)) {
                // The stick draws at its anchor while a finger holds it, with the knob clamped to
                // the rim; when idle it sits at its layout spot, dimmer for a floating stick.
                if (control.type == 1) {
                    float opacity = layout.opacity * control.opacity;
                    if (editMode)
                        opacity = Math.max(opacity, 0.45f);
                    float radius = getControlRadius(control);
                    boolean active = stickPointer != null && !editMode;
                    // While editing, the stick is drawn at its layout position even if a stick
                    // pointer remains.
                    float baseX = active ? anchorX : control.x * getWidth();
                    float baseY = active ? anchorY : control.y * getHeight();
                    float tipX = active ? pointerX : baseX;
                    float tipY = active ? pointerY : baseY;
                    if (active) {
                        float dx = tipX - baseX;
                        float dy = tipY - baseY;
                        float dist = (float) Math.sqrt(dy * dy + dx * dx);
                        if (dist > radius) {
                            tipY = dy / dist * radius + baseY;
                            tipX = dx / dist * radius + baseX;
                        }
                    }
                    float strength;
                    if (active)
                        strength = 1f;
                    else if (layout.floatingStick)
                        strength = 0.6f;
                    else
                        strength = 0.85f;
                    if (editMode) {
                        float level = control.visible ? 0.6f : 0.25f;
                        fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255(0.5f * level)));
                        canvas.drawCircle(baseX, baseY, radius, fillPaint);
                        strokePaint.setStrokeWidth(d * 2f);
                        strokePaint.setColor(withAlpha(control.color, alpha255(level)));
                        canvas.drawCircle(baseX, baseY, radius - d, strokePaint);
                        float offset = radius * 0.6f;
                        drawCheckbox(canvas, baseX - offset, baseY + offset, radius, control.visible);
                    } else {
                        fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255(0.45f * opacity * strength)));
                        canvas.drawCircle(baseX, baseY, radius, fillPaint);
                        strokePaint.setStrokeWidth(d * 2f);
                        strokePaint.setColor(withAlpha(control.color, alpha255(opacity * 1.1f * strength)));
                        canvas.drawCircle(baseX, baseY, radius - d, strokePaint);
                        float knob = radius * 0.42f;
                        fillPaint.setColor(withAlpha(stickOverflow ? 0xFFE6C440 : control.color,
                                alpha255(Math.min(1f, opacity * (active ? 1.1f : 0.8f) * strength))));
                        canvas.drawCircle(tipX, tipY, knob, fillPaint);
                        // Remembered so stick moves under 1.5 dp can skip a redraw.
                        lastStickX = tipX;
                        lastStickY = tipY;
                    }
                } else {
                    drawControl(canvas, control, padHidden);
                }
            }
        }
        // The cursor ring is centred on ringX and ringY, which sendStickAxes drags after the
        // finger.
        if (cursorPointer != null && !editMode) {
            // Same clamp as sendStickAxes: the knob stays on the rim while the finger is past the
            // ring.
            float range = getStickRange();
            float level = Math.max(0.35f, layout.opacity);
            float dx = touchX - ringX;
            float dy = touchY - ringY;
            float dist = (float) Math.sqrt(dy * dy + dx * dx);
            float tipX = touchX;
            float tipY = touchY;
            if (dist > range) {
                tipX = dx / dist * range + ringX;
                tipY = ringY + dy / dist * range;
            }
            fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255(level * 0.45f)));
            canvas.drawCircle(ringX, ringY, range, fillPaint);
            strokePaint.setStrokeWidth(d * 2f);
            float ring = level * 1.1f;
            strokePaint.setColor(withAlpha(0xFF5FA8E0, alpha255(Math.min(1f, ring))));
            canvas.drawCircle(ringX, ringY, range - d, strokePaint);
            fillPaint.setColor(withAlpha(0xFF5FA8E0, alpha255(Math.min(1f, ring))));
            canvas.drawCircle(tipX, tipY, range * 0.42f, fillPaint);
            lastTouchX = touchX;
            lastTouchY = touchY;
        }
        if (layout.lookMode == 1 && cursorPointer == null && !editMode && !padHidden) {
            // Ring under the active look finger.
            TouchState look = null;
            // Only the first active look touch found gets a ring, centred on where it went down.
            for (int i = 0; i < pointers.size(); i++) {
                TouchState state = pointers.valueAt(i);
                if (state != null && state.type == 3 && state.active) {
                    look = state;
                    break;
                }
            }
            if (look != null) {
                float range = getStickRange();
                float level = Math.max(0.35f, layout.opacity);
                float startX = look.startX;
                float startY = look.startY;
                float dx = look.curX - startX;
                float dy = look.curY - startY;
                float dist = (float) Math.sqrt(dy * dy + dx * dx);
                float tipX = look.curX;
                float tipY = look.curY;
                if (dist > range) {
                    tipX = dx / dist * range + startX;
                    tipY = dy / dist * range + startY;
                }
                fillPaint.setColor(withAlpha(0xFF0B0B0D, alpha255(0.45f * level)));
                canvas.drawCircle(startX, startY, range, fillPaint);
                strokePaint.setStrokeWidth(d * 2f);
                strokePaint.setColor(withAlpha(0xFFF2EEE4, alpha255(level * 1f)));
                canvas.drawCircle(startX, startY, range - d, strokePaint);
                fillPaint.setColor(withAlpha(0xFFF2EEE4, alpha255(Math.min(1f, level * 1.1f))));
                canvas.drawCircle(tipX, tipY, range * 0.42f, fillPaint);
            }
        }
        // Buttons are laid out again before drawing so their rectangles match the current view
        // size, which the touch handler also relies on.
        if (editMode) {
            layoutButtons();
            boolean canAdd = hasEmptyHotkeySlots();
            drawRoundButton(canvas, addRect, 0xFFB98CD0, "+", canAdd);
            drawRoundButton(canvas, doneRect, 0xFF3DC46A, "Done", true);
            // The dialog dims the whole screen first, then draws its panel, a title and eight
            // slots, with taken slots greyed.
            if (hotkeyDialogOpen) {
                layoutHotkeyDialog();
                fillPaint.setColor(0xB3000000);
                canvas.drawRect(0f, 0f, getWidth(), getHeight(), fillPaint);
                float corner = d * 10f;
                fillPaint.setColor(0xF21B1B1F);
                canvas.drawRoundRect(dialogRect, corner, corner, fillPaint);
                strokePaint.setStrokeWidth(d * 2f);
                strokePaint.setColor(0xFFEDE6D6);
                canvas.drawRoundRect(dialogRect, corner, corner, strokePaint);
                textPaint.setTextSize(d * 14f);
                textPaint.setColor(0xFFF2EEE4);
                // 16 is the title's length, so the whole string is measured.
                textPaint.getTextBounds("Add hotkey (1-8)", 0, 16, textBounds);
                canvas.drawText("Add hotkey (1-8)", dialogRect.centerX(), 24f * d + dialogRect.top, textPaint);
                for (int slot = 0; slot < 8; slot++) {
                    int number = slot + 1;
                    boolean taken = layout.findItem("hk" + number) != null;
                    RectF cell = hotkeySlots[slot];
                    float cellCorner = 8f * d;
                    fillPaint.setColor(taken ? 0x33FFFFFF : 0xFF2A2A30);
                    canvas.drawRoundRect(cell, cellCorner, cellCorner, fillPaint);
                    strokePaint.setStrokeWidth(1.5f * d);
                    strokePaint.setColor(taken ? 0x44EDE6D6 : 0xFFB98CD0);
                    canvas.drawRoundRect(cell, cellCorner, cellCorner, strokePaint);
                    textPaint.setTextSize(Math.min(20f * d, cell.height() * 0.5f));
                    textPaint.setColor(taken ? 0x55FFFFFF : Color.WHITE);
                    textPaint.getTextBounds(Integer.toString(number), 0, 1, textBounds);
                    String text = Integer.toString(number);
                    float centerX = cell.centerX();
                    float centerY = cell.centerY();
                    canvas.drawText(text, centerX, textBounds.height() * 0.5f + centerY, textPaint);
                }
            }
        }
    }

    /**
     * Every device add, change or removal rescans for gamepads, so the auto-hide state follows
     * hot-plugging.
     */
    @Override
    public final void onInputDeviceAdded(int deviceId) {
        refreshGamepadState();
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        refreshGamepadState();
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        refreshGamepadState();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Computes safe insets from a 6 dp base plus any display cutout, then on Android 12 and up
        // adds 30% of the largest rounded-corner radius to left and right and half that to top and
        // bottom; a 100 px corner adds 30 and 15.
        super.onLayout(changed, left, top, right, bottom);

        int pad = (int) (6f * density);
        int il = pad;
        int it = pad;
        int ir = pad;
        int ib = pad;
        try {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                il += cutout.getSafeInsetLeft();
                it += cutout.getSafeInsetTop();
                ir += cutout.getSafeInsetRight();
                ib += cutout.getSafeInsetBottom();
            }
            if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int radius = 0;
                int[] corners = new int[] { RoundedCorner.POSITION_TOP_LEFT,
                        RoundedCorner.POSITION_TOP_RIGHT, RoundedCorner.POSITION_BOTTOM_LEFT,
                        RoundedCorner.POSITION_BOTTOM_RIGHT };
                for (int position : corners) {
                    RoundedCorner corner = insets.getRoundedCorner(position);
                    if (corner != null)
                        radius = Math.max(radius, corner.getRadius());
                }
                int bridge = (int) (radius * 0.3f);
                il += bridge;
                ir += bridge;
                it += bridge / 2;
                ib += bridge / 2;
            }
        } catch (Throwable ignored) {
        }
        insetLeft = il;
        insetTop = it;
        insetRight = ir;
        insetBottom = ib;

        // On Android 10 and up, edgeGuard reserves 40 dp strips at both sides of the bottom 200 dp
        // from system back gestures; an empty list clears earlier exclusions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int width = right - left;
            int height = bottom - top;
            ArrayList<Rect> exclusions = new ArrayList<>();
            if (layout.edgeGuard) {
                int guard = (int) (40f * density);
                int bottomHeight = (int) Math.min(height, density * 200f);
                exclusions.add(new Rect(0, height - bottomHeight, guard, height));
                exclusions.add(new Rect(width - guard, height - bottomHeight, width, height));
            }
            try {
                setSystemGestureExclusionRects(exclusions);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Handles every finger; returns true for everything except mouse and touchpad input, and
     * except keyboard-mode touches outside the keyboard control.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int source = event.getSource();
        // Mouse and touchpad events are passed on so the pointer is handled elsewhere.
        if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                || (source & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
            return false;
        }
        // In keyboard mode only a down within 1.2 radii plus 10 dp of the keyboard control is
        // consumed; it asks the host for the keyboard and gives haptic feedback.
        if (keyboardMode) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                TouchControl keyboard = layout.findItem("kbd");
                if (keyboard != null) {
                    float x = event.getX() - keyboard.x * getWidth();
                    float y = event.getY() - keyboard.y * getHeight();
                    float radius = getControlRadius(keyboard) * 1.2f;
                    if (Math.sqrt(x * x + y * y) <= density * 10f + radius) {
                        host.pokeTouch();
                        vibrate();
                        return true;
                    }
                }
            }
            return false;
        }

        int action = event.getActionMasked();
        // A first finger down means a fresh gesture, so any touch state left over from before is
        // dropped.
        if (action == MotionEvent.ACTION_DOWN) {
            resetAllTouches();
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    // Unbuffered dispatch on API 30+ delivers moves as they arrive instead of once
                    // per frame.
                    requestUnbufferedDispatch(event);
                } catch (Throwable ignored) {
                }
            }
        }
        // While locked, events are consumed without any effect; the reset on the first down has
        // already run.
        if (inputLocked)
            return true;

        int index;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                index = event.getActionIndex();
                // Edit-mode downs are checked in order: dialog slots, "+", "Done", a pinch second
                // finger, a control to drag, then empty space.
                if (editMode) {
                    TouchState editPtr = new TouchState();
                    editPtr.pointerId = event.getPointerId(index);
                    editPtr.startX = editPtr.curX = event.getX(index);
                    editPtr.startY = editPtr.curY = event.getY(index);
                    pointers.put(editPtr.pointerId, editPtr);
                    if (hotkeyDialogOpen) {
                        // The add-hotkey dialog is modal: only its slot grid is live.
                        layoutHotkeyDialog();
                        editPtr.type = 10;
                        editPtr.slot = 0;
                        for (int i = 0; i < 8; i++) {
                            if (hotkeySlots[i].contains(editPtr.startX, editPtr.startY)) {
                                String id = "hk" + (i + 1);
                                if (layout.findItem(id) == null) {
                                    editPtr.slot = i + 1; // taken slots ignore taps
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    layoutButtons();
                    if (addRect.contains(editPtr.startX, editPtr.startY)) {
                        editPtr.type = 9;
                    } else if (doneRect.contains(editPtr.startX, editPtr.startY)) {
                        editPtr.type = 8;
                    } else if (pinchPointer != null && selectedControl != null) {
                        editPtr.type = 6;
                        pinchStartDistance = Math.max(distance(pinchPointer.curX, pinchPointer.curY,
                                editPtr.curX, editPtr.curY), 1f);
                        pinchStartDiameter = selectedControl.diameter;
                        pinchPointer.type = 6;
                    } else {
                        // Editing hit tests include sticks, the FPS counter and hidden controls.
                        TouchControl control = findControlAt(editPtr.startX, editPtr.startY, true);
                        if (control != null) {
                            selectedControl = control;
                            editPtr.type = 5;
                            editPtr.item = control;
                            dragOffsetX = editPtr.startX - control.x * getWidth();
                            dragOffsetY = editPtr.startY - control.y * getHeight();
                            pinchPointer = editPtr;
                        } else {
                            // A lone tap on empty space deselects; with other fingers down the
                            // selection stays.
                            editPtr.type = 4;
                            if (pointers.size() == 1)
                                selectedControl = null;
                        }
                        invalidate();
                    }
                } else {
                    TouchState downPtr = new TouchState();
                    downPtr.pointerId = event.getPointerId(index);
                    downPtr.startX = downPtr.curX = event.getX(index);
                    downPtr.startY = downPtr.curY = event.getY(index);
                    downPtr.lastTime = event.getEventTime();
                    pointers.put(downPtr.pointerId, downPtr);

                    // Palm contacts become ignored pointers and never press anything.
                    if (isPalmTouch(event, index)) {
                        downPtr.type = 4;
                        palmCount++;
                    } else {
                        TouchControl control = findControlAt(downPtr.startX, downPtr.startY, false);
                        if (control != null) {
                            downPtr.type = 1;
                            downPtr.item = control;
                            pressControl(control);
                        } else {
                            // A floating stick starts anywhere in the left stickZone fraction of
                            // the width below the top 22%; a fixed stick needs the touch within
                            // 1.3 radii of its centre.
                            boolean startStick = stickControl != null
                                    && stickControl.visible
                                    && stickPointer == null
                                    && !controlsHidden()
                                    && (layout.floatingStick
                                    ? (downPtr.startX < layout.stickZone * getWidth()
                                            && downPtr.startY > getHeight() * 0.22f)
                                    : Math.sqrt(
                                            (downPtr.startX - stickControl.x * getWidth())
                                                    * (downPtr.startX - stickControl.x * getWidth())
                                                    + (downPtr.startY - stickControl.y * getHeight())
                                                            * (downPtr.startY - stickControl.y * getHeight()))
                                            <= getControlRadius(stickControl) * 1.3f);

                            if (startStick) {
                                downPtr.type = 2;
                                stickPointer = downPtr;
                                if (layout.floatingStick) {
                                    // The floating anchor is kept at least 0.6 radius from the
                                    // left, top and bottom edges so the ring stays on screen.
                                    float radius = getControlRadius(stickControl) * 0.6f;
                                    anchorX = Math.max(radius, downPtr.startX);
                                    anchorY = Math.min(getHeight() - radius,
                                            Math.max(radius, downPtr.startY));
                                } else {
                                    anchorX = stickControl.x * getWidth();
                                    anchorY = stickControl.y * getHeight();
                                }
                                pointerX = downPtr.startX;
                                pointerY = downPtr.startY;
                                updateStickTarget();
                                invalidate();
                            } else {
                                // With menuStick, a touch that is neither a control nor the stick
                                // becomes the cursor stick when the native cursor is free.
                                if (layout.menuStick && cursorPointer == null) {
                                    // The cursor stick is offered only while the native cursor is
                                    // available and idle for at least 300 ms.
                                    boolean cursorFree = false;
                                    // Free means the native library is loaded, bit 0 of
                                    // Native.logHandle is set, and lookIdleMs is negative or at
                                    // least 300.
                                    if (Native.loaded && (Native.logHandle & 1) != 0) {
                                        long idle = Native.lookIdleMs();
                                        cursorFree = idle < 0L || idle >= 300L;
                                    }
                                    if (cursorFree) {
                                        downPtr.type = 7;
                                        cursorPointer = downPtr;
                                        ringX = touchX = downPtr.startX;
                                        ringY = touchY = downPtr.startY;
                                        lookController.externalOverride = true;
                                        sendStickAxes();
                                        cursorCount++;
                                        invalidate();
                                        break;
                                    }
                                }
                                // Counts look touches that land close to a visible button.
                                boolean strayTap = false;
                                if (!controlsHidden()) {
                                    for (int i = 0; i < layout.items.size(); i++) {
                                        TouchControl other = layout.items.get(i);
                                        if (!other.visible || other.type == 1 || other.type == 4)
                                            continue;
                                        float reach = getControlRadius(other);
                                        float dx = downPtr.startX - other.x * getWidth();
                                        float dy = downPtr.startY - other.y * getHeight();
                                        float limit = density * 10f + reach * 1.6f;
                                        if (dy * dy + dx * dx <= limit * limit) {
                                            strayTap = true;
                                            break;
                                        }
                                    }
                                }
                                // The stray-tap count only records look touches within 1.6 radii
                                // plus 10 dp of a visible button; the touch still becomes a look
                                // touch.
                                if (strayTap)
                                    strayTapCount++;
                                downPtr.type = 3;
                                downPtr.active = true;
                                lookController.adjustHoldCount(true);
                                // In look mode 0 a zero sample marks the start of the look stream
                                // at the touch time.
                                if (lookController.settings.lookMode == 0)
                                    Native.lookPush(downPtr.lastTime * 1_000_000L, 0f, 0f);
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int count = event.getPointerCount();
                // Edit moves first store every finger's position, then either resize via the first
                // two pinch pointers or move dragged controls.
                if (editMode) {
                    int i;
                    for (i = 0; i < count; i++) {
                        TouchState state = pointers.get(event.getPointerId(i));
                        if (state == null)
                            continue;
                        state.curX = event.getX(i);
                        state.curY = event.getY(i);
                    }
                    TouchState drag = null;
                    TouchState pinch = null;
                    for (i = 0; i < pointers.size(); i++) {
                        TouchState state = pointers.valueAt(i);
                        if (state.type != 6)
                            continue;
                        if (drag == null)
                            drag = state;
                        else if (pinch == null)
                            pinch = state;
                    }
                    // Pinch sizing: start distance 200 px with diameter 60 and a current distance
                    // of 300 gives 90, clamped to 24–260.
                    if (drag != null && pinch != null && selectedControl != null) {
                        float dist = distance(drag.curX, drag.curY, pinch.curX, pinch.curY);
                        selectedControl.diameter = TouchControl.clamp(
                                pinchStartDiameter * dist / pinchStartDistance, 24f, 260f);
                        invalidate();
                    } else {
                        for (i = 0; i < pointers.size(); i++) {
                            TouchState state = pointers.valueAt(i);
                            if (state.type != 5 || state.item == null)
                                continue;
                            float width = Math.max(getWidth(), 1);
                            float height = Math.max(getHeight(), 1);
                            // Positions are stored as fractions of the view, clamped to 0..1; the
                            // max(…, 1) guards a zero-size view.
                            state.item.x = TouchControl.clamp((state.curX - dragOffsetX) / width, 0f, 1f);
                            state.item.y = TouchControl.clamp((state.curY - dragOffsetY) / height, 0f, 1f);
                            invalidate();
                        }
                    }
                } else {
                    long now = event.getEventTime();
                    for (int i = 0; i < count; i++) {
                        TouchState state = pointers.get(event.getPointerId(i));
                        if (state == null)
                            continue;
                        float x = event.getX(i);
                        float y = event.getY(i);
                        boolean trackMotion = false;
                        switch (state.type) {
                            case 1: {
                                TouchControl control = state.item;
                                // Plain buttons only slide; buttons with dragLooks also turn into
                                // a look touch once dragged.
                                if (control == null || !control.dragLooks) {
                                    // Sliding a finger between pad buttons moves the press along.
                                    if (layout.slide && control != null
                                            && control.type == 0 && !control.toggle) {
                                        TouchControl target = findControlAt(x, y, false);
                                        if (target != null && target != control
                                                && target.type == 0 && !target.toggle) {
                                            releaseControl(control);
                                            state.item = target;
                                            pressControl(target);
                                        }
                                    }
                                    break;
                                }
                                // Buttons that also look: dragging past a small threshold starts looking.
                                if (state.active) {
                                    trackMotion = true;
                                    break;
                                }
                                // The look threshold is 3 dp, compared squared: 9 d² is (3 d)².
                                float dx = x - state.startX;
                                float dy = y - state.startY;
                                float d = density;
                                if (!(dy * dy + dx * dx > 9f * d * d))
                                    break;
                                state.active = true;
                                state.curX = x;
                                state.curY = y;
                                state.lastTime = now;
                                lookController.adjustHoldCount(true);
                                // Seed the look stream with an empty sample.
                                if (lookController.settings.lookMode == 0)
                                    Native.lookPush(now * 1_000_000L, 0f, 0f);
                                break;
                            }
                            case 2: {
                                pointerX = x;
                                pointerY = y;
                                updateStickTarget();
                                // The stick redraws only after moving more than 1.5 dp since the
                                // last drawn knob position.
                                if (Math.abs(pointerX - lastStickX) > density * 1.5f
                                        || Math.abs(pointerY - lastStickY) > density * 1.5f) {
                                    invalidate();
                                }
                                break;
                            }
                            case 3: {
                                // A touch that grows into a palm mid-gesture gives up its look
                                // hold and, in look mode 1, centres the right stick.
                                if (isPalmTouch(event, i)) {
                                    state.type = 4;
                                    lookController.adjustHoldCount(false);
                                    if (layout.lookMode == 1) {
                                        lookController.stickActive = false;
                                        if (!lookController.externalOverride)
                                            Pad.setRight(0, 0);
                                    }
                                    break;
                                }
                                // Look modes other than 1 feed motion deltas; mode 1 turns finger
                                // offset into a stick value.
                                if (layout.lookMode != 1) {
                                    trackMotion = true;
                                    break;
                                }
                                // Look mode 1: the finger works as a virtual right stick around its start.
                                state.curX = x;
                                state.curY = y;
                                state.lastTime = now;
                                // Offset is scaled by the ring range and capped at 1: range 100
                                // with the finger 60 px right gives magnitude 0.6.
                                float range = getStickRange();
                                float rawX = state.curX - state.startX;
                                float rawY = state.curY - state.startY;
                                float len = (float) Math.sqrt(rawY * rawY + rawX * rawX);
                                float magnitude;
                                if (len > range)
                                    magnitude = 1f;
                                else if (range > 0f)
                                    magnitude = len / range;
                                else
                                    magnitude = 0f;
                                float nx = len > 0f ? rawX / len * magnitude : 0f;
                                float ny = len > 0f ? magnitude * (rawY / len) : 0f;
                                float norm = (float) Math.sqrt(ny * ny + nx * nx);
                                TouchConfig settings = lookController.settings;
                                float dead = settings.stickDead;
                                int outX;
                                int outY;
                                // Same dead-zone remap as the movement stick, but lookSensitivity scales
                                // the value before the cap of 1. Speeds above 1 therefore reach
                                // full output sooner. With dead 0.1, a 0.75 deflection gives rel
                                // 0.72.
                                if (norm > dead) {
                                    // Continuing that example with dead 0.1, antiDead 0 and
                                    // sensitivity 1: rel = 0.5 / 0.9 ≈ 0.556, so outX ≈ 18204.
                                    float rel = (norm - dead) / Math.max(1f - dead, 0.001f);
                                    if (rel > 1f)
                                        rel = 1f;
                                    float scaled = rel * settings.lookSensitivity;
                                    if (scaled > 1f)
                                        scaled = 1f;
                                    float antiDead = settings.stickAntiDead;
                                    float out = (1f - antiDead) * scaled + antiDead;
                                    float invert = settings.invertY ? -1f : 1f;
                                    outX = Math.round(nx / norm * out * 32767f);
                                    outY = Math.round(-ny / norm * out * invert * 32767f);
                                } else {
                                    outY = 0;
                                    outX = 0;
                                }
                                // The finger holds the stick until it lifts, so the control thread
                                // has no deflection of its own to centre when its motion stops.
                                lookController.stickActive = false;
                                // The cursor stick has priority over look-mode 1 for the right
                                // stick.
                                if (!lookController.externalOverride)
                                    Pad.setRight(outX, outY);
                                invalidate();
                                break;
                            }
                            case 7: {
                                // The cursor stick continues only while the native cursor stays
                                // free; otherwise the finger turns into a look touch.
                                boolean cursorFree = false;
                                if (Native.loaded && (Native.logHandle & 1) != 0) {
                                    long idle = Native.lookIdleMs();
                                    cursorFree = idle < 0L || idle >= 300L;
                                }
                                if (cursorFree) {
                                    touchX = x;
                                    touchY = y;
                                    sendStickAxes();
                                    if (Math.abs(touchX - lastTouchX) > density * 1.5f
                                            || Math.abs(touchY - lastTouchY) > density * 1.5f) {
                                        invalidate();
                                    }
                                    break;
                                }
                                releaseCursor();
                                // The cursor went away: continue as a look touch.
                                state.type = 3;
                                state.active = true;
                                state.curX = x;
                                state.curY = y;
                                state.lastTime = now;
                                lookController.adjustHoldCount(true);
                                if (lookController.settings.lookMode == 0)
                                    Native.lookPush(now * 1_000_000L, 0f, 0f);
                                break;
                            }
                            default:
                                break;
                        }
                        if (!trackMotion)
                            continue;
                        // Historical samples are replayed in order before the current one, so
                        // acceleration sees each real time step instead of one merged jump.
                        int historySize = event.getHistorySize();
                        for (int h = 0; h < historySize; h++) {
                            updatePointerMotion(state, event.getHistoricalX(i, h), event.getHistoricalY(i, h),
                                    event.getHistoricalEventTime(h));
                        }
                        updatePointerMotion(state, x, y, now);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                index = event.getActionIndex();
                // FLAG_CANCELED is set when the system withdraws a pointer. A cancelled release
                // must not fire taps, edit buttons or action buttons.
                boolean cancelled = (event.getFlags() & MotionEvent.FLAG_CANCELED) != 0;
                int id = event.getPointerId(index);
                TouchState upPtr = pointers.get(id);
                // Pointers missing from the map, such as after a reset, are ignored.
                if (upPtr == null)
                    break;
                pointers.remove(id);
                handlePointerUp(upPtr, cancelled);
                break;
            }
            // A cancelled gesture ends every pointer without firing taps or actions.
            case MotionEvent.ACTION_CANCEL:
                cancelCount++;
                resetAllTouches();
                break;
            default:
                break;
        }
        // Pad state is pushed after every event that reaches this switch, so Pad reflects the new
        // touches at once.
        pushPadState();
        return true;
    }

    /**
     * Controls are hidden when the user hid them, or when a pad is connected with hideWithPad and
     * no override; && binds tighter than ||.
     */
    public final boolean controlsHidden() {
        return manuallyHidden || gamepadConnected && layout.hideWithPad && !gamepadOverride;
    }

    /**
     * Returns the hit control nearest relative to its own size, or null when nothing is hit.
     */
    public final TouchControl findControlAt(float x, float y, boolean editing) {
        boolean hidden = controlsHidden();
        boolean onlyHide = hidden && !editing;
        TouchControl best = null;
        float bestScore = Float.MAX_VALUE;
        for (int i = 0; i < layout.items.size(); i++) {
            TouchControl control = layout.items.get(i);
            int type = control.type;
            // In play, sticks and the FPS counter are never hit here, and hidden controls are
            // skipped. While hidden only "hide" remains. Editing allows every control.
            if ((type != 1 && type != 4 || editing) && (editing || control.visible)
                    && (!onlyHide || "hide".equals(control.id))) {
                // A hit is within 1.1 radii plus 5 dp in play or 10 dp while editing.
                float radius = getControlRadius(control);
                float slack = density * (editing ? 10f : 5f);
                float dx = x - control.x * getWidth();
                float dy = y - control.y * getHeight();
                float dist = (float) Math.sqrt(dy * dy + dx * dx);
                if (dist <= 1.1f * radius + slack) {
                    // Score is distance over radius, so a big button wins over a small one nearby:
                    // 50 px from a radius-100 button scores 0.5, beating 30 px from a radius-40
                    // one at 0.75.
                    float score = dist / Math.max(radius, 1f);
                    if (score < bestScore) {
                        best = control;
                        bestScore = score;
                    }
                }
            }
        }
        return best;
    }

    // Palm tool type, or a contact wider than the configured palm size.
    public final boolean isPalmTouch(MotionEvent event, int index) {
        // A palm tool type is always a palm; otherwise contact size decides.
        if (event.getToolType(index) == MotionEvent.TOOL_TYPE_PALM)
            return true;
        // A palmDp of zero or less turns the size test off.
        if (layout.palmDp <= 0f)
            return false;
        return event.getTouchMajor(index) > layout.palmDp * density;
    }

    // Ring radius shared by the cursor and look rings and their axis math.
    public final float getStickRange() {
        // Ring radius is 80% of the stick radius, or 80% of 75 dp × scale without a stick.
        float radius = stickControl != null ? getControlRadius(stickControl) : layout.scale * (density * 75f);
        return radius * 0.8f;
    }

    /**
     * Starts a press. Toggles flip their latch, timed keys add a finger and start their minimum
     * hold, and action buttons just mark pressed until release.
     */
    public final void pressControl(TouchControl control) {
        long now = SystemClock.uptimeMillis();
        switch (control.type) {
            case 0:
                // A toggle flips on each press and stays pressed only until release; pushPadState
                // reads the latch.
                if (control.toggle) {
                    control.latched = !control.latched;
                    control.pressed = true;
                    break;
                }
                // fingerCount is the number of fingers on this control, and sliding and multi-touch
                // can stack them. The key stays down while the count is above zero.
                control.fingerCount++;
                // Only the first finger sets the minimum hold; max keeps an existing later
                // deadline.
                if (control.fingerCount == 1)
                    control.holdUntil = Math.max(control.holdUntil, feedbackDuration() + now);
                updateKeyState(control, now);
                // The pulse fires only when the stick is held with more than half deflection (0.25
                // is 0.5 squared) and either overflow or a pad button with bit 0x100 is active.
                if (layout.sprintJump && (control.mask & 0x8000) != 0) {
                    // Pressing 0x8000 while the stick is pushed and 0x100 is held starts a short
                    // pulse that masks those buttons in pushPadState.
                    boolean sprinting = stickOverflow;
                    for (int i = 0; i < layout.items.size() && !sprinting; i++) {
                        TouchControl other = layout.items.get(i);
                        if (other.type == 0 && (other.mask & 0x100) != 0
                                && (other.toggle ? other.latched : other.pressed))
                            sprinting = true;
                    }
                    boolean fire = sprinting && stickPointer != null
                            && stickOutY * stickOutY + stickOutX * stickOutX > 0.25f;
                    if (fire) {
                        pulseStart = now;
                        pulseFlag = false;
                        jumpAssistCount++;
                        // Removing first restarts a running pulse instead of queuing two.
                        mainHandler.removeCallbacks(pulseTask);
                        mainHandler.post(pulseTask);
                    }
                }
                break;
            case 2:
                control.fingerCount++;
                if (control.fingerCount == 1)
                    control.holdUntil = Math.max(control.holdUntil, feedbackDuration() + now);
                updateKeyState(control, now);
                break;
            case 3:
                control.pressed = true;
                break;
            default:
                break;
        }
        pressCount++;
        vibrate();
        invalidate();
    }

    /**
     * Builds the full pad state from the controls, or an all-zero state while input is locked or
     * editing.
     */
    public final void pushPadState() {
        if (!inputLocked && !editMode) {
            boolean hidden = controlsHidden();
            int buttons = 0;
            int leftTrigger = 0;
            int rightTrigger = 0;
            // Toggles count while latched and other pad buttons while pressed; hidden controls add
            // no buttons.
            for (int i = 0; i < layout.items.size(); i++) {
                TouchControl control = layout.items.get(i);
                // With touch controls hidden, touch buttons add nothing, but stick
                // overflow and the stick axes still reach Pad.
                if (control.type == 0 && ((control.toggle ? control.latched : control.pressed) && !hidden)) {
                    buttons |= control.mask;
                    int triggers = control.trigger;
                    // Trigger bit 1 drives the left trigger and bit 2 the right, each at full 255.
                    if ((triggers & 1) != 0)
                        leftTrigger = 255;
                    if ((triggers & 2) != 0)
                        rightTrigger = 255;
                }
            }
            if (stickOverflow)
                buttons |= 0x100;
            // During a pulse, bit 0x100 is cleared for 950 ms; for the first 700 ms bit 0x8000 is
            // set only when pulseFlag is. The first push after 950 ms ends the pulse.
            if (pulseStart != 0L) {
                long elapsed = SystemClock.uptimeMillis() - pulseStart;
                if (elapsed < 950L) {
                    buttons &= ~0x100;
                    if (elapsed < 700L) {
                        buttons &= ~0x8000;
                        if (pulseFlag)
                            buttons |= 0x8000;
                    }
                } else {
                    pulseStart = 0L;
                }
            }
            // Stick y is negated so pushing up gives positive Pad.leftY.
            int stickX = Math.round(stickOutX * 32767f);
            int stickY = Math.round(-stickOutY * 32767f);
            // Pad fields are written and pushed under the Pad class lock so they go out as one
            // consistent set.
            synchronized (Pad.class) {
                Pad.buttons = buttons;
                Pad.leftX = stickX;
                Pad.leftY = stickY;
                Pad.triggerL = leftTrigger;
                Pad.triggerR = rightTrigger;
                Pad.push();
            }
            return;
        }
        // Locked and edit modes send zero buttons, axes and triggers, releasing anything held
        // before.
        synchronized (Pad.class) {
            Pad.buttons = 0;
            Pad.leftX = 0;
            Pad.leftY = 0;
            Pad.triggerL = 0;
            Pad.triggerR = 0;
            Pad.push();
        }
    }

    /**
     * diameter is in dp: 46 dp at density 3 and scale 1 gives radius 69 px.
     */
    public final float getControlRadius(TouchControl control) {
        return control.diameter * density * layout.scale * 0.5f;
    }

    /**
     * Ends a press. Toggles keep their latch, timed keys drop a finger and let the hold timer
     * decide, and action buttons run their action on release.
     */
    public final void releaseControl(TouchControl control) {
        switch (control.type) {
            case 0:
                // A toggle release only clears pressed; the latch flips on the next press.
                if (control.toggle) {
                    control.pressed = false;
                } else {
                    // Never below zero, so extra releases after a reset are harmless;
                    // updateControls then releases the key now or at holdUntil.
                    control.fingerCount = Math.max(0, control.fingerCount - 1);
                    updateControls();
                }
                break;
            case 2:
                control.fingerCount = Math.max(0, control.fingerCount - 1);
                updateControls();
                break;
            case 3:
                // The action runs only if still pressed, so a press cleared by a cancel does
                // nothing.
                if (control.pressed) {
                    control.pressed = false;
                    switch (control.action) {
                        case 1: { // settings menu
                            SettingsPanel menu = host.menu;
                            if (menu != null) {
                                menu.rebuild();
                                menu.setVisibility(View.VISIBLE);
                                menu.scroll.scrollTo(0, 0);
                            }
                            break;
                        }
                        case 2: // keyboard
                            host.pokeTouch();
                            break;
                        case 3: // hide controls
                            // With a pad attached and controls auto-hidden, the first press overrides
                            // the auto-hide; otherwise it toggles manual hiding.
                            if (gamepadConnected && layout.hideWithPad && !gamepadOverride
                                    && !manuallyHidden)
                                gamepadOverride = true;
                            else
                                manuallyHidden = !manuallyHidden;
                            // Hiding the controls also unlatches toggles so nothing stays held.
                            if (controlsHidden())
                                resetControlStates();
                            break;
                        default:
                            break;
                    }
                    invalidate();
                }
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * Ends every pointer as cancelled, clears stick, pinch and cursor state, and settles every
     * control.
     */
    public final void resetAllTouches() {
        // Action buttons held by a dropped finger are released without firing.
        for (int i = 0; i < pointers.size(); i++) {
            // Other pointers run through the normal cancelled release so their holds and stick
            // state are undone.
            TouchState pointer = pointers.valueAt(i);
            if (pointer.type == 1 && pointer.item != null && pointer.item.type == 3)
                pointer.item.pressed = false;
            else
                handlePointerUp(pointer, true);
        }
        // The map is cleared after the loop, since the loop reads it by index.
        pointers.clear();
        // gyroHolds is then forced to zero under lookController.lock, whatever the per-pointer releases
        // left.
        synchronized (lookController.lock) {
            lookController.gyroHolds = 0;
        }
        // Stick, pinch and cursor state is cleared here too, whatever the pointers held.
        stickPointer = null;
        stickOutY = 0f;
        stickOutX = 0f;
        stickOverflow = false;
        pinchPointer = null;
        releaseCursor();
        long now = SystemClock.uptimeMillis();
        for (TouchControl control : layout.items) {
            // Finger counts drop to zero; timed keys then go up through updateKeyState unless
            // their hold window is still open.
            control.fingerCount = 0;
            int type = control.type;
            if (type == 2 || (type == 0 && !control.toggle)) {
                // While input is locked or editing, held keys clear at once.
                if (inputLocked || editMode)
                    control.holdUntil = 0L;
                updateKeyState(control, now);
                continue;
            }
            // Other controls lose pressed but toggles keep their latch.
            control.pressed = false;
        }
        // Locked or edit mode also ends any running jump-assist pulse.
        if (inputLocked || editMode) {
            pulseStart = 0L;
            pulseFlag = false;
        }
        // Reschedules pending releases and pushes the settled pad state.
        updateControls();
        invalidate();
    }

    /**
     * Switching modes closes the dialog, clears the selection and drops all touches.
     */
    public final void setEditMode(boolean editing) {
        editMode = editing;
        hotkeyDialogOpen = false;
        try {
            // The native side is paused while editing.
            Native.setPaused(editing);
        } catch (Throwable ignored) {
        }
        selectedControl = null;
        // editMode is already set here, so entering edit mode clears hold timers at once and
        // pushPadState sends a zeroed pad.
        resetAllTouches();
        invalidate();
    }
}
