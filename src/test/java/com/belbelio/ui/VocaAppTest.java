package com.belbelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.text.TextUtils;

import com.callator.android.R;
import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.CallLogEntry.CallDirection;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import restserver.RestApiServer;

/** The application's start: the SDK set up and started, a stored account's login, a server out of reach. */
public class VocaAppTest extends AppProcess {

    /** The process ends and Android starts the app again on the same install. */
    private void restart() throws InterruptedException {
        processEnds();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** A registered user with a missed call on the server that the app has not fetched yet. */
    private static String userWithNewMissedCall() throws Exception {
        String number = SdkTestEnv.register();
        // the login's own fetch of missed calls has to be done first: it marks what it fetched
        waitFor("first fetch of missed calls", new Callable<Boolean>() {
            public Boolean call() {
                return !TextUtils.isEmpty(SdkSettings.getInstance().getString("MISSED_CALL_LASTMODIFIED"));
            }
        });
        waitForThreads("Get missed calls");
        String caller = SdkTestEnv.newNumber();
        server.addMissedCall(number, caller);
        return caller;
    }

    private static boolean missedCallFrom(String number) {
        for (CallLogEntry e : ZalteriaSdk.getCallLogService().getAll()) {
            if (number.equals(e.getNumber()) && e.getDirection() == CallDirection.MISSED) {
                return true;
            }
        }
        return false;
    }

    /** The app starts again; the login fetches what the server kept for the user. */
    private void restartFetches(final String caller) throws Exception {
        restart();
        waitFor("missed call", new Callable<Boolean>() {
            public Boolean call() {
                return missedCallFrom(caller);
            }
        });
        // the login resets the IM link when it is done, then the profile sync it starts does
        waitForThreads("BG_login");
        waitForThreads("update_profile");
    }

    @Test
    public void startSetsTheFoldersThenStartsTheSdk() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(new File(app.getFilesDir(), "voca").getPath(), AppStorage.getRootDir());
        assertTrue("start made its folders", new File(AppStorage.getDefaultDir()).isDirectory());
        try {
            ZalteriaSdk.setStorageFolder(app.getCacheDir().getPath());
            fail("the SDK is started: its folders are fixed");
        } catch (RuntimeException expected) {
        }
        // the support number's chats carry the app's support name
        assertEquals(app.getString(R.string.support_vendor_participant_name),
                MessageStore.createPeer("+4692275").getNickname());
    }

    @Test
    public void storedAccountLogsInAtStartAndImConnects() throws Exception {
        restartFetches(userWithNewMissedCall());
        SdkTestEnv.connectIm();
    }

    /** On a phone set to Persian, the fetch marker is still one the server reads. */
    @Test
    @Config(qualifiers = "fa")
    public void missedCallsAreFetchedOnAPhoneInPersian() throws Exception {
        restartFetches(userWithNewMissedCall());
    }

    @Test
    public void unreachableServerLeavesTheAppRunning() throws Exception {
        String caller = userWithNewMissedCall();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(RestApiServer.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            restart();
            waitForThreads("BG_login");
        } finally {
            System.setProperty(RestApiServer.URL_PROPERTY, server.getUrl());
        }
        // the failed login is not reported: the account stays, nothing was fetched
        assertTrue(SdkSettings.getInstance().isUserLoggedIn());
        assertFalse(missedCallFrom(caller));
        SdkTestEnv.connectIm();
    }
}
