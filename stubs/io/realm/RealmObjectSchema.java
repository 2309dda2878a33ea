// Stand-in for io.realm.RealmObjectSchema (Realm is a native library): adding fields to a class and changing
// their nullability. Types: String (nullable), long/int (and boxed, nullable), boolean (and boxed, nullable).
package io.realm;

import java.util.Map;

public class RealmObjectSchema {

    private final DynamicRealm realm;
    private final String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        realm.checkInTransaction();
        RealmStore.Table table = realm.table(className);
        if (table.fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        RealmStore.Field field;
        if (fieldType == String.class) {
            field = new RealmStore.Field(RealmStore.Type.STRING, true);
        } else if (fieldType == long.class || fieldType == int.class || fieldType == short.class || fieldType == byte.class) {
            field = new RealmStore.Field(RealmStore.Type.INTEGER, false);
        } else if (fieldType == Long.class || fieldType == Integer.class || fieldType == Short.class || fieldType == Byte.class) {
            field = new RealmStore.Field(RealmStore.Type.INTEGER, true);
        } else if (fieldType == boolean.class) {
            field = new RealmStore.Field(RealmStore.Type.BOOLEAN, false);
        } else if (fieldType == Boolean.class) {
            field = new RealmStore.Field(RealmStore.Type.BOOLEAN, true);
        } else {
            // This stub refuses types that Realm also accepts, such as double, float, Date or
            // byte[].
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        for (FieldAttribute attribute : attributes) {
            // This stub accepts a boolean field as primary key, while Realm takes only String and
            // integer primary keys.
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                if (table.primaryKey != null) {
                    throw new IllegalStateException("A primary key is already defined for '" + className + "'");
                }
                table.primaryKey = fieldName;
            }
        }
        table.fields.put(fieldName, field);
        for (Map<String, Object> row : table.rows) row.put(fieldName, field.defaultValue());
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        realm.checkInTransaction();
        RealmStore.Table table = realm.table(className);
        RealmStore.Field field = table.field(fieldName);
        field.nullable = nullable;
        if (!nullable) {
            for (Map<String, Object> row : table.rows) {
                if (row.get(fieldName) == null) row.put(fieldName, field.defaultValue());
            }
        }
        return this;
    }
}
