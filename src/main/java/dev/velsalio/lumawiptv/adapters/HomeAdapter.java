/*
 * Lays out the home screen as a vertical list of category rows, each holding a horizontal
 * ChannelsHomeGridAdapter over that category's channels. The state is a map from category name to
 * channel list, plus results holding one Channel per distinct category that set the row order.
 * doSearch rebuilds both from the full channel results and redraws. The see-all button passes a
 * row's category to the fragment listener.
 */
package dev.velsalio.lumawiptv.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.fragments.HomeFragment;

import io.realm.Case;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ItemViewHolder> {
    private Context context;
    private Fragment fragment;
    private RealmResults<Channel> categories;
    private RealmResults<Channel> allChannels;
    /**
     * Keyed by category name; each row binds the list stored under its category.
     */
    private HashMap<String, List<Channel>> channels;
    private HomeFragment.OnFragmentInteractionListener mListener;

    public HomeAdapter(Context context, HashMap<String, List<Channel>> channels, RealmResults<Channel> categories, RealmResults<Channel> allChannels, HomeFragment.OnFragmentInteractionListener mListener, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.channels = channels;
        this.categories = categories;
        this.allChannels = allChannels;
        this.mListener = mListener;
    }

    /**
     * Filters all channels by a case-insensitive substring of the name, then regroups them. For
     * example, matches "News One" (News), "News Two" (News) and "Match" (Sports) give {News: 2
     * channels, Sports: 1} and rows News, Sports in ascending order. The map passed to the
     * constructor is cleared and refilled in place.
     */
    public void doSearch(String query) {
        RealmResults<Channel> matches = allChannels.where().contains("name", query, Case.INSENSITIVE).findAll();
        channels.clear();
        for (int i = 0; i < matches.size(); i++) {
            if (!channels.containsKey(matches.get(i).getCategory())) {
                channels.put(matches.get(i).getCategory(), new ArrayList<>());
            }
            channels.get(matches.get(i).getCategory()).add(matches.get(i));
        }
        // Categories come from the same matches used to fill the map, so every row has a map
        // entry.
        categories = matches.where().distinct("category").sort("category", Sort.ASCENDING).findAll();
        notifyDataSetChanged();
    }

    /**
     * One row per distinct category.
     */
    @Override
    public int getItemCount() {
        return categories.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_view, parent, false);
        return new ItemViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, final int position) {
        viewHolder.categoryName.setText(categories.get(position).getCategory());

        // A horizontal grid with a span count of 1 gives a single scrolling row of tiles.
        GridLayoutManager llm = new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false);
        // A new child adapter is created on every bind, so reused rows always show the current map
        // contents.
        ChannelsHomeGridAdapter adapter = new ChannelsHomeGridAdapter(context, channels.get(categories.get(position).getCategory()), fragment);

        viewHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Turns off nested scrolling for the inner row within the vertical list.
        viewHolder.recyclerView.setNestedScrollingEnabled(false);
        viewHolder.recyclerView.setLayoutManager(llm);
        viewHolder.recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        viewHolder.seeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the category for the row's position at the time the click happens.
                mListener.seeAllChannels(categories.get(position).getCategory());
            }
        });
    }

    /**
     * Applies the same pixel inset on all four sides of each item. Adjacent items end up twice the
     * offset apart.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

    /**
     * Holds the category title button, the see-all button and the inner row list from
     * item_home_view.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        Button categoryName;
        Button seeAll;
        RecyclerView recyclerView;

        ItemViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.homeItemCatName);
            seeAll = itemView.findViewById(R.id.homeItemSeeAll);
            recyclerView = itemView.findViewById(R.id.homeItemRV);
        }
    }
}
