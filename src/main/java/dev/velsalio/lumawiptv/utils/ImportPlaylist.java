/*
 * Turns an M3U source into stored channels. A local file is stored at once as a new playlist and,
 * when an account is stored, is also posted to the API as save_playlist; a non-"0" answer becomes
 * the playlist's sync id. A reimport reads a file or URL on a background thread and returns the
 * result to the context through Interactions on the main thread. Both paths go through
 * readChannels, which feeds each line to PlaylistParser and gives an empty list on any read error.
 */
package dev.velsalio.lumawiptv.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a playlist from a local file (My Playlist's "Select File") or reads a stored account's
 * playlist again (ImportPlaylistActivity's update), parsing it as AddPlaylistActivity does.
 */
public class ImportPlaylist {

    private Context context;
    private Realm realm;
    private Dialog dialog;
    private String path;

    public ImportPlaylist(Context context, Realm realm, FragmentManager fragmentManager, String path, boolean reimport) {
        this.context = context;
        this.realm = realm;
        // Alerts and their dismiss hook go through this Dialog, built on the fragment manager the
        // caller passes.
        this.dialog = new Dialog(fragmentManager);
        this.path = path;
    }

    /**
     * Stores the chosen file as a playlist titled from its name, and uploads it when an account is
     * stored.
     */
    public void onSelectFileForImport() {
        // The read runs on the calling thread, and path is treated as a local file path.
        ArrayList<Channel> channels = readChannels(false);
        // An empty list covers both a failed read and a file with no stream line after an EXTINF
        // line, since readChannels returns empty for each.
        if (channels.size() == 0) {
            dialog.alert(context.getResources().getString(R.string.failed_to_import_playlist));
            return;
        }
        Playlist playlist = new Playlist();
        // The title is the file's name, for example /sdcard/tv.m3u gives tv.m3u, and the path
        // itself fills the playlist's URL slot.
        playlist.set(new File(path).getName(), path, "");
        // insertPlaylist runs this callback right after its commit, by which point it has set the
        // playlist's final id on this same object.
        RealmCommands.insertPlaylist(realm, playlist, channels, new Runnable() {
            @Override
            public void run() {
                // With no stored username the import ends here, and nothing is sent to the server.
                if (RealmCommands.getMeta(realm, "username") == null) {
                    imported();
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "save_playlist");
                params.put("username", RealmCommands.getMeta(realm, "username"));
                // The JSON is built after insertPlaylist, so it carries the id the store assigned.
                params.put("data", new Gson().toJson(playlist));
                // The context is cast to Activity here, so this path needs an Activity as its
                // context.
                Volley.doPostRequest((Activity) context, Constant.API_ENDPOINT, params, new Runnable() {
                    @Override
                    public void run() {
                        // Any answer other than "0" is parsed as the sync id, for example "17"
                        // gives setSyncId(17), and is written back to the store. A non-numeric
                        // answer would throw NumberFormatException.
                        if (!Volley.getResult().equals("0")) {
                            playlist.setSyncId(Integer.parseInt(Volley.getResult()));
                            RealmCommands.updatePlaylistInfo(realm, playlist);
                        }
                        imported();
                    }
                });
            }
        });
    }

    // My Playlist shows the new playlist once the user closes the notice
    private void imported() {
        dialog.alert("Successfully Imported!");
        if (context instanceof ManagePlaylistActivity) {
            // The refresh is tied to the dismissal, so the list reloads once the notice closes.
            dialog.progressBuilder.setOnDismissListener(d -> ((ManagePlaylistActivity) context).refresh());
        }
    }

    /**
     * Reads the playlist again off the UI thread, and hands it with its channels (none when the
     * read failed) to the context's onReimportComplete on the UI thread.
     */
    public void onPlaylistReimport(Playlist playlist, boolean isUrl) {
        // The read is kept off the main thread because a URL read there fails on Android with
        // NetworkOnMainThreadException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Channel> channels = readChannels(isUrl);
                // The result is posted to the main looper because the callback works on the
                // context, which must implement Interactions or the cast throws.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((Interactions) context).onReimportComplete(playlist, channels);
                    }
                });
            }
        }).start();
    }

    private ArrayList<Channel> readChannels(boolean isUrl) {
        PlaylistParser parser = new PlaylistParser();
        // isUrl picks URL.openStream or FileInputStream, and try-with-resources closes either
        // stream even when a line fails to parse.
        try (InputStream in = isUrl ? new URL(path).openStream() : new FileInputStream(path)) {
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                parser.processData(line);
            }
        } catch (IOException e) {
            Log.i("rrLOG", "import failed: " + e);
            return new ArrayList<>();
        }
        // The copy hands back a list that is separate from the parser's own field.
        return new ArrayList<>(parser.channels);
    }

    public interface Interactions {
        void onReimportComplete(Playlist playlist, ArrayList<Channel> channels);
    }
}
