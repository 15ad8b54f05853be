/*
 * Models one on-screen control and its stored form. The default layout is parsed from an embedded
 * JSON array through fromJson. toJson writes a control's layout state, and applyJson restores that
 * state onto an existing control, clamping position, size and opacity. Custom controls also carry
 * their full definition so fromJson can recreate them. Press state lives only in memory.
 */
package app.touchcontrols;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single on-screen control.
 *
 * Positions are kept as fractions of the screen, not pixels.
 *
 * Stored as one compact object per control:
 *   { "id":"a", "t":0, "l":"A", "s":"Use", "m":4096, "c":"#6CC04A",
 *     "x":0.742, "y":0.615, "d":60 }
 *   t  type           l  label          s  subtitle      m  button bitmask
 *   tr trigger        k  key code       a  action        c  colour
 *   d  size           o  opacity        v  visible       tg toggle
 *   lk drag looks     cu custom         x, y  fractions, 0..1
 */
public final class TouchControl {

    /**
     * Runtime state, like pressed, fingerCount and holdUntil: toJson never writes it, so it starts
     * at its default after every load.
     */
    public boolean latched;

    public boolean pressed;

    public String  id;
    public int     type;
    public String  label;
    public String  subtitle;     // caption, or ""
    public int     mask;
    public int     trigger;
    public int     keyCode;      // keyboard controls: the key to send
    public int     action;       // action controls: which one it is
    public int     color;
    public float   x, y;         // fractions, 0..1
    /**
     * Same units as the "d" value; applyJson limits it to 24..260.
     */
    public float   diameter;
    public boolean toggle;
    public boolean dragLooks;
    /**
     * These defaults matter only for controls made with new; fromJson sets both fields from "v"
     * and "o".
     */
    public boolean visible = true;
    public float   opacity = 1f;
    public int     fingerCount;
    public long    holdUntil;

    // True for controls whose full definition is saved with the layout.
    public boolean custom;

    /**
     * Returns min below the range and max above it: clamp(1.3, 0, 1) gives 1 and clamp(-0.2, 0, 1)
     * gives 0.
     */
    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    // The default layout.
    public static ArrayList<TouchControl> defaultControls() {
        ArrayList<TouchControl> out = new ArrayList<>();
        // A malformed array gives an empty list. An entry that fromJson rejects is skipped, while
        // an exception in the loop stops it and keeps the controls parsed so far.
        try {
            JSONArray a = new JSONArray(
                "[" +
                "{\"id\":\"stick\",\"t\":1,\"l\":\"\",\"s\":\"Move\",\"c\":\"#D8C9A3\",\"x\":0.15,\"y\":0.70,\"d\":150}," +
                "{\"id\":\"rt\",\"t\":0,\"l\":\"RT\",\"s\":\"Right hand\",\"tr\":2,\"c\":\"#E0603F\",\"x\":0.885,\"y\":0.74,\"d\":94,\"lk\":1}," +
                "{\"id\":\"lt\",\"t\":0,\"l\":\"LT\",\"s\":\"Left hand\",\"tr\":1,\"c\":\"#5FA8E0\",\"x\":0.752,\"y\":0.845,\"d\":70,\"lk\":1}," +
                "{\"id\":\"ltrt\",\"t\":0,\"l\":\"LT+RT\",\"s\":\"\",\"tr\":3,\"c\":\"#B07AC9\",\"x\":0.80,\"y\":0.62,\"d\":62,\"v\":0}," +
                "{\"id\":\"a\",\"t\":0,\"l\":\"A\",\"s\":\"Use\",\"m\":4096,\"c\":\"#6CC04A\",\"x\":0.742,\"y\":0.615,\"d\":60}," +
                "{\"id\":\"x\",\"t\":0,\"l\":\"X\",\"s\":\"Draw\",\"m\":16384,\"c\":\"#3E8EDE\",\"x\":0.835,\"y\":0.47,\"d\":56}," +
                "{\"id\":\"y\",\"t\":0,\"l\":\"Y\",\"s\":\"Jump\",\"m\":32768,\"c\":\"#E6C440\",\"x\":0.945,\"y\":0.47,\"d\":60}," +
                "{\"id\":\"b\",\"t\":0,\"l\":\"B\",\"s\":\"Menu\",\"m\":8192,\"c\":\"#D9443A\",\"x\":0.945,\"y\":0.255,\"d\":54}," +
                "{\"id\":\"rb\",\"t\":0,\"l\":\"RB\",\"s\":\"Shout\",\"m\":512,\"c\":\"#C9B07A\",\"x\":0.84,\"y\":0.265,\"d\":54}," +
                "{\"id\":\"r3\",\"t\":0,\"l\":\"RS\",\"s\":\"View\",\"m\":128,\"c\":\"#B9B9B9\",\"x\":0.73,\"y\":0.40,\"d\":46}," +
                "{\"id\":\"lb\",\"t\":0,\"l\":\"LB\",\"s\":\"Sprint\",\"m\":256,\"c\":\"#C9B07A\",\"x\":0.05,\"y\":0.43,\"d\":54,\"tg\":1}," +
                "{\"id\":\"l3\",\"t\":0,\"l\":\"LS\",\"s\":\"Sneak\",\"m\":64,\"c\":\"#B9B9B9\",\"x\":0.135,\"y\":0.43,\"d\":54}," +
                "{\"id\":\"up\",\"t\":0,\"l\":\"@up\",\"s\":\"Favs\",\"m\":1,\"c\":\"#CFCFCF\",\"x\":0.19,\"y\":0.085,\"d\":40}," +
                "{\"id\":\"down\",\"t\":0,\"l\":\"@down\",\"s\":\"\",\"m\":2,\"c\":\"#CFCFCF\",\"x\":0.19,\"y\":0.275,\"d\":40}," +
                "{\"id\":\"left\",\"t\":0,\"l\":\"@left\",\"s\":\"\",\"m\":4,\"c\":\"#CFCFCF\",\"x\":0.145,\"y\":0.18,\"d\":40}," +
                "{\"id\":\"right\",\"t\":0,\"l\":\"@right\",\"s\":\"\",\"m\":8,\"c\":\"#CFCFCF\",\"x\":0.235,\"y\":0.18,\"d\":40}," +
                "{\"id\":\"back\",\"t\":0,\"l\":\"Back\",\"s\":\"Wait\",\"m\":32,\"c\":\"#CFCFCF\",\"x\":0.315,\"y\":0.08,\"d\":42}," +
                "{\"id\":\"start\",\"t\":0,\"l\":\"Start\",\"s\":\"Journal\",\"m\":16,\"c\":\"#CFCFCF\",\"x\":0.685,\"y\":0.08,\"d\":42}," +
                "{\"id\":\"f5\",\"t\":2,\"l\":\"QS\",\"s\":\"Q.save\",\"k\":135,\"c\":\"#9FD08C\",\"x\":0.77,\"y\":0.08,\"d\":40}," +
                "{\"id\":\"f9\",\"t\":2,\"l\":\"QL\",\"s\":\"Q.load\",\"k\":139,\"c\":\"#E0A06A\",\"x\":0.845,\"y\":0.08,\"d\":40}," +
                "{\"id\":\"kbd\",\"t\":3,\"l\":\"@kbd\",\"s\":\"\",\"a\":2,\"c\":\"#CFCFCF\",\"x\":0.045,\"y\":0.08,\"d\":40}," +
                "{\"id\":\"hide\",\"t\":3,\"l\":\"@eye\",\"s\":\"\",\"a\":3,\"c\":\"#CFCFCF\",\"x\":0.045,\"y\":0.255,\"d\":38}," +
                "{\"id\":\"gear\",\"t\":3,\"l\":\"@gear\",\"s\":\"\",\"a\":1,\"c\":\"#E8D9A8\",\"x\":0.945,\"y\":0.08,\"d\":42}," +
                "{\"id\":\"esc\",\"t\":2,\"l\":\"Esc\",\"s\":\"\",\"k\":111,\"c\":\"#CFCFCF\",\"x\":0.40,\"y\":0.08,\"d\":40,\"v\":0}," +
                "{\"id\":\"map\",\"t\":2,\"l\":\"Map\",\"s\":\"Map\",\"k\":41,\"c\":\"#CFCFCF\",\"x\":0.60,\"y\":0.08,\"d\":40,\"v\":0}," +
                "{\"id\":\"console\",\"t\":2,\"l\":\"~\",\"s\":\"Console\",\"k\":68,\"c\":\"#CFCFCF\",\"x\":0.50,\"y\":0.20,\"d\":40,\"v\":0}," +
                "{\"id\":\"fps\",\"t\":4,\"l\":\"FPS\",\"s\":\"\",\"c\":\"#F2EEE4\",\"x\":0.50,\"y\":0.05,\"d\":44,\"o\":0.9}" +
                "]");
            for (int i = 0; i < a.length(); i++) {
                TouchControl t = fromJson(a.getJSONObject(i));
                if (t != null) out.add(t);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Uses defaults for absent keys: x and y 0.5, size 44, opacity 1, visible. Values are taken as
     * given, without clamping, and flags are read as numbers. A colour string that
     * Color.parseColor rejects makes the whole result null.
     */
    public static TouchControl fromJson(JSONObject o) {
        try {
            String id = o.optString("id", "");
            if (id.length() == 0) return null; // an unnamed control is no control at all

            TouchControl c = new TouchControl();
            c.id       = id;
            c.type     = o.optInt("t", 0);
            c.label    = o.optString("l", "");
            c.subtitle = o.optString("s", "");
            c.mask     = o.optInt("m", 0);
            c.trigger  = o.optInt("tr", 0);
            c.keyCode  = o.optInt("k", 0);
            c.action    = o.optInt("a", 0);
            c.color    = Color.parseColor(o.optString("c", "#CFCFCF"));
            c.x        = (float) o.optDouble("x", 0.5);
            c.y        = (float) o.optDouble("y", 0.5);
            c.diameter = (float) o.optDouble("d", 44);
            c.opacity  = (float) o.optDouble("o", 1);
            // Any non-zero number counts as true.
            c.visible  = o.optInt("v", 1) != 0;
            c.toggle   = o.optInt("tg", 0) != 0;
            c.dragLooks = o.optInt("lk", 0) != 0;
            c.custom   = o.optInt("cu", 0) != 0;
            return c;
        } catch (Exception e) { return null; }
    }

    // Applies saved position, size, opacity and flags, clamped to their ranges.
    public final void applyJson(JSONObject o) {
        // Each key falls back to the current value, so an absent key leaves its field unchanged;
        // "d":300 becomes 260 and "x":-0.1 becomes 0.
        x = clamp((float) o.optDouble("x", x), 0f, 1f);
        y = clamp((float) o.optDouble("y", y), 0f, 1f);
        diameter = clamp((float) o.optDouble("d", diameter), 24f, 260f);
        opacity = clamp((float) o.optDouble("o", opacity), 0f, 1f);
        // Flags are read with optBoolean, matching the booleans toJson writes, not the 0/1 numbers
        // fromJson reads.
        visible = o.optBoolean("v", visible);
        toggle = o.optBoolean("tg", toggle);
        dragLooks = o.optBoolean("lk", dragLooks);
        // The gear and hide controls are always kept visible.
        if ("gear".equals(id) || "hide".equals(id)) visible = true;
    }

    /**
     * Layout state is always written so applyJson can restore it onto a control with the same id;
     * "cu":1 lets fromJson mark the recreated control as custom again.
     */
    public final JSONObject toJson() throws JSONException {
        // Custom controls also save their full definition.
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("x", x);
        o.put("y", y);
        o.put("d", diameter);
        o.put("o", opacity);
        o.put("v", visible);
        o.put("tg", toggle);
        o.put("lk", dragLooks);
        if (custom) {
            o.put("cu", 1);
            o.put("t", type);
            // A null label or subtitle is written as an empty string, the same value fromJson uses
            // when the key is absent.
            o.put("l", label == null ? "" : label);
            o.put("s", subtitle != null ? subtitle : "");
            o.put("m", mask);
            o.put("tr", trigger);
            o.put("k", keyCode);
            o.put("a", action);
            // Drops the alpha byte and pads to six hex digits: 0xFF6CC04A becomes "#6CC04A", which
            // parseColor reads back as opaque.
            o.put("c", String.format("#%06X", 0xFFFFFF & color));
        }
        return o;
    }
}
