/*
 * Binds a list of playlists into rows that show title, URL and creation time, and lets a row
 * switch in place between a read-only view and an edit form. Tapping a row's overflow icon builds
 * a popup menu whose third item depends on whether the playlist has a non-empty password. Menu
 * choices and the edit form's save button pass the playlist id to the fragment listener, which
 * does the actual opening, saving, password and delete work. Editing a protected playlist first
 * goes through a password dialog, whose entered text is handed over through a shared field. Only
 * one row is in edit mode at a time, tracked through previousItemEdit, and the add-playlist button
 * is hidden while a row is being edited.
 */
package dev.velsalio.lumawiptv.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.InputParams;
import com.mylhyl.circledialog.params.TextParams;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.fragments.MyPlaylistFragment;

import java.util.ArrayList;

public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.ItemViewHolder> {
    private Context context;
    private FragmentManager fragmentManager;
    private ArrayList<Playlist> playlists;
    private MyPlaylistFragment.OnFragmentInteractionListener onFragmentInteractionListener;
    /**
     * Hidden while any row is in edit mode and shown again when edit mode is closed.
     */
    private LinearLayout addPlaylistBtn;
    /**
     * Each new dialog replaces both this builder and dialogFragment, so they always refer to the
     * most recently shown dialog.
     */
    private CircleDialog.Builder progressBuilder;
    private DialogFragment dialogFragment;
    /**
     * Last holder put into edit mode; opening edit mode on another row closes this one first.
     * Closing edit mode does not reset it.
     */
    private ItemViewHolder previousItemEdit;
    /**
     * Text confirmed in the password dialog; it is written just before the positive callback runs,
     * and that callback reads it from here.
     */
    private String inputDialogText;
    /**
     * When true, the row at position 0 is treated as the currently selected playlist and
     * highlighted.
     */
    private boolean haveSelectedPlaylist;

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public PlaylistsAdapter(Context context, FragmentManager fragmentManager, ArrayList<Playlist> playlists, MyPlaylistFragment.OnFragmentInteractionListener onFragmentInteractionListener, LinearLayout addPlaylistBtn, boolean haveSelectedPlaylist) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        // The caller's list is stored by reference, so count and binding follow later changes to
        // it once the adapter is notified.
        this.playlists = playlists;
        this.onFragmentInteractionListener = onFragmentInteractionListener;
        this.addPlaylistBtn = addPlaylistBtn;
        this.haveSelectedPlaylist = haveSelectedPlaylist;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new ItemViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final Playlist data = playlists.get(position);
        // The else branch resets the background because a recycled holder may still carry the
        // highlight from position 0.
        if (position == 0 && haveSelectedPlaylist) {
            holder.parent.setBackgroundColor(context.getResources().getColor(R.color.playlist_selected_bg));
        } else {
            holder.parent.setBackgroundColor(Color.TRANSPARENT);
        }

        // The stored timestamp is treated as epoch milliseconds and formatted by getDate.
        holder.timestamp.setText(getDate(data.getTimestamp()));
        holder.title.setText(data.getTitle());
        holder.url.setText(data.getPlaylistUrl());
        // The edit fields are prefilled with the stored values, so rebinding a row discards any
        // unsaved edits in it.
        holder.editTitle.setText(data.getTitle());
        holder.editUrl.setText(data.getPlaylistUrl());

        // editDialog(true) requests focus on the title field, which lands here: the cursor moves
        // to the end of the text and the soft keyboard is shown.
        holder.editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    editText.setSelection(editText.getText().length());
                    onFragmentInteractionListener.showSoftKeyboard();
                }
            }
        });

        // Save closes edit mode first and then sends the id with the edited texts. The adapter
        // does not change the Playlist itself, so the listener must update the data for the row to
        // show the new values.
        holder.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog(false, holder);
                onFragmentInteractionListener.onSavePlaylistInfo(
                        data.getId(),
                        holder.editTitle.getText().toString(),
                        holder.editUrl.getText().toString()
                );
                onFragmentInteractionListener.hideSoftKeyboard();
            }
        });

        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDialog(false, holder);
                onFragmentInteractionListener.hideSoftKeyboard();
            }
        });

        holder.subMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty password counts as unprotected. Protected playlists get a menu
                // with "remove password" and a gated edit, unprotected ones get "add password" and
                // direct edit.
                if (data.getPassword() != null && !data.getPassword().isEmpty())
                    getProtectedSubMenus(data.getId(), holder, position, playlists.get(position)).showAsAnchorLeftTop(holder.subMenu);
                else
                    getSubMenus(data.getId(), holder, position).showAsAnchorLeftTop(holder.subMenu);
            }
        });
    }

    /**
     * Shows a modal text-input dialog that can't be dismissed by back or an outside touch, so the
     * user must choose one of the two buttons. It is 75% of the screen wide, shows a character
     * counter up to length, and masks the input. Each button runs its Runnable.
     */
    private void inputDialog(
            String title,
            String hint,
            int length,
            String positive,
            String negative,
            Runnable onPositive,
            Runnable onNegative
    ) {
        progressBuilder = new CircleDialog.Builder();
        progressBuilder
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setWidth(0.75f)
                .setTitle(title)
                .setInputHint(hint)
                .setInputShowKeyboard(true)
                .setInputEmoji(false)
                .setInputCounter(length)
                .configInput((InputParams params) -> {
                    params.styleText = Typeface.BOLD;
                    // The password variation masks the typed characters.
                    params.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                })
                .setNegative(negative, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNegative.run();
                    }
                })
                .setPositiveInput(positive, (text, v) -> {
                    // Stored before onPositive runs because the Runnable takes no arguments and
                    // reads the text from this field.
                    inputDialogText = text;
                    onPositive.run();
                    return true;
                })
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                })
        ;
        dialogFragment = progressBuilder.show(fragmentManager);
    }

    /**
     * Shows a dismissible message dialog whose only button is OK. The button has no listener, so
     * it just closes the dialog.
     */
    private void alert(String text) {
        progressBuilder = new CircleDialog.Builder();
        progressBuilder
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .setWidth(0.75f)
                .setNegative(context.getResources().getString(R.string.ok), null)
                .setText(text)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                })
        ;
        dialogFragment = progressBuilder.show(fragmentManager);
    }

    /**
     * With visible true, closes any row already in edit mode, hides the add button, swaps the
     * row's info and menu icon for the edit form, records the holder and focuses the title. With
     * false, it restores the read-only view and shows the add button again.
     */
    private void editDialog(boolean visible, ItemViewHolder holder) {
        if (visible) {
            if (previousItemEdit != null) {
                // This keeps a single row in edit mode. If that row was already closed by save or
                // cancel, the call only sets the same visibilities again.
                editDialog(false, previousItemEdit);
            }

            addPlaylistBtn.setVisibility(View.GONE);
            holder.infoEdit.setVisibility(View.VISIBLE);
            holder.infoEditBtns.setVisibility(View.VISIBLE);
            holder.info.setVisibility(View.GONE);
            holder.subMenu.setVisibility(View.GONE);

            previousItemEdit = holder;
            holder.editTitle.requestFocus();
        } else {
            addPlaylistBtn.setVisibility(View.VISIBLE);

            holder.infoEdit.setVisibility(View.GONE);
            holder.infoEditBtns.setVisibility(View.GONE);
            holder.info.setVisibility(View.VISIBLE);
            holder.subMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the popup for a password-protected playlist. The click index follows the addItem
     * order: 0 opens, 1 edits after a password check, 2 removes the password, 3 deletes.
     */
    private PowerMenu getProtectedSubMenus(final int id, final ItemViewHolder view, final int position, final Playlist playlist) {
        return new PowerMenu.Builder(context)
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.open), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.edit), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.remove_password), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.delete), false)) // add an item.
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // These cases depend on the order of the addItem calls above, so
                        // reordering the items means changing the cases too.
                        switch (position) {
                            case 0:
                                onFragmentInteractionListener.onOpenPlaylist(id);
                                break;
                            case 1:
                                inputDialog(
                                        context.getResources().getString(R.string.playlist_is_protected),
                                        context.getResources().getString(R.string.password),
                                        18,
                                        context.getResources().getString(R.string.edit),
                                        context.getResources().getString(R.string.cancel),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The check is an exact, case-sensitive match. For
                                                // example, stored "abc" with input "abc" opens edit
                                                // mode, while "Abc" shows the incorrect-password
                                                // alert.
                                                if (inputDialogText.equals(playlist.getPassword()))
                                                    editDialog(true, view);
                                                else
                                                    alert(context.getResources().getString(R.string.incorrect_password));
                                            }
                                        },
                                        new Runnable() {
                                            // Cancelling the password dialog needs no action
                                            // beyond closing it.
                                            @Override
                                            public void run() {

                                            }
                                        }
                                );
                                break;
                            case 2:
                                onFragmentInteractionListener.onRemovePlaylistPassword(id);
                                break;
                            case 3:
                                onFragmentInteractionListener.onDeletePlaylist(id);
                                break;
                        }
                    }
                })
                .setAutoDismiss(true)
                .build();
    }

    /**
     * Builds the popup for an unprotected playlist, using the same item order as the protected
     * menu. Here index 1 opens edit mode directly and index 2 asks the listener to set a password.
     */
    private PowerMenu getSubMenus(final int id, final ItemViewHolder view, final int position) {
        return new PowerMenu.Builder(context)
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.open), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.edit), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.add_password), false)) // add an item.
                .addItem(new PowerMenuItem(context.getResources().getString(R.string.delete), false)) // add an item.
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT)
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextGravity(Gravity.CENTER)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        switch (position) {
                            case 0:
                                onFragmentInteractionListener.onOpenPlaylist(id);
                                break;
                            case 1:
                                editDialog(true, view);
                                break;
                            case 2:
                                onFragmentInteractionListener.onSetPlaylistPassword(id);
                                break;
                            case 3:
                                onFragmentInteractionListener.onDeletePlaylist(id);
                                break;
                        }
                    }
                })
                .setAutoDismiss(true)
                .build();
    }

    /**
     * Looks up each row view once. A row contains both a read-only group (info) and an edit group
     * (infoEdit with infoEditBtns), and editDialog toggles between them.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title, url;
        EditText editTitle;
        TextView editUrl, timestamp;
        LinearLayout info, infoEditBtns, infoEdit;
        LinearLayout parent;
        ImageView subMenu;
        Button save, cancel;

        ItemViewHolder(View view, int viewType) {
            super(view);
            title = view.findViewById(R.id.playlistName);
            url = view.findViewById(R.id.playlistUrl);
            editTitle = view.findViewById(R.id.playlistNameEdit);
            editUrl = view.findViewById(R.id.playlistUrlEdit);
            info = view.findViewById(R.id.playListInfo);
            infoEditBtns = view.findViewById(R.id.playListInfoEditBtns);
            infoEdit = view.findViewById(R.id.playListInfoEdit);
            save = view.findViewById(R.id.playListInfoEditSave);
            cancel = view.findViewById(R.id.playListInfoEditCancel);
            subMenu = view.findViewById(R.id.playlistSubMenu);
            parent = view.findViewById(R.id.playlistParent);
            timestamp = view.findViewById(R.id.playlistTimeStamp);
        }
    }

    /**
     * Formats epoch milliseconds as day/month/year with a 12-hour clock and an AM/PM marker. For
     * example, 14:05:09 on the given day renders as "02:05:09 PM".
     */
    private String getDate(long timeStamp) {
        return DateFormat.format("dd/MM/yyyy hh:mm:ss a", timeStamp).toString();
    }

    /**
     * Adds the same inset on all four sides of every item, so neighbouring items end up twice the
     * offset apart. An 8px offset gives a 16px gap.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        /**
         * Converts a dimension resource into pixels for the int constructor.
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
}
