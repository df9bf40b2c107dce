/*
 * Shows channels from a Realm query as list rows with logo, name and category, and lets the user
 * search by name, narrow by country code, open a channel or toggle it as a favourite. Three result
 * sets are layered: the source channels, the name-filtered subset, and the country-narrowed subset
 * that counting and binding read. filterRealm must run before changeCountryCode, because it resets
 * the shown set to the full name match. Favourite changes are made on a detached copy and written
 * through RealmCommands, along with an update flag on the owning playlist. They are then posted to
 * the server when a username is stored.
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
import dev.velsalio.lumawiptv.fragments.CategoryViewFragment;
import dev.velsalio.lumawiptv.fragments.FavoriteFragment;
import dev.velsalio.lumawiptv.fragments.HomeFragment;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

@SuppressWarnings({"SpellCheckingInspection", "ClickableViewAccessibility"})
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ItemViewHolder> {

    private Context context;
    private Fragment fragment;
    // Source query. It is never reassigned after construction, so each search starts again from
    // the full set.
    private RealmResults<Channel> channels;
    // The set the list displays and indexes by adapter position.
    private RealmResults<Channel> channelsToShow;
    // Result of the last name search, or the source set before any search. Country narrowing is
    // applied on top of it.
    private RealmResults<Channel> filteredChannel;
    private String countryCode;
    // Default Realm opened in the constructor and used for detached copies, favourite writes and
    // metadata reads.
    private Realm realm;

    public ChannelsAdapter(Context mContext, RealmResults<Channel> mchannels, Fragment mFragment) {
        context = mContext;
        channels = mchannels;
        channelsToShow = mchannels;
        filteredChannel = mchannels;
        // ALL is the value that means no country narrowing.
        countryCode = "ALL";
        // Realm.init has to run before getDefaultInstance can return an instance.
        Realm.init(context);
        realm = Realm.getDefaultInstance();
        fragment = mFragment;
    }

    // Keeps channels whose name contains the keyword anywhere, ignoring case, so "news" matches
    // both "BBC NEWS" and "Newsmax". Any country selection is dropped. A category or favourite
    // host fragment then receives the result's distinct country codes, sorted, so it can rebuild
    // its tabs.
    public void filterRealm(String keyword) {
        filteredChannel = channels.where().contains("name", keyword, Case.INSENSITIVE).findAll();
        channelsToShow = filteredChannel;
        notifyDataSetChanged();
        if (fragment instanceof CategoryViewFragment) {
            ((CategoryViewFragment) fragment).filterLangTabs(channelsToShow.where().distinct("countryCode").findAll().sort("countryCode"));
        } else if (fragment instanceof FavoriteFragment) {
            ((FavoriteFragment) fragment).filterLangTabs(channelsToShow.where().distinct("countryCode").findAll().sort("countryCode"));
        }
    }

    @Override
    public int getItemCount() {
        return channelsToShow.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent,final int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_list, parent, false);
        return new ItemViewHolder(view, type);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // setClipToOutline exists only from API 21, so older devices show the logo unclipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            holder.logo.setClipToOutline(true);
        }

        // Glide shows the placeholder drawable while the logo URL loads.
        Glide.with(context)
                .load(channelsToShow.get(position).getLogo())
                .apply(new RequestOptions().placeholder(R.drawable.ic_placeholder))
                .into(holder.logo);
        holder.title.setText(channelsToShow.get(position).getName());
        // A fixed " Channel" suffix is added, so category Sports displays as "Sports Channel".
        holder.category.setText(channelsToShow.get(position).getCategory() + " Channel");
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the channel id to the listener of whichever known host fragment type this
                // adapter was given. Any other host type ignores the click.
                if(fragment instanceof CategoryViewFragment) {
                    ((CategoryViewFragment) fragment).mListener.onClickChannel(channelsToShow.get(position).getId());
                } else if(fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).mListener.onClickChannel(channelsToShow.get(position).getId());
                } else if(fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).mListener.onClickChannel(channelsToShow.get(position).getId());
                }
            }
        });

        holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The stored favourite flag decides between the remove and add menus.
                // copyFromRealm hands the menu a detached copy, so its setters change only that
                // copy and not the managed record.
                if(channelsToShow.get(position).isFav()) {
                    delFromFav(realm.copyFromRealm(channelsToShow.get(position))).showAsAnchorRightTop(holder.parent);
                } else {
                    addToFav(realm.copyFromRealm(channelsToShow.get(position))).showAsAnchorRightTop(holder.parent);
                }
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        });
    }

    // Narrows the current search result to one country code, or restores the whole search result
    // for ALL. For example, after searching "sport", choosing "US" keeps only US channels whose
    // names contain sport.
    public void changeCountryCode(String mcountryCode) {
        countryCode = mcountryCode;
        if(mcountryCode.equals("ALL")) {
            channelsToShow = filteredChannel;
        } else {
            channelsToShow = filteredChannel.where().equalTo("countryCode", mcountryCode).findAll();
        }
    }

    // One-item menu, so index 0 is the only position the click handler acts on.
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
                        if (position == 0) {
                            // The copy is marked as a favourite and as changed before
                            // RealmCommands persists it.
                            channel.setFav(true);
                            channel.setJustUpdated(true);
                            RealmCommands.updateChannelInfo(realm, channel);
                            // Finds the channel's playlist by its id passed as a string and takes
                            // the first match, which must exist for get(0). That playlist is also
                            // marked changed and persisted.
                            Playlist internalPlaylist = realm.copyFromRealm(RealmCommands.getPlayLists(realm, String.valueOf(channel.getPlaylistId())).get(0));
                            internalPlaylist.setJustUpdated(true);
                            RealmCommands.updatePlaylistInfo(realm, internalPlaylist);
                            // The server sync runs only after both local writes.
                            syncChannel(channel);
                        }
                    }
                }).setAutoDismiss(true).build();
    }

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
                        if (position == 0) {
                            channel.setFav(false);
                            channel.setJustUpdated(true);
                            RealmCommands.updateChannelInfo(realm, channel);
                            Playlist internalPlaylist = realm.copyFromRealm(RealmCommands.getPlayLists(realm, String.valueOf(channel.getPlaylistId())).get(0));
                            internalPlaylist.setJustUpdated(true);
                            RealmCommands.updatePlaylistInfo(realm, internalPlaylist);
                            syncChannel(channel);
                            // Only the favourites screen reloads, so the removed channel leaves
                            // that list at once.
                            if (fragment instanceof FavoriteFragment) {
                                ((FavoriteFragment) fragment).refresh();
                            }
                        }
                    }
                }).setAutoDismiss(true).build();
    }

    // Serializes the whole channel with Gson and posts it as the data field, together with action
    // update_channel and the stored username. When no username is stored, nothing is sent.
    private void syncChannel(Channel channel) {
        if(RealmCommands.getMeta(realm, "username") != null) {
            Gson gson = new Gson();
            String jsonData = gson.toJson(channel);
            HashMap<String, String> params = new HashMap<>();
            params.put("action", "update_channel");
            params.put("username", RealmCommands.getMeta(realm, "username"));
            params.put("data", jsonData);
            Log.i("rrLOG", jsonData);
            // The post runs in the background, and the lambda runs once its result is available.
            Volley.doPostRequestInBG(context, Constant.API_ENDPOINT, params, () -> {
                Volley.getResultBG().equals("0");
            });
        }
    }

    // Gives every item the same margin on all four sides. Neighbours therefore sit twice the
    // offset apart: an 8px dimension leaves 8px at the outer edges and 16px between items.
    @SuppressWarnings("WeakerAccess")
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        private ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts the dimension resource to whole pixels for the current screen density before
         * storing it.
         */
        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

    // Looks up the row's views once per inflation so that binding can reuse them.
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title, category;
        LinearLayout parent;
        ItemViewHolder(View itemView, final int type) {
            super(itemView);
            this.logo = itemView.findViewById(R.id.channelLogo);
            this.title = itemView.findViewById(R.id.channelTitle);
            this.category = itemView.findViewById(R.id.channelCategory);
            this.parent = itemView.findViewById(R.id.channelParent);
        }
    }
}
