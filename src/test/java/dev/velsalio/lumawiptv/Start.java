/*
 * Walks the app's screens starting from SplashActivity. Each pass idles the main looper, draws the
 * window into a PNG under target/start and prints the activity's name and visible text. It then
 * builds whichever activity the current one started, and the walk ends when an activity starts
 * none. The API server's endpoint is printed last.
 */
package dev.velsalio.lumawiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import dev.velsalio.lumawiptv.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The start command (README), not a test: launches the manifest's launcher with the API server
 * running, follows each activity the app starts, prints its activity and visible text, and saves
 * a picture of each screen under target/start/.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestCase {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            // Two seconds of main-looper time lets delayed posts run before the screen is
            // captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size, which follows the 360 by 640 dp xhdpi
            // qualifiers.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // Files are numbered in visit order, for example 1-SplashActivity.png.
            File png = new File(out, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream file = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")\n" + texts(decor));
            // Only the next started activity is followed, and its intent is passed on when
            // building it so that its extras reach the new screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("API server for this run: " + api.endpoint());
    }
}
