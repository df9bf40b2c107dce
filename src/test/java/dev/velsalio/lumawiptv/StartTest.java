/*
 * Checks where the splash screen sends the user. With no username in the realm meta data it opens
 * Home, which leads on to the playlist manager. With a username stored it opens the playlist
 * import instead.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.ImportPlaylistActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.activities.SplashActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Looper;

/** Job 1: the launcher routes to the next screen. */
public class StartTest extends AppTestCase {

    @Test
    public void newUserGoesHomeThenToManagePlaylists() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main looper is run two seconds ahead so that a start the splash screen posts with a
        // delay has happened before the next activity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HomeActivity home = next(splash, HomeActivity.class);
        next(home, ManagePlaylistActivity.class);
    }

    @Test
    public void loggedInUserGoesToImport() {
        RealmCommands.insertMetaData(realm, "username", "a@b.co");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(ImportPlaylistActivity.class.getName(), intent.getComponent().getClassName());
    }
}
