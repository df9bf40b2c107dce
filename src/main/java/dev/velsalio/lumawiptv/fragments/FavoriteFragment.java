/*
 * Shows favourite channels, those from RealmCommands.getChannels with a null playlist argument
 * whose isFav is true, as a list or a four-column grid under tabs of their country codes. onCreate
 * opens a Realm and runs the favourite and country queries. onCreateView builds the tabs, both
 * adapters and the layout. onResume re-runs the favourite query through refresh each time the
 * screen returns. The list or grid choice is the static Constant.DEFAULT_GRID flag, shared with
 * any other screen that reads it, and the Realm is closed in onDestroy.
 */
package dev.velsalio.lumawiptv.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.adapters.ChannelsAdapter;
import dev.velsalio.lumawiptv.adapters.ChannelsGridAdapter;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FavoriteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoriteFragment extends Fragment {

    private ChannelsAdapter channelsAdapter;
    private ChannelsGridAdapter channelsGridAdapter;
    private ImageButton btnSort;

    private Realm realm;
    private RealmResults<Channel> channels, langs;
    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private GridLayoutManager gridLayoutManager;

    private TabLayout tabs;

    private TabLayout.OnTabSelectedListener tabSelectedListener;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Realm.init(getActivity().getBaseContext());
        realm = Realm.getDefaultInstance();
        // newInstance always attaches a Bundle, even an empty one, so this branch runs for any
        // instance built through it.
        if (getArguments() != null) {

            channels = RealmCommands.getChannels(realm, null);
            // The favourite filter is a query on top of the first results. langs then keeps one
            // channel per country code among favourites only, sorted by code.
            channels = channels.where().equalTo("isFav", true).findAll();
            langs = channels.where().distinct("countryCode").findAll().sort("countryCode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);


        tabs = view.findViewById(R.id.fragTabLayout);
        recyclerView = view.findViewById(R.id.fragRecyclerView);
        btnSort = view.findViewById(R.id.fragBtnSort);

        // Both adapters share the favourite results, so the mode toggle only decides which one is
        // attached.
        channelsAdapter = new ChannelsAdapter(getContext(), channels, this);
        channelsGridAdapter = new ChannelsGridAdapter(getContext(), channels, this);

        // Tab 0 reads "ALL", and tab i + 1 carries the country code of langs[i] as text and that
        // channel as tag.
        tabs.addTab(tabs.newTab());
        tabs.getTabAt(0).setText("ALL");
        for (int i = 0; i < langs.size(); i++) {
            tabs.addTab(tabs.newTab());
            tabs.getTabAt(i + 1).setText(langs.get(i).getCountryCode());
            tabs.getTabAt(i + 1).setTag(langs.get(i));
        }
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's text goes to both adapters, so the first tab hands over the
                // literal "ALL" and the hidden adapter stays in step with the visible one.
                channelsAdapter.changeCountryCode(tab.getText().toString());
                channelsAdapter.notifyDataSetChanged();

                channelsGridAdapter.changeCountryCode(tab.getText().toString());
                channelsGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabs.addOnTabSelectedListener(tabSelectedListener);

        layoutManager = new LinearLayoutManager(getContext());
        // The grid uses four columns. Both managers are created once and reused by the toggle.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);


        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        // A tinted sort button marks grid mode, and no filter marks list mode.
        if (Constant.DEFAULT_GRID) {
            btnSort.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
        }
        else{
            btnSort.setColorFilter(null);
        }

        if (Constant.DEFAULT_GRID) {
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(channelsGridAdapter);
        } else {
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(channelsAdapter);
        }
        channelsAdapter.notifyDataSetChanged();
        channelsGridAdapter.notifyDataSetChanged();

        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the static flag changes the starting mode of every later screen that
                // reads it, not just this one.
                Constant.DEFAULT_GRID = !Constant.DEFAULT_GRID;

                if (Constant.DEFAULT_GRID) {
                    btnSort.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
                }
                else{
                    btnSort.setColorFilter(null);
                }

                // The grid manager goes with the grid adapter and the linear manager with the list
                // adapter, always swapped together.
                if (Constant.DEFAULT_GRID) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setAdapter(channelsGridAdapter);
                    if (!Constant.SEARCH_QUERY.isEmpty())
                        channelsGridAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(channelsAdapter);
                    if (!Constant.SEARCH_QUERY.isEmpty())
                        channelsAdapter.notifyDataSetChanged();
                }

                channelsAdapter.notifyDataSetChanged();
                channelsGridAdapter.notifyDataSetChanged();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh runs on every resume, including the first one, which Android delivers after
        // onCreateView, so the adapters exist by then.
        refresh();

    }

    /**
     * Re-runs the favourite query into the channels field and notifies both adapters. It needs
     * onCreateView to have built the adapters, or the notify calls throw NullPointerException.
     */
    public void refresh() {
        channels = RealmCommands.getChannels(realm, null);
        channels = channels.where().equalTo("isFav", true).findAll();

        channelsAdapter.notifyDataSetChanged();
        channelsGridAdapter.notifyDataSetChanged();
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, channels and langs belong to a closed Realm and must not be read.
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener is set only if the host implements the interface and stays null otherwise, so
        // callers must check it.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onClickChannel(int channelId);
    }

    /**
     * The langs parameter shadows the field, which is left unchanged. The tab listener is removed
     * during the rebuild so that removing and adding tabs does not push country changes to the
     * adapters, then it is added back.
     */
    public void filterLangTabs(RealmResults<Channel> langs) {

        tabs.removeOnTabSelectedListener(tabSelectedListener);
        tabs.removeAllTabs();

        tabs.addTab(tabs.newTab());
        tabs.getTabAt(0).setText("ALL");
        for (int i = 0; i < langs.size(); i++) {
            tabs.addTab(tabs.newTab());
            tabs.getTabAt(i + 1).setText(langs.get(i).getCountryCode());
            tabs.getTabAt(i + 1).setTag(langs.get(i));
        }

        tabs.addOnTabSelectedListener(tabSelectedListener);

    }

    /**
     * Both adapters are filtered, so the one shown after a list/grid toggle keeps the search.
     */
    public void doSearch(String query) {
        channelsAdapter.filterRealm(query);
        channelsGridAdapter.filterRealm(query);
    }
}
