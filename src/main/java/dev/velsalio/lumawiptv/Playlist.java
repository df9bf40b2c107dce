/*
 * Holds one playlist record stored in Realm, keyed by an integer id, with its url, title, optional
 * password, sync fields and creation timestamp. Channel rows point to it through their playlistId.
 * set picks the next free id by querying the default Realm, so Realm must be initialised before
 * set is called.
 */
package dev.velsalio.lumawiptv;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

public class Playlist extends RealmObject {
    //a playlist
    @PrimaryKey
    private int id;
    private String playlistUrl;
    private String title;
    private int syncId;
    private boolean justUpdated;
    private String password;
    private long timestamp;

    public Playlist(){
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public int getSyncId() {
        return syncId;
    }

    public boolean isJustUpdated() {
        return justUpdated;
    }

    public void setSyncId(int syncId) {
        this.syncId = syncId;
    }

    public void setJustUpdated(boolean justUpdated) {
        this.justUpdated = justUpdated;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Prepares a new playlist. The id is one more than the highest id already stored, so with ids
     * 1 and 3 stored it gets 4. Unlike Channel.set, it marks the playlist as just updated. The sync
     * id starts at 0.
     */
    public void set(String title, String playlistUrl, String password) {
        // Opens the default Realm only for the id lookup. This object is not written here, so the
        // caller still has to store it.
        Realm realm = Realm.getDefaultInstance();
        Playlist last = realm.where(Playlist.class).sort("id", Sort.DESCENDING).findFirst();
        // The id is read before close, because a managed object from a closed Realm can no longer
        // be accessed.
        setId(last == null ? 1 : last.getId() + 1);
        realm.close();
        setTitle(title);
        setUrl(playlistUrl);
        setPassword(password);
        setJustUpdated(true);
        setSyncId(0);
        setTimestamp(System.currentTimeMillis());
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
