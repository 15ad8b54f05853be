/*
 * Tests how TouchConfig reads and writes touch.xml, a JSON file in the port directory, and how it
 * moves settings over from the old "touch" shared preferences. Each test seeds the file or the
 * preferences, launches through the harness, and checks the parsed settings and layout items.
 * Pausing writes the file back. Launch extras override stored values.
 */
package com.tj.oblivion;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;

import app.touchcontrols.TouchConfig;
import app.touchcontrols.TouchControl;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TouchConfigTest extends AppHarness {
    /**
     * Creates the port directory first, because Files.write does not create missing parent
     * directories.
     */
    void write(String json) throws Exception {
        port("").mkdirs();
        Files.write(port("touch.xml").toPath(), json.getBytes("UTF-8"));
    }

    String saved() throws Exception { return new String(Files.readAllBytes(port("touch.xml").toPath()), "UTF-8"); }

    @Test
    public void touchFileLoadsSavesAndYieldsToLaunchOverrides() throws Exception {
        write("{\"lookSens\":2.5,\"gyroMode\":2,\"layout_v1\":[{\"id\":\"a\",\"x\":0.3},"
                + "{\"id\":\"hk3\",\"cu\":1,\"t\":2,\"l\":\"3\",\"k\":10,\"c\":\"#B98CD0\"}]}");
        // The file holds no lookMode, so the lookMode of 1 asserted below can only come from this
        // launch extra.
        launch("ui_lookmode", 1, "ui_fps", 1);
        TouchConfig settings = activity.settings;
        assertEquals(2.5f, settings.lookSensitivity, 0);
        assertEquals(2, settings.gyroMode);
        assertEquals(1, settings.lookMode);
        assertTrue(overlay.fpsVisible);
        assertEquals(0.3f, item("a").x, 0);
        assertEquals(10, item("hk3").keyCode);
        controller.pause();
        JSONObject o = new JSONObject(saved());
        assertEquals(1, o.getInt("lookMode3"));
        // The saved hk3 entry lists every field, with the unset ones at their defaults, such as x
        // and y of 0.5 and d of 44.
        assertTrue(saved().contains("{\"id\":\"hk3\",\"x\":0.5,\"y\":0.5,\"d\":44,\"o\":1,\"v\":true,\"tg\":false,"
                + "\"lk\":false,\"cu\":1,\"t\":2,\"l\":\"3\",\"s\":\"\",\"m\":0,\"tr\":0,\"k\":10,\"a\":0,\"c\":\"#B98CD0\"}"));
        controller.resume();
    }

    @Test
    public void firstLaunchCarriesTheOldTouchPreferencesOver() throws Exception {
        // The layout mixes a known id, an unknown id and a bare number, and only "a" must survive
        // with its x.
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putFloat("lookSens", 2f).putInt("lookMode3", 1).putBoolean("slide", true).putString("gyroMode", "2")
                .putString("layout_v1", "[{\"id\":\"a\",\"x\":0.25},{\"id\":\"nope\"},3]").commit();
        launch();
        assertEquals(2f, activity.settings.lookSensitivity, 0);
        assertEquals(1, activity.settings.lookMode);
        assertTrue(activity.settings.slide);
        // Only a number is taken as a mode.
        assertEquals(0, activity.settings.gyroMode);
        assertEquals(0.25f, item("a").x, 0);
        assertEquals(2.0, new JSONObject(saved()).getDouble("lookSens"), 0);
    }

    @Test
    public void oldPreferencesAreIgnoredOnceATouchFileExistsOrWithoutTheirKeys() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putFloat("lookVRatio", 0.5f).commit();
        // Only lookVRatio is stored, without the keys that start a carry-over, so the default of
        // 0.9 stays and no file is written.
        launch();
        assertEquals(0.9f, activity.settings.lookVRatio, 0);
        assertFalse(port("touch.xml").exists());
        // The pause in this teardown writes touch.xml, so the next launch finds a file and ignores
        // the lookSens of 3.
        controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("touch", Context.MODE_PRIVATE).edit()
                .putFloat("lookSens", 3f).commit();
        launch();
        assertEquals(1f, activity.settings.lookSensitivity, 0);
    }

    @Test
    public void storedLayoutIsClampedAndBrokenEntriesFallBack() throws Exception {
        write("{\"scale\":1.5,\"layout_v1\":[{\"id\":\"a\",\"x\":-0.2,\"y\":1.4,\"d\":300,\"o\":2},"
                + "{\"id\":\"gear\",\"v\":false},{\"id\":\"b\",\"v\":false},"
                + "{\"id\":\"bad\",\"cu\":1,\"c\":\"#zz\"},{\"id\":\"lost\",\"cu\":0},"
                + "{\"id\":\"hk1\",\"cu\":1},{\"id\":\"hk1\",\"cu\":1,\"l\":\"again\"}]}");
        TouchConfig settings = new TouchConfig(game().getPath());
        TouchControl a = settings.findItem("a");
        assertEquals(0f, a.x, 0);
        assertEquals(1f, a.y, 0);
        // A d of 300 is clamped to 260, an x of -0.2 to 0, a y of 1.4 to 1, and an o of 2 to 1.
        assertEquals(260f, a.diameter, 0);
        assertEquals(1f, a.opacity, 0);
        // gear stays visible although its entry sets v to false, unlike b.
        assertTrue(settings.findItem("gear").visible);
        assertFalse(settings.findItem("b").visible);
        assertNull(settings.findItem("bad"));
        assertNull(settings.findItem("lost"));
        // Only the first hk1 is added to the defaults, and the second entry, with its label, is
        // dropped.
        assertEquals(TouchControl.defaultControls().size() + 1, settings.items.size());
        assertEquals("", settings.findItem("hk1").label);
        assertEquals(Color.parseColor("#CFCFCF"), settings.findItem("hk1").color);
        // Truncated JSON makes the whole file fall back, so scale returns to 1 and only the
        // default controls remain.
        write("{\"scale\":1.5,");
        settings = new TouchConfig(game().getPath());
        assertEquals(1f, settings.scale, 0);
        assertEquals(TouchControl.defaultControls().size(), settings.items.size());
    }
}
