// Stand-in for Realm's io.realm.RealmResults (see stubs/io/realm/Realm.java).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Live, as Realm's are: when it is read after a write to the store, it runs its query again, so a
 * holder of the results sees later writes.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final Supplier<List<E>> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(Supplier<List<E>> query) {
        this.query = query;
    }

    private List<E> rows() {
        long now = Realm.version();
        if (rows == null || version != now) {
            rows = query.get();
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Walks the objects held when it starts, as Realm's iterators do, so a loop may delete.
     */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(rows()));
    }

    public RealmResults<E> sort(String field) {
        return new RealmResults<>(() -> RealmQuery.sorted(rows(), field, Sort.ASCENDING));
    }

    public boolean deleteAllFromRealm() {
        List<E> gone = new ArrayList<>(rows());
        Realm.remove(gone);
        return !gone.isEmpty();
    }
}
