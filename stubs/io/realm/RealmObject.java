// Stand-in for Realm's io.realm.RealmObject (see stubs/io/realm/Realm.java).
package io.realm;

/**
 * Base of the stored classes. It adds no field, so Gson writes only the subclass's own fields.
 */
public abstract class RealmObject {
}
