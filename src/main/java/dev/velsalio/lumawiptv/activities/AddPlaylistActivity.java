/*
 * Imports a playlist from a URL. submit checks the URL and looks in Realm for a playlist with the
 * same URL; if there is none, it starts DownloadTask, which streams the reply line by line into
 * the shared PlaylistParser while a progress dialog is shown. When the task finishes, insertToDB
 * stores the playlist and its parsed channels in Realm. If a "username" meta value exists, it also
 * posts the playlist to the API, stores the sync id that comes back, and rewrites the channels
 * with the playlist's id. finalStep then either offers Go To Home and Add More, or leaves for the
 * screen named by the "onfinish" extra. The channels list, progressBuilder and dialogFragment are
 * shared by these steps, and each new dialog replaces the previous one in dialogFragment.
 */
package dev.velsalio.lumawiptv.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigProgress;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ProgressParams;
import com.mylhyl.circledialog.params.TextParams;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.utils.Dialog;
import dev.velsalio.lumawiptv.utils.PlaylistParser;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddPlaylistActivity extends AppCompatActivity {

    ProgressDialog progres;
    /**
     * Each downloaded line is passed to this parser's processData on the UI thread.
     */
    PlaylistParser parser = new PlaylistParser();
    /**
     * Holds the same list object as parser.channels, so clearing or reading it here acts on what
     * the parser fills.
     */
    List<Channel> channels = parser.channels;
    Realm realm;
    TextInputEditText inputTitle, inputUrl, inputPassword;
    TextInputLayout inputUrlLayout;
    String playListName, playListUrl, playListPassword;
    Intent onFinish, onCancel;
    Dialog dialog;
    /**
     * Read from the "showaddmore" extra, defaulting to true; it chooses which success dialog
     * finalStep shows.
     */
    boolean showAddMore =true;
    /**
     * Rebuilt for every dialog; insertToDB relabels the one built for the download while that
     * dialog is still on screen.
     */
    CircleDialog.Builder progressBuilder;
    /**
     * The dialog currently shown; each show replaces it, so a later dismiss closes the latest
     * dialog.
     */
    DialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_playlist);
        Realm.init(this);
        // Closed again in onDestroy.
        realm = Realm.getDefaultInstance();
        dialog = new Dialog(getSupportFragmentManager());
        if (getIntent() != null) {
            // The "null" default falls through to HomeActivity in intentFor, so these are only
            // left null when there is no launching intent.
            onFinish = intentFor(getIntent().getExtras().getString("onfinish", "null"));
            onCancel = intentFor(getIntent().getExtras().getString("oncancel", "null"));
            showAddMore =getIntent().getExtras().getBoolean("showaddmore",true);
        }

        inputTitle = findViewById(R.id.addPlaylistTitle);
        inputUrl = findViewById(R.id.addPlaylistUrl);
        inputPassword = findViewById(R.id.addPlaylistPassword);
        inputUrlLayout = findViewById(R.id.addPlayListUrlLayout);

        Log.i("rrLOG","Channel ="+RealmCommands.getChannels(realm,null).size());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Builds the intent of the screen named by an extra. Unknown names go to HomeActivity.
     */
    private Intent intentFor(String screen) {
        // For example, an "oncancel" extra of "manageplaylistactivity" gives a
        // ManagePlaylistActivity intent, and a missing extra arrives as "null", which takes the
        // default case.
        switch (screen) {
            case "splashactivity":
                return new Intent(this, SplashActivity.class);

            case "homeactivity":
                return new Intent(this, HomeActivity.class);

            case "manageplaylistactivity":
                return new Intent(this, ManagePlaylistActivity.class);

            default:
                return new Intent(this, HomeActivity.class);

        }
    }

    private boolean validate() {
        if (inputUrl.getText().toString().length() == 0)
            return false;
        return URLUtil.isValidUrl(inputUrl.getText().toString());
    }

    /**
     * Validates the URL, fills playListName and playListPassword, and then either reports a
     * duplicate URL or starts the download.
     */
    public void submit(View v) {
        if (!validate()) {
            inputUrl.setError("URL not valid");
            return;
        }

        if (inputTitle.getText().length() > 0)
            playListName = inputTitle.getText().toString();
        else
            playListName = URLUtil.guessFileName(inputUrl.getText().toString(), null, null);
        playListPassword = inputPassword.getText().toString();

        // A count above zero means a playlist with this exact URL is already stored. Deleting it
        // from the dialog does not start an import, so the user has to submit again.
        if (RealmCommands.playListExists(realm, inputUrl.getText().toString()) > 0) {
            progressBuilder = new CircleDialog.Builder();
            progressBuilder.setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setWidth(.75f)
                    .setPositive("Delete Old Playlist", dialogView -> RealmCommands.deletePlayList(realm,inputUrl.getText().toString()))
                    .configPositive(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {
                            params.textColor = Color.RED;
                        }
                    })
                    .setNegative("Cancel", null)
                    .setText("Playlist already exists !")
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.BLACK;
                            params.textSize = 18;
                        }
                    });
            dialogFragment = progressBuilder.show(getSupportFragmentManager());
        } else {
            // playListUrl is set only on this path, and insertToDB saves it with the playlist.
            playListUrl = inputUrl.getText().toString();
            // After "Add More" the list still holds the last playlist's channels
            channels.clear();
            DownloadTask downloadTask = new DownloadTask(AddPlaylistActivity.this);
            // The task starts before the dialog is shown, but its onPostExecute is posted to the
            // UI thread and cannot run until this method returns, so dialogFragment is set by
            // then.
            downloadTask.execute(inputUrl.getText().toString());
            progressBuilder = new CircleDialog.Builder();
            progressBuilder.setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setWidth(.5f)
                    .setNegative("Cancel", (dialogView) -> {
                        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
                        // insertToDB is never reached.
                        downloadTask.cancel(true);
                    })
                    .setProgressText("Downloading...")
                    .configProgress(new ConfigProgress() {
                        @Override
                        public void onConfig(ProgressParams params) {
                            params.textSize = 18;
                            params.textColor = Color.BLACK;
                        }
                    })
                    .setProgressStyle(1)
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.BLACK;
                            params.textSize = 18;
                        }
                    });
            dialogFragment = progressBuilder.show(getSupportFragmentManager());
        }
    }

    /**
     * Goes to the onCancel screen when one was built; otherwise it only closes this screen.
     */
    public void move(View v) {
        if (onCancel != null) {
            startActivity(onCancel);
            finish();
        } else
            finish();
    }

    /**
     * Called from onPostExecute on the UI thread once the download ends. With no channels it
     * reports failure; otherwise it saves locally and, when a "username" meta value exists,
     * uploads as well.
     */
    public void insertToDB() {
        // Called on the UI thread, this runs at once and relabels the download dialog still on
        // screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBuilder.setProgressText("Processing...");
            }
        });

        // An empty list arrives here when the body held no channel the parser accepted, or when
        // onPostExecute cleared it after a broken download.
        if (channels.size() == 0) {
            dialogFragment.dismiss();
            dialog.alert(getResources().getString(R.string.failed_to_import_playlist));
        } else {
            Log.i("rrLOG", "Inserting To DB...");
            Playlist playlist = new Playlist();
            playlist.set(playListName, playListUrl, playListPassword);
            // The runnable runs after RealmCommands has stored the playlist with its channels.
            RealmCommands.insertPlaylist(realm, playlist, channels, new Runnable() {
                @Override
                public void run() {
                    Log.i("rrLOG", "Size of playlists" + RealmCommands.playListExists(realm, playListUrl));
                    //API CALL TO UPLOAD THE PLAYLIST
                    if (RealmCommands.getMeta(realm,"username") == null) {
                        dialogFragment.dismiss();
                        finalStep();
                    } else {
                        // The playlist goes to the API as JSON under "data", with action
                        // "save_playlist" and the stored username.
                        String playlistInfo = new Gson().toJson(playlist);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("action", "save_playlist");
                        params.put("username", RealmCommands.getMeta(realm,"username"));
                        params.put("data", playlistInfo);

                        Volley.doPostRequest(AddPlaylistActivity.this, Constant.API_ENDPOINT, params, new Runnable() {
                            @Override
                            public void run() {
                                // A reply of "0" leaves the playlist without a sync id; any other
                                // reply is parsed as the id and saved on the playlist.
                                if(!Volley.getResult().equals("0")){
                                    playlist.setSyncId(Integer.parseInt(Volley.getResult()));
                                    RealmCommands.updatePlaylistInfo(realm,playlist);
                                }

                                // Every parsed channel is given the playlist's id and written back
                                // in one transaction; createOrUpdateAllFromJson updates objects
                                // that share a primary key.
                                List<Channel> finalChannels = new ArrayList<>();
                                for(Channel c:channels){
                                    c.setPlaylistId(playlist.getId());
                                    finalChannels.add(c);
                                }

                                realm.beginTransaction();
                                realm.createOrUpdateAllFromJson(Channel.class, new Gson().toJson(finalChannels));
                                realm.commitTransaction();
                                dialogFragment.dismiss();
                                finalStep();

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Resolves name inside folder and refuses any name whose canonical path leaves it. With folder
     * "/data/f", "a.m3u8" gives "/data/f/a.m3u8", while "../x.m3u8" resolves to "/data/x.m3u8" and
     * throws.
     */
    private File fileInFolder(String folder, String name) throws IOException {
        File dir = new File(folder);
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/f2/a" from passing the prefix test
        // against "/data/f".
        if (!dirPath.endsWith(File.separator))
            dirPath = dirPath + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath))
            throw new IOException("Invalid playlist file name: " + name);
        return file;
    }

    /**
     * Shows the success dialog; which buttons it has depends on showAddMore.
     */
    private void finalStep() {
        if(showAddMore){
            progressBuilder = new CircleDialog.Builder();
            progressBuilder.setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setWidth(.75f)
                    .setPositive("Go To Home", dialogView -> runOnUiThread(new GoHomeRunnable(this)))
                    .setNegative("Add More", null)
                    .setText("Successfully Imported!")
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.BLACK;
                            params.textSize = 18;
                        }
                    });
            dialogFragment = progressBuilder.show(getSupportFragmentManager());
        }else{
            progressBuilder = new CircleDialog.Builder();
            progressBuilder.setCanceledOnTouchOutside(true)
                    .setCancelable(true)
                    .setWidth(.75f)
                    .setNegative("Close", null)
                    .setText("Successfully Imported!")
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textColor = Color.BLACK;
                            params.textSize = 18;
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startActivity(onFinish);
                    finish();
                }
            });
            dialogFragment = progressBuilder.show(getSupportFragmentManager());
        }
    }

    /**
     * Returns null on success or the exception text on failure. A download that broke off imports
     * nothing; a copy that can't be saved doesn't stop the import.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Set only after the whole body has been read; onPostExecute uses this flag, not the
         * returned text, to decide whether to keep the channels.
         */
        private boolean downloaded;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Sends the request and discards the values. For a reply of 400 or above,
                // getInputStream then throws, so a 404 ends in the catch with downloaded still
                // false.
                connection.getResponseCode();
                connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Each line is posted to the UI thread ahead of onPostExecute, and the main queue
                // runs these posts in order, so every line is parsed before insertToDB reads
                // channels.
                while ((line = in.readLine()) != null) {
                    final String channelLine = line;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parser.processData(channelLine);
                        }
                    });
                }
                in.close();
                downloaded = true;
                // Runs after downloaded is set, so a name that fileInFolder rejects returns an
                // error text but keeps the channels.
                output = new FileOutputStream(fileInFolder("/sdcard/", playListName + ".m3u8"));
            } catch (Exception e) {
                return e.toString();
            } finally {
                // Errors while closing are swallowed, so the connection is still disconnected
                // below.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the connection drops after 500 lines, readLine throws, downloaded stays false,
            // and those 500 parsed channels are cleared, so insertToDB shows the failure alert.
            if (!downloaded) channels.clear();
            insertToDB();
        }

        @Override
        protected void onCancelled() {
            // Runs after the Cancel button instead of onPostExecute; when onCancel is null the
            // screen stays open.
            super.onCancelled();
            if (onCancel != null) {
                startActivity(onCancel);
                finish();
            }
        }
    }
}
