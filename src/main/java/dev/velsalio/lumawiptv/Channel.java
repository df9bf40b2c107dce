/*
 * Holds one channel record stored in Realm, keyed by an integer id. It carries display data, the
 * stream url, a favourite flag, sync bookkeeping and the id of the playlist the channel belongs
 * to. Callers fill a fresh object through set and then assign id and playlistId themselves,
 * because set touches neither.
 */
package dev.velsalio.lumawiptv;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Channel extends RealmObject {
    //a channel

    @PrimaryKey
    private int id;

    private String name;
    private String cId;
    private String logo;
    private String url;
    private String countryCode;
    private String category;
    private String country;
    /**
     * Favourite flag. Calling set on an existing channel resets it to false, so the user's
     * favourite is lost.
     */
    private boolean isFav;
    /**
     * syncId and justUpdated are sync bookkeeping, and set starts them at 0 and false.
     */
    private int syncId;
    private boolean justUpdated;
    private int playlistId;
    private long timestamp;

    public Channel() {
    }

    /**
     * Overwrites the descriptive fields and resets the favourite flag, sync state and timestamp.
     * id and playlistId keep their current values, which are 0 on a fresh object, so two channels
     * saved without an explicit id would both claim primary key 0.
     */
    public void set(String cId, String name, String countryCode, String country, String logo, String category, String url) {
        setcId(cId);
        setName(name);
        setCountryCode(countryCode);
        setCountry(country);
        setLogo(logo);
        setUrl(url);
        setCategory(category);
        setFav(false);
        setJustUpdated(false);
        setSyncId(0);
        // Wall-clock milliseconds at the moment of the call.
        setTimestamp(System.currentTimeMillis());
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public String getCategory() {
        return category;
    }

    public String getcId() {
        return cId;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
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


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
