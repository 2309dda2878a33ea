// Stand-in for io.realm.RealmSchema (Realm is a native library): the classes of a DynamicRealm; changed only
// inside a write transaction.
package io.realm;

public class RealmSchema {

    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        return realm.tables().containsKey(className);
    }

    /** The class, or null when the schema has none of that name. */
    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(realm, className) : null;
    }

    public RealmObjectSchema create(String className) {
        realm.checkInTransaction();
        if (contains(className)) throw new IllegalArgumentException("Class already exists: " + className);
        realm.tables().put(className, new RealmStore.Table(className));
        return new RealmObjectSchema(realm, className);
    }

    public void remove(String className) {
        realm.checkInTransaction();
        if (realm.tables().remove(className) == null) {
            throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        }
    }
}
