/*
 * Runs the real start by hand rather than as a test. It builds OblivionActivity on the folder
 * given by -Dgame and copies any of four ui_ properties in as int extras. It then lets the
 * activity run for about 3.6 seconds and draws the window to port/screen.png. Finally it destroys
 * the activity and prints the port folder's file names and every log line. It asserts nothing, so
 * only an exception marks a failed run.
 */
package com.tj.oblivion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, as the host would do it (not a test): mvn -B test -Dtest=Launch -Dgame=DIR
 * [-Dui_touch=0] [-Dui_lookmode=1] [-Dui_gyro=1] [-Dui_fps=1]. Writes DIR/port/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String game = System.getProperty("game");
        if (game == null) throw new IllegalArgumentException("give the game folder: -Dgame=DIR");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OblivionActivity.class)
                .putExtra("game", new File(game).getAbsolutePath());
        for (String extra : new String[] { "ui_touch", "ui_lookmode", "ui_gyro", "ui_fps" }) {
            String value = System.getProperty(extra);
            // A non-numeric value throws NumberFormatException and ends the run; an unset property
            // leaves its extra out.
            if (value != null) intent.putExtra(extra, Integer.parseInt(value));
        }
        ActivityController<OblivionActivity> controller =
                Robolectric.buildActivity(OblivionActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // The delayed window passes run on the looper's clock, kept here in step with the engine's.
        for (int i = 0; i < 36; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        File port = new File(game, "port");
        View decor = controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File(port, "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Ended before the log is read, so lines written on pause are printed too.
        controller.pause().stop().destroy();

        // port.list() returns null if the folder was never made, which throws here.
        for (String name : port.list()) System.out.println("port/" + name);
        for (String line : Files.readAllLines(new File(port, "plus_log.txt").toPath())) System.out.println("log: " + line);
    }
}
