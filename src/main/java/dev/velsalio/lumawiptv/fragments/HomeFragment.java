/*
 * Builds the home screen from every channel of the current playlist that has a non-empty category.
 * The channels are grouped into per-category lists and handed to HomeAdapter together with the
 * sorted category list, the flat results, the activity listener and this fragment. The Realm opens
 * in onCreate and closes in onDestroy. The query and grouping run in onCreateView, so each rebuilt
 * view reads the data again. The hosting activity must implement OnFragmentInteractionListener,
 * which carries channel clicks and requests to see all channels of a category, and search is
 * forwarded to the adapter.
 */
package dev.velsalio.lumawiptv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.adapters.HomeAdapter;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment {

    private HomeAdapter homeAdapter;
    /**
     * Maps a category name to its channels in query order. It is refilled on each onCreateView.
     */
    private HashMap<String,List<Channel>> channelsByCategory = new HashMap<>();

    private Realm realm;
    RealmResults<Channel> channels;
    private RealmResults<Channel> categories;
    private RecyclerView recyclerView;

    private ProgressBar fragLoading;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        // Realm.init must precede getDefaultInstance. The instance stays open until onDestroy
        // since the results below are read through it.
        Realm.init(getActivity().getBaseContext());
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home2, container, false);
        fragLoading = view.findViewById(R.id.fragLoading);
        recyclerView = view.findViewById(R.id.homeFragRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The stored playlist meta is parsed with Integer.parseInt, which throws
        // NumberFormatException if it is not a decimal integer. Sorting by category means each
        // group is filled in one contiguous run.
        channels = realm.where(Channel.class)
                .equalTo("playlistId", Integer.parseInt(RealmCommands.getMeta(realm, "current_playlist")))
                .isNotEmpty("category")
                .sort("category", Sort.ASCENDING).findAll();
        // Group channels by category, afresh each time the view is built
        channelsByCategory.clear();
        // Example: sorted categories News, News, Sports for channels a, c, b give News to [a, c]
        // and Sports to [b].
        for(int i = 0; i < channels.size(); i++){
            if(!channelsByCategory.containsKey(channels.get(i).getCategory())){
                channelsByCategory.put(channels.get(i).getCategory(), new ArrayList<Channel>());
            }
            channelsByCategory.get(channels.get(i).getCategory()).add(channels.get(i));
        }
        // One row per distinct category, sorted ascending, so for the example above this gives
        // News then Sports. The adapter can use it to order the groups.
        categories = channels.where().distinct("category").sort("category", Sort.ASCENDING).findAll();

        // The loading indicator is hidden only once grouping has finished, since all of it runs
        // synchronously here.
        fragLoading.setVisibility(View.GONE);
        // mListener is already set because onAttach runs before onCreateView and throws unless the
        // host implements the interface.
        homeAdapter = new HomeAdapter(getContext(), channelsByCategory, categories, channels, mListener, this);
        recyclerView.setAdapter(homeAdapter);
        homeAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails fast here with a RuntimeException instead of failing
        // later on a click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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

    /**
     * onClickChannel receives a channel id, and seeAllChannels receives a category name taken from
     * the grouping above.
     */
    public interface OnFragmentInteractionListener {
        void onClickChannel(int channelId);
        void seeAllChannels(String category);
    }

    /**
     * homeAdapter exists only after onCreateView, so calling this earlier throws
     * NullPointerException.
     */
    public void doSearch(String query) {
        homeAdapter.doSearch(query);
    }

}
