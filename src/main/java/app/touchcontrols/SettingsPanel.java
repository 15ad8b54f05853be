/*
 * Builds the touch and look settings card inside a frame and keeps it in step with the stored
 * options. The constructor creates only the empty, hidden scroll card, and rebuild fills it with
 * widgets whose listeners hold this panel. Those listeners write into settings and call
 * applySettings, which pushes the options to the host's overlay and look controller. Because
 * widgets start from the values present when rebuild ran, any code that changes many options at
 * once calls rebuild afterwards.
 */
package app.touchcontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tj.oblivion.OblivionActivity;

/**
 * The touch and look settings card: a scrollable column of sliders, checkboxes and
 * choices plus the action buttons (done, edit layout, reset layout, keyboard, reset
 * everything). Every control's change listener writes into {@code settings} and
 * applies the result to the overlay and look controller.
 */
public final class SettingsPanel extends FrameLayout {

    /**
     * Shared with every listener, which writes into it directly; the Done, Edit layout and Reset
     * everything buttons save it.
     */
    public final TouchConfig       settings;
    public final OblivionActivity host;

    public final ScrollView scroll;
    /**
     * Null until rebuild first runs; each rebuild replaces it with a new column.
     */
    public LinearLayout content;

    public SettingsPanel(ContextThemeWrapper ctx,
                         TouchConfig s, OblivionActivity h) {
        super(ctx);
        this.settings = s;
        this.host = h;

        setVisibility(GONE);
        setClickable(false); // taps fall through to the controls underneath

        scroll = new ScrollView(ctx);
        // The card look is set on the scroll view, not on this frame, so the area around the card
        // has no background.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0151310);
        bg.setCornerRadius(ViewFactory.dpToPx(ctx, 14));
        bg.setStroke(ViewFactory.dpToPx(ctx, 1), 0x66C8A35A);
        scroll.setBackground(bg);
        scroll.setPadding(ViewFactory.dpToPx(ctx, 16), ViewFactory.dpToPx(ctx, 10),
                ViewFactory.dpToPx(ctx, 16), ViewFactory.dpToPx(ctx, 12));
        scroll.setVerticalScrollBarEnabled(true);
        // The listener returns false, so the ScrollView still scrolls as usual.
        scroll.setOnTouchListener(new NoOpTouchListener());

        // The card is 380 dp wide and fills the height less 10 dp at top and bottom, anchored at
        // the top-start corner with a 10 dp start margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewFactory.dpToPx(ctx, 380), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.setMargins(ViewFactory.dpToPx(ctx, 10), ViewFactory.dpToPx(ctx, 10), 0, ViewFactory.dpToPx(ctx, 10));
        addView(scroll, lp);
    }

    /**
     * Static so listeners can call it with the panel they hold. Does nothing until the host's
     * overlay exists; after that it syncs the FPS preference and counter, finds the stick control
     * again, redraws and lays out the overlay, switches the gyro sensor, reapplies look settings
     * and pushes the pad state.
     */
    public static void applySettings(SettingsPanel panel) {
        OblivionActivity activity = panel.host;
        if (activity.overlay == null) return;
        // The "fps" preference is written only when it differs from showFps, so unchanged values
        // cause no write.
        if (activity.prefs.getBoolean("fps", false) != activity.settings.showFps) {
            activity.prefs.edit().putBoolean("fps", activity.settings.showFps).apply();
        }
        activity.overlay.setFpsVisible(activity.settings.showFps);
        // Looked up on every apply, so the field follows the item named stick in the current
        // layout even after the control list has been replaced.
        activity.overlay.stickControl = activity.overlay.layout.findItem("stick");
        activity.overlay.invalidate();
        activity.overlay.requestLayout();
        // The sensor is on only when gyro mode is not 0, the Off choice, and the look controller
        // is running; mode 2 while stopped leaves it off.
        activity.lookController.setSensorEnabled(activity.lookController.settings.gyroMode != 0 && activity.lookController.running);
        activity.lookController.applySettings();
        activity.overlay.pushPadState();
    }

    /**
     * Discards every widget and builds the panel again from the current settings, with new
     * listeners bound to this panel. The reset buttons call it so sliders, checkboxes and choices
     * show the values that were just set.
     */
    public final void rebuild() {
        final Context ctx = getContext();
        scroll.removeAllViews();
        content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Header row
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(ctx);
        title.setText("Touch & look");
        title.setTextColor(0xFFEDE6D6);
        title.setTextSize(19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(ViewFactory.makeButton(ctx, "Done", new ButtonActionListener(this, 2)));
        content.addView(header);

        LinearLayout layoutRow = new LinearLayout(ctx);
        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
        layoutRow.setGravity(Gravity.CENTER_VERTICAL);
        layoutRow.addView(ViewFactory.makeButton(ctx, "Edit layout", new ButtonActionListener(this, 3)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layoutRow.addView(ViewFactory.makeButton(ctx, "Reset layout", new ButtonActionListener(this, 4)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(layoutRow);
        TextView hint = new TextView(ctx);
        hint.setText("Edit layout: drag a control to move it, pinch to resize, tap its checkbox to turn it on or off.");
        hint.setTextColor(0xFFB5AC98);
        hint.setTextSize(12);
        hint.setPadding(0, ViewFactory.dpToPx(ctx, 2), 0, ViewFactory.dpToPx(ctx, 4));
        content.addView(hint);

        ViewFactory.addSectionTitle(ctx, content, "LOOK");
        LinearLayout swipeGroup = new LinearLayout(ctx);
        swipeGroup.setOrientation(LinearLayout.VERTICAL);
        // Only lookMode 1 selects Right stick; any other stored value, such as 2, shows Swipe.
        ViewFactory.addSpinner(ctx, content, "Right-hand look", new String[]{
                "Swipe", "Right stick" }, settings.lookMode == 1 ? 1 : 0,
                new LookModeListener(this, swipeGroup));
        ViewFactory.addSlider(ctx, content, "Look sensitivity", 0.1f, 5.0f,
                settings.lookSensitivity, true, "%.2fx", 1.0f, new IntSettingListener(this, 8));
        // The swipe group is placed below the look sensitivity slider but filled afterwards;
        // LookModeListener holds it to show or hide it.
        content.addView(swipeGroup);
        ViewFactory.addSlider(ctx, swipeGroup, "Vertical sensitivity", 0.2f, 2.0f,
                settings.lookVRatio, false, "%.0f%%", 100f, new IntSettingListener(this, 9));
        ViewFactory.addSlider(ctx, swipeGroup, "Smoothing", 0.0f, 30.0f,
                settings.lookSmooth, false, "%.0f ms", 1f, new IntSettingListener(this, 10));
        // Set from the stored mode so a rebuild hides or shows the swipe options at once.
        swipeGroup.setVisibility(settings.lookMode == 1 ? View.GONE : View.VISIBLE);

        ViewFactory.addSectionTitle(ctx, content, "GYRO AIM");
        // The stored gyro mode is limited to the three choices: 5 shows index 2 and -1 shows index
        // 0.
        ViewFactory.addSpinner(ctx, content, "Gyro aim", new String[]{
                "Off", "Always", "While touching" },
                Math.max(0, Math.min(2, settings.gyroMode)),
                new IntSettingListener(this, 11));
        ViewFactory.addSlider(ctx, content, "Gyro sensitivity", 0.2f, 4.0f,
                settings.gyroSensitivity, true, "%.2fx", 1.0f, new IntSettingListener(this, 0));
        ViewFactory.addCheckBox(ctx, content, "Invert gyro left/right",
                settings.gyroInvertX, new IntSettingListener(this, 1));
        ViewFactory.addCheckBox(ctx, content, "Invert gyro up/down",
                settings.gyroInvertY, new IntSettingListener(this, 2));

        ViewFactory.addSectionTitle(ctx, content, "CONTROLS");
        ViewFactory.addSlider(ctx, content, "Opacity", 0.05f, 1.0f,
                settings.opacity, false, "%.0f%%", 100f, new IntSettingListener(this, 3));
        ViewFactory.addSlider(ctx, content, "Size (all controls)", 0.5f, 2.0f,
                settings.scale, false, "%.0f%%", 100f, new IntSettingListener(this, 4));
        ViewFactory.addCheckBox(ctx, content, "Vibrate on press",
                settings.haptics, new IntSettingListener(this, 5));
        ViewFactory.addCheckBox(ctx, content, "Hide controls while a controller is connected",
                settings.hideWithPad, new IntSettingListener(this, 6));
        ViewFactory.addCheckBox(ctx, content, "Show FPS counter (move or resize it in Edit layout)",
                settings.showFps, new IntSettingListener(this, 7));

        LinearLayout footer = new LinearLayout(ctx);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 on both buttons splits the footer row evenly between them.
        footer.addView(ViewFactory.makeButton(ctx, "On-screen keyboard", new ButtonActionListener(this, 0)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(ViewFactory.makeButton(ctx, "Reset everything", new ButtonActionListener(this, 1)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(footer);
    }

    // Touches outside the card are not consumed.
    @Override public final boolean onTouchEvent(MotionEvent e) { return false; }
}
