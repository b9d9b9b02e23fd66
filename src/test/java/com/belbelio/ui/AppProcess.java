package com.belbelio.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ProgressHelper;
import com.callator.android.IM.ConversationStore;
import com.callator.android.ads.AdConfig;
import com.callator.android.chat.ChatManager;
import com.callator.android.data.AppInitializer;
import com.callator.android.util.Preferences;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.zalteria.sdk.android.SdkManager;
import com.zalteria.sdk.android.internal.api.AccountService;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.main.AccountManager2;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.contacts.ContactIdCache;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;
import com.zalteria.sdk.android.internal.main.push.GcmRegistrar;
import com.zalteria.sdk.android.internal.main.push.SyncThrottler;
import com.zalteria.sdk.android.internal.profile.ProfileDatabase;
import com.zalteria.sdk.android.internal.service.NetworkMonitor;
import com.zalteria.sdk.android.internal.storage.DbAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import restserver.RestApiServer;

/**
 * What every test runs in: the app as Android starts it. Robolectric creates the manifest's
 * application, VocaApp, for each test, and VocaApp starts the SDK; the REST API stand-in is up
 * before the first start. Each test is one run of the app's process on a fresh install: when it
 * ends, the process ends, and what that clears is cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppProcess {

    /** The REST API stand-in; it sets the base URL the SDK reads when it starts. */
    public static RestApiServer server;
    /** An exception no thread caught: on Android it ends the process, here it fails the test. */
    private static volatile Throwable crash;
    /** The threads that ran before this run of the app. */
    private Set<Thread> before;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = RestApiServer.start();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                    crash = crash == null ? e : crash;
                }
            });
        }
    }

    /**
     * The user granted what the app asks for; every device has an ANDROID_ID, Robolectric's starts
     * without, and Android phones have Google Play services.
     */
    @Before
    public void deviceSetUp() throws Exception {
        before = Thread.getAllStackTraces().keySet();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c0ffee0d00d");
        // a device with Google Play services and the Play Store, both signed with Google's key (the
        // first certificate play-services-basement accepts)
        Object googleKey = ((Object[]) ReflectionHelpers.getStaticField(
                Class.forName("com.google.android.gms.common.zzh"), "zzx"))[0];
        Signature google = new Signature(ReflectionHelpers.<byte[]>callInstanceMethod(googleKey, "getBytes"));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.signatures = new Signature[] {google};
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Google Play services makes a new install's Instance ID token and tells the app's Instance ID
        // listeners to fetch it
        Intent refresh = new Intent(InstanceIDListenerService.ACTION).setPackage(app.getPackageName());
        for (ResolveInfo listener : app.getPackageManager().queryIntentServices(refresh, 0)) {
            app.startService(new Intent(refresh).setClassName(app, listener.serviceInfo.name));
        }
        // the start logs out what a run without a logged-in user finds left, on a thread of its own
        waitForThreads("log out");
    }

    /** Waits until cond holds, running the main looper and the services the app starts meanwhile. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            SdkTestEnv.runServiceCommands();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForThreads(final String name) throws Exception {
        waitFor("thread " + name, new Callable<Boolean>() {
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (name.equals(t.getName()) && t.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @After
    public void processEnds() throws InterruptedException {
        // The end of a process stops its threads; here the work they still do would reach into the
        // next run, so it may finish first (threads that keep running are left after a while).
        long end = System.currentTimeMillis() + 1500;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t != Thread.currentThread()) {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        Throwable thrown = crash;
        crash = null;
        ReflectionHelpers.setStaticField(SdkManager.class, "started", false);
        // the SDK's count of started activities, kept by the lifecycle hooks of the ended run
        ReflectionHelpers.setStaticField(AppStorage.class, "activityCount", 0);
        ReflectionHelpers.<AtomicBoolean>getStaticField(AppStorage.class, "foreground").set(false);
        for (String folder : new String[] {"rootDir", "secondaryRootDir", "defaultDir", "temporaryDir"}) {
            ReflectionHelpers.setStaticField(AppStorage.class, folder, null);
        }
        // singletons bound to the ended run's application and storage: the next run reads its own
        // (a fresh install, as Robolectric gives each test)
        ReflectionHelpers.setStaticField(SdkSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountManager2.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "isReady", false);
        // the app's call screen settings (last number, title) and the progress dialog it held
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(ProgressHelper.class, "progressDialog", null);
        // the telephony listener, network watch, contacts observer, push registration and token
        // the ended run had registered or made
        ReflectionHelpers.setStaticField(CallManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "instance", null);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(ContactSyncManager.class, "INSTANCE"), "observer", null);
        ReflectionHelpers.setStaticField(SyncThrottler.class, "lastSyncTime", 0L);
        ReflectionHelpers.setStaticField(SyncThrottler.class, "syncing", false);
        ReflectionHelpers.setField(GcmRegistrar.getInstance(), "lastRegistrationTime", 0L);
        ReflectionHelpers.setStaticField(InstanceID.class, "instance", null);
        // the SDK's databases of the ended run's install and what its memory held of them
        ReflectionHelpers.setStaticField(DatabaseManager2.class, "instance", null);
        ReflectionHelpers.setStaticField(ChatDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ProfileDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AccountService.class, "priceCache", new HashMap<Object, Object>());
        ReflectionHelpers.setStaticField(ContactIdCache.class, "contactIds", new HashSet<Long>());
        ReflectionHelpers.setStaticField(ContactIdCache.class, "numbers", new HashSet<String>());
        ReflectionHelpers.setStaticField(ContactIdCache.class, "loaded", false);
        // the old version's: its connection to that database, call log, ad settings and chat store
        ReflectionHelpers.setStaticField(Preferences.class, "database", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "instance", null);
        ReflectionHelpers.setStaticField(AdConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(ConversationStore.class, "instance", null);
        ReflectionHelpers.setStaticField(ConversationStore.class, "helper", null);
        ReflectionHelpers.setStaticField(ChatManager.class, "instance", null);
        if (thrown != null) {
            throw new AssertionError("the app crashed on a thread of its own", thrown);
        }
    }
}
