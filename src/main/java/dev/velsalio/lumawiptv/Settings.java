/*
 * Stores one string setting in Realm under a string key. The key is the primary key, so there is
 * at most one row per key.
 */
package dev.velsalio.lumawiptv;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Settings extends RealmObject {
    /*
    * a key/value setting
    * */

    @PrimaryKey
    private String MetaKey;
    private String MetaValue;

    public Settings() {
    }

    /**
     * Set both parts on a new object before storing it, because the key identifies the row.
     */
    public void setMeta(String k, String val){
        setMetaKey(k);
        setMetaValue(val);
    }
    public void setMetaKey(String k){
        MetaKey = k;
    }
    public void setMetaValue(String val){
        MetaValue = val;
    }

    public String getMetaKey(){
        return MetaKey;
    }
    public String getMetaValue(){
        return MetaValue;
    }

}
