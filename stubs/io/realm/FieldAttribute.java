// Stand-in for io.realm.FieldAttribute (Realm is a native library): the field attribute the app's schema uses.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
