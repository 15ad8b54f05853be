/*
 * Holds every touch-control setting plus the list of controls, loads them once in the constructor
 * and writes them back with save(). Loading starts from the field defaults and
 * TouchControl.defaultControls(), then overlays what the JSON file supplies: each setting keeps
 * its current value when its key is missing, and layout entries either update a control found by
 * id or add a custom one. save() rebuilds the whole JSON object from the fields and items and
 * overwrites the file, which holds JSON despite its .xml name. Both paths catch every exception,
 * so a missing or broken file leaves defaults in effect and a failed write goes unreported.
 */
package app.touchcontrols;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent touch-controls configuration. All settings and every control's layout are stored as JSON in
 *   <home>/port/touch.xml
 */
public final class TouchConfig {

    // --- Settings (JSON keys) ----------------------------------------------
    public float   lookSensitivity = 1.0f;
    public float   lookVRatio      = 0.90f;
    public float   lookSmooth      = 8f;
    public float   lookMax         = 8f;
    public float   lookAccel         = 0f;
    public boolean invertY         = false;
    public int     lookMode        = 0;
    public int     gyroMode        = 0;
    public float   gyroSensitivity = 1.0f;
    public boolean gyroInvertX = false, gyroInvertY = false;
    public float   opacity         = 0.55f;
    public float   scale           = 1.0f;
    public boolean floatingStick   = false;
    public float   stickDead       = 0.06f;
    public float   stickAntiDead   = 0.20f;
    public float   stickZone       = 0.42f;
    public boolean autoSprint      = false;
    public boolean slide           = false;
    public boolean haptics         = true;
    public float   palmDp          = 0f;
    public boolean hideWithPad     = true;

    public boolean edgeGuard     = false;
    public boolean menuStick     = false;
    public boolean sprintJump    = false;
    public boolean fitMenus      = true;

    // not stored in the config file
    public boolean showFps       = false;

    public final File file;  // config file: <home>/port/touch.xml (null = in-memory defaults)
    /**
     * Default controls come first in defaultControls order, followed by custom controls loaded
     * from the file; save() writes them in this same order.
     */
    public final ArrayList<TouchControl> items = new ArrayList<>();

    /** @param home base directory of the config, or null to keep the defaults in memory only */
    public TouchConfig(String home) {
        // A null home leaves file null, so loading is skipped and save() returns without writing.
        File port = (home != null) ? new File(home, "port") : null;
        file = (port != null) ? new File(port, "touch.xml") : null;
        // Defaults are installed before reading, so a file without layout data, or one that fails
        // to parse, still yields the full default control set.
        items.clear(); items.addAll(TouchControl.defaultControls());
        JSONObject o = null;
        if (file != null && file.isFile()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                // The buffer is sized from file.length(); the loop repeats read because one call
                // may return fewer bytes, stops at end of stream, and only the off bytes actually
                // read are decoded.
                int n = (int) file.length();
                byte[] buf = new byte[n];
                int off = 0;
                while (off < n) { int r = in.read(buf, off, n-off); if (r <= 0) break; off += r; }
                // Any read or parse failure lands in the catch, which sets o to null so that every
                // default stays in place.
                o = new JSONObject(new String(buf, 0, off, "UTF-8"));
            } catch (Exception e) { o = null; }
            finally { if (in != null) { try { in.close(); } catch (Exception ig) {} } }
        }
        if (o != null) {
            lookSensitivity = (float) o.optDouble("lookSens",      lookSensitivity);
            lookVRatio      = (float) o.optDouble("lookVRatio",    lookVRatio);
            // The keys lookSmooth3 and lookMode3 differ from the field names; save() writes the
            // same keys, so a key rename must change both sides together.
            lookSmooth      = (float) o.optDouble("lookSmooth3",   lookSmooth);
            lookMax         = (float) o.optDouble("lookMax",       lookMax);
            lookAccel       = (float) o.optDouble("lookAccel",     lookAccel);
            invertY         = o.optBoolean("invertY",    invertY);
            lookMode        = o.optInt("lookMode3",      lookMode);
            gyroMode        = o.optInt("gyroMode",       gyroMode);
            gyroSensitivity = (float) o.optDouble("gyroSens",      gyroSensitivity);
            gyroInvertX     = o.optBoolean("gyroInvX",   gyroInvertX);
            gyroInvertY     = o.optBoolean("gyroInvY",   gyroInvertY);
            opacity         = (float) o.optDouble("opacity",       opacity);
            scale           = (float) o.optDouble("scale",         scale);
            floatingStick   = o.optBoolean("floatingStick", floatingStick);
            stickDead       = (float) o.optDouble("stickDead",     stickDead);
            stickAntiDead   = (float) o.optDouble("stickAntiDead", stickAntiDead);
            stickZone       = (float) o.optDouble("stickZone",     stickZone);
            autoSprint      = o.optBoolean("autoSprint", autoSprint);
            slide           = o.optBoolean("slide",      slide);
            haptics         = o.optBoolean("haptics",    haptics);
            palmDp          = (float) o.optDouble("palmDp",        palmDp);
            hideWithPad     = o.optBoolean("hideWithPad", hideWithPad);
            edgeGuard       = o.optBoolean("edgeGuard",   edgeGuard);
            menuStick       = o.optBoolean("menuStick",   menuStick);
            sprintJump      = o.optBoolean("sprintJump",  sprintJump);
            fitMenus        = o.optBoolean("fitMenus",    fitMenus);
            // Entries are read in file order. Because findItem searches items as it grows, a later
            // entry whose id matches a control already present, including a custom one added
            // earlier in this loop, goes through applyJson. An unknown id becomes a new control
            // only when cu is nonzero, fromJson returns non-null and no control with the resulting
            // id exists yet.
            JSONArray a = o.optJSONArray("layout_v1");
            if (a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject jo = a.optJSONObject(i); if (jo == null) continue;
                    TouchControl c = findItem(jo.optString("id"));
                    if (c != null) { c.applyJson(jo); }
                    else if (jo.optInt("cu", 0) != 0) {
                        TouchControl custom = TouchControl.fromJson(jo);
                        if (custom != null && findItem(custom.id) == null) items.add(custom);
                    }
                }
            }
        }
    }

    /**
     * A linear scan by id that returns the first match, or null when nothing matches; a null id
     * matches nothing.
     */
    public TouchControl findItem(String id) {
        for (TouchControl c : items) if (c.id.equals(id)) return c;
        return null;
    }

    public void save() {
        // A config built with a null home stays in memory only.
        if (file == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("lookSens",        lookSensitivity);
            o.put("lookVRatio",      lookVRatio);
            o.put("lookSmooth3",     lookSmooth);
            o.put("lookMax",         lookMax);
            o.put("lookAccel",       lookAccel);
            o.put("invertY",         invertY);
            o.put("lookMode3",       lookMode);
            o.put("gyroMode",        gyroMode);
            o.put("gyroSens",        gyroSensitivity);
            o.put("gyroInvX",        gyroInvertX);
            o.put("gyroInvY",        gyroInvertY);
            o.put("opacity",         opacity);
            o.put("scale",           scale);
            o.put("floatingStick",   floatingStick);
            o.put("stickDead",       stickDead);
            o.put("stickAntiDead",   stickAntiDead);
            o.put("stickZone",       stickZone);
            o.put("autoSprint",      autoSprint);
            o.put("slide",           slide);
            o.put("haptics",         haptics);
            o.put("palmDp",          palmDp);
            o.put("hideWithPad",     hideWithPad);
            o.put("edgeGuard",       edgeGuard);
            o.put("menuStick",       menuStick);
            o.put("sprintJump",      sprintJump);
            o.put("fitMenus",        fitMenus);
            JSONArray a = new JSONArray();
            // Every control, default or custom, is written, so the next load can match each entry
            // back to a control by id.
            for (TouchControl c : items) a.put(c.toJson());
            o.put("layout_v1", a);
            byte[] bytes = o.toString().getBytes("UTF-8");
            File dir = file.getParentFile();
            // Creates the port directory on the first save; if the file still cannot be opened,
            // FileOutputStream throws and the outer catch drops the whole save.
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(bytes);
                out.flush();
            } finally {
                // close runs even when write throws, and its own exception is ignored.
                if (out != null) { try { out.close(); } catch (Exception ig2) {} }
            }
        } catch (Exception e) { /* ignore */ }
    }

    // read a typed value from a map, falling back to the given default
    public static boolean getBoolean(Map m, String k, boolean d) { Object o = m.get(k); return (o instanceof Boolean) ? (Boolean) o : d; }
    /**
     * Accepts any Number, such as Integer or Double, and narrows it to float; a missing key or a
     * non-numeric value returns d.
     */
    public static float getFloat(Map m, String k, float d)     { Object o = m.get(k); return (o instanceof Number) ? ((Number)o).floatValue() : d; }
}
