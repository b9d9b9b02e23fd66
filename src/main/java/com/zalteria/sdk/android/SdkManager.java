/*
 * Keeps the SDK's process-wide state in static fields and hands out its services. Loading the
 * class runs SdkInitializer.init once, and getContext throws until setAppContext or start has
 * stored a context. start records the production flag, passes its arguments to
 * AppStorage.initialize and marks the SDK started, after which the folder setters throw. The
 * service getters return the getInstance singletons of the internal managers without checking that
 * start ran, while createTask builds a new ConnectionBridge on each call.
 */
package com.zalteria.sdk.android;

import android.content.Context;

import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.CallLogManager;
import com.zalteria.sdk.android.internal.main.ConnectionBridge;
import com.zalteria.sdk.android.internal.main.Connector;
import com.zalteria.sdk.android.internal.main.ContactRegistry;
import com.zalteria.sdk.android.internal.main.DeviceContacts;
import com.zalteria.sdk.android.internal.main.ProfileManager;
import com.zalteria.sdk.android.internal.main.TelephonyManager2;
import com.zalteria.sdk.android.internal.util.SdkInitializer;

/**
 * Static entry point. setStorageFolder and setLogFolder must run before start, and start throws
 * unless the storage folder is already set.
 */
public class SdkManager {
    private static Context appContext;

    private static boolean production = false;

    private static boolean started = false;

    static {
        SdkInitializer.init();
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new RuntimeException("Please initialize Example SDK in advance.");
        }

        return appContext;
    }

    public static void setRingtone(int ringtoneResId) {
        AppStorage.setRingtoneResId(ringtoneResId);
    }

    public static void setAppContext(Context context) {
        // Stores the application context instead of the one passed in, so the static field does
        // not hold on to a shorter-lived component; a later call replaces it.
        appContext = context.getApplicationContext();
    }

    public static void start(Context appCxt, String applicationId, String authId, String password, boolean production) {
        // A context stored earlier by setAppContext is kept, and a null appCxt leaves appContext
        // untouched; AppStorage.initialize still receives appCxt exactly as passed.
        if (appContext == null && appCxt != null) {
            appContext = appCxt.getApplicationContext();
        }

        if (AppStorage.getRootDir() == null) {
            throw new RuntimeException("Please call the setStorageFolder() before calling this.");
        }
        SdkManager.production = production;
        AppStorage.initialize(appCxt, applicationId, authId, password, production);
        // Set only after initialize returns, so a throw above leaves started false and the folder
        // setters still callable.
        started = true;
    }

    public static void setGcmSenderId(String gcmSenderId) {
        AppStorage.setGcmSenderId(gcmSenderId);
    }

    public static void onStartCompat() {
        AppStorage.onStartCompat();
    }

    public static void setStorageFolder(String path) {
        if (started) {
            throw new RuntimeException("You should call this before calling method start.");
        }
        // The first path wins: a later call before start with a different path is ignored once a
        // root dir exists.
        if (AppStorage.getRootDir() == null) {
            AppStorage.setRootDir(path);
        }
    }

    public static void onStopCompat() {
        AppStorage.onStopCompat();
    }

    public static void setLogFolder(String path) {
        if (started) {
            throw new RuntimeException("You should call this before calling method start.");
        }
        // Same first-call-wins rule as setStorageFolder, applied to the secondary root dir.
        if (AppStorage.getSecondaryRootDir() == null) {
            AppStorage.setSecondaryRootDir(path);
        }
    }

    public static String getThirdPartyNotices() {
        return AppStorage.readThirdPartyNotices();
    }

    public static AccountManager2 getMessagingService() {
        return AccountManager2.getInstance();
    }

    public static ZKTelephony getTelephony() {
        return TelephonyManager2.getInstance();
    }

    public static ContactRegistry getContactService() {
        return ContactRegistry.getInstance();
    }

    public static CallLogManager getCallLogService() {
        return CallLogManager.getInstance();
    }

    public static ConversationHolder getProfileService() {
        return ProfileManager.getInstance();
    }

    public static Disposable getDeviceContacts() {
        return DeviceContacts.getInstance();
    }

    public static Connector getChatManager() {
        return Connector.getInstance();
    }

    public static String getTemporaryPath() {
        return AppStorage.getTemporaryDir();
    }

    public static ProgressListener createTask() {
        return new ConnectionBridge();
    }
}
