/*
 * Starts the app under Robolectric with native drawing and saves three snapshots of its window:
 * the first about one second after start, and each later one about four seconds after the one
 * before.
 */
package jp.eldeza.apli.pocketalertcalltherescue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric, as the phone, starts MainActivity, lets the alert run three passes and
 * draws the screen after each to target/screen-N.png. Run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This sleep lets the alert's background thread run its first pass before anything queued
        // on the main looper is delivered.
        Thread.sleep(1000);
        for (int pass = 1; pass <= 3; pass++) {
            // Idling the main looper delivers what the alert thread posted during the sleep, so
            // the drawn screen shows that pass.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so each PNG holds the whole window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screen-" + pass + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(file);
            // There is no sleep after the third pass, so the test ends right after writing the
            // last file.
            if (pass < 3) {
                Thread.sleep(4000);
            }
        }
    }
}
