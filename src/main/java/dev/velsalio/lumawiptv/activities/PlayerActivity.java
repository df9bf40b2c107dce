/*
 * Opens the default Realm, looks up the channel whose id arrived in the intent, shows its name,
 * and fills a vertical list with the other channels that share its playlist and category. It then
 * loads the bottom banner and starts the first stream through onClickChannel. The same public
 * method later switches the one VideoView to another URL, so videoView has to be assigned in
 * onCreate before that first call.
 */
package dev.velsalio.lumawiptv.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.adapters.RelatedChannelsAdapter;
import dev.velsalio.lumawiptv.utils.AppAds;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Plays the stream of the channel given by the "channelId" extra, and lists the other channels of
 * its playlist and category; tapping one plays it.
 */
public class PlayerActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Realm.init has to run before getDefaultInstance, or no default configuration exists to
        // open.
        Realm.init(this);
        Realm realm = Realm.getDefaultInstance();

        int channelId = getIntent().getIntExtra("channelId", -1);
        Channel channel = realm.where(Channel.class).equalTo("id", channelId).findFirst();

        videoView = findViewById(R.id.playerVideoView);
        ((TextView) findViewById(R.id.playerChannelName)).setText(channel.getName());

        // The notEqualTo on id keeps the playing channel out of its own related list.
        RealmResults<Channel> related = realm.where(Channel.class)
                .equalTo("playlistId", channel.getPlaylistId())
                .equalTo("category", channel.getCategory())
                .notEqualTo("id", channelId).findAll();
        RecyclerView recyclerView = findViewById(R.id.playerRelatedChannels);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RelatedChannelsAdapter(this, related));

        new AppAds().loadBannerAds(this, findViewById(R.id.bottomBanner));

        // Playback starts only after the list and banner are set up, through the same method a
        // related row uses.
        onClickChannel(channel.getUrl());
    }

    public void onClickChannel(String url) {
        // setVideoURI replaces whatever source was playing, so each call moves the one player to
        // the new stream.
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
