// Stand-in for io.realm.DynamicRealm (Realm is a native library): an instance open on a realm file, with its
// dynamic schema, queries and write transactions. A transaction works on a copy of the data that becomes the
// committed state (and is written to the file) on commit; closing without a commit drops it.
package io.realm;

import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicRealm implements Closeable {

    final RealmStore store;
    private LinkedHashMap<String, RealmStore.Table> transaction;
    private boolean closed;

    private DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(RealmStore.acquire(new File(configuration.getPath())));
    }

    /** The data this instance sees: its open transaction, else the last committed state. */
    LinkedHashMap<String, RealmStore.Table> tables() {
        checkOpen();
        return transaction != null ? transaction : store.committed;
    }

    RealmStore.Table table(String className) {
        RealmStore.Table table = tables().get(className);
        if (table == null) throw new IllegalArgumentException("Class '" + className + "' is not part of the schema");
        return table;
    }

    boolean isWriting(LinkedHashMap<String, RealmStore.Table> state) {
        return transaction != null && transaction == state;
    }

    void checkInTransaction() {
        checkOpen();
        if (transaction == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(this);
    }

    public void beginTransaction() {
        checkOpen();
        if (transaction != null) throw new IllegalStateException("The Realm is already in a write transaction");
        store.writeLock.lock();
        transaction = RealmStore.copy(store.committed);
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            RealmStore.write(store.file, transaction);
            store.committed = transaction;
        } finally {
            transaction = null;
            store.writeLock.unlock();
        }
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(this, tables(), table(className));
    }

    public DynamicRealmObject createObject(String className) {
        checkInTransaction();
        RealmStore.Table table = table(className);
        if (table.primaryKey != null) {
            throw new IllegalArgumentException("'" + className + "' has a primary key, use 'createObject(String, Object)' instead.");
        }
        return addRow(table);
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkInTransaction();
        RealmStore.Table table = table(className);
        if (table.primaryKey == null) {
            throw new IllegalArgumentException("'" + className + "' does not have a primary key defined");
        }
        Object key = DynamicRealmObject.checkValue(table, table.primaryKey, primaryKeyValue);
        for (Map<String, Object> row : table.rows) {
            Object existing = row.get(table.primaryKey);
            if (existing == null ? key == null : existing.equals(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in '" + className + "'");
            }
        }
        DynamicRealmObject object = addRow(table);
        object.row.put(table.primaryKey, key);
        return object;
    }

    private DynamicRealmObject addRow(RealmStore.Table table) {
        HashMap<String, Object> row = new HashMap<>();
        for (Map.Entry<String, RealmStore.Field> e : table.fields.entrySet()) row.put(e.getKey(), e.getValue().defaultValue());
        table.rows.add(row);
        return new DynamicRealmObject(this, transaction, table, row);
    }

    /** Deletes every object of the class. */
    public void delete(String className) {
        checkInTransaction();
        table(className).rows.clear();
    }

    /** Writes a copy of the data this instance sees to a new file. */
    public void writeCopyTo(File destination) {
        if (destination.exists()) throw new IllegalArgumentException("The destination file must not exist: " + destination);
        RealmStore.write(destination, tables());
    }

    /** Closes the instance; an open transaction is dropped. Closing twice does nothing. */
    @Override
    public void close() {
        if (closed) return;
        if (transaction != null) {
            transaction = null;
            store.writeLock.unlock();
        }
        closed = true;
        store.release();
    }
}
