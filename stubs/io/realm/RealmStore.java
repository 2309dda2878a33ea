// Stand-in for the Realm database engine (io.realm, a native library that cannot load on a JVM): the storage
// behind the io.realm stand-in classes. One store per realm file, shared by every instance open on it from any
// thread; its tables (dynamic schema and rows) are kept in memory while instances are open and written to the
// realm file (Java serialisation) on each commit, so the data survives new instances and a restart of the app.
package io.realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    enum Type { STRING, INTEGER, BOOLEAN }

    static final class Field implements Serializable {
        private static final long serialVersionUID = 1L;
        final Type type;
        boolean nullable;

        Field(Type type, boolean nullable) {
            this.type = type;
            this.nullable = nullable;
        }

        Object defaultValue() {
            if (nullable) return null;
            return type == Type.STRING ? "" : type == Type.INTEGER ? (Object) 0L : Boolean.FALSE;
        }
    }

    static final class Table implements Serializable {
        private static final long serialVersionUID = 1L;
        final String name;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        String primaryKey;
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }

        Field field(String fieldName) {
            Field f = fields.get(fieldName);
            if (f == null) throw new IllegalArgumentException("Field '" + fieldName + "' not found in class '" + name + "'");
            return f;
        }

        Table copy() {
            Table t = new Table(name);
            for (Map.Entry<String, Field> e : fields.entrySet()) {
                t.fields.put(e.getKey(), new Field(e.getValue().type, e.getValue().nullable));
            }
            t.primaryKey = primaryKey;
            for (HashMap<String, Object> row : rows) t.rows.add(new HashMap<>(row));
            return t;
        }
    }

    /** The tables by class name; a committed state is never changed, a transaction works on a copy. */
    static LinkedHashMap<String, Table> copy(LinkedHashMap<String, Table> tables) {
        LinkedHashMap<String, Table> c = new LinkedHashMap<>();
        for (Map.Entry<String, Table> e : tables.entrySet()) c.put(e.getKey(), e.getValue().copy());
        return c;
    }

    private static final Map<String, RealmStore> OPEN = new HashMap<>();

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    volatile LinkedHashMap<String, Table> committed;
    private int openInstances;

    private RealmStore(File file, LinkedHashMap<String, Table> tables) {
        this.file = file;
        this.committed = tables;
    }

    /** Opens (or creates) the realm file; instances of one file share one store. */
    static RealmStore acquire(File file) {
        synchronized (OPEN) {
            String key = file.getAbsolutePath();
            RealmStore store = OPEN.get(key);
            if (store == null) {
                if (file.exists()) {
                    store = new RealmStore(file, read(file));
                } else {
                    store = new RealmStore(file, new LinkedHashMap<>());
                    write(file, store.committed);
                }
                OPEN.put(key, store);
            }
            store.openInstances++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--openInstances == 0) OPEN.remove(file.getAbsolutePath());
        }
    }

    static boolean isOpen(File file) {
        synchronized (OPEN) {
            return OPEN.containsKey(file.getAbsolutePath());
        }
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Table> read(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (LinkedHashMap<String, Table>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalStateException("Not a realm file: " + file, e);
        }
    }

    static void write(File file, LinkedHashMap<String, Table> tables) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write realm file " + file, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IllegalStateException("Could not write realm file " + file);
        }
    }
}
