/*
 * Displays the playlists stored in Realm as a vertical list and offers a popup menu to add more,
 * either through AddPlaylistActivity or by picking an .m3u/.m3u8 file that ImportPlaylist reads.
 * The Realm instance is opened in onCreate, read again in onCreateView to build the list, handed
 * to the importer, and closed in onDestroy, so it lives as long as the fragment. When a
 * "current_playlist" id is stored in meta, that playlist is moved to the top of the list and the
 * adapter is told so through its last argument. The host activity gets list actions through
 * OnFragmentInteractionListener, and the add-from-URL path requires the host to be
 * ManagePlaylistActivity.
 */
package dev.velsalio.lumawiptv.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obsez.android.lib.filechooser.ChooserDialog;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.activities.AddPlaylistActivity;
import dev.velsalio.lumawiptv.activities.ManagePlaylistActivity;
import dev.velsalio.lumawiptv.adapters.PlaylistsAdapter;
import dev.velsalio.lumawiptv.utils.ImportPlaylist;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {

    private LinearLayout addPlayList;
    private RecyclerView recyclerView;

    private PlaylistsAdapter playlistsAdapter;
    /**
     * Built in onCreateView; onPause and onDestroy dismiss it if it is still showing, and the null
     * checks there cover a fragment whose view was never created.
     */
    private PowerMenu addPlaylistPowerMenu;
    private Realm realm;
    /**
     * Queried once in onCreate; onCreateView copies it into an ArrayList, so the adapter works on
     * a snapshot taken when the view is built, not on the live results.
     */
    private RealmResults<Playlist> playlists;
    /**
     * Replaced with a new importer each time a file is chosen.
     */
    private ImportPlaylist importPlaylist;
    /**
     * Stays null unless the host implements the interface, and is passed to the adapter as it is,
     * null included.
     */
    private OnFragmentInteractionListener mListener;


    public MyPlaylistFragment() {
    }

    /**
     * The Bundle is empty and no arguments are read back anywhere in this fragment.
     */
    public static MyPlaylistFragment newInstance() {
        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm.init must run before getDefaultInstance; doing it here keeps the fragment from
        // depending on initialisation done elsewhere.
        Realm.init(getContext());
        realm = Realm.getDefaultInstance();
        // Loaded here so that onCreateView can read it; onCreate always runs before onCreateView.
        playlists = RealmCommands.getPlayLists(realm, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_playlist, container, false);

        addPlayList = v.findViewById(R.id.addPlaylistBtn);
        recyclerView = v.findViewById(R.id.playlistRecyclerView);


        addPlaylistPowerMenu = new PowerMenu.Builder(getContext())
                .addItem(new PowerMenuItem("Add From URL", false))
                .addItem(new PowerMenuItem("Select File", false))
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // Positions follow the order of addItem calls: 0 is "Add From URL", and
                        // any other position is treated as "Select File".
                        if (position == 0) {
                            addPlaylistPowerMenu.dismiss();
                            ((ManagePlaylistActivity) getContext()).refreshOnResume = true;
                            Intent addPlaylistIntent = new Intent(getActivity(), AddPlaylistActivity.class);
                            // String extras name the targets for finish and cancel, and
                            // showaddmore is passed as a boolean.
                            addPlaylistIntent.putExtra("onfinish", "homeactivity");
                            addPlaylistIntent.putExtra("oncancel", "manageplaylistactivity");
                            addPlaylistIntent.putExtra("showaddmore", true);
                            startActivity(addPlaylistIntent);

                        } else {
                            addPlaylistPowerMenu.dismiss();
                            Toast.makeText(getContext(), "Select m3u8 File", Toast.LENGTH_SHORT).show();
                            new ChooserDialog(getContext())
                                    .withFilter(false, false, "m3u", "m3u8")
                                    .withChosenListener(new ChooserDialog.Result() {
                                        @Override
                                        public void onChoosePath(String path, File pathFile) {


                                            // The importer gets this fragment's Realm instance,
                                            // the same one onDestroy closes, and false as its last
                                            // argument.
                                            importPlaylist = new ImportPlaylist(getContext(), realm, getFragmentManager(), path, false);
                                            importPlaylist.onSelectFileForImport();

                                        }
                                    })
                                    .withOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the chooser only closes it; nothing is
                                            // imported.
                                            dialog.cancel();
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    }
                })
                .build();

        addPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the menu centred over the add button, shifted 0 horizontally and 50
                // vertically.
                addPlaylistPowerMenu.showAtCenter(addPlayList, 0, 50);
            }
        });

        // The meta value is a string; it is parsed once per playlist, so a non-numeric value
        // throws NumberFormatException when the list is not empty.
        String currentPlaylistId = RealmCommands.getMeta(realm, "current_playlist");
        Playlist currentPlaylist = new Playlist();


        ArrayList<Playlist> playlistArray = new ArrayList<>();
        // With no current playlist, the list keeps the query order, and the adapter gets false.
        if (currentPlaylistId == null || currentPlaylistId.isEmpty()) {
            for (Playlist p : playlists) {
                playlistArray.add(p);

            }

            playlistsAdapter = new PlaylistsAdapter(getContext(), getFragmentManager(), playlistArray, mListener, addPlayList, false);
        } else {
            // The current playlist is listed first
            for (Playlist p : playlists) {
                // If no id matches, currentPlaylist stays the blank Playlist created above and is
                // still put first. Example: ids 3,5,7 with current "5" give [5,3,7]; current "9"
                // gives [blank,3,5,7].
                if (p.getId() == Integer.parseInt(currentPlaylistId)) {
                    currentPlaylist = p;
                } else {
                    playlistArray.add(p);
                }
            }

            // Inserting at index 0 shifts every other playlist down by one.
            playlistArray.add(0, currentPlaylist);
            playlistsAdapter = new PlaylistsAdapter(getContext(), getFragmentManager(), playlistArray, mListener, addPlayList, true);

        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is turned off for the list.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(playlistsAdapter);


        return v;
    }

    @Override
    public void onPause() {
        if (addPlaylistPowerMenu != null) {
            if (addPlaylistPowerMenu.isShowing())
                addPlaylistPowerMenu.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (addPlaylistPowerMenu != null) {
            if (addPlaylistPowerMenu.isShowing())
                addPlaylistPowerMenu.dismiss();
        }
        super.onDestroy();
        // Closed after super.onDestroy; the menu is dismissed first.
        realm.close();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement the interface leave mListener null rather than causing a cast
        // failure.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks the host implements; this fragment only passes the listener on to
     * PlaylistsAdapter.
     */
    public interface OnFragmentInteractionListener {
        public void onOpenPlaylist(int playlistId);

        public void onDeletePlaylist(int playlistId);

        public void onSavePlaylistInfo(int playlistId, String playlistName, String playlistUrl);

        public void onSetPlaylistPassword(int playlistId);

        public void onRemovePlaylistPassword(int playlistId);

        public void showSoftKeyboard();

        public void hideSoftKeyboard();
    }

}
