// Stand-in for io.realm.RealmQuery (Realm is a native library): filters on field values (all ANDed), sorting,
// counting and finding the objects of one class. Each filter changes this query and returns it.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final DynamicRealm realm;
    private final LinkedHashMap<String, RealmStore.Table> state;
    private final RealmStore.Table table;
    private final List<Predicate<HashMap<String, Object>>> filters = new ArrayList<>();
    private final List<Comparator<HashMap<String, Object>>> sorts = new ArrayList<>();

    RealmQuery(DynamicRealm realm, LinkedHashMap<String, RealmStore.Table> state, RealmStore.Table table) {
        this.realm = realm;
        this.state = state;
        this.table = table;
    }

    private RealmQuery<E> filter(String fieldName, RealmStore.Type type, Predicate<Object> test) {
        RealmStore.Field field = table.field(fieldName);
        if (field.type != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type " + field.type + ", not " + type);
        }
        filters.add(row -> test.test(row.get(fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, RealmStore.Type.STRING, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return filter(fieldName, RealmStore.Type.INTEGER, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return filter(fieldName, RealmStore.Type.BOOLEAN, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return filter(fieldName, RealmStore.Type.STRING, list::contains);
    }

    public RealmQuery<E> isNull(String fieldName) {
        table.field(fieldName);
        filters.add(row -> row.get(fieldName) == null);
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return filter(fieldName, RealmStore.Type.INTEGER, v -> v != null && (Long) v > value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return filter(fieldName, RealmStore.Type.INTEGER, v -> v != null && (Long) v < value);
    }

    /** Sorts by the field (nulls first when ascending); a later sort comes before the earlier ones. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        table.field(fieldName);
        Comparator<HashMap<String, Object>> byField = Comparator.comparing(
                row -> (Comparable<Object>) row.get(fieldName), Comparator.nullsFirst(Comparator.naturalOrder()));
        sorts.add(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        return this;
    }

    /**
     * Neither this nor the filter methods check that the instance is still open, so in this stub a
     * query kept after close still runs on its tables; Realm throws on a closed instance.
     */
    private List<HashMap<String, Object>> rows() {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (HashMap<String, Object> row : table.rows) {
            boolean match = true;
            for (Predicate<HashMap<String, Object>> f : filters) match &= f.test(row);
            if (match) rows.add(row);
        }
        for (Comparator<HashMap<String, Object>> s : sorts) rows.sort(s);
        return rows;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> objects = new ArrayList<>();
        for (HashMap<String, Object> row : rows()) objects.add((E) new DynamicRealmObject(realm, state, table, row));
        return new RealmResults<>(objects);
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        List<HashMap<String, Object>> rows = rows();
        return rows.isEmpty() ? null : (E) new DynamicRealmObject(realm, state, table, rows.get(0));
    }

    public long count() {
        return rows().size();
    }
}
