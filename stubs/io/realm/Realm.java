// Stand-in for Realm (io.realm): the served library carries only native code built for Android
// devices, which no JVM here loads. This is a small in-memory object store, one for the process,
// with just the members the app calls.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stored objects are the store's own (Realm's managed objects): a query hands them out as they
 * are, and a write by primary key copies the new values into the stored object. Every write bumps
 * a version, so a RealmResults knows when to run its query again.
 */
public class Realm {

    private static final Map<Class<?>, List<Object>> TABLES = new LinkedHashMap<>();
    private static long version;

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void close() {
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(() -> snapshot(clazz));
    }

    /**
     * Writes a copy of the object, or copies its values into the stored object with the same
     * primary key, and returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (TABLES) {
            version++;
            List<Object> table = TABLES.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            Field key = primaryKey(object.getClass());
            for (Object stored : table) {
                if (key != null && equal(get(key, stored), get(key, object))) {
                    copyFields(object, stored);
                    return (E) stored;
                }
            }
            E copy = copyFromRealm(object);
            table.add(copy);
            return copy;
        }
    }

    /**
     * Takes a JSON array of objects of the class and writes each as copyToRealmOrUpdate does.
     */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        Object array = new Gson().fromJson(json, Array.newInstance(clazz, 0).getClass());
        for (int i = 0; i < Array.getLength(array); i++) {
            copyToRealmOrUpdate((E) Array.get(array, i));
        }
    }

    /**
     * A detached copy: changes to it reach the store only when it is written back.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (TABLES) {
            version++;
            TABLES.remove(clazz);
        }
    }

    public void deleteAll() {
        synchronized (TABLES) {
            version++;
            TABLES.clear();
        }
    }

    static void remove(List<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        synchronized (TABLES) {
            version++;
            for (List<Object> table : TABLES.values()) {
                table.removeIf(gone::contains);
            }
        }
    }

    static long version() {
        synchronized (TABLES) {
            return version;
        }
    }

    private static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (TABLES) {
            return new ArrayList<>((List<E>) TABLES.getOrDefault(clazz, new ArrayList<>()));
        }
    }

    static Object get(String name, Object object) {
        try {
            return get(object.getClass().getDeclaredField(name), object);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getName());
        }
    }

    private static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : from.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
