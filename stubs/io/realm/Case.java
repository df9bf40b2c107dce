// Stand-in for Realm's io.realm.Case (see stubs/io/realm/Realm.java).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
