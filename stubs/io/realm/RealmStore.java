// Stand-in for the Realm database engine (io.realm, a native library that cannot load on a JVM): the storage
// behind the io.realm stand-in classes. One store per realm file, shared by every instance open on it from any
// thread; its tables (dynamic schema and rows) are kept in memory while instances are open and written to the
// realm file (a plain binary dump of the tables) on each commit, so the data survives new instances and a restart
// of the app.
package io.realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Realm keeps its data in a native, memory-mapped file; here a store holds every table of the file
 * in memory and rewrites the whole file on each commit.
 */
final class RealmStore {

    enum Type { STRING, INTEGER, BOOLEAN }

    static final class Field {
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

    static final class Table {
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

    /**
     * Files are in this stub's own format, checked by this header. A file the Realm library wrote
     * fails to read here with IllegalStateException, and Realm cannot open files written here.
     */
    private static final String MAGIC = "io.realm stand-in 1";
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

    private static LinkedHashMap<String, Table> read(File file) {
        LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!MAGIC.equals(in.readUTF())) throw new IOException("unknown format");
            for (int t = in.readInt(); t > 0; t--) {
                Table table = new Table(in.readUTF());
                table.primaryKey = in.readBoolean() ? in.readUTF() : null;
                for (int f = in.readInt(); f > 0; f--) {
                    String name = in.readUTF();
                    table.fields.put(name, new Field(Type.values()[in.readByte()], in.readBoolean()));
                }
                for (int r = in.readInt(); r > 0; r--) {
                    HashMap<String, Object> row = new HashMap<>();
                    for (Map.Entry<String, Field> e : table.fields.entrySet()) {
                        Object value = null;
                        if (in.readBoolean()) {
                            switch (e.getValue().type) {
                                case STRING: value = readString(in); break;
                                case INTEGER: value = in.readLong(); break;
                                case BOOLEAN: value = in.readBoolean(); break;
                            }
                        }
                        row.put(e.getKey(), value);
                    }
                    table.rows.add(row);
                }
                tables.put(table.name, table);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Not a realm file: " + file, e);
        }
        return tables;
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static void write(File file, LinkedHashMap<String, Table> tables) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeUTF(MAGIC);
            out.writeInt(tables.size());
            for (Table table : tables.values()) {
                out.writeUTF(table.name);
                out.writeBoolean(table.primaryKey != null);
                if (table.primaryKey != null) out.writeUTF(table.primaryKey);
                out.writeInt(table.fields.size());
                for (Map.Entry<String, Field> e : table.fields.entrySet()) {
                    out.writeUTF(e.getKey());
                    out.writeByte(e.getValue().type.ordinal());
                    out.writeBoolean(e.getValue().nullable);
                }
                out.writeInt(table.rows.size());
                for (HashMap<String, Object> row : table.rows) {
                    for (Map.Entry<String, Field> e : table.fields.entrySet()) {
                        Object value = row.get(e.getKey());
                        out.writeBoolean(value != null);
                        if (value == null) continue;
                        switch (e.getValue().type) {
                            case STRING: writeString(out, (String) value); break;
                            case INTEGER: out.writeLong((Long) value); break;
                            case BOOLEAN: out.writeBoolean((Boolean) value); break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write realm file " + file, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) throw new IllegalStateException("Could not write realm file " + file);
        }
    }
}
