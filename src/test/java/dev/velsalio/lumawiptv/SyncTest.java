/*
 * Drives the app's screens while logged in and checks, through the API server's replies, that
 * added playlists, passwords, favourites and deletions reach the account. It also checks that
 * Update and a fresh start read the account's playlists back. login makes the account and stores
 * its username in the realm meta data, the same mark of a logged-in user that the splash screen
 * reads. Test data goes onto the server with save_playlist and update_channel posts, then the
 * activities are driven, and waitFor polls until the work shows in the realm or in the
 * get_user_data reply.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import dev.velsalio.lumawiptv.activities.AddPlaylistActivity;
import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.ImportPlaylistActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.activities.SplashActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 6, 9 to 13 and 18 with an account: what the app keeps on the API server. */
public class SyncTest extends AppTestCase {

    private void login(String email) throws Exception {
        account(email, "secret1");
        RealmCommands.insertMetaData(realm, "username", email);
    }

    /**
     * When the account has no playlists the server answers get_user_data with an empty string, so
     * tests can compare the result with "".
     */
    private String serverData(String email) throws Exception {
        return post("action", "get_user_data", "username", email);
    }

    /** Saves the playlists on the account, presses Update in Home's menu and waits for the import to end. */
    private ImportPlaylistActivity updateFromHome(String email, Playlist... playlists) throws Exception {
        for (Playlist playlist : playlists) {
            // The server gives a playlist whose syncId is missing or 0 the account's next number,
            // so in the update test kept gets 1 and broken gets 2.
            post("action", "save_playlist", "username", email, "data", new Gson().toJson(playlist));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        shadowOf(home).clickMenuItem(R.id.menu_update);
        ImportPlaylistActivity importing = next(home, ImportPlaylistActivity.class);
        // Two seconds of looper time let any delayed posts run, and the import activity then
        // finishes itself, which waitFor polls for before the results are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> importing.isFinishing());
        return importing;
    }

    @Test
    public void playlistAddedWhileLoggedInGetsItsSyncId() throws Exception {
        login("add@mail.co");
        ManagePlaylistActivity manage = manage();
        manage.findViewById(R.id.addPlaylistBtn).performClick();
        popupClick("Add From URL");
        AddPlaylistActivity add = next(manage, AddPlaylistActivity.class);
        ((TextView) add.findViewById(R.id.addPlaylistUrl)).setText(serve("up.m3u", PlaylistTest.M3U));
        add.submit(null);
        waitFor(() -> dialog().isShowing() && dialogText().contains("Successfully Imported!"));

        Playlist stored = RealmCommands.getPlayLists(realm, null).get(0);
        // A new account's first saved playlist gets syncId 1 from the server, so this shows that
        // the save made the round trip and that its answer was stored locally.
        assertEquals(1, stored.getSyncId());
        assertEquals(2, RealmCommands.getChannels(realm, String.valueOf(stored.getId())).size());
        assertTrue(serverData("add@mail.co").contains("\"title\":\"up.m3u\""));
        click("Go To Home");
        next(add, HomeActivity.class);
    }

    @Test
    public void editsPasswordsFavouritesAndDeletesReachTheServer() throws Exception {
        login("sync@mail.co");
        storePlaylist("synced", "A|News|UK", "B|News|UK");
        ManagePlaylistActivity manage = manage();
        rowMenu(manage, 0, "Add Password");
        first(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("pw");
        click("Save");
        // Saving a password sends the playlist to the server, and syncId turning 1 means the
        // server's answer has come back.
        waitFor(() -> RealmCommands.getPlayLists(realm, null).get(0).getSyncId() == 1);
        assertTrue(serverData("sync@mail.co").contains("\"password\":\"pw\""));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        RecyclerView rows = home.findViewById(R.id.homeFragRecyclerView);
        texts(rows);
        RecyclerView row = rows.getChildAt(0).findViewById(R.id.homeItemRV);
        // Index 1 of the first row is channel B, the second stored channel, which the favourite
        // check after the wait reads back.
        row.getChildAt(1).performLongClick();
        popupClick("Add to Favorites");
        waitFor(() -> {
            try {
                return serverData("sync@mail.co").contains("\"name\":\"B\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(RealmCommands.getChannels(realm, null).get(1).isFav());

        manage = next(manage, ManagePlaylistActivity.class);
        rowMenu(manage, 0, "Delete");
        first(dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("pw");
        click("Remove");
        waitFor(() -> RealmCommands.getPlayLists(realm, null).size() == 0);
        // The server drops the playlist together with its channels, and with none left
        // get_user_data answers an empty string.
        assertEquals("", serverData("sync@mail.co"));
    }

    @Test
    public void updateFromTheMenuReadsEachOfTheAccountsPlaylistsAgain() throws Exception {
        login("up@mail.co");
        Playlist kept = storePlaylist("kept", "Old|News|UK");
        kept.setUrl(serve("kept.m3u", PlaylistTest.M3U));
        Playlist broken = storePlaylist("broken", "X|News|UK");
        // This URL answers 404, so the update cannot read this playlist.
        broken.setUrl(serve("broken.m3u", 404, "gone"));
        ImportPlaylistActivity importing = updateFromHome("up@mail.co", kept, broken);

        // Only the readable playlist is left after the update, and its stored channel Old has been
        // replaced by the served file's channels.
        assertEquals(1, RealmCommands.getPlayLists(realm, null).size());
        Playlist fresh = RealmCommands.getPlayLists(realm, null).get(0);
        assertEquals("kept", fresh.getTitle());
        assertEquals("A One B Two", RealmCommands.getChannels(realm, null).get(0).getName() + " " + RealmCommands.getChannels(realm, null).get(1).getName());
        // The reimported playlist, which has a new id, is made the current one.
        assertEquals(String.valueOf(fresh.getId()), RealmCommands.getMeta(realm, "current_playlist"));
        waitFor(() -> {
            try {
                // The unreadable playlist is removed from the account on the server too.
                return !serverData("up@mail.co").contains("broken");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        next(importing, HomeActivity.class);
    }

    @Test
    public void updateWithNoReadablePlaylistGoesOnToMyPlaylist() throws Exception {
        login("gone@mail.co");
        Playlist broken = storePlaylist("broken", "X|News|UK");
        broken.setUrl(serve("gone.m3u", 404, "gone"));
        ImportPlaylistActivity importing = updateFromHome("gone@mail.co", broken);

        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());
        next(next(importing, HomeActivity.class), ManagePlaylistActivity.class);
    }

    @Test
    public void newInstallImportsTheAccountsPlaylistsWithTheirChannels() throws Exception {
        login("install@mail.co");
        Playlist playlist = storePlaylist("remote", "Fav|Kids|FR");
        Channel channel = RealmCommands.getChannels(realm, null).get(0);
        channel.setFav(true);
        post("action", "save_playlist", "username", "install@mail.co", "data", new Gson().toJson(playlist));
        post("action", "update_channel", "username", "install@mail.co", "data", new Gson().toJson(channel));
        // Wiping the local playlists and channels leaves the server as the only copy, as on a new
        // install.
        RealmCommands.deleteAllMedia(realm, () -> { });

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ImportPlaylistActivity importing = next(splash, ImportPlaylistActivity.class);
        waitFor(() -> importing.isFinishing());

        Playlist imported = RealmCommands.getPlayLists(realm, null).get(0);
        // The title and syncId 1 come from the save_playlist post, which is the account's first.
        assertEquals("remote 1", imported.getTitle() + " " + imported.getSyncId());
        Channel back = RealmCommands.getChannels(realm, String.valueOf(imported.getId())).get(0);
        // The category and the favourite flag come back from the channel stored by update_channel.
        assertEquals("Fav Kids true", back.getName() + " " + back.getCategory() + " " + back.isFav());
        next(importing, HomeActivity.class);
    }
}
