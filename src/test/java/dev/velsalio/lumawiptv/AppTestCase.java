/*
 * Base of the app tests. Before each test, resetApp starts the API server and a plain HTTP file
 * server, once per JVM, points the app's constants at them, and empties the store. The helpers
 * post forms as the app does, make verified accounts, and read mailed codes. They drive the main
 * looper until a condition holds, follow started activities, find and click texts in the latest
 * dialog or a popup menu, and seed the store with playlists.
 */
package dev.velsalio.lumawiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.powermenu.PowerMenuItem;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Security;

import io.realm.Realm;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app's screens under Robolectric against the API stand-in on 127.0.0.1, with an empty
 * store before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * These static servers live for the whole JVM, so accounts and mails persist between tests,
     * and each test here uses its own address.
     */
    protected static ApiServer api;
    private static HttpServer files;
    /**
     * The counter makes each served body's path unique, even for a repeated name.
     */
    private static int served;
    protected Realm realm;

    @Before
    public void resetApp() throws Exception {
        if (api == null) {
            // Port 0 lets each server bind any free port.
            api = ApiServer.start(0);
            files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            files.start();
        }
        // The Constant fields are static and can change during a test, so each test sets them
        // again.
        Constant.API_ENDPOINT = api.endpoint();
        Constant.SEARCH_QUERY = "";
        Constant.DEFAULT_GRID = true;
        realm = Realm.getDefaultInstance();
        realm.deleteAll();
    }

    /** Serves the text over HTTP on 127.0.0.1 and gives its URL. */
    protected static String serve(String name, String body) {
        return serve(name, 200, body);
    }

    protected static String serve(String name, int status, String body) {
        // For example, a first call with a.m3u gives /1/a.m3u and a second gives /2/a.m3u, so the
        // same name can carry different bodies.
        String path = "/" + (++served) + "/" + name;
        files.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes rather than characters. status lets a test
            // serve an error such as 404.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The port is read back from the server because it was bound to port 0.
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    /** Posts a form to the API server as the app does, and gives the answer. */
    protected static String post(String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(api.endpoint()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The hashed key goes in a Bearer header, matching what the app sends.
        connection.setRequestProperty("Bearer", Security.hashApiKey());
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // For an error status, HttpURLConnection.getInputStream throws instead of returning the
        // body.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Makes a verified account on the API server. */
    protected static void account(String email, String password) throws Exception {
        // Every account made here gets the display name Ann.
        post("action", "register", "username", email, "password", password, "display_name", "Ann", "from_fb", "0");
        post("action", "send_verification_code", "username", email);
        post("action", "verify_email", "username", email, "verification_code", code(email));
    }

    /** The code in the last mail the API server sent to that user. */
    protected static String code(String email) {
        String mail = api.lastMail(email);
        // The code is the last six characters of the mail body.
        return mail.substring(mail.length() - 6);
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15-second deadline turns a condition that never holds into a test failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs the main-thread tasks that are due, and the short sleep gives network
            // threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity is null when nothing was started, and it removes the intent it
        // returns, so each start is checked once.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
        }
        // The new activity is built from the started intent, so its extras reach it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static Dialog dialog() {
        // The latest dialog can be one already dismissed, which is why callers also check its
        // text.
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the latest dialog shows. */
    protected static String dialogText() {
        List<String> texts = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    protected static void click(String label) {
        View button = find(dialog().getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no " + label + " in " + dialogText());
        button.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        // contentEquals compares a styled CharSequence by its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the view out on a phone-sized screen and gives every text it shows. */
    protected static String texts(View view) {
        // Measure and layout are needed before RecyclerView creates its row views, and rows()
        // relies on that.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    /** Clicks the item with that label in the popup menu on screen. */
    protected static void popupClick(String label) {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first ListView inside the popup holds the menu items, each of them a PowerMenuItem.
        ListView list = first(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.contentEquals(((PowerMenuItem) list.getAdapter().getItem(i)).getTitle())) {
                // The position is also passed as the row id.
                list.performItemClick(list, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the popup");
    }

    protected static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so GONE layouts add nothing to the
        // text.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected static ManagePlaylistActivity manage() {
        ManagePlaylistActivity manage = Robolectric.buildActivity(ManagePlaylistActivity.class).setup().get();
        idle();
        return manage;
    }

    /** My Playlist's rows, laid out. */
    protected static RecyclerView rows(ManagePlaylistActivity manage) {
        RecyclerView rows = manage.findViewById(R.id.playlistRecyclerView);
        // texts() is called here only for its layout, so the rows exist as children.
        texts(rows);
        return rows;
    }

    protected static void rowMenu(ManagePlaylistActivity manage, int row, String item) {
        // The row index counts laid-out children, which are the rows that fit on the 1920-pixel
        // screen.
        rows(manage).getChildAt(row).findViewById(R.id.playlistSubMenu).performClick();
        popupClick(item);
    }

    /** Stores a playlist with channels given as "name|category|country" and selects it. */
    protected Playlist storePlaylist(String title, String... channels) {
        Playlist playlist = new Playlist();
        playlist.set(title, "http://example.invalid/" + title + ".m3u", "");
        List<Channel> list = new ArrayList<>();
        for (String c : channels) {
            String[] f = c.split("\\|");
            Channel channel = new Channel();
            channel.set("", f[0], f[2], f[2], "", f[1], "http://stream.invalid/" + f[0]);
            list.add(channel);
        }
        RealmCommands.insertPlaylist(realm, playlist, list, () -> { });
        // The id recorded as current_playlist is the one insertPlaylist assigned, and it is read
        // from the same playlist object.
        RealmCommands.insertMetaData(realm, "current_playlist", String.valueOf(playlist.getId()));
        return playlist;
    }
}
