/*
 * Each test collects the event type of every broadcast its receiver gets, having registered that
 * receiver through the SDK's telephony interface. It then drives TelephonyManager2 and waits until
 * the expected type shows up in that list. The SDK's service requests are carried out only when
 * SdkTestEnv.runServiceCommands is called, so in the online test each call step is followed by it.
 */
package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKTelephony.TelephonyEventType;
import com.zalteria.sdk.android.ZalteriaSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Calls through TelephonyManager2, seen through the broadcasts the app listens to. */
public class TelephonyManager2Test extends AppProcess {

    /**
     * The receiver writes to this list while the waiting condition and the assertions read it; the
     * synchronized wrapper makes each add, contains and indexOf atomic.
     */
    private final List<TelephonyEventType> events = Collections.synchronizedList(new ArrayList<TelephonyEventType>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(TelephonyIntents.getEventType(intent));
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZalteriaSdk.getTelephony().registerReceiver(context, receiver);
    }

    @After
    public void tearDown() {
        // Removes the receiver, so it stops adding events once the test is over.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void waitForEvent(final TelephonyEventType type) throws Exception {
        waitFor(type.name(), new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(type);
            }
        });
    }

    @Test
    public void dialReachesInCallAndHangsUp() throws Exception {
        SdkTestEnv.ensureOnline();
        TelephonyManager2 telephony = TelephonyManager2.getInstance();
        telephony.dial("+46812345678", false, null);
        // Handles the service start that the dial queued; without this call the request stays
        // queued and unhandled.
        SdkTestEnv.runServiceCommands();
        waitForEvent(TelephonyEventType.InCall);
        // indexOf finds the first occurrence, so StartRinging must have been broadcast at least
        // once and before the first InCall.
        assertTrue(events.indexOf(TelephonyEventType.StartRinging) >= 0);
        assertTrue(events.indexOf(TelephonyEventType.StartRinging) < events.indexOf(TelephonyEventType.InCall));

        telephony.hangUp();
        SdkTestEnv.runServiceCommands();
        waitForEvent(TelephonyEventType.CallEnded);
    }

    @Test
    public void dialWithoutMicrophoneIsOnlyReported() throws Exception {
        // No user is registered or online here, and with RECORD_AUDIO denied the dial is expected
        // only to report NoMicroPhoneAccess.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TelephonyManager2.getInstance().dial("+46812345678", false, null);
        waitForEvent(TelephonyEventType.NoMicroPhoneAccess);
        // Exactly one event arrived, and no service start request was queued, so the dial started
        // no service.
        assertEquals(1, events.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
