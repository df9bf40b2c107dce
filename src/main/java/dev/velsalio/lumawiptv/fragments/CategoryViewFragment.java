/*
 * Shows the channels of one category of the current playlist, or all of them when the category is
 * "ALL", as a list or a four-column grid, with a row of country tabs above that narrows both
 * adapters to one country code. onCreate opens a Realm and loads the channel and country results.
 * onCreateView builds the tabs, both adapters and the layout from those results. The Realm is
 * closed in onDestroy, so the results are usable only between those calls. List or grid mode lives
 * in the static Constant.DEFAULT_GRID flag, which the sort button flips and which any other screen
 * reading it shares.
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

public class CategoryViewFragment extends Fragment {
    /**
     * Key under which newInstance stores the category and onCreate reads it back.
     */
    private static final String ARG_CATEGORY = "argCategory";
    private String category;

    private ChannelsAdapter channelsAdapter;
    private ChannelsGridAdapter channelsGridAdapter;
    private ImageButton btnSort;

    private Realm realm;
    /**
     * channels holds the rows shown, while langs keeps one channel per distinct country code,
     * sorted by code, and is used only to label and tag the tabs.
     */
    private RealmResults<Channel> channels, langs, allLangs;
    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private GridLayoutManager gridLayoutManager;

    private TabLayout tabs;

    private TabLayout.OnTabSelectedListener tabSelectedListener;

    public CategoryViewFragment() {
        // Required empty public constructor
    }

    /**
     * The category goes into the arguments Bundle rather than a field, because Android restores a
     * fragment's arguments when it recreates the fragment through the empty constructor.
     */
    public static CategoryViewFragment newInstance(String category) {
        CategoryViewFragment fragment = new CategoryViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm.init must run before getDefaultInstance. The instance is held open until onDestroy
        // because every result set below is read through it.
        Realm.init(getActivity().getBaseContext());
        realm = Realm.getDefaultInstance();
        if (getArguments() != null) {
            category = getArguments().getString(ARG_CATEGORY);
            // equals is called on the argument, so newInstance must be given a non-null category.
            // "ALL" passes the stored playlist meta as a string, while any other category parses
            // it with Integer.parseInt, which throws NumberFormatException if the meta is not a
            // decimal integer.
            if(category.equals("ALL")){
                channels = RealmCommands.getChannels(realm, RealmCommands.getMeta(realm, "current_playlist"));
            }
            else{
                channels = RealmCommands.getChannelsByCategory(realm, Integer.parseInt(RealmCommands.getMeta(realm, "current_playlist")), category);
            }
            // Example: channels with country codes US, FR, US give langs of two rows, FR then US,
            // which later become tabs ALL, FR, US.
            langs = channels.where().distinct("countryCode").findAll().sort("countryCode");
            allLangs = langs;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);


        tabs = view.findViewById(R.id.fragTabLayout);
        recyclerView = view.findViewById(R.id.fragRecyclerView);
        btnSort = view.findViewById(R.id.fragBtnSort);

        // Both adapters are built over the same results up front, so switching modes only swaps
        // which one is attached to the RecyclerView.
        channelsAdapter = new ChannelsAdapter(getContext(),channels,this);
        channelsGridAdapter = new ChannelsGridAdapter(getContext(),channels,this);

        // Tab 0 is always "ALL" and tab i + 1 matches langs[i]. Its tag holds the channel that
        // supplied that country code.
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
                // The tab's text, not its tag, is passed, so selecting the first tab hands the
                // literal "ALL" to the adapters. Both adapters are updated so the hidden one
                // already matches if the mode is toggled.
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
        // Four columns in grid mode. Both managers are kept so the toggle can swap between them
        // without rebuilding.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);


        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);

        // The button is tinted while grid mode is on and untinted in list mode. The click handler
        // repeats this check after flipping the flag.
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
                // The flag is static, so flipping it here also sets the starting mode for every
                // screen that reads Constant.DEFAULT_GRID afterwards.
                Constant.DEFAULT_GRID = !Constant.DEFAULT_GRID;

                if (Constant.DEFAULT_GRID) {
                    btnSort.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
                }
                else{
                    btnSort.setColorFilter(null);
                }

                // The layout manager and adapter are swapped as a pair, grid manager with grid
                // adapter and linear manager with list adapter.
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

                // Both adapters are notified after every toggle, whatever the search query holds.
                channelsAdapter.notifyDataSetChanged();
                channelsGridAdapter.notifyDataSetChanged();
            }
        });


        return view;
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the Realm ends the use of channels, langs and allLangs, so nothing may read them
        // after onDestroy.
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface. Otherwise mListener
        // stays null, so anything calling it has to check first.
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
     * The parameter shadows the langs field, which stays unchanged. The tab listener is detached
     * while tabs are removed and re-added, so selection changes caused by the rebuild never reach
     * the adapters. It is re-attached at the end.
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
     * Both adapters are filtered, as the mode shared through Constant.DEFAULT_GRID may differ
     * from the one this fragment's list shows.
     */
    public void doSearch(String query) {
        channelsAdapter.filterRealm(query);
        channelsGridAdapter.filterRealm(query);
    }
}
