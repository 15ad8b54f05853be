/*
 * Builds the settings panel's widgets in code with one fixed color scheme and attaches the
 * listeners that write changes back. The slider and spinner helpers wrap a label and a control in
 * a vertical column that is appended to the parent. Checkbox and slider listeners take the owner's
 * kind to pick a setting, while the spinner forwards indices to an IndexCallback.
 */
package app.touchcontrols;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/** view builder helpers (button/checkbox/slider/spinner/section title) */
public abstract class ViewFactory {
    /**
     * Opaque ARGB colors: text, accent for titles, checkboxes and sliders, and the button
     * background tint.
     */
    private static final int C_TEXT = 0xFFEDE6D6, C_ACC = 0xFFC8A35A, C_PANEL = 0xFF3A3326;

    public static Button makeButton(Context ctx, String label, ButtonActionListener onClick) {
        Button b = new Button(ctx); b.setText(label); b.setAllCaps(false);
        b.setTextSize(13); b.setTextColor(C_TEXT);
        b.setBackgroundTintList(ColorStateList.valueOf(C_PANEL));
        b.setOnClickListener(onClick);
        // Sets both the TextView and the View minimum height to the same 40dp.
        b.setMinHeight(ViewFactory.dpToPx(ctx, 40)); b.setMinimumHeight(ViewFactory.dpToPx(ctx, 40));
        return b;
    }
    public static int dpToPx(Context ctx, float dp) {
        // dp is multiplied by the display density and rounded: 40dp at density 2.75 gives 110px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
    public static void addSectionTitle(Context ctx, LinearLayout parent, String text) {
        TextView t = new TextView(ctx); t.setText(text); t.setTextColor(C_ACC); t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setLetterSpacing(0.08f);
        t.setPadding(0, ViewFactory.dpToPx(ctx, 14), 0, ViewFactory.dpToPx(ctx, 4)); parent.addView(t);
    }
    public static void addCheckBox(Context ctx, LinearLayout parent, String text, boolean checked, final IntSettingListener owner) {
        CheckBox cb = new CheckBox(ctx); cb.setText(text); cb.setTextColor(C_TEXT); cb.setTextSize(14);
        cb.setChecked(checked); cb.setButtonTintList(ColorStateList.valueOf(C_ACC));
        cb.setOnCheckedChangeListener(new CheckBoxListener(owner));
        parent.addView(cb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public static void addSlider(Context ctx, LinearLayout parent, String label, final float minV, final float maxV, float value, final boolean logScale, final String fmt, final float mul, final IntSettingListener owner) {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(0, ViewFactory.dpToPx(ctx, 4), 0, 0);
        final TextView tv = new TextView(ctx); tv.setTextColor(C_TEXT); tv.setTextSize(14); col.addView(tv);
        final SeekBar sb = new SeekBar(ctx); sb.setMax(1000); sb.setProgressTintList(ColorStateList.valueOf(C_ACC)); sb.setThumbTintList(ColorStateList.valueOf(C_ACC));
        // Inverse of SliderListener's mapping, so the thumb starts at value: log scale with minV
        // 0.25, maxV 4 and value 1 gives ln 4 / ln 16 = 0.5, which is progress 500.
        float t = logScale ? (float)(Math.log(value / minV) / Math.log(maxV / minV)) : (value - minV) / (maxV - minV);
        // Clamping puts an out-of-range stored value at the nearest end of the bar, while the
        // label below still shows the unclamped value.
        t = Math.max(0, Math.min(1, t)); sb.setProgress(Math.round(t * 1000));
        tv.setText(label + ":  " + String.format(Locale.US, fmt, value * mul));
        // The listener is attached after setProgress, so the initial position neither fires it nor
        // writes the setting.
        sb.setOnSeekBarChangeListener(new SliderListener(minV, maxV, logScale, tv, label, fmt, mul, owner));
        col.addView(sb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(ctx, 34))); parent.addView(col, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public static void addSpinner(Context ctx, LinearLayout parent, String label, String[] options, int cur, final IndexCallback cb) {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(0, ViewFactory.dpToPx(ctx, 6), 0, ViewFactory.dpToPx(ctx, 2));
        TextView t = new TextView(ctx); t.setText(label); t.setTextColor(C_TEXT); t.setTextSize(14); col.addView(t);
        Spinner sp = new Spinner(ctx); ArrayAdapter<String> ad = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, options);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); sp.setAdapter(ad);
        // cur is clamped to a valid position, so an out-of-range index selects the first or last
        // option.
        sp.setSelection(Math.max(0, Math.min(options.length - 1, cur)));
        // The listener is attached after setSelection; SpinnerListener swallows its first
        // callback, so this preset index is not passed back to cb.
        sp.setOnItemSelectedListener(new SpinnerListener(cb));
        col.addView(sp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); parent.addView(col, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
