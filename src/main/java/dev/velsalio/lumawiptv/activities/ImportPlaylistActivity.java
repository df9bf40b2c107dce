/*
 * Shows an animated loading screen while playlists are fetched from the server and stored in
 * Realm, then opens HomeActivity or just finishes. onCreate picks the path from the launch extras.
 * With "reset" it wipes stored media and re-reads every server playlist through ImportPlaylist,
 * counting onReimportComplete callbacks until all have arrived. With "append", or when no
 * playlists are stored, importData takes the channels straight from the server response. Both
 * paths fill dataList, and insertPlaylist writes it to Realm and calls moveAhead after the last
 * insert; one realm instance opened in onCreate serves every step and is closed in onDestroy.
 */
package dev.velsalio.lumawiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.utils.ImportPlaylist;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportPlaylistActivity extends AppCompatActivity implements ImportPlaylist.Interactions {

    /**
     * Milliseconds between frames of the dots animation.
     */
    int dotsAnimationDelay = 500;
    int dotsCount;
    TextView status,dots;
    private ImageView loading;
    Handler dotsHandler;
    Runnable dotsRunnable;
    TextView details;
    Realm realm;
    private ImportPlaylist importPlaylist;
    /**
     * Playlists with their channels waiting to be written; entries with no channels are never
     * added.
     */
    List<DataModel> dataList;
    /**
     * In reimport mode, the number of onReimportComplete calls to wait for; it is set from the
     * final id counter in reimportData.
     */
    private int playlistCount;
    private int reimportedCount;
    /**
     * Id saved as "current_playlist" by moveAhead in reset mode; it starts as the stored value and
     * is replaced by each playlist insertPlaylist writes, so the last one inserted wins.
     */
    private String currentPlaylistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_playlist);

        // Realm.init must run before getDefaultInstance; the instance is closed in onDestroy.
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        status = findViewById(R.id.status);
        dots = findViewById(R.id.statusDots);
        details = findViewById(R.id.detail);
        loading = findViewById(R.id.loading);
        Glide.with(this).asGif().load(R.drawable.unicorn_loading).into(loading);
        animateDots();

        // Branch order matters: "reset" is checked before "append", and stored playlists skip the
        // import only when neither extra is present.
        if(getIntent().hasExtra("reset")){
            // delete all and download
            currentPlaylistId = RealmCommands.getMeta(realm, "current_playlist");
            RealmCommands.deleteAllMedia(realm, new Runnable() {
                @Override
                public void run() {
                    // The reimport starts 1500 ms after the deletion callback runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reimportData();
                        }
                    },1500);
                }
            });
        }else if(getIntent().hasExtra("append")){
            importData();
        }
        else if(RealmCommands.getPlayLists(realm, null).size()>0){
            moveAhead();
        }else {
            importData();
        }
    }

    private void importData() {
        Log.i("rrLOG","importData");
        status.setText(getResources().getString(R.string.importing));

        // import data from server
        HashMap<String,String> map = new HashMap<>();
        map.put("action", "get_user_data");
        map.put("username", RealmCommands.getMeta(realm,"username"));
        // The response is read through the static Volley.getResult() inside the callback; an empty
        // body means there is nothing to import, so the screen moves on.
        Volley.doPostRequest(this, Constant.API_ENDPOINT, map, new Runnable() {
            @Override
            public void run() {
                Log.i("rrLOG","importData="+Volley.getResult());
                if(Volley.getResult().isEmpty()){
                    moveAhead();
                    return;
                }

                dataList = new ArrayList<>();
                // parse playlists from server response; ids continue after existing playlists
                int id = RealmCommands.getPlayLists(realm, null).size();
                try {
                    JSONArray playlists = new JSONArray(Volley.getResult());
                    for (int i = 0; i < playlists.length(); i++) {
                        DataModel model = new DataModel();
                        Playlist playlist = new Playlist();
                        JSONObject row = playlists.getJSONObject(i);
                        playlist.set(row.getString("title"),row.getString("playlistUrl"),row.getString("password"));
                        playlist.setId(id);
                        playlist.setSyncId(row.getInt("syncId"));
                        playlist.setJustUpdated(row.getBoolean("justUpdated"));
                        // The timestamp arrives as a JSON string and is parsed to long here.
                        playlist.setTimestamp(Long.parseLong(row.getString("timestamp")));

                        // Gson maps the "channels" array to Channel objects, and Arrays.asList
                        // wraps them as a fixed-size list.
                        List<Channel> channels = Arrays.asList(new Gson().fromJson(String.valueOf(row.getJSONArray("channels")), Channel[].class));

                        // A playlist without channels is deleted on the server and left out of
                        // dataList.
                        if(channels.size()==0){
                            //delete this playlist from server
                            deleteEmptyPlaylist(playlist.getSyncId());
                        }else {
                            model.setChannels(channels);
                            model.setPlaylist(playlist);
                            dataList.add(model);
                        }
                        Log.i("rrLOG",i+" | "+row.getString("title"));
                        id++;
                    }

                    // insertPlaylist also handles an empty dataList by moving on.
                    insertPlaylist();

                } catch (JSONException e) {
                    Log.e("rrLOG",e.getMessage());
                    e.printStackTrace();
                    moveAhead();
                }
            }
        });
    }

    private void reimportData() {
        Log.i("rrLOG","reimportData");
        status.setText(getResources().getString(R.string.importing));

        // import data from server
        HashMap<String,String> map = new HashMap<>();
        map.put("action", "get_user_data");
        map.put("username", RealmCommands.getMeta(realm,"username"));
        Volley.doPostRequest(this, Constant.API_ENDPOINT, map, new Runnable() {
            @Override
            public void run() {
                Log.i("rrLOG","reimportData="+Volley.getResult());
                if(Volley.getResult().isEmpty()){
                    moveAhead();
                    return;
                }

                dataList = new ArrayList<>();
                // parse playlists from server response; ids continue after existing playlists
                int id = RealmCommands.getPlayLists(realm, null).size();
                try {
                    JSONArray playlists = new JSONArray(Volley.getResult());
                    for (int i = 0; i < playlists.length(); i++) {
                        DataModel model = new DataModel();
                        Playlist playlist = new Playlist();
                        JSONObject row = playlists.getJSONObject(i);
                        playlist.set(row.getString("title"),row.getString("playlistUrl"),row.getString("password"));
                        playlist.setId(id);
                        playlist.setSyncId(row.getInt("syncId"));
                        playlist.setJustUpdated(row.getBoolean("justUpdated"));
                        playlist.setTimestamp(Long.parseLong(row.getString("timestamp")));

                        // Each row gets its own ImportPlaylist, which re-reads the playlist from
                        // its URL and reports back through onReimportComplete; the field keeps
                        // only the most recent one.
                        importPlaylist = new ImportPlaylist(ImportPlaylistActivity.this, realm,
                                getSupportFragmentManager(), playlist.getPlaylistUrl(), true);
                        importPlaylist.onPlaylistReimport(
                                playlist,
                                (playlist.getPlaylistUrl().contains("https://") || playlist.getPlaylistUrl().contains("http://")));
                        id++;
                    }

                    // The loop leaves id at the stored count plus the number of rows, and
                    // onReimportComplete must reach this count.
                    playlistCount = id;
                    // With no playlist to read again, no onReimportComplete will come
                    if (reimportedCount == playlistCount) insertPlaylist();

                } catch (JSONException e) {
                    Log.e("rrLOG",e.getMessage());
                    e.printStackTrace();
                    moveAhead();
                }
            }
        });
    }

    /**
     * Fire-and-forget request asking the server to delete the playlist with this sync id; the
     * reply is ignored.
     */
    private void deleteEmptyPlaylist(int id) {
        Log.e("rrLOG","deleting empty playlist..."+id);
        HashMap<String,String> map = new HashMap<>();
        map.put("action", "delete_playlist");
        map.put("username", RealmCommands.getMeta(realm,"username"));
        map.put("id", String.valueOf(id));
        Volley.doPostRequest(this, Constant.API_ENDPOINT, map, new Runnable() {
            @Override
            public void run() {
                // do nothing
            }
        });
    }

    /**
     * Each playlist is written with its own asynchronous insert, and only the callback for the
     * last index calls moveAhead; with three entries, that is the callback for index 2.
     */
    private void insertPlaylist() {
        Log.i("rrLOG","inserting data");
        Log.i("rrLOG"," size="+RealmCommands.getPlayLists(realm,null).size());
        // With nothing to insert, the loop does not run and no callback comes, so this call is the
        // only way forward.
        if (dataList.isEmpty()) moveAhead();
        for (int i = 0; i < dataList.size(); i++) {
            currentPlaylistId = String.valueOf(dataList.get(i).getPlaylist().getId());
            final int finalI = i;
            RealmCommands.insertPlaylist(realm, dataList.get(i).getPlaylist(), dataList.get(i).getChannels(),
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i("rrLOG", "playlist inserted "+finalI+" | size="+RealmCommands.getPlayLists(realm,null).size());
                            if (finalI+1 == dataList.size()) {
                                Log.i("rrLOG", "move ahead");
                                moveAhead();
                            }
                        }
                    });
        }
    }

    private void animateDots() {
        dotsHandler = new Handler();
        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                // dotsCount runs 1, 2, 3 and then resets to 0, so the text cycles ".", "..", "..."
                // with one change every dotsAnimationDelay ms.
                dotsCount++;
                dots.setText("");
                for (int i = 0; i < dotsCount; i++) {
                    dots.append(".");
                }
                if (dotsCount == 3) {
                    dotsCount = 0;
                }
                // The runnable reposts itself, so it keeps running until onDestroy removes it.
                dotsHandler.postDelayed(this, dotsAnimationDelay);
            }
        };
        dotsHandler.postDelayed(dotsRunnable, dotsAnimationDelay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting dots runnable before the realm is closed.
        dotsHandler.removeCallbacks(dotsRunnable);
        realm.close();
    }

    /**
     * With "justfinish" the screen only finishes and returns to its caller; otherwise it opens
     * HomeActivity, first storing currentPlaylistId as "current_playlist" when this was a reset.
     */
    private void moveAhead() {
        if(getIntent()!=null){
            if(getIntent().hasExtra("justfinish")){
                finish();
            }else {
                if(getIntent().hasExtra("reset")){
                    RealmCommands.insertMetaData(realm, "current_playlist", currentPlaylistId);
                }
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        }else{
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    /**
     * Called once per playlist started in reimportData; every call counts toward playlistCount,
     * even one with no channels, so the total matches the rows sent.
     */
    @Override
    public void onReimportComplete(Playlist playlist, ArrayList<Channel> channels) {

        reimportedCount++;

        DataModel model = new DataModel();
        if(channels.size()==0){
            //delete this playlist from server
            deleteEmptyPlaylist(playlist.getSyncId());
        }else {
            model.setChannels(channels);
            model.setPlaylist(playlist);
            dataList.add(model);
        }
        if(reimportedCount==playlistCount){
            insertPlaylist();
        }
    }

    /**
     * Pairs a parsed Playlist with its channels until insertPlaylist writes them together.
     */
    class DataModel{
        List<Channel> channels;
        Playlist playlist;

        public void setChannels(List<Channel> channels) {
            this.channels = channels;
        }

        public void setPlaylist(Playlist playlist) {
            this.playlist = playlist;
        }

        public List<Channel> getChannels() {
            return channels;
        }

        public Playlist getPlaylist() {
            return playlist;
        }
    }
}
