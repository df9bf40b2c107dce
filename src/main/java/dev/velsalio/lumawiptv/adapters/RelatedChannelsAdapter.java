/*
 * Shows channels from a Realm query result as fixed-height rows with a logo, a name and a category
 * label. Tapping a row asks the hosting PlayerActivity to play that channel's URL, and does
 * nothing if the context is of another type. Count, binding and clicks all read channelsToShow,
 * which starts as the same result set as channels.
 */
package dev.velsalio.lumawiptv.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.activities.PlayerActivity;

import io.realm.RealmResults;

public class RelatedChannelsAdapter extends RecyclerView.Adapter<RelatedChannelsAdapter.ItemViewHolder> {
    private Context context;
    /**
     * Both fields refer to the same results after construction, but only channelsToShow is used
     * for display.
     */
    private RealmResults<Channel> channels, channelsToShow;

    public RelatedChannelsAdapter(Context context, RealmResults<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.channelsToShow = channels;
    }

    @Override
    public int getItemCount() {
        return channelsToShow.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_list, parent, false);
        return new ItemViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder item, final int position) {
        // Sets every row to 200 raw pixels high. requestLayout is needed for the changed layout
        // params to take effect.
        item.parent.getLayoutParams().height = 200;
        item.parent.requestLayout();

        // Clipping to the outline needs API 21 or later; on older devices the logo is drawn
        // unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            item.logo.setClipToOutline(true);
        }

        // Loads the logo URL asynchronously into the image view, with the placeholder shown until
        // it arrives.
        Glide
                .with(context)
                .load(channelsToShow.get(position).getLogo())
                .apply(new RequestOptions().placeholder(R.drawable.ic_placeholder))
                .into(item.logo)
        ;

        item.title.setText(channelsToShow.get(position).getName());
        // Appends a fixed English suffix, so category "Sports" shows as "Sports Channel".
        item.category.setText(channelsToShow.get(position).getCategory() + " Channel");

        item.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click uses the position captured at bind time to pick the channel URL.
                if (context instanceof PlayerActivity) {
                    ((PlayerActivity) context).onClickChannel(channelsToShow.get(position).getUrl());
                }
            }
        });
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;
        TextView category;
        LinearLayout parent;

        ItemViewHolder(View view, int viewType) {
            super(view);
            logo = view.findViewById(R.id.channelLogo);
            title = view.findViewById(R.id.channelTitle);
            category = view.findViewById(R.id.channelCategory);
            parent = view.findViewById(R.id.channelParent);
        }
    }

    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        /**
         * Private, so code outside the adapter has to build the decoration from a dimension
         * resource.
         */
        private ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
