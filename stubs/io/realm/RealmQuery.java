// Stand-in for Realm's io.realm.RealmQuery (see stubs/io/realm/Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Fields are named by their Java names. The steps run in the order they were called, on the
 * objects the source holds when the results are read.
 */
public class RealmQuery<E> {

    private final Supplier<List<E>> source;
    private final List<UnaryOperator<List<E>>> steps = new ArrayList<>();

    RealmQuery(Supplier<List<E>> source) {
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return filter(o -> Realm.equal(Realm.get(field, o), value));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return filter(o -> Realm.equal(Realm.get(field, o), value));
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return filter(o -> Realm.equal(Realm.get(field, o), value));
    }

    public RealmQuery<E> notEqualTo(String field, int value) {
        return filter(o -> !Realm.equal(Realm.get(field, o), value));
    }

    /**
     * Any field type is matched here through its toString text, while Realm takes contains only on
     * string fields and throws for others.
     */
    public RealmQuery<E> contains(String field, String value, Case casing) {
        return filter(o -> {
            Object v = Realm.get(field, o);
            if (v == null) return false;
            if (casing == Case.INSENSITIVE) {
                return v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
            return v.toString().contains(value);
        });
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return filter(o -> Realm.get(field, o) != null && !Realm.get(field, o).toString().isEmpty());
    }

    /**
     * Keeps the first object of each value.
     */
    public RealmQuery<E> distinct(String field) {
        steps.add(list -> {
            Set<Object> seen = new HashSet<>();
            List<E> out = new ArrayList<>();
            for (E o : list) {
                if (seen.add(Realm.get(field, o))) out.add(o);
            }
            return out;
        });
        return this;
    }

    public RealmQuery<E> sort(String field, Sort order) {
        steps.add(list -> sorted(list, field, order));
        return this;
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public RealmResults<E> findAll() {
        List<UnaryOperator<List<E>>> frozen = new ArrayList<>(steps);
        return new RealmResults<>(() -> {
            List<E> list = source.get();
            for (UnaryOperator<List<E>> step : frozen) list = step.apply(list);
            return list;
        });
    }

    static <E> List<E> sorted(List<E> list, String field, Sort order) {
        Comparator<E> byField = Comparator.comparing(o -> (Comparable<Object>) Realm.get(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<E> out = new ArrayList<>(list);
        out.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
        return out;
    }

    /**
     * A field name the class lacks throws only when the results are read, through Realm.get, while
     * Realm checks the field name as each condition is added to the query.
     */
    private RealmQuery<E> filter(Predicate<E> keep) {
        steps.add(list -> {
            List<E> out = new ArrayList<>();
            for (E o : list) {
                if (keep.test(o)) out.add(o);
            }
            return out;
        });
        return this;
    }
}
