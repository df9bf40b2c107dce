/*
 * Exercises the playlist screens with no account: importing an M3U from a served URL or from a
 * chosen file, the playlist list, editing, password protection and deletion. Tests drive
 * ManagePlaylistActivity and AddPlaylistActivity through buttons, popup entries and dialog
 * buttons. They follow each activity a step starts and check results by reading the Realm store
 * through RealmCommands. The M3U text, the brokenOff server and the files written to external
 * storage supply the import inputs. The type, entries and choose helpers fill or read the dialog
 * currently shown.
 */
package dev.velsalio.lumawiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import dev.velsalio.lumawiptv.activities.AddPlaylistActivity;
import dev.velsalio.lumawiptv.activities.HomeActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 6 to 11 on a device with no account: adding, listing, editing, protecting, deleting. */
public class PlaylistTest extends AppTestCase {

    /**
     * Holds two entries: the first carries tvg attributes and an #EXTVLCOPT line between its
     * #EXTINF and its URL, while the second has only a name. The import stores A One with category
     * News and country UK, and B Two with category Unknown, without making channels from the
     * option or blank lines.
     */
    static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"a\" tvg-name=\"A One\" tvg-country=\"UK\" group-title=\"News\",A One\n"
            + "#EXTVLCOPT:http-user-agent=x\n"
            + "http://host/a.m3u8\n"
            + "\n"
            + "#EXTINF:-1,B Two\n"
            + "http://host/b.m3u8\n";

    /**
     * Fills the first EditText of the shown dialog after asserting that it is masked, so every
     * password prompt a test goes through is also checked for masking.
     */
    private void type(String text) {
        EditText input = first(dialog().getWindow().getDecorView(), EditText.class);
        assertTrue("the password is masked", input.getTransformationMethod() instanceof PasswordTransformationMethod);
        input.setText(text);
    }

    /**
     * Reaches the add screen through the Add From URL popup entry, fills in the title and URL, and
     * calls submit directly with a null view. The activity is returned so that a test can submit
     * again from the same screen.
     */
    private AddPlaylistActivity addFromUrl(ManagePlaylistActivity manage, String url) {
        manage.findViewById(R.id.addPlaylistBtn).performClick();
        popupClick("Add From URL");
        AddPlaylistActivity add = next(manage, AddPlaylistActivity.class);
        ((TextView) add.findViewById(R.id.addPlaylistTitle)).setText("Mine");
        ((TextView) add.findViewById(R.id.addPlaylistUrl)).setText(url);
        add.submit(null);
        return add;
    }

    @Test
    public void addFromUrlParsesStoresAndOffersToReplaceAnExistingUrl() {
        String url = serve("list.m3u", M3U);
        AddPlaylistActivity add = addFromUrl(manage(), url);
        // The import result appears later, so the test waits for the success dialog before reading
        // the store.
        waitFor(() -> dialogText().contains("Successfully Imported!"));

        Playlist stored = RealmCommands.getPlayLists(realm, null).get(0);
        assertEquals("Mine", stored.getTitle());
        assertEquals(2, RealmCommands.getChannels(realm, String.valueOf(stored.getId())).size());
        // Read unfiltered, the channels come back in file order, with A One first.
        Channel a = RealmCommands.getChannels(realm, null).get(0);
        assertEquals("A One|News|UK|http://host/a.m3u8", a.getName() + "|" + a.getCategory() + "|" + a.getCountryCode() + "|" + a.getUrl());
        Channel b = RealmCommands.getChannels(realm, null).get(1);
        assertEquals("B Two|Unknown|http://host/b.m3u8", b.getName() + "|" + b.getCategory() + "|" + b.getUrl());

        // Add More closes the success dialog and stays on the same screen; submitting the same URL
        // again then finds the existing playlist and offers to replace it.
        click("Add More");
        add.submit(null);
        assertTrue(dialogText().contains("Playlist already exists !"));
        // Deleting the old playlist also removes its channels, which leaves the store empty before
        // the third submit.
        click("Delete Old Playlist");
        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());
        assertEquals(0, RealmCommands.getChannels(realm, null).size());

        add.submit(null);
        waitFor(() -> dialog().isShowing() && dialogText().contains("Successfully Imported!"));
        assertEquals("the next import holds its own channels only", 2, RealmCommands.getChannels(realm, null).size());
    }

    @Test
    public void addRejectsABadUrlAndCancelGoesBack() {
        // A text that is not a URL is refused on the field itself.
        AddPlaylistActivity add = addFromUrl(manage(), "not a url");
        assertEquals("URL not valid", ((TextView) add.findViewById(R.id.addPlaylistUrl)).getError().toString());

        ((TextView) add.findViewById(R.id.addPlaylistUrl)).setText(serve("gone.m3u", 404, "gone"));
        add.submit(null);
        // A 404 answer is reported as a failed import.
        waitFor(() -> dialog().isShowing() && dialogText().contains("Failed to import the playlist"));
        click("OK");

        ((TextView) add.findViewById(R.id.addPlaylistUrl)).setText(brokenOff(M3U.substring(0, M3U.indexOf("#EXTINF:-1,"))));
        add.submit(null);
        // "mport" matches both the success and the failure message, so the wait ends on either
        // outcome and the next assertion tells which one it was.
        waitFor(() -> dialog().isShowing() && dialogText().contains("mport"));
        assertTrue("a download that broke off imports nothing", dialogText().contains("Failed to import the playlist"));
        click("OK");

        ((TextView) add.findViewById(R.id.addPlaylistUrl)).setText(serve("c.m3u", M3U));
        add.submit(null);
        // Cancel in the dialog shown after this submit ends the add screen and returns to the
        // playlist list with nothing stored.
        click("Cancel");
        waitFor(() -> add.isFinishing());
        assertEquals(ManagePlaylistActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());
    }

    /** A URL whose answer stops after the given text, before its end. */
    private static String brokenOff(String text) {
        try {
            // Port 0 lets the system pick a free port; a backlog of one is enough for the single
            // loopback connection accepted below.
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                // Both sockets close after the one write, which ends the answer where the text
                // stops.
                try (ServerSocket s = server; Socket client = s.accept()) {
                    // Sends a chunked body of one chunk with no zero-length closing chunk, so the
                    // client sees the connection end mid-body. The chunk size is the char count in
                    // hex, which equals the byte count only for ASCII text such as M3U.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(text.length()) + "\r\n" + text + "\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            return "http://127.0.0.1:" + server.getLocalPort() + "/cut.m3u";
        } catch (IOException e) {
            // Turns a failed bind into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void fileChosenInMyPlaylistBecomesAPlaylist() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "lists");
        folder.mkdirs();
        Files.write(new File(folder, "sport.m3u8").toPath(), M3U.getBytes(StandardCharsets.UTF_8));
        // notes.txt gives the chooser a non-playlist file, which the entry listing below leaves
        // out.
        Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A header-only playlist with no channels, which is expected to fail to import.
        Files.write(new File(folder, "empty.m3u").toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        ManagePlaylistActivity manage = manage();
        manage.findViewById(R.id.addPlaylistBtn).performClick();
        popupClick("Select File");

        choose("lists");
        // The .. entry comes first, and notes.txt is not listed.
        assertEquals("[.., empty.m3u, sport.m3u8]", entries());
        choose("empty.m3u");
        // The file with no channels fails and stores nothing.
        assertTrue(dialogText().contains("Failed to import the playlist"));
        click("OK");
        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());

        manage.findViewById(R.id.addPlaylistBtn).performClick();
        popupClick("Select File");
        choose("lists");
        choose("sport.m3u8");
        assertTrue(dialogText().contains("Successfully Imported!"));
        click("OK");

        Playlist stored = RealmCommands.getPlayLists(realm, null).get(0);
        // A file import takes the file name, extension included, as the playlist title.
        assertEquals("sport.m3u8", stored.getTitle());
        assertEquals(2, RealmCommands.getChannels(realm, String.valueOf(stored.getId())).size());
        // The import starts a new playlist list screen, and the new playlist is its first row.
        assertTrue(texts(rows(next(manage, ManagePlaylistActivity.class))).startsWith("sport.m3u8"));
    }

    /**
     * Lists the entries of the ListView in the shown dialog as [a, b, ...].
     */
    private String entries() {
        ListView list = first(dialog().getWindow().getDecorView(), ListView.class);
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
        return out.append("]").toString();
    }

    /**
     * Clicks each adapter item equal to name, passing the position as both position and id; if
     * nothing matches, nothing is clicked.
     */
    private void choose(String name) {
        ListView list = first(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(list, i, i);
        }
        idle();
    }

    @Test
    public void playlistAddedAfterADeletionTakesAFreeId() {
        storePlaylist("first", "A|News|UK");
        Playlist second = storePlaylist("second", "B|News|UK");
        // With two playlists stored, id 1 is deleted. The import that follows is stored under id
        // 3, and the second playlist keeps its channel.
        RealmCommands.deletePlayListById(realm, 1);
        addFromUrl(manage(), serve("third.m3u", M3U));
        waitFor(() -> dialog().isShowing() && dialogText().contains("Successfully Imported!"));

        assertEquals(2, RealmCommands.getPlayLists(realm, null).size());
        assertEquals("B", RealmCommands.getChannels(realm, String.valueOf(second.getId())).get(0).getName());
        assertEquals(2, RealmCommands.getChannels(realm, "3").size());
    }

    @Test
    public void myPlaylistListsTheCurrentFirstAndOpensOne() {
        Playlist first = storePlaylist("first", "A|News|UK");
        Playlist second = storePlaylist("second", "B|News|UK");
        ManagePlaylistActivity manage = manage();
        assertTrue(((android.widget.FrameLayout) manage.findViewById(R.id.bottomBanner)).getChildAt(0) instanceof AdView);
        RecyclerView rows = rows(manage);
        // The playlist stored last is listed first and is drawn with the selected background
        // colour.
        assertTrue(texts(rows).startsWith("second"));
        assertEquals(manage.getResources().getColor(R.color.playlist_selected_bg),
                ((android.graphics.drawable.ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        // Binding row 0's holder to position 1 mimics recycling; the background colour has to drop
        // to 0, fully transparent, for a row that is not current.
        RecyclerView.ViewHolder recycled = rows.getChildViewHolder(rows.getChildAt(0));
        rows.getAdapter().bindViewHolder(recycled, 1);
        assertEquals("a recycled row loses the highlight", 0, ((android.graphics.drawable.ColorDrawable) recycled.itemView.getBackground()).getColor());

        // Open on row 1 makes the first playlist current in the meta store and starts
        // HomeActivity.
        rowMenu(manage, 1, "Open");
        assertEquals(String.valueOf(first.getId()), RealmCommands.getMeta(realm, "current_playlist"));
        Intent intent = shadowOf(manage).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void editChangesTitleAndUrl() {
        Playlist playlist = storePlaylist("old", "A|News|UK");
        ManagePlaylistActivity manage = manage();
        // With no password set, Edit shows the row's inline fields without a prompt.
        rowMenu(manage, 0, "Edit");
        RecyclerView rows = rows(manage);
        ((TextView) rows.getChildAt(0).findViewById(R.id.playlistNameEdit)).setText("new");
        ((TextView) rows.getChildAt(0).findViewById(R.id.playlistUrlEdit)).setText("http://host/new.m3u");
        // Save writes the title and URL, then a new list screen is started that shows them.
        rows.getChildAt(0).findViewById(R.id.playListInfoEditSave).performClick();

        Playlist stored = RealmCommands.getPlayLists(realm, String.valueOf(playlist.getId())).get(0);
        assertEquals("new http://host/new.m3u", stored.getTitle() + " " + stored.getPlaylistUrl());
        assertTrue(texts(rows(next(manage, ManagePlaylistActivity.class))).startsWith("new | http://host/new.m3u"));
    }

    @Test
    public void passwordIsSetCheckedBeforeEditAndDeleteThenRemoved() {
        Playlist playlist = storePlaylist("locked", "A|News|UK");
        ManagePlaylistActivity manage = manage();
        // Add Password prompts for the new password, and Save stores it exactly as typed.
        rowMenu(manage, 0, "Add Password");
        type("secret");
        click("Save");
        assertEquals("secret", RealmCommands.getPlayLists(realm, null).get(0).getPassword());

        // Saving starts a new list screen, so the later steps use that activity.
        manage = next(manage, ManagePlaylistActivity.class);
        rowMenu(manage, 0, "Edit");
        // A wrong password on Edit or on Delete shows Incorrect password and leaves the playlist
        // in place.
        type("wrong");
        click("Edit");
        assertTrue(dialogText().contains("Incorrect password"));
        click("OK");
        rowMenu(manage, 0, "Delete");
        type("wrong");
        click("Remove");
        assertTrue(dialogText().contains("Incorrect password"));
        click("OK");
        assertEquals(1, RealmCommands.getPlayLists(realm, null).size());

        rowMenu(manage, 0, "Edit");
        type("secret");
        click("Edit");
        // The right password opens the row's inline edit area.
        assertEquals(android.view.View.VISIBLE, rows(manage).getChildAt(0).findViewById(R.id.playListInfoEdit).getVisibility());
        rows(manage).getChildAt(0).findViewById(R.id.playListInfoEditCancel).performClick();

        // Removing the password asks for the current one and stores an empty string.
        rowMenu(manage, 0, "Remove Password");
        type("secret");
        click("Remove");
        assertEquals("", RealmCommands.getPlayLists(realm, String.valueOf(playlist.getId())).get(0).getPassword());
    }

    @Test
    public void deleteRemovesThePlaylistFromTheList() {
        storePlaylist("gone", "A|News|UK");
        ManagePlaylistActivity manage = manage();
        // Without a password, Delete removes the playlist and its channels at once, with no
        // prompt.
        rowMenu(manage, 0, "Delete");
        assertEquals(0, RealmCommands.getPlayLists(realm, null).size());
        assertEquals(0, RealmCommands.getChannels(realm, null).size());
        assertEquals("", texts(rows(next(manage, ManagePlaylistActivity.class))));
    }
}
