/*
 * Holds process-wide SDK state in static fields: storage paths, app and push settings, the user's
 * phone number and whether the app is in the foreground. Directory getters build paths under
 * rootDir and create missing folders, adding a .nomedia marker to most of them; setRootDir must
 * supply rootDir before initialize runs. initialize passes configuration to the settings, the REST
 * client and the database, then either starts a background logout or starts the SDK service, tries
 * an auto-login and registers activity callbacks. Those callbacks, or onStartCompat and
 * onStopCompat on older platforms, drive updateForeground, which starts or releases telephony and
 * schedules or cancels the delayed XMPP stop.
 */
package com.zalteria.sdk.android.internal.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.DebugLog;
import com.zalteria.sdk.android.internal.api.RawResources;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializes and stores
 * the root directory of the application data.
 * applicationDataDir/ - considered 'rootDir'
 *   - default/
 *     - images/
 *     - audios/
 *     - videos/
 *     - VCard/
 *     - compress/
 *     - thumbnail/
 *     - universal/
 *     - profile/
 *       - profiles/
 *         - images/
 *         - thumbnail/
 *       - voice_mail/
 *       - profile_voice_mail/
 *     - avatar/
 *       - images/
 *       - thumbnail/
 *   - temporary/
 */
public class AppStorage {

    private static final String TAG = "[SDK] -" + AppStorage.class.getSimpleName();

    public static String rootDir;
    public static String secondaryRootDir;
    public static String defaultDir;
    public static String temporaryDir;
    private static String pushProvider;
    public static String imagesFolderName;
    public static boolean imagesSkipNoMedia = false;
    public static String videosFolderName;
    public static boolean videosSkipNoMedia = false;
    public static String profileFolderName;
    public static String avatarFolderName;
    public static String mediaFolderName;
    public static String voiceMailFolderName;

    static {
        // Runs when the class is first used; if the native library cannot be loaded, the error
        // propagates and AppStorage fails to initialize, so every later access to it fails too.
        System.loadLibrary("jeventsip");
    }

    private static String gcmSenderId = null;
    private static int ringtoneResId = -1;
    private static boolean tptEnabled = false;
    private static String appId = "";
    /**
     * Set only by setPhoneNumber with a non-empty number, and never cleared in this class.
     */
    private static boolean phoneNumberSet;
    private static String phoneNumber = null;
    private static String phoneNumberWithPlus = null;
    private static int supportNameResId = -1;
    /**
     * Written by initialize and read through getSessionStartTime; volatile so a reader on another
     * thread sees the latest start time.
     */
    private static volatile long sessionStartTime = 0;
    /**
     * Number of activities started but not yet stopped; it is changed only by the lifecycle
     * callbacks, which the platform delivers on the main thread.
     */
    private static int activityCount = 0;
    /**
     * Starts false, so isForeground reports background until the first activity starts or
     * onStartCompat runs.
     */
    private static AtomicBoolean foreground = new AtomicBoolean();

    public static long getSessionStartTime() {
        return sessionStartTime;
    }


    public static boolean isPhoneNumberSet() {
        return phoneNumberSet;
    }

    public static int getSupportNameResId() {
        return supportNameResId;
    }


    public static String getDefaultDir() {
        // Until rootDir is set this returns null and caches nothing, so a later setRootDir still
        // takes effect. Example: rootDir "/data/app" gives "/data/app/default".
        if(defaultDir == null && rootDir != null) {
            defaultDir = rootDir + File.separator + "default";
        }
        return defaultDir;
    }

    public static String getTemporaryDir() {
        // Requires rootDir or an earlier cached value; with both null, the File constructor below
        // receives null and throws.
        if(temporaryDir == null && rootDir != null) {
            temporaryDir = rootDir + File.separator + "temporary";
        }
        File tmpDir = new File(temporaryDir);
        // The folder and its .nomedia marker are made only when the folder is missing; mkdir
        // creates just the last level, so the root folder must already exist.
        if(!tmpDir.exists()) {
            tmpDir.mkdir();
            createNoMediaFile(tmpDir);
        }
        return temporaryDir;
    }

    private static String getBaseDir() {
        return getDefaultDir();
    }

    private static String getProfilesDir() {
        // Called by both profile media getters; the profiles level gets its own .nomedia marker
        // when it is first created.
        String dir = getProfileDir() + "/profiles" + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    public static void onStartCompat() {
        // initialize registers lifecycle callbacks only from API 14, so before that these calls
        // are the only route to updateForeground; on newer platforms they do nothing. onStart
        // passes false, meaning the app is coming to the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            updateForeground(false);
        }
    }

    public static void onStopCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The argument true means the app is moving to the background.
            updateForeground(true);
        }
    }

    public static boolean isForeground() {
        return foreground.get();
    }

    /**
     * toBackground true clears the foreground flag and false sets it. The flag changes even when no user is logged in. The other steps run only for a
     * logged-in user; a login in the foreground runs them then (AccountManager2.clearCaches).
     */
    static void updateForeground(boolean toBackground) {
        if (toBackground) {
            foreground.set(false);
            if (SdkSettings.getInstance().isUserLoggedIn()) {
                Context context = ZalteriaSdk.getContext();
                ZalteriaSdk.getTelephony().release(context);
                // The XMPP stop alarm fires 300000 ms, five minutes, after the app leaves the
                // foreground, unless a return to the foreground cancels it first.
                AlarmScheduler.scheduleStopXmpp(context, 300000L);
            }
        } else {
            foreground.set(true);
            if (SdkSettings.getInstance().isUserLoggedIn()) {
                Context context = ZalteriaSdk.getContext();
                ZalteriaSdk.getTelephony().initialize(context);
                ContactSyncManager.getInstance().syncNow();
                GcmRegistrar.getInstance().checkRegistration();
                // Removes the stop alarm set when the app last went to the background, so a return
                // within five minutes prevents that stop.
                AlarmScheduler.cancelStopXmpp(context);
                ZalteriaServiceController.sendPing(context);
            }
        }
    }

    public static void initialize(final Context context, String appId, String userId, String password, boolean enableTptGcm) {
        // appId is stored as given, possibly null; getAppId maps null to "".
        AppStorage.appId = appId;
        tptEnabled = enableTptGcm;
        // A provider set earlier through setPushProvider wins; otherwise the TPT flag picks the
        // name.
        if(pushProvider == null) {
            pushProvider = enableTptGcm? "TPT-GCM" : "FCM-GCM";
        }
        // Every initialize call starts a new session and replaces the previous start time.
        sessionStartTime = System.currentTimeMillis();

        // save first time when sdk is initialized
        if(TextUtils.isEmpty(SdkSettings.getInstance().getString("first_install_time_key"))) {
           // getFirstInstallTime parses this string back with Long.parseLong.
           SdkSettings.getInstance().putString("first_install_time_key", String.valueOf(sessionStartTime));
        }

        DebugLog.flush();
        // This step is skipped while rootDir is null, but getTemporaryDir below throws in that
        // case, so setRootDir must run before initialize.
        final String defaultDir = getDefaultDir();
        if(defaultDir != null && defaultDir.length() > 0) {
            File f = new File(defaultDir);
            if(!f.isDirectory()) {
                // A failed mkdirs is ignored; the later directory getters call mkdirs again for
                // their own paths.
                if(!f.mkdirs()) {
                }
            }
        }
        final String tempDir = getTemporaryDir();
        if(tempDir != null && tempDir.length() > 0) {
            File f = new File(tempDir);
            // getTemporaryDir has normally created the folder already, so this branch runs only if
            // its mkdir failed.
            if(!f.isDirectory()) {
                if(!f.mkdirs()) {
                }
            }
        }

        SdkSettings.setEnabled(tptEnabled);
        RestClient.configure(appId, userId, password, enableTptGcm);
        DatabaseManager2.initialize(context);
        // When no user is logged in, a logout clears any leftovers on its
        // own thread. Otherwise the connector is shut down and the SDK service is started.
        if(AccountManager2.getInstance().isLoggedOut()) {
            final Runnable logoutRun = new Runnable() {
                public void run() {
                    AccountManager2.getInstance().performLogout((Callbacks.VoidCallback) null);
                }
            };
            // logout runs off the main thread
            new Thread(logoutRun, "log out").start();
        } else {
            Connector.getInstance().disconnect(true);
            StorageInitializer.init();
        }

        // Runs in both branches, without waiting for the logout thread to finish.
        AccountManager2.getInstance().autoLogin();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and later the context passed in must be the Application object itself; an
            // Activity context makes this cast throw ClassCastException.
            Application a = (Application) context;

            a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Example: starting a second activity raises the count from 1 to 2 before the
                    // first one stops, so nothing changes; only a step from 0 to 1 reports
                    // foreground.
                    activityCount++;
                    if (activityCount == 1) {
                        updateForeground(false);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activityCount--;
                    // When the last started activity stops, the count returns to 0 and the app
                    // counts as background.
                    if (activityCount == 0) {
                        updateForeground(true);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }

    }
    public static void setGcmSenderId(String gcmSenderId) {
        AppStorage.gcmSenderId = gcmSenderId;
    }

    /**
     * Example: "+46701" gives phoneNumber "46701" and phoneNumberWithPlus "+46701". A null or
     * empty number leaves the stored number and flag unchanged. supportNameResId is always
     * overwritten.
     */
    public static void setPhoneNumber(String number, int supportNameResId) {
        if(!TextUtils.isEmpty(number)) {
            if(number.startsWith("+")) {
                AppStorage.phoneNumber = number.substring(1);
                AppStorage.phoneNumberWithPlus = number;
            } else {
                AppStorage.phoneNumber = number;
                AppStorage.phoneNumberWithPlus = "+" + number;
            }
            AppStorage.phoneNumberSet = true;
        }
        AppStorage.supportNameResId = supportNameResId;
    }

    private static void ensureDir(final String dir, boolean shouldSkipNoMedia) {
        File f = new File(dir);
        if(!f.exists()) {
            // The marker is added only when this call creates the folder, and the mkdirs result is
            // not checked, so the caller still gets the path if creation fails.
            f.mkdirs();
            if(shouldSkipNoMedia) {
                createNoMediaFile(f);
            }
        }
    }

    /**
     * Returns false both when the marker already exists and when creating it fails; the callers in
     * this class ignore the result.
     */
    private static boolean createNoMediaFile(final File folder) {
        boolean created = true;
        File noMedia = new File(folder, ".nomedia");
        if(!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                created = false;
            }
        } else {
            created = false;
        }
        return created;
    }

    public static String getAppId() {
        return appId != null? appId : "";
    }

    public static String getGcmSenderId() {
        return gcmSenderId;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void setRootDir(String rootDir) {
        // Only the first non-null value is kept and later calls are ignored, so the cached default
        // and temporary paths stay consistent with rootDir.
        if(AppStorage.rootDir == null) {
            AppStorage.rootDir = rootDir;
        }
    }

    public static void setSecondaryRootDir(String secondaryRootDir) {
        if(AppStorage.secondaryRootDir == null) {
            AppStorage.secondaryRootDir = secondaryRootDir;
        }
    }

    public static long getFirstInstallTime() {
        String installTime = SdkSettings.getInstance().getString("first_install_time_key");
        // Falls back to the current time when no install time is stored; a stored non-numeric
        // string would throw NumberFormatException.
        return TextUtils.isEmpty(installTime)? System.currentTimeMillis() : Long.parseLong(installTime);
    }

    public static String getSecondaryRootDir() {
        return secondaryRootDir;
    }

    protected static String getCompressDir() {
        String dir = getBaseDir() + File.separator + "compress" + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    private static final String THUMBNAIL_DIR_NAME = "thumbnail";

    protected static String getThumbnailDir() {
        String dir = getBaseDir() + File.separator + THUMBNAIL_DIR_NAME + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getImagesDir() {
        // Images and videos follow their own skip flags, so with imagesSkipNoMedia true the folder
        // gets no .nomedia marker and media scanners may index it.
        String folderName = imagesFolderName != null? imagesFolderName : "images";
        String dir = getBaseDir() + File.separator + folderName + File.separator;
        File f = new File(dir);
        if(!f.exists()) {
            f.mkdirs();
            if(!imagesSkipNoMedia) {
                createNoMediaFile(f);
            }
        }
        return dir;
    }

    protected static String getVCardDir() {
        String dir = getBaseDir() + File.separator + "VCard" + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getAudiosDir() {
        String dir = getBaseDir() + File.separator + "audios" + File.separator;
        ensureDir(dir, true);
        return dir;
    }


    protected static String getVideosDir() {
        String folderName = videosFolderName != null? videosFolderName : "videos";
        String dir = getBaseDir() + File.separator + folderName + File.separator;
        File f = new File(dir);
        if(!f.exists()) {
            f.mkdirs();
            if(!videosSkipNoMedia) {
                createNoMediaFile(f);
            }
        }
        return dir;
    }

    protected static String getAvatarDir() {
        String folderName = avatarFolderName != null? avatarFolderName : "avatar";
        // Built from getDefaultDir directly, which is the same path that getBaseDir returns.
        String dir = getDefaultDir() + File.separator + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    public static String getAvatarImagesDir() {
        String dir = getAvatarDir() + "images" + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    public static String getAvatarThumbnailDir() {
        String dir = getAvatarDir() + THUMBNAIL_DIR_NAME + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getProfileDir() {
        // Example: with profileFolderName null and rootDir "/r", this gives "/r/default/profile/".
        String folderName = profileFolderName != null? profileFolderName : "profile";
        String dir = getDefaultDir() + File.separator + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    public static String getProfileImagesDir() {
        String folderName = mediaFolderName != null? mediaFolderName : "images";
        final String dir = getProfilesDir() + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    public static String getProfileThumbnailDir() {
        String folderName = mediaFolderName != null? mediaFolderName : THUMBNAIL_DIR_NAME;
        String dir = getProfilesDir() + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getProfileVoiceMailDir() {
        String folderName = voiceMailFolderName != null? voiceMailFolderName : "profile_voice_mail";
        String dir = getProfileDir() + File.separator + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getVoiceMailDir() {
        String folderName = voiceMailFolderName != null? voiceMailFolderName : "voice_mail";
        String dir = getProfileDir() + File.separator + folderName + File.separator;
        ensureDir(dir, true);
        return dir;
    }

    protected static String getUniversalDir() {
        String dir = getBaseDir() + File.separator + "universal" + File.separator;
        File f = new File(dir);
        if(!f.exists()) {
            f.mkdirs();
            // Unlike the images and videos folders, this folder always gets a .nomedia marker when
            // it is first created.
            createNoMediaFile(f);
        }
        return dir;
    }

    /**
     * The file the native XMPP engine keeps its message checksums in; Connector hands it to
     * startIMServiceEx. It lives in the default dir, which is created here when missing.
     */
    public static String getMd5FilePath() {
        String dir = getBaseDir() + File.separator;
        ensureDir(dir, true);
        return dir + "im_md5.dat";
    }

    public static int getRingtoneResId() {
        return ringtoneResId;
    }

    public static void setRingtoneResId(int ringtoneResId) {
        AppStorage.ringtoneResId = ringtoneResId;
    }

    public static String getPushProvider() {
        return pushProvider;
    }

    public static void setPushProvider(String pushProvider) {
        AppStorage.pushProvider = pushProvider;
    }

    /**
     * Example: after setPhoneNumber("46701", id), both "46701" and "+46701" match; before any
     * number is set, both stored values are null and nothing matches.
     */
    public static boolean isCurrentPhoneNumber(final String number) {
        if(TextUtils.isEmpty(number)) {
            return false;
        } else if(number.startsWith("+")) {
            return number.equals(phoneNumberWithPlus);
        } else {
            return number.equals(AppStorage.phoneNumber);
        }
    }

    /**
     * Reads the raw resource stream line by line; returns an empty string on read errors.
     */
    public static String readThirdPartyNotices() {
        String result = "";
        BufferedReader reader = null;
        try {
            InputStream stream = RawResources.getNoticesStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            // The initial capacity of 49152 chars only sizes the buffer, and longer text still
            // grows it. Each line gets a "\n", so the result ends with a newline.
            StringBuffer buffer = new StringBuffer(49152);
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    // Returning here still runs the finally block, which closes the reader.
                    return buffer.toString();
                }
                buffer.append(line);
                buffer.append("\n");
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

}
