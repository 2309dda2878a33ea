// Stand-in for io.realm.DynamicRealmObject (Realm is a native library): one row of a class, read and written by
// field name. Writes only inside the instance's write transaction; a primary key is set once, on creation.
package io.realm;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class DynamicRealmObject {

    private final DynamicRealm realm;
    private final LinkedHashMap<String, RealmStore.Table> state;
    private final RealmStore.Table table;
    final HashMap<String, Object> row;

    DynamicRealmObject(DynamicRealm realm, LinkedHashMap<String, RealmStore.Table> state, RealmStore.Table table,
                       HashMap<String, Object> row) {
        this.realm = realm;
        this.state = state;
        this.table = table;
        this.row = row;
    }

    public DynamicRealm getRealm() {
        return realm;
    }

    private Object get(String fieldName, RealmStore.Type type) {
        RealmStore.Field field = table.field(fieldName);
        if (field.type != type) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type " + field.type + ", not " + type);
        }
        return row.get(fieldName);
    }

    public String getString(String fieldName) {
        return (String) get(fieldName, RealmStore.Type.STRING);
    }

    /** A null value reads as 0. */
    public long getLong(String fieldName) {
        Long value = (Long) get(fieldName, RealmStore.Type.INTEGER);
        return value == null ? 0L : value;
    }

    public int getInt(String fieldName) {
        return (int) getLong(fieldName);
    }

    /** A null value reads as false. */
    public boolean getBoolean(String fieldName) {
        return Boolean.TRUE.equals(get(fieldName, RealmStore.Type.BOOLEAN));
    }

    public boolean isNull(String fieldName) {
        table.field(fieldName);
        return row.get(fieldName) == null;
    }

    public boolean hasField(String fieldName) {
        return table.fields.containsKey(fieldName);
    }

    /** The value as the field stores it; throws when the field has another type or is not nullable. */
    static Object checkValue(RealmStore.Table table, String fieldName, Object value) {
        RealmStore.Field field = table.field(fieldName);
        if (value == null) {
            if (!field.nullable) throw new IllegalArgumentException("Field '" + fieldName + "' is not nullable");
            return null;
        }
        switch (field.type) {
            case STRING:
                if (value instanceof String) return value;
                break;
            case INTEGER:
                if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    return ((Number) value).longValue();
                }
                break;
            case BOOLEAN:
                if (value instanceof Boolean) return value;
                break;
        }
        throw new IllegalArgumentException("Value of type " + value.getClass().getName() + " cannot be stored in "
                + field.type + " field '" + fieldName + "'");
    }

    private void put(String fieldName, Object value) {
        realm.checkInTransaction();
        if (!realm.isWriting(state)) {
            throw new IllegalStateException("Object was read outside the current write transaction");
        }
        if (fieldName.equals(table.primaryKey)) {
            throw new IllegalArgumentException("Primary key field '" + fieldName + "' cannot be changed after object was created.");
        }
        row.put(fieldName, checkValue(table, fieldName, value));
    }

    /**
     * Realm's set converts a String given for a numeric or boolean field to that field's type.
     * This stub converts nothing: it stores only a value already of the field's type (any
     * whole-number box for an integer field) and throws otherwise.
     */
    public void set(String fieldName, Object value) {
        put(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        put(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        put(fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        put(fieldName, value);
    }

    public void setNull(String fieldName) {
        put(fieldName, null);
    }

    /**
     * The row leaves the table, but in this stub the object can still read its old values
     * afterwards, unlike Realm, where any access to a deleted object throws.
     */
    public void deleteFromRealm() {
        realm.checkInTransaction();
        if (!realm.isWriting(state)) {
            throw new IllegalStateException("Object was read outside the current write transaction");
        }
        table.rows.removeIf(r -> r == row);
    }
}
