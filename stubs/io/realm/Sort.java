// Stand-in for Realm's io.realm.Sort (see stubs/io/realm/Realm.java).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
