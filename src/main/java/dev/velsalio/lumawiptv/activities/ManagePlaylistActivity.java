/*
 * Shows the user's playlists and profile in two tabs and carries out the fragment's playlist
 * actions: opening, deleting, renaming, and setting or removing a password. Each edit is first
 * written to Realm through an unmanaged copy. When a "username" is stored, syncPlaylist then sends
 * the edit to the server, and the screen reloads itself through refresh. Deletion runs the other
 * way when a username is stored: the server must answer "1" before the local playlist is removed.
 * One Realm instance opened in onCreate serves every callback and is closed in onDestroy.
 */
package dev.velsalio.lumawiptv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.adapters.FragmentAdapter;
import dev.velsalio.lumawiptv.fragments.MyPlaylistFragment;
import dev.velsalio.lumawiptv.fragments.MyProfileFragment;
import dev.velsalio.lumawiptv.utils.AppAds;
import dev.velsalio.lumawiptv.utils.Dialog;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

public class ManagePlaylistActivity extends AppCompatActivity implements MyPlaylistFragment.OnFragmentInteractionListener {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FragmentAdapter fragmentAdapter;
    Fragment myPlaylist;
    Fragment myProfile;
    private AppAds appAds;
    private Realm realm;
    private Dialog dialog;
    /**
     * When set, the next onResume clears it and reloads the screen once.
     */
    public boolean refreshOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_playlist);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get Database
        Realm.init(this);
        realm = Realm.getDefaultInstance();

        viewPager = findViewById(R.id.managePlaylistViewPager);
        tabLayout = findViewById(R.id.managePlaylistTabLayout);
        // Tab order follows the order of the addFragment calls: playlists first, profile second.
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        myPlaylist = MyPlaylistFragment.newInstance();
        myProfile = MyProfileFragment.newInstance();
        fragmentAdapter.addFragment(getResources().getString(R.string.my_playlist),myPlaylist);
        fragmentAdapter.addFragment(getResources().getString(R.string.my_profile),myProfile);
        viewPager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(viewPager);

        appAds = new AppAds();
        appAds.loadBannerAds(this,findViewById(R.id.bottomBanner));

        dialog = new Dialog(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(refreshOnResume){
            refreshOnResume=false;
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_playlist_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Update restarts the import with "reset" in a fresh task, so stored media is wiped
            // and read again from the server.
            case R.id.menu_update:
                Intent intent = new Intent(ManagePlaylistActivity.this,ImportPlaylistActivity.class);
                intent.putExtra("reset",true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return true;

            // The toolbar home button goes to HomeActivity in a cleared task instead of going
            // back.
            case android.R.id.home:
                Intent intent2 = new Intent(ManagePlaylistActivity.this,HomeActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2);
                finish();
                return true;


            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Up navigation behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reloads by finishing and restarting with the same intent; the zero transitions hide the
     * switch.
     */
    public void refresh(){
        finish();
        overridePendingTransition(0,0);
        startActivity(getIntent());
        overridePendingTransition(0,0);
    }

    @Override
    public void onOpenPlaylist(int id) {
        // The chosen id becomes "current_playlist" before HomeActivity starts in a cleared task.
        RealmCommands.insertMetaData(realm,"current_playlist",String.valueOf(id));
        Intent intent = new Intent(ManagePlaylistActivity.this,HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A stored username means the playlist is also held on the server; without one, the playlist
     * is removed locally only.
     */
    private void deletePlaylist(final int id) {

        if(RealmCommands.getMeta(realm,"username")!=null) {

            dialog.alertLoading(getResources().getString(R.string.deleting));

            HashMap<String,String> map = new HashMap<>();
            map.put("action", "delete_playlist");
            map.put("username", RealmCommands.getMeta(realm,"username"));
            // The server identifies playlists by sync id, not by local id; get(0) requires a
            // stored playlist with this id.
            map.put("id", String.valueOf(RealmCommands.getPlayLists(realm,String.valueOf(id)).get(0).getSyncId()));
            Volley.doPostRequest(this, Constant.API_ENDPOINT, map, new Runnable() {
                @Override
                public void run() {
                    // Only a reply of "1" removes the local copy and the current selection and
                    // dismisses the loading dialog; the screen reloads whatever the reply is.
                    if(Volley.getResult().equals("1")){
                        RealmCommands.deletePlayListById(realm,id);
                        RealmCommands.deleteMetaData(realm,"current_playlist");
                        dialog.dialogFragment.dismiss();
                    }
                    refresh();
                }
            });
        }else {
            RealmCommands.deletePlayListById(realm,id);
            RealmCommands.deleteMetaData(realm,"current_playlist");
            refresh();
        }
    }

    @Override
    public void onDeletePlaylist(final int id) {

        // A password-protected playlist is deleted only when the typed text equals its password; a
        // mismatch shows an alert and deletes nothing.
        final Playlist playlist = RealmCommands.getPlayLists(realm,String.valueOf(id)).get(0);
        if(!playlist.getPassword().isEmpty()){
            dialog.inputDialog(getResources().getString(R.string.remove_playlist_password), getResources().getString(R.string.current_password),
                    18, getResources().getString(R.string.remove), getResources().getString(R.string.cancel), new Runnable() {
                        @Override
                        public void run() {
                            if(dialog.inputDialogText.equals(playlist.getPassword())){
                                deletePlaylist(id);
                            }else {
                                dialog.alert(getResources().getString(R.string.incorrect_password));
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // do nothing
                        }
                    });
        }else {
            deletePlaylist(id);
        }

    }

    @Override
    public void onSavePlaylistInfo(int id, String title, String newUrl) {
        // An unknown id is ignored.
        RealmResults<Playlist> list = RealmCommands.getPlayLists(realm,String.valueOf(id));
        if(list.size()==0){
            Log.i("rrLOG","return playlist size 0");
            return;
        }
        // Only a non-empty URL triggers a save; with an empty URL the new title is dropped as
        // well.
        if(!newUrl.isEmpty()){
            // copyFromRealm returns a detached copy that can be changed outside a write
            // transaction and then passed to updatePlaylist.
            Playlist playlist = realm.copyFromRealm(list.get(0));
            playlist.setTitle(title);
            playlist.setUrl(newUrl);
            playlist.setJustUpdated(true);
            RealmCommands.updatePlaylist(realm,playlist);
            syncPlaylist(playlist);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        hideKeyboardFrom(this, findViewById(R.id.parentLayout));
    }

    @Override
    public void onRemovePlaylistPassword(final int id) {

        dialog.inputDialog(getResources().getString(R.string.remove_playlist_password), getResources().getString(R.string.current_password),
                18, getResources().getString(R.string.remove), getResources().getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {

                        RealmResults<Playlist> list = RealmCommands.getPlayLists(realm,String.valueOf(id));
                        if(list.size()==0){
                            Log.i("rrLOG","return playlist size 0");
                            return;
                        }

                        // The stored password must exactly match the typed text; on success it
                        // becomes an empty string, which onDeletePlaylist treats as having no
                        // password.
                        if(list.get(0).getPassword().equals(dialog.inputDialogText)){
                            Playlist playlist = realm.copyFromRealm(list.get(0));
                            playlist.setPassword("");
                            playlist.setJustUpdated(true);
                            RealmCommands.updatePlaylist(realm,playlist);
                            syncPlaylist(playlist);
                        }else {
                            dialog.alert(getResources().getString(R.string.incorrect_password));
                        }

                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // do nothing
                    }
                });

    }

    @Override
    public void onSetPlaylistPassword(final int id) {
        dialog.inputDialog(getResources().getString(R.string.set_playlist_password), getResources().getString(R.string.password),
                18, getResources().getString(R.string.save), getResources().getString(R.string.cancel), new Runnable() {
                    @Override
                    public void run() {

                        RealmResults<Playlist> list = RealmCommands.getPlayLists(realm,String.valueOf(id));

                        if(list.size()==0){
                            Log.i("rrLOG","return playlist size 0");
                            return;
                        }

                        Playlist playlist = realm.copyFromRealm(list.get(0));
                        // Whatever was typed, empty text included, becomes the new password
                        // without any check.
                        playlist.setPassword(dialog.inputDialogText);
                        playlist.setJustUpdated(true);
                        RealmCommands.updatePlaylist(realm,playlist);
                        syncPlaylist(playlist);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Log.i("rrLOG","onCancel");
                    }
                });
    }

    /**
     * When a username is stored, sends the playlist as Gson JSON with action "save_playlist"; in
     * every case it reloads at once, without waiting for the reply.
     */
    private void syncPlaylist(final Playlist playlist) {

        if(RealmCommands.getMeta(realm,"username")!=null) {
            Gson gson = new Gson();
            String json = gson.toJson(playlist);

            HashMap<String, String> map = new HashMap<>();
            map.put("action", "save_playlist");
            map.put("username", RealmCommands.getMeta(realm, "username"));
            map.put("data", json);
            Volley.doPostRequestInBG(this, Constant.API_ENDPOINT, map, new Runnable() {
                @Override
                public void run() {
                    // Any reply other than "0" is the server's sync id; it is parsed to int and
                    // written back with updatePlaylistInfo.
                    if (!Volley.getResultBG().equals("0")) {
                        playlist.setSyncId(Integer.parseInt(Volley.getResultBG()));
                        RealmCommands.updatePlaylistInfo(realm,playlist);
                    }
                }
            });
        }
        refresh();

    }

    @Override
    public void showSoftKeyboard() {
        showKeyboardFrom(this);
    }

    /**
     * Hides the keyboard attached to the given view's window; nothing happens if the input service
     * is unavailable.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the soft keyboard with the SHOW_FORCED flag; nothing happens if the input service is
     * unavailable.
     */
    public static void showKeyboardFrom(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
