/*
 * Runs a one-time account migration through static state and background threads. beginMigration
 * stores the username and a callback, then migrateIfNeeded asks InnerApiProvider whether the
 * legacy database applies. If it does, step 1 sends an invitation request. On success, the stored
 * step becomes 2, the pending callback and name listeners run, data migration starts after a
 * 3-second pause, and auto-login and push registration follow. Data migration copies
 * conversations, cleans old files and stores step 3, then step 3 marks migration done and clears
 * the migrating flag. Errors reach a weakly held failure listener, and ensureMigrated can send the
 * request again.
 */
package com.zalteria.sdk.android.internal.migration;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.MigrationManager.MigrationFailureListener;
import com.zalteria.sdk.android.internal.innerapi.MigrationManager.NameListener;
import com.zalteria.sdk.android.internal.innerapi.SessionUtils;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class MigrationManager {

    /**
     * Read and written only through the synchronized accessors, which lock on the class.
     */
    private static boolean migrating = false;

    private static String databaseName;

    private static final String TAG = MigrationManager.class.getSimpleName();

    /**
     * Set under the class lock in requestVerification so that only one invitation request is
     * outstanding; cleared by either callback.
     */
    private static volatile boolean inProgress;
    private static long startedAt;
    /**
     * Stored by beginMigration, then taken and cleared once on success and run on its own thread.
     */
    private static java.lang.Runnable pendingCallback;

    private static HashSet<NameListener> listeners;

    /**
     * A weak reference, so the listener can be collected; after that, notifyMigrationFailure does
     * nothing.
     */
    private static WeakReference<MigrationFailureListener> failureListenerRef;

    // Steps: 1 = verification, 2 = data migration, 3 = finish.
    private static void runStep(final int step) {
        // Each step runs on a new thread named "migration". A step number other than 1, 2 or 3
        // does nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (step) {
                    case 1:
                        requestVerification();
                        break;
                    case 2:
                        try {
                            // An interrupt only cuts the pause short, and data migration still
                            // runs.
                            TimeUnit.SECONDS.sleep(3);
                        } catch (InterruptedException e) {
                        }
                        runMigrationData();
                        break;
                    case 3:
                        markMigrationFinished();
                        break;
                }
            }
        }, "migration").start();
    }

    private static void migrateIfNeeded(Context context) {
        String dbFileName = databaseName + ".db";
        boolean isMigrated = InnerApiProvider.getMigrationManager().isMigrated(dbFileName);
        // When the database does not apply, migration is marked done without running any step.
        // Verification starts only when both isMigrated and isMigratedFor return true.
        if (!isMigrated) {
            setMigrating(false);
            MigrationPrefs prefs = MigrationPrefs.getInstance();
            prefs.setMigrated(true);
        } else {
            boolean migrationDone = InnerApiProvider.getMigrationManager().isMigratedFor(dbFileName);
            if (migrationDone) {
                MigrationPrefs prefs = MigrationPrefs.getInstance();
                prefs.setCompletedStep(1);

                // start verification
                runStep(1);
            } else {
                setMigrating(false);
                MigrationPrefs prefs = MigrationPrefs.getInstance();
                prefs.setMigrated(true);
            }
        }
    }

    public static void setFailureListener(MigrationFailureListener listener) {
        // Replaces any earlier listener.
        failureListenerRef = new WeakReference<>(listener);
    }

    public static void addListener(NameListener listener) {
        // Listeners are only collected while migrating, and markMigrationFinished drops the whole
        // set. A HashSet notifies a listener added twice only once.
        if (!isMigrating()) {
            return;
        }
        synchronized (MigrationManager.class) {
            if (listeners == null) {
                listeners = new HashSet<>(4);
            }
            listeners.add(listener);
        }
    }

    public static void beginMigration(String username, java.lang.Runnable callback) {
        // An empty username ignores the call, so the callback is never stored or run. It is also
        // not run when migration is already recorded.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        Context context = ZalteriaSdk.getContext();
        boolean migrated = MigrationPrefs.getInstance().isMigrated();
        if (migrated) {
            setMigrating(false);
        } else {
            databaseName = username;
            pendingCallback = callback;
            setMigrating(true);

            MigrationPrefs prefs = MigrationPrefs.getInstance();
            prefs.getCompletedStep();
            migrateIfNeeded(context);
        }
    }

    public static synchronized boolean isMigrating() {
        return migrating;
    }

    private synchronized static void setMigrating(boolean migrating) {
        MigrationManager.migrating = migrating;
    }

    public static boolean isMigrationComplete() {
        // Reports complete when not migrating, when the prefs flag is set, or when the stored step
        // is at least 2. Step 2 is stored as soon as verification succeeds, so this is true before
        // the data copy ends.
        if (!isMigrating()
                || MigrationPrefs.getInstance().isMigrated()
                || MigrationPrefs.getInstance().getCompletedStep() >= 2) {
            return true;
        }
        return false;
    }

    public static void clearFailureListener() {
        failureListenerRef = null;
    }

    public static void ensureMigrated() {
        if (isMigrationComplete()) {
            return;
        }
        // A quick check without the lock; requestVerification checks again under it.
        if (inProgress) {
            return;
        }

        requestVerification();
    }

    private static void requestVerification() {
        Context context = ZalteriaSdk.getContext();
        // With no network nothing is sent and inProgress is untouched, so a later ensureMigrated
        // can try again.
        if (HttpClient.isNetworkAvailable(context)) {
            Callbacks.VoidCallback callback = new Callbacks.VoidCallback() {
                @Override
                public void onError(int code, String msg) {
                    inProgress = false;
                    startedAt = SystemClock.elapsedRealtime();

                    // Both callbacks pass their work to a new thread instead of running it on the
                    // callback's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onMigrationError();
                        }
                    }).start();
                }

                @Override
                public void onSuccess() {
                    inProgress = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onMigrationSuccess();
                        }
                    }).start();
                }
            };

            String number = ZalteriaSdk.getMessagingService().getUsername();
            String countryIso = ZalteriaSdk.getMessagingService().getCountryIso();
            String authToken = SessionUtils.getAuthToken();

            if (!number.startsWith("+")) {
                // For example, "123" becomes "+123".
                number = "+" + number;
            }
            synchronized (MigrationManager.class) {
                // Returns if another request is already outstanding.
                if (inProgress) {
                    return;
                }
                inProgress = true;
            }
            startedAt = 0;
            InnerApiProvider.getChatApi().sendInvitation(number, countryIso, authToken, callback);
        }
    }

    private static void onMigrationSuccess() {
        MigrationPrefs prefs = MigrationPrefs.getInstance();
        // Stored first, so isMigrationComplete reports true from here on.
        prefs.setCompletedStep(2);
        java.lang.Runnable callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            new Thread(callback).start();
        }
        HashSet<NameListener> snapshot = null;
        synchronized (MigrationManager.class) {
            if (listeners != null) {
                // A copy is taken under the lock so listeners can still be added while these are
                // notified.
                snapshot = new HashSet<>(listeners);
            }
        }
        if (snapshot != null) {
            SdkSettings settings = SdkSettings.getInstance();
            String customerId = settings.getCustomerId();
            for (NameListener listener : snapshot) {
                listener.onName(customerId);
            }
        }
        // Data migration runs on its own thread after the pause, while login and push registration
        // below run on this thread.
        runStep(2);

        //connect
        ZalteriaSdk.getContext();
        AccountManager2 manager = AccountManager2.getInstance();
        manager.autoLogin();

        GcmRegistrar registrar = GcmRegistrar.getInstance();
        registrar.forceRegister();
    }

    private static void onMigrationError() {
        notifyMigrationFailure();
    }

    private static void runMigrationData() {
        SdkSettings settings = SdkSettings.getInstance();

        // The username comes from SdkSettings, not from the name passed to beginMigration.
        String username = settings.getUsername();
        if (!TextUtils.isEmpty(username)) {
            ConversationMigrator migrator = new ConversationMigrator();
            migrator.migrateAccount(username);
        }

        // Cleanup runs even when the username is empty and nothing was copied.
        CleanupHelper.deleteAppData();
        CleanupHelper.deleteExternalMigrationFolder();

        MigrationPrefs prefs = MigrationPrefs.getInstance();
        prefs.setCompletedStep(3);

        runStep(3);
    }

    private static void markMigrationFinished() {
        MigrationPrefs prefs = MigrationPrefs.getInstance();
        // setMigrated(true) also clears the stored step and the other progress keys.
        prefs.setMigrated(true);
        setMigrating(false);
        listeners = null;
    }

    private static void notifyMigrationFailure() {
        if (failureListenerRef == null) {
            return;
        }
        MigrationFailureListener failureListener = failureListenerRef.get();
        if (failureListener != null) {
            failureListener.onMigrationFailure();
        }
    }

}
