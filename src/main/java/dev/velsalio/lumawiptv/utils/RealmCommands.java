package dev.velsalio.lumawiptv.utils;

import dev.velsalio.lumawiptv.Channel;
import dev.velsalio.lumawiptv.Playlist;
import dev.velsalio.lumawiptv.Settings;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

/**
 * Every read and write of the store goes through these helpers.
 */
public class RealmCommands {

    // Settings: the stored value for a key, or null when there is none
    public static String getMeta(Realm realm, String key) {
        Settings settings = realm.where(Settings.class).equalTo("MetaKey", key).findFirst();
        return settings == null ? null : settings.getMetaValue();
    }

    public static boolean hasMeta(Realm realm, String key) {
        return getMeta(realm, key) != null;
    }

    // MetaKey is the primary key, so a stored key gets the new value
    public static void insertMetaData(Realm realm, String key, String value) {
        Settings settings = new Settings();
        settings.setMeta(key, value);
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(settings);
        realm.commitTransaction();
    }

    public static void deleteMetaData(Realm realm, String key) {
        realm.beginTransaction();
        realm.where(Settings.class).equalTo("MetaKey", key).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    // All playlists for a null id
    public static RealmResults<Playlist> getPlayLists(Realm realm, String id) {
        if (id == null) return realm.where(Playlist.class).findAll();
        return realm.where(Playlist.class).equalTo("id", Integer.parseInt(id)).findAll();
    }

    public static int playListExists(Realm realm, String url) {
        return realm.where(Playlist.class).equalTo("playlistUrl", url).findAll().size();
    }

    public static void deletePlayList(Realm realm, String url) {
        for (Playlist playlist : realm.where(Playlist.class).equalTo("playlistUrl", url).findAll()) {
            deletePlayListById(realm, playlist.getId());
        }
    }

    // The playlist goes with its channels
    public static void deletePlayListById(Realm realm, int id) {
        realm.beginTransaction();
        realm.where(Channel.class).equalTo("playlistId", id).findAll().deleteAllFromRealm();
        realm.where(Playlist.class).equalTo("id", id).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Writes the playlist, then its channels, then runs onDone. A playlist whose id is taken gets
     * the next free one; each channel gets a free id and the playlist's id, set on the objects
     * passed in.
     */
    public static void insertPlaylist(Realm realm, Playlist playlist, List<Channel> channels, Runnable onDone) {
        realm.beginTransaction();
        if (getPlayLists(realm, String.valueOf(playlist.getId())).size() > 0) {
            playlist.setId(realm.where(Playlist.class).sort("id", Sort.DESCENDING).findFirst().getId() + 1);
        }
        realm.copyToRealmOrUpdate(playlist);
        Channel last = realm.where(Channel.class).sort("id", Sort.DESCENDING).findFirst();
        int channelId = last == null ? 0 : last.getId();
        for (Channel channel : channels) {
            channel.setId(++channelId);
            channel.setPlaylistId(playlist.getId());
            realm.copyToRealmOrUpdate(channel);
        }
        realm.commitTransaction();
        onDone.run();
    }

    // Writes a detached playlist over the stored one with its id
    public static void updatePlaylist(Realm realm, Playlist playlist) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(playlist);
        realm.commitTransaction();
    }

    public static void updatePlaylistInfo(Realm realm, Playlist playlist) {
        updatePlaylist(realm, playlist);
    }

    public static void updateChannelInfo(Realm realm, Channel channel) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(channel);
        realm.commitTransaction();
    }

    // All channels for a null playlist id
    public static RealmResults<Channel> getChannels(Realm realm, String playlistId) {
        if (playlistId == null) return realm.where(Channel.class).findAll();
        return realm.where(Channel.class).equalTo("playlistId", Integer.parseInt(playlistId)).findAll();
    }

    public static RealmResults<Channel> getChannelsByCategory(Realm realm, int playlistId, String category) {
        return realm.where(Channel.class).equalTo("playlistId", playlistId).equalTo("category", category).findAll();
    }

    // Playlists and channels go; the settings, and so the account, stay
    public static void deleteAllMedia(Realm realm, Runnable onDone) {
        realm.beginTransaction();
        realm.delete(Channel.class);
        realm.delete(Playlist.class);
        realm.commitTransaction();
        onDone.run();
    }

    public static void deleteAll(Realm realm, Runnable onDone) {
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        onDone.run();
    }
}
