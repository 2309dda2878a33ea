// Stand-in for io.realm.RealmConfiguration (Realm is a native library): a named realm file in the directory
// given to Realm.init.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            directory = Realm.defaultDirectory;
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            name = filename;
            return this;
        }

        /**
         * Only the file is kept; this stub has none of Realm's schema version, migration or other
         * configuration settings.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name));
        }
    }
}
