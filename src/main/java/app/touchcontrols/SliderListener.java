/*
 * Turns a seek bar's 0..1000 progress into a setting value and refreshes the label on every
 * change. Only user-driven changes store the value in the owner panel's settings and call
 * SettingsPanel.applySettings, so a setProgress from code only updates the text.
 */
package app.touchcontrols;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** slider listener: maps progress 0..1000 to a value between minV and maxV (linear or
 *  logarithmic), shows it in the label and, on user changes, writes it to the setting
 *  selected by the owner's kind. */
public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * mul scales only the number shown in the label; the stored setting is always the unscaled v.
     */
    public final float minV, maxV, mul;
    public final boolean logScale;
    public final TextView tv;
    public final String lab, fmt;
    public final IntSettingListener owner;

    public SliderListener(float minV, float maxV, boolean logScale, TextView tv, String lab, String fmt, float mul, final IntSettingListener owner) {
        this.minV = minV; this.maxV = maxV; this.logScale = logScale;
        this.tv = tv; this.lab = lab; this.fmt = fmt; this.mul = mul;
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
        // t runs 0..1 because ViewFactory.addSlider sets the bar's max to 1000.
        float t = p / 1000f;
        // Log example: minV 0.25, maxV 4, p 500 gives t 0.5 and v = 0.25 * 16^0.5 = 1.0; linear
        // with the same ends gives 0.25 + 3.75 * 0.5 = 2.125.
        float v = logScale ? (float)(minV * Math.pow(maxV / minV, t)) : (minV + (maxV - minV) * t);
        tv.setText(lab + ":  " + String.format(Locale.US, fmt, v * mul));
        if (fromUser) {
            SettingsPanel store = owner.panel;
            switch (owner.kind) {
                case 0: { store.settings.gyroSensitivity = v; SettingsPanel.applySettings(store); break; }
                case 3: { store.settings.opacity         = v; SettingsPanel.applySettings(store); break; }
                case 4: { store.settings.scale           = v; SettingsPanel.applySettings(store); break; }
                case 8: { store.settings.lookSensitivity = v; SettingsPanel.applySettings(store); break; }
                case 9: { store.settings.lookVRatio      = v; SettingsPanel.applySettings(store); break; }
                // Any kind other than 0, 3, 4, 8 or 9 lands here and writes lookSmooth.
                default:{ store.settings.lookSmooth      = v; SettingsPanel.applySettings(store); break; }
            }
        }
    }

    @Override public void onStartTrackingTouch(SeekBar b) {}
    @Override public void onStopTrackingTouch(SeekBar b) {}
}
