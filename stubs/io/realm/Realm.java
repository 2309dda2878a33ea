// Stand-in for io.realm.Realm (Realm is a native library): init with the app's context (realm files go to its
// files directory) and deleting a realm file.
package io.realm;

import android.content.Context;

import java.io.File;

public final class Realm {

    static volatile File defaultDirectory;

    private Realm() {
    }

    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        defaultDirectory = context.getFilesDir();
    }

    /** Deletes the realm file; not allowed while an instance of it is open. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        File file = new File(configuration.getPath());
        if (RealmStore.isOpen(file)) {
            throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm: " + file);
        }
        return file.delete();
    }
}
