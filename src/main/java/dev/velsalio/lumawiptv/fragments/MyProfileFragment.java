/*
 * Shows either a profile card or a login button, depending on whether a "username" entry exists in
 * Realm meta. onResume rereads the username and display name every time and calls updateUi, so the
 * screen reflects changes made in LoginActivity when the user returns. Logout asks for
 * confirmation, shows a loading dialog that can't be cancelled, deletes the Realm data through
 * RealmCommands.deleteAll, and then restarts at SplashActivity in a fresh task. A single
 * dialogFragment field holds whichever CircleDialog was shown last, and every dismiss goes through
 * it, so the order in which dialogs are assigned to it decides which one gets closed.
 */
package dev.velsalio.lumawiptv.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigProgress;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ProgressParams;
import com.mylhyl.circledialog.params.TextParams;

import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.activities.LoginActivity;
import dev.velsalio.lumawiptv.activities.SplashActivity;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;

public class MyProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Opened in onCreate and closed in onDestroy; every meta and playlist lookup here uses it.
     */
    private Realm realm;
    private CardView profileCard;
    /**
     * Refreshed in onResume before updateUi reads them.
     */
    private String usernameString;
    private String displayNameString;

    private TextView displayName;
    private TextView playlists;
    private ImageView profilePic;
    private TextView username;
    private TextView password;

    private Button login;
    private Button logout;

    private TextView resetPassword;
    /**
     * Only the most recently shown dialog is tracked; the confirmation dialog and the loading
     * dialog both pass through this field.
     */
    DialogFragment dialogFragment;


    private OnFragmentInteractionListener mListener;


    public MyProfileFragment() {
    }

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Realm.init must run before getDefaultInstance.
        Realm.init(getContext());
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_profile, container, false);

        profileCard = v.findViewById(R.id.extendedLayout);
        displayName = v.findViewById(R.id.display_name);
        playlists = v.findViewById(R.id.playlist_count);
        username = v.findViewById(R.id.username);
        password = v.findViewById(R.id.password);
        profilePic = v.findViewById(R.id.profilePic);

        login = v.findViewById(R.id.loginBtn);
        logout = v.findViewById(R.id.logoutBtn);
        resetPassword = v.findViewById(R.id.resetPassword);

        // One handler serves all three views and tells them apart by view id in onClick.
        login.setOnClickListener(this);
        logout.setOnClickListener(this);
        resetPassword.setOnClickListener(this);

        return v;
    }

    /**
     * Called only from updateUi when a username exists. It runs a fresh playlist query on each
     * call, so the count stays current after every resume. The password is never read; it is
     * always shown as a fixed mask.
     */
    private void setupProfileCard() {


        Glide.with(getContext())
                .load(R.drawable.ic_profile)
                .apply(RequestOptions.circleCropTransform())
                .into(profilePic);


        // The query's size fills the uploaded_playlists format string; with three stored
        // playlists, 3 is the argument.
        playlists.setText(String.format(getResources().getString(R.string.uploaded_playlists), RealmCommands.getPlayLists(realm, null).size()));

        displayName.setText(displayNameString);
        username.setText(String.format(getResources().getString(R.string.set_username), usernameString));
        password.setText(String.format(getResources().getString(R.string.set_password), "*****"));

    }

    @Override
    public void onResume() {
        super.onResume();
        usernameString = RealmCommands.getMeta(realm, "username");
        displayNameString = RealmCommands.getMeta(realm, "display_name");

        // The display name is normalised to empty when absent; the username is not, and it is only
        // shown when hasMeta reports it exists.
        if (displayNameString == null) {
            displayNameString = "";
        }

        updateUi();
    }

    private void updateUi() {
        // The branch depends on hasMeta, not on the usernameString value read in onResume.
        if (RealmCommands.hasMeta(realm, "username")) {
            login.setVisibility(View.GONE);
            profileCard.setVisibility(View.VISIBLE);
            setupProfileCard();
        } else {
            login.setVisibility(View.VISIBLE);
            profileCard.setVisibility(View.GONE);
        }
    }


    /**
     * Forwards the uri only while a host that implements the listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows a progress dialog that neither back nor an outside touch can cancel. Any dialog still
     * tracked is dismissed first, and the field then points at the new loading dialog, so a later
     * dismiss closes the loading dialog.
     */
    private void loadingAlert(String message) {
        CircleDialog.Builder loading = new CircleDialog.Builder();
        loading.setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setWidth(0.5f)
                .setProgressText(message)
                .configProgress(new ConfigProgress() {
                    @Override
                    public void onConfig(ProgressParams params) {
                        params.textSize = 18;
                        params.textColor = Color.BLACK;
                    }
                })
                .setProgressStyle(1)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = Color.BLACK;
                        params.textSize = 18;
                    }
                });



        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        dialogFragment = loading.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.logoutBtn:

                // Unlike the loading dialog, the logout confirmation can be cancelled by back or
                // by an outside touch.
                CircleDialog.Builder alert = new CircleDialog.Builder();
                alert.setCanceledOnTouchOutside(true)
                        .setCancelable(true)
                        .setWidth(0.75f)
                        .setNegative(getResources().getString(R.string.no), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Here the field still holds the confirmation dialog assigned when
                                // it was shown below.
                                dialogFragment.dismiss();
                            }
                        })
                        .setPositive(getResources().getString(R.string.yes), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Order matters: the confirmation is dismissed, then loadingAlert
                                // replaces the field with the loading dialog, so the dismiss
                                // inside the callback closes the loading dialog and not the
                                // confirmation.
                                dialogFragment.dismiss();
                                loadingAlert(getResources().getString(R.string.deleting));
                                // The Runnable is handed to deleteAll as the step that closes the
                                // loading dialog and opens the splash screen.
                                RealmCommands.deleteAll(realm, new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogFragment.dismiss();
                                        Intent splash = new Intent(getActivity(), SplashActivity.class);
                                        // The splash screen gets reset=true as a boolean extra.
                                        splash.putExtra("reset", true);
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // task's activities, so back can't return to the profile
                                        // screen after logout.
                                        splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        getActivity().startActivity(splash);
                                    }
                                });
                            }
                        })
                        .setText(getResources().getString(R.string.are_you_sure_want_to_logout))
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.textColor = Color.BLACK;
                                params.textSize = 18;
                            }
                        });

                dialogFragment = alert.show(getActivity().getSupportFragmentManager());
                break;
            case R.id.resetPassword:
                Intent login = new Intent(getActivity(), LoginActivity.class);
                // The same LoginActivity is opened as for login, but with the resetPassword extra
                // set to true.
                login.putExtra("resetPassword", true);
                startActivity(login);

                break;
        }

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
