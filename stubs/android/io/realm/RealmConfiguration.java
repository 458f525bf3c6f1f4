/* Stand-in for Realm (io.realm): a small in-memory object store; the served library needs its Gradle build plugin, and its native part cannot load here. */
package io.realm;

import java.io.File;

/**
 * Names the store to open: by default "default.realm" in the app's files directory.
 */
public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";

        /**
         * @throws IllegalStateException when Realm.init(Context) has not been called
         */
        public Builder() {
            directory = Realm.getApplicationContext().getFilesDir();
        }

        /**
         * There are no schema versions in this store, so there is never anything to migrate.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name).getAbsolutePath());
        }
    }
}
