// Stand-in for io.realm.Sort (Realm is a native library): sort order of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
