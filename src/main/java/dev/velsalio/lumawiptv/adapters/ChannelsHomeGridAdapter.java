/*
 * Shows one category's channels as a capped strip of logo tiles: a tap opens the channel through
 * the home fragment's listener, and a long press offers a single-item menu that toggles the
 * favourite flag. The menu callback updates the channel in the local Realm, marks its owning
 * playlist as just updated, and then posts the channel as JSON to the API if a username is stored.
 * The Realm instance opened in the constructor is shared by the bind, menu and sync code. A nested
 * decoration class pads every tile equally on all sides.
 */
package dev.velsalio.lumawiptv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.fragments.HomeFragment;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ChannelsHomeGridAdapter extends RecyclerView.Adapter<ChannelsHomeGridAdapter.ItemViewHolder> {
    private List<Channel> channels, channelsToShow;
    private Context context;
    private Fragment fragment;
    private Realm realm;
    private String countryCode;

    /**
     * Realm.init runs before getDefaultInstance so the default configuration exists when this
     * adapter is the first to touch the database. channelsToShow starts as the same list object as
     * channels, not a copy.
     */
    ChannelsHomeGridAdapter(Context context, List<Channel> channels, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.channels = channels;
        this.channelsToShow = this.channels;
        this.countryCode = "ALL";

        Realm.init(context);
        this.realm = Realm.getDefaultInstance();
    }

    /**
     * Returns the smaller of the list size and the homepage cap. For example, 4 channels give 4
     * tiles when the cap is larger; otherwise only the first cap-many channels are shown.
     */
    @Override
    public int getItemCount() {
        return channelsToShow.size() < Constant.CHANNELS_IN_EACH_CAT_HOMEPAGE ? channelsToShow.size() : Constant.CHANNELS_IN_EACH_CAT_HOMEPAGE;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_grid, parent, false);
        return new ItemViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, final int position) {
        // setClipToOutline exists only from API 21, so older devices skip clipping the logo to its
        // outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.logo.setClipToOutline(true);
        }

        // The placeholder drawable shows until Glide has loaded the logo.
        Glide.with(context).load(channelsToShow.get(position).getLogo()).apply(new RequestOptions().placeholder(R.drawable.ic_placeholder)).into(viewHolder.logo);
        viewHolder.title.setText(channelsToShow.get(position).getName());

        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are forwarded only when the owning fragment is a HomeFragment, because
                // the listener is read from that type.
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).mListener.onClickChannel(channelsToShow.get(position).getId());
                }
            }
        });

        // The current favourite flag picks which menu to show. copyFromRealm hands the menu a
        // detached copy, so its setters can change the channel without an open Realm write
        // transaction.
        viewHolder.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (channelsToShow.get(position).isFav()) {
                    delFromFav(realm.copyFromRealm(channelsToShow.get(position))).showAsAnchorCenter(viewHolder.parent);
                } else {
                    addToFav(realm.copyFromRealm(channelsToShow.get(position))).showAsAnchorCenter(viewHolder.parent);
                }
                // Returning true consumes the long press so no normal click follows it.
                return true;
            }
        });
    }

    /**
     * Builds a menu whose only item, at position 0, marks the channel as a favourite. Auto-dismiss
     * closes it after the tap.
     */
    private PowerMenu addToFav(final Channel channel) {
        return new PowerMenu.Builder(context)
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.add_to_favorite), false))
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // Position 0 is the only item. The steps are: flag the channel, save it,
                        // mark the playlist, then sync the channel to the server.
                        switch (position) {
                            case 0: {
                                channel.setFav(true);
                                channel.setJustUpdated(true);
                                RealmCommands.updateChannelInfo(realm, channel);
                                // Takes the first playlist whose id matches the channel's playlist
                                // id. requireNonNull makes a null entry fail at once with a
                                // NullPointerException.
                                Playlist playlist = realm.copyFromRealm(
                                        Objects.requireNonNull(
                                                RealmCommands.getPlayLists(realm, String.valueOf(channel.getPlaylistId())).get(0)
                                        )
                                );
                                playlist.setJustUpdated(true);
                                RealmCommands.updatePlaylistInfo(realm, playlist);

                                syncChannel(channel);
                            }
                        }
                    }
                })
                .setAutoDismiss(true)
                .build();
    }

    /**
     * Mirror of addToFav with the flag cleared. The Realm updates, the playlist marking and the
     * sync run in the same order.
     */
    private PowerMenu delFromFav(final Channel channel) {
        return new PowerMenu.Builder(context)
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.remove_from_favorite), false))
                .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        switch (position) {
                            case 0: {
                                channel.setFav(false);
                                channel.setJustUpdated(true);
                                RealmCommands.updateChannelInfo(realm, channel);
                                Playlist playlist = realm.copyFromRealm(
                                        Objects.requireNonNull(
                                                RealmCommands.getPlayLists(realm, String.valueOf(channel.getPlaylistId())).get(0)
                                        )
                                );
                                playlist.setJustUpdated(true);
                                RealmCommands.updatePlaylistInfo(realm, playlist);

                                syncChannel(channel);
                            }
                        }
                    }
                })
                .setAutoDismiss(true)
                .build();
    }

    /**
     * Sync runs only when a "username" meta entry exists. Otherwise the change stays local.
     */
    private void syncChannel(Channel channel) {
        if (RealmCommands.getMeta(realm, "username") != null) {
            Gson gson = new Gson();
            // Gson serialises the detached copy passed in, so the JSON holds the updated fav and
            // justUpdated values.
            String data = gson.toJson(channel);

            HashMap<String, String> params = new HashMap<>();
            params.put("action", "update_channel");
            params.put("username", RealmCommands.getMeta(realm, "username"));
            params.put("data", data);

            Log.i("rrLOG", data);

            // Posts the action, the username and the channel JSON to Constant.API_ENDPOINT on a
            // background request.
            Volley.doPostRequestInBG(context, Constant.API_ENDPOINT, params, () -> {
                Volley.getResultBG().equals("0");
            });
        }
    }

    /**
     * Gives each item the same inset on all four sides. Neighbouring tiles therefore sit twice the
     * offset apart: with 8px, adjacent tiles are 16px apart and tiles at the edge keep 8px.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        private ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts a dimension resource into whole pixels before delegating to the private pixel
         * constructor.
         */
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
     * Holds the logo, title and clickable container views looked up once from item_channel_grid.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title, category;
        LinearLayout parent;

        ItemViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            logo = itemView.findViewById(R.id.channelLogo);
            title = itemView.findViewById(R.id.channelTitle);
            parent = itemView.findViewById(R.id.vChannelParent);
        }
    }
}
