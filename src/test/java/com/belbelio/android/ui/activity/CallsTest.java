/*
 * Drives the app's call flows under Robolectric with the SDK: the keypad, the call screen,
 * incoming and missed calls and the notifications they post. Each test collects the SDK's
 * telephony event types through a broadcast receiver into a list, makes the far end act by sending
 * simulation commands to the native SIP stack, and then polls with waitFor, running the SDK's
 * pending service commands on each poll so that queued work can produce events. Event counts are
 * cumulative within a test, so a second call is recognised by a count of 2. The receiver is
 * unregistered after every test.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.ui.fragments.MessagesExFragment;
import com.belbelio.android.ui.fragments.RecentCallListFragment;
import com.belbelio.ui.AppProcess;
import com.callator.android.R;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKTelephony.TelephonyEventType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.contacts.ContactIdCache;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.app.SipEventApp;

/** Calls from the keypad and the call screen, the SDK's missed calls and the notifications' taps. */
public class CallsTest extends AppProcess {

    /**
     * Synchronized because the receiver adds to it while waitFor's condition counts it; each test
     * instance starts with an empty list.
     */
    private final List<TelephonyEventType> events = Collections.synchronizedList(new ArrayList<TelephonyEventType>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the event type is kept, not which call it belongs to, so tests tell calls apart
            // by how many times a type has arrived.
            events.add(TelephonyIntents.getEventType(intent));
        }
    };

    @After
    public void tearDown() {
        // Runs after every test, also after those that never register the receiver, such as the
        // keypad test; LocalBroadcastManager ignores a receiver it does not hold.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /** A logged-in user whose calls are followed through the SDK's telephony events. */
    private void online() throws Exception {
        SdkTestEnv.ensureOnline();
        // The receiver is registered only after the SDK is online, so events from before this
        // point are not counted.
        ZalteriaSdk.getTelephony().registerReceiver(RuntimeEnvironment.getApplication(), receiver);
    }

    /**
     * Passes once at least count events of this type have arrived since the test began, e.g.
     * StartRinging with count 2 after a redial; the type's name labels the wait.
     */
    private void waitForEvent(TelephonyEventType type, int count) throws Exception {
        waitFor(type.name(), () -> {
            // Pending service commands run before each check, so the events they lead to can be
            // broadcast between polls.
            SdkTestEnv.runServiceCommands();
            return Collections.frequency(events, type) >= count;
        });
    }

    /** What the far end or the network does, through the native stack's simulation commands. */
    private static void network(String command, String... params) throws Exception {
        Message msg = new Message("KEYSIP", command, "0");
        // Params are read as name and value pairs: network("X", "CODE", "486") adds the single
        // param CODE with value 486, so the count must be even or params[i + 1] runs past the end.
        for (int i = 0; i < params.length; i += 2) {
            msg.addParam(new MessageParam(params[i], params[i + 1]));
        }
        new SipEventApp().sendCommand(msg);
    }

    /** The call screen as AppUtils.startCall opens it. */
    private static CallInScreenActivity call(String number, boolean pstn) {
        // The pstn flag goes into the outgoing-call bundle unchanged; the redial and missed-call
        // tests pass true, the free-call test false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInScreenActivity.class)
                .putExtras(InCallFragment.getOutGoingCallBundle(number, null, pstn));
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(CallInScreenActivity.class, intent).setup().get();
    }

    /** A touch on a keypad key, held for ms. */
    private static void press(View key, long ms) {
        // Both events sit at the key's point 0,0 with event times 0, so only how far the main
        // looper is advanced between them tells a hold from a tap.
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs tasks posted on the main looper that fall due within ms, such as a long-press
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void dialledPlusNumberKeepsItsPlusAndGetsItsPrice() throws Exception {
        SdkTestEnv.register();
        // the user allows the calls the keypad asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        // Takes the flat position of group 1's header and uses it as the drawer's child index to
        // click it.
        drawer.getChildAt(drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Indexed by digit, so keys[digit - '0'] picks the button: '4' gives index 4,
        // R.id.btnFour.
        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
                R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        // A 600 ms hold on zero, which by the final assertion must put a plus in front of the 13
        // digits tapped after it.
        press(main.findViewById(R.id.btnZero), 600);
        for (char digit : "4915112345678".toCharArray()) {
            press(main.findViewById(keys[digit - '0']), 0);
        }
        TextView price = (TextView) main.findViewById(R.id.tvAmountPerCall);
        // The call button is pressed only once a per-call price is shown for the typed number.
        waitFor("price", () -> price.length() > 0);

        press(main.findViewById(R.id.dialpad_keyboard_voip_call_imv), 0);
        // The started activity's mPhoneNumber extra must be the plus followed by exactly the typed
        // digits.
        assertEquals("+4915112345678", shadowOf(main).getNextStartedActivity().getStringExtra("mPhoneNumber"));
    }

    @Test
    public void redialAfterABusyEndPlacesASecondCall() throws Exception {
        online();
        CallInScreenActivity screen = call("+46812345678", true);
        waitForEvent(TelephonyEventType.StartRinging, 1);
        // The far end rejects with SIP code 486, Busy Here, which ends the first call.
        network("CALL_SIMULATE_REMOTE_HANGUP", "CODE", "486");
        waitForEvent(TelephonyEventType.CallEnded, 1);

        // On the ended call's screen the answer-call layout is clicked again; a second
        // StartRinging shows that it placed a new call.
        screen.findViewById(R.id.incall_screen_answerCall_layout).performClick();
        waitForEvent(TelephonyEventType.StartRinging, 2);
        network("CALL_SIMULATE_REMOTE_HANGUP", "CODE", "486");
        waitForEvent(TelephonyEventType.CallEnded, 2);
        // each call is in recents
        waitFor("two recents", () -> ZalteriaSdk.getCallLogService().getCursor(-1).getCount() == 2);
    }

    @Test
    public void incomingCallAfterHomeAndBackIsAnswered() throws Exception {
        SdkTestEnv.register();
        // Registered by hand after register() rather than through online(), since this test waits
        // for the IM connection itself.
        ZalteriaSdk.getTelephony().registerReceiver(RuntimeEnvironment.getApplication(), receiver);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("IM connected", () -> {
            SdkTestEnv.runServiceCommands();
            return ZalteriaSdk.getChatManager().isIMConnected();
        });
        // Home stops the SIP stack, coming back starts it again
        main.pause().stop();
        // Runs what the stop queued before the restart, and what the resume queued after it, so
        // the stack is running again before the incoming call is simulated.
        SdkTestEnv.runServiceCommands();
        main.restart().resume();
        SdkTestEnv.runServiceCommands();
        network("CALL_SIMULATE_INCOMING", "URI", "sip:+46701112233@voca");
        // the user allows what answering asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        // A one-element array lets the lambda keep the intent it polled; each
        // getNextStartedActivity call takes one intent off the queue, so intents for other
        // activities are dropped until the call screen's arrives.
        Intent[] opened = new Intent[1];
        waitFor("the call screen", () -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(CallInScreenActivity.class.getName()));
        // A fresh call screen built from that intent, whose answer control accepts the call;
        // InCall confirms it.
        Robolectric.buildActivity(CallInScreenActivity.class, opened[0]).setup().get()
                .findViewById(R.id.incall_screen_answerCall_layout).performClick();
        waitForEvent(TelephonyEventType.InCall, 1);
    }

    /**
     * True when any receiver registered on the application filters ACTION_HEADSET_PLUG, the sign
     * the tests use that ringing is active.
     */
    private static boolean headsetReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)) {
                return true;
            }
        }
        return false;
    }

    /** An incoming call the caller gives up on leaves no receiver of its ringing behind. */
    @Test
    public void endedIncomingCallLeavesNoHeadsetReceiver() throws Exception {
        online();
        // the native stack is one per process: a call an earlier test left up ends first
        network("CALL_SIMULATE_REMOTE_HANGUP");
        network("CALL_SIMULATE_INCOMING", "URI", "sip:+46701112233@voca");
        // ringing listens for headset plugs
        waitFor("ringing", () -> {
            SdkTestEnv.runServiceCommands();
            return headsetReceiverRegistered();
        });
        // The caller gives up before the call is answered; the receiver's release is polled for
        // after CallEnded, since it may come later than the event.
        network("CALL_SIMULATE_REMOTE_HANGUP");
        waitForEvent(TelephonyEventType.CallEnded, 1);
        waitFor("the headset receiver released", () -> !headsetReceiverRegistered());
    }

    /**
     * Read through the shadow of the application's NotificationManager; null when nothing is
     * posted under this id.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** What tapping the app's notification with this id starts. */
    private static Intent tapped(int id) {
        // Needs a notification posted under this id; returns the intent saved in its content
        // PendingIntent.
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void sdkMissedCallIsNotifiedAndEachNotificationOpensItsScreen() throws Exception {
        online();
        // A message notification for an unread group with id -1 and count 2; by the last assertion
        // its tap is the one under id 31.
        ContactGroup unread = new ContactGroup();
        unread.setId(-1);
        unread.setCount(2);
        NotificationHelper.getInstance().showMessageNotification(unread);
        // a call comes in during another call: the stack turns it away, and the SDK reports it missed
        call("+46812345678", true);
        // The outgoing call must be ringing before the incoming one is simulated, so the second
        // call arrives during the first.
        waitForEvent(TelephonyEventType.StartRinging, 1);
        network("CALL_SIMULATE_INCOMING", "URI", "sip:+46701112233@voca");
        // Id 32 is the notification that the missed call posts.
        waitFor("missed-call notification", () -> notification(32) != null);
        network("CALL_SIMULATE_REMOTE_HANGUP");
        waitForEvent(TelephonyEventType.CallEnded, 1);

        // Building MainActivity from the tapped intent follows the notification's tap as a fresh
        // launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped(32)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen(main) instanceof RecentCallListFragment);
        // a finger on the missed call calls it back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ListView calls = (ListView) screen(main).getView().findViewById(R.id.recentcall_listView);
        waitFor("the missed call listed", () -> calls.getChildCount() > 0);
        View row = calls.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // A down and an up at the row's centre, in screen coordinates from getLocationOnScreen, go
        // through the window's decor view, so the list's own touch handling decides what the tap
        // does.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.get().getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent callBack = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CallInScreenActivity.class.getName(), callBack.getComponent().getClassName());
        // The call back dials the caller's number from the simulated URI, sip:+46701112233@voca.
        assertEquals("+46701112233", callBack.getStringExtra("mPhoneNumber"));
        // The second notification's tap is delivered as a new intent to the running activity,
        // which must switch to the messages screen.
        main.newIntent(tapped(31));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen(main) instanceof MessagesExFragment);
    }

    private static Fragment screen(ActivityController<MainActivity> main) {
        // The fragment in fragment_container, which tells what screen MainActivity shows.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void declinedFreeCallOpensTheFreeCallFailDialog() throws Exception {
        online();
        // the number is a user's: the address book sync stored it
        ConnectionStore.getInstance().saveConnectionWithImage(7, 0, "46709876543", 0, 0, null);
        // Reloaded so that the cache sees the connection saved just above before the call is
        // placed.
        ContactIdCache.reload();
        CallInScreenActivity screen = call("+46709876543", false);
        waitForEvent(TelephonyEventType.StartRinging, 1);
        // The far end answers 404, SIP's Not Found; after CallEnded the call screen's next started
        // activity must be the free-call failure dialog.
        network("CALL_SIMULATE_REMOTE_HANGUP", "CODE", "404");
        waitForEvent(TelephonyEventType.CallEnded, 1);
        assertEquals(FreeCallFailDialogActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
