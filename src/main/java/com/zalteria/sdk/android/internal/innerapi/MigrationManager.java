/*
 * Declares migration control: starting, querying and clearing migration state, plus listener
 * registration and deferred work through runWhenMigrated. Listeners receive names or failure
 * notices.
 */
package com.zalteria.sdk.android.internal.innerapi;

public interface MigrationManager {

    public static interface NameListener {
        public void onName(String name);
    }
    public static interface MigrationFailureListener {
        public void onMigrationFailure();
    }

    boolean isMigrationComplete();

    void startMigration(String name);

    boolean isMigrated(String name);

    void clearMigrationState();

    void addNameListener(NameListener listener);
    void addFailureListener(MigrationFailureListener listener);

    void runWhenMigrated(Runnable runnable);

    boolean isMigratedFor(String username);

    void performMigration();
}
