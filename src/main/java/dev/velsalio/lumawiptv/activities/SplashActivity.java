package dev.velsalio.lumawiptv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.utils.RealmCommands;

import io.realm.Realm;

/**
 * The launcher. With a stored account it goes to ImportPlaylistActivity, which goes Home or
 * fetches the account's playlists; without one it goes Home, which sends a user with no playlist
 * to ManagePlaylistActivity.
 */
public class SplashActivity extends AppCompatActivity {

    private int splashDelay = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Realm.init(this);
        final Realm realm = Realm.getDefaultInstance();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (RealmCommands.hasMeta(realm, "username")) {
                    startActivity(new Intent(SplashActivity.this, ImportPlaylistActivity.class));
                } else {
                    startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                }
                finish();
            }
        }, splashDelay);
    }
}
