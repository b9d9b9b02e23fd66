/*
 * Drives the app's activities inside Robolectric against the SDK and the REST server held by the
 * AppProcess base, checking registration, calls, chat, contacts, country choice and premium
 * packages from the screen down to stored data. Many tests start from oldUser, which copies the
 * SDK's online account into the app's Preferences so screens that read only Preferences see a
 * logged-in user; others start from codeScreen, which walks the registration screen to the code
 * screen. A screen that an activity starts is taken from its shadow's started-activity queue and
 * built by hand, and results go back through receiveResult. Background work is awaited with
 * waitFor polls, many of which run SdkTestEnv.runServiceCommands on each round so that queued
 * service work moves on. The two ContentProvider subclasses serve as the device address book when
 * a test registers one under the contacts authority.
 */
package com.callator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.ui.AppProcess;
import com.callator.android.IM.ChatMessage;
import com.callator.android.IM.Conversation;
import com.callator.android.IM.MessageActivity;
import com.callator.android.IM.UserInfoActivity;
import com.callator.android.chat.ChatManager;
import com.callator.android.data.AppInitializer;
import com.callator.android.model.Country;
import com.callator.android.model.RecentCall;
import com.callator.android.service.SipService;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.Preferences;
import com.callator.android.widget.wheel.WheelView;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKTelephony.TelephonyEventType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;
import se.nordevo.keysip.app.SipEventApp;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The old version's jobs through its own screens, on the SDK: registration, a call and a chat
 * message.
 */
public class OldVersionTest extends AppProcess {

    /**
     * The Robolectric application; JUnit makes a new instance for each test, so both fields are
     * set up again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own settings store; tests write the account into it and assert on what the screens
     * stored there.
     */
    private final Preferences preferences = new Preferences(app);

    /** A user registered and online, kept in the old settings as the old code screen keeps it. */
    private String oldUser() throws Exception {
        // Must come first: the username and country copied below are read from SdkSettings, which
        // hold them only once the SDK test environment has an online account.
        SdkTestEnv.ensureOnline();
        String username = SdkSettings.getInstance().getUsername();
        preferences.getAccount().setUsername(username);
        // The country read by the screens, including the own-number check in
        // callScreenRefusesOwnNumber.
        preferences.getAccountSettings().setCountryIsoCode(SdkSettings.getInstance().getCountryIso());
        preferences.getUserSession().setLoggedIn(true);
        // Tests keep the username as "me" to look up this account's recents.
        return username;
    }

    /** The registration screen takes a new national number and opens the code screen. */
    private ConfirmVerificationCode codeScreen(String number) throws Exception {
        // Built with no intent, as the launcher would open it.
        final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The screen fills the country from the network; until it reads SE, the national number
        // typed below would be read in another country.
        waitFor("the country of this network", () -> "SE".equals(preferences.getAccountSettings().getCountryIsoCode()));
        ((EditText) registration.findViewById(R.id.mobile_number_value)).setText("0" + number.substring(3));
        // Calls the button's handler directly, with no view.
        registration.onClickProceed(null);
        // Peek leaves the started intent in the queue so the next line can take it.
        waitFor("the code screen", () -> shadowOf(registration).peekNextStartedActivity() != null);
        Intent next = shadowOf(registration).getNextStartedActivity();
        assertEquals(ConfirmVerificationCode.class.getName(), next.getComponent().getClassName());
        // The code screen is built from the very intent the registration screen started, extras
        // included.
        return Robolectric.buildActivity(ConfirmVerificationCode.class, next).setup().get();
    }

    /** The device's address book: Anna, with one mobile number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Row values are placed by position, so each row holds as many values as the
            // projection the app asks for; with no projection the cursor has just an _id column.
            MatrixCursor c = new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            // Contacts answer with Anna under id 7, the id tabParentHostsTheContactsTab clicks;
            // phones answer with one row of id, number, type 2 (ContactsContract's mobile type)
            // and no label.
            if ("contacts".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {7L, "Anna"});
            } else if ("phones".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {1L, "+46701234567", 2, null});
            }
            // Any other URI gets an empty cursor.
            return c;
        }

        /**
         * True lets Robolectric register the provider; the writing methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A national number on the registration screen gets the SMS code; a wrong code is refused and
     * leaves the user logged out, the right one logs in and opens the main screen.
     */
    @Test
    public void registrationScreensRegisterAndLogIn() throws Exception {
        String number = SdkTestEnv.newNumber();
        final ConfirmVerificationCode confirm = codeScreen(number);
        // The code the server sent by SMS for this number.
        String code = server.lastCodeFor(number);
        EditText codeField = confirm.findViewById(R.id.verification_code_editText);
        // A four-digit code that is always different from the right one: the code plus one,
        // wrapping at 10000, so "0420" becomes "0421" and "9999" becomes "0000".
        codeField.setText(String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        // The screen acts on the text alone, with no button; a refusal both clears the field and
        // shows an alert.
        waitFor("the wrong code refused",
                () -> codeField.length() == 0 && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(preferences.getUserSession().isLoggedIn());
        // Nothing was started after the refusal, so the user did not reach the main screen.
        assertNull(shadowOf(confirm).getNextStartedActivity());

        // The same field takes the right code after the refusal.
        codeField.setText(code);
        waitFor("the main screen", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        // The SDK's login goes on after the main screen is started; the settings below are
        // asserted only once it is done.
        SdkTestEnv.waitForLoginWork();
        // The account stores the number without its leading "+".
        assertEquals(number.substring(1), preferences.getAccount().getNumber());
        assertTrue(preferences.getUserSession().isLoggedIn());
        assertTrue(SdkSettings.getInstance().isUserLoggedIn());
    }

    /** A number given with its country code keeps the zero of its national part (Rome: 06). */
    @Test
    public void internationalNumberKeepsItsLeadingZero() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitFor("the country of this network", () -> "SE".equals(preferences.getAccountSettings().getCountryIsoCode()));
        ((EditText) registration.findViewById(R.id.mobile_number_value)).setText("+39 06 6982 1234");
        registration.onClickProceed(null);
        // Checked straight after the click, before the code screen: spaces and the plus are
        // dropped and the 0 of "06" stays, giving 39 + 06 + 69821234.
        assertEquals("390669821234", preferences.getAccount().getPhoneNumber());
        waitFor("the code screen", () -> shadowOf(registration).peekNextStartedActivity() != null);
    }

    /** Android's part of a call: the old SIP service, bound as the call screen binds it. */
    private ServiceController<SipService> sipService() {
        // Created only; the caller destroys it at the end of its test.
        ServiceController<SipService> service = Robolectric.buildService(SipService.class).create();
        // Robolectric hands this binder to any bindService for SipService, so the call screen
        // binds to this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                service.get().onBind(new Intent(app, SipService.class)));
        return service;
    }

    private void waitForConnected(CallProgressActivity screen) throws Exception {
        final TextView status = screen.findViewById(R.id.callStatus);
        // Polled until the status label reads the connected text; each round runs queued service
        // commands so the call moves on.
        waitFor("connected", () -> {
            SdkTestEnv.runServiceCommands();
            return app.getString(R.string.call_state_connected).contentEquals(status.getText());
        });
    }

    /** Five seconds of talk, then the user hangs up and the screen closes. */
    private static void talkAndHangUp(final CallProgressActivity screen) throws Exception {
        // Moves the main looper's clock five seconds on, which is the length the recents must
        // record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.findViewById(R.id.call_end).performClick();
        // The hang-up is done once queued service commands have run and the screen is finishing.
        waitFor("the call ended", () -> {
            SdkTestEnv.runServiceCommands();
            return screen.isFinishing();
        });
    }

    /**
     * The call screen dials through the old SIP service on the SDK, shows the call connected, hangs
     * up and logs the call with its length in the old recents.
     */
    @Test
    public void callScreenConnectsHangsUpAndLogs() throws Exception {
        String me = oldUser();
        ServiceController<SipService> service = sipService();
        String callee = SdkTestEnv.newNumber();
        ActivityController<CallProgressActivity> controller = Robolectric.buildActivity(CallProgressActivity.class,
                CallIntentFactory.createCallIntent(app, callee, 0, false, false)).setup();
        final CallProgressActivity screen = controller.get();
        // The rotation below comes only once the call is connected.
        waitForConnected(screen);
        // the phone turned during the call
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        talkAndHangUp(screen);
        // One recent, for the callee, lasting exactly the five seconds advanced in talkAndHangUp.
        List<RecentCall> recents = AppInitializer.getInstance().getRecents(me);
        assertEquals(1, recents.size());
        assertEquals(callee, recents.get(0).number);
        assertEquals(5, recents.get(0).duration);
        // The screen goes through its teardown before the service it is bound to is destroyed.
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** The far end times out; the free call chosen from the choices that follow is timed and logged. */
    @Test
    public void freeCallRetriedAfterATimeoutIsTimedAndLogged() throws Exception {
        String me = oldUser();
        // Synchronized because the receiver adds to it while waitFor reads it.
        final List<TelephonyEventType> events = Collections.synchronizedList(new ArrayList<TelephonyEventType>());
        // Records the type of each telephony broadcast, so the test can tell when the far end
        // starts ringing.
        ZalteriaSdk.getTelephony().registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(TelephonyIntents.getEventType(intent));
            }
        });
        ServiceController<SipService> service = sipService();
        String callee = SdkTestEnv.newNumber();
        ActivityController<CallProgressActivity> controller = Robolectric.buildActivity(CallProgressActivity.class,
                CallIntentFactory.createCallIntent(app, callee, 0, false, false)).setup();
        final CallProgressActivity screen = controller.get();
        waitFor("ringing", () -> {
            SdkTestEnv.runServiceCommands();
            return events.contains(TelephonyEventType.StartRinging);
        });
        // Sent only after ringing: a command to the SIP layer for a remote hang-up with SIP code
        // 408, Request Timeout.
        Message timeout = new Message("KEYSIP", "CALL_SIMULATE_REMOTE_HANGUP", "0");
        timeout.addParam(new MessageParam("CODE", "408"));
        new SipEventApp().sendCommand(timeout);
        // After the timeout the screen shows a dialog of choices; the poll runs service commands
        // until it is showing.
        waitFor("the choices", () -> {
            SdkTestEnv.runServiceCommands();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Row 0 of the dialog list is taken as the free call.
        choices.performItemClick(null, 0, 0);
        // The same screen connects again for the retried call.
        waitForConnected(screen);
        talkAndHangUp(screen);
        List<RecentCall> recents = AppInitializer.getInstance().getRecents(me);
        // One recent only: the timed-out attempt leaves no entry of its own.
        assertEquals(1, recents.size());
        assertEquals(5, recents.get(0).duration);
        controller.pause().stop().destroy();
        service.destroy();
    }

    /**
     * A message written on the chat screen is stored in the old IM store as sent, and its SDK chat
     * reports it delivered.
     */
    @Test
    public void chatScreenSendsThroughTheSdk() throws Exception {
        oldUser();
        String other = SdkTestEnv.newNumber();
        // Opens a one-to-one conversation; the participant is passed without the number's leading
        // "+".
        Intent open = new Intent(app, MessageActivity.class).setAction("ADD_CONVERSATION")
                .putExtra("ParticipantsCount", 1).putExtra("Participant0", other.substring(1))
                .putExtra("ParticipantName0", "Anna");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, open).setup();
        final MessageActivity screen = controller.get();
        // the screen logs in again as it resumes (on its thread, the SDK's on its own); chat stays up
        waitForThreads("callator login");
        waitForThreads("BG_login");
        SdkTestEnv.runServiceCommands();
        // The conversation the screen opened, taken from the chat manager's store.
        final Conversation conversation = ChatManager.getInstance().getStore()
                .getConversation(ChatManager.getInstance().getCurrentConversation());
        // A negative chat id means the conversation has no SDK chat yet; sending before that would
        // leave the SDK's store without the message.
        waitFor("the SDK chat", () -> conversation.getChatId() >= 0);
        ((EditText) screen.findViewById(R.id.user_message)).setText("  hello ");
        // The send button is enabled by the typed text.
        assertTrue(screen.findViewById(R.id.send).isEnabled());
        screen.findViewById(R.id.send).performClick();
        waitFor("delivered", () -> {
            List<ZKMessage> sdk = MessageStore.getInstance().getMessagesForChat(conversation.getChatId());
            // The SDK's store is null or empty until the send; exactly one message, in the
            // Delivered state, ends the wait.
            return sdk != null && sdk.size() == 1 && sdk.get(0).getState() == ZKMessage.ZKMessageState.Delivered;
        });
        assertEquals("hello", MessageStore.getInstance().getMessagesForChat(conversation.getChatId()).get(0).getBody());
        // the old IM database, as the SDK's migration reads it
        String user = preferences.getAccount().getUsername();
        // The database file is at LegacyMessenger/<user>/<user> on external storage, opened
        // read-only.
        SQLiteDatabase im = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
                "LegacyMessenger/" + user + "/" + user).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Rows of this conversation only, matched on its object id.
        try (Cursor row = im.query("_messages", new String[] {"_body", "_state"}, "_conversation_object_id = ?",
                new String[] {conversation.getId()}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("hello", row.getString(0));
            assertEquals(ChatMessage.STATUS_SENT, row.getInt(1));
            // A second row would mean the message was stored twice.
            assertFalse(row.moveToNext());
        } finally {
            // Closed in finally so a failed assertion does not leave the file open.
            im.close();
        }
        controller.pause().stop().destroy();
    }

    /** A group's new name, typed and confirmed with the on-screen keyboard's Done, becomes its title. */
    @Test
    public void groupRenamedWithTheKeyboardsDoneKeepsItsName() throws Exception {
        oldUser();
        // Two participants make the conversation a group, which has a name to edit.
        Intent open = new Intent(app, MessageActivity.class).setAction("ADD_CONVERSATION")
                .putExtra("ParticipantsCount", 2).putExtra("Participant0", SdkTestEnv.newNumber().substring(1))
                .putExtra("ParticipantName0", "Anna").putExtra("Participant1", SdkTestEnv.newNumber().substring(1))
                .putExtra("ParticipantName1", "Bo");
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // The menu item starts the info screen for a result, read on the next line.
        shadowOf(chat).clickMenuItem(R.id.menu_user_info);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().windowFocusChanged(true).get();
        EditText name = info.findViewById(R.id.groupName);
        name.requestFocus();
        name.setText("Team");
        // Done from the keyboard is what confirms the name, with no button pressed.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs the work Done posted, after which the title must show the new name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Team", ((TextView) info.findViewById(R.id.conversation_title)).getText().toString());
    }

    /** The call screen refuses the account's own number, typed as a national number: it closes, logging nothing. */
    @Test
    public void callScreenRefusesOwnNumber() throws Exception {
        String me = oldUser();
        // Android runs no more of the lifecycle of an activity finished in onCreate than onDestroy
        ActivityController<CallProgressActivity> controller = Robolectric.buildActivity(CallProgressActivity.class,
                CallIntentFactory.createCallIntent(app, "0" + me.substring(2), 0, false, false)).create();
        // Only create is run: the screen finishes within onCreate and shows the blocking toast.
        assertTrue(controller.get().isFinishing());
        assertEquals(app.getString(R.string.self_calling_blocked), ShadowToast.getTextOfLatestToast());
        // Only onDestroy is run after create, since the screen finished in onCreate.
        controller.destroy();
        // The refused call leaves no recent.
        assertTrue(AppInitializer.getInstance().getRecents(me).isEmpty());
    }

    /**
     * After the old registration the tab parent shows the contacts tab; a tapped contact opens its
     * numbers through the parent, and the number picked there is called from the contacts tab.
     */
    @Test
    public void tabParentHostsTheContactsTab() throws Exception {
        // Anna, with her one mobile number, is now the device's address book.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        String number = SdkTestEnv.newNumber();
        final ConfirmVerificationCode confirm = codeScreen(number);
        ((EditText) confirm.findViewById(R.id.verification_code_editText)).setText(server.lastCodeFor(number));
        waitFor("the main screen", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        SdkTestEnv.waitForLoginWork();
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        // The intent of the tab the parent shows first.
        Intent content = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(ContactsActivity.class.getName(), content.getComponent().getClassName());
        // the platform's tab host starts the tab's screen as the parent's child; Robolectric's starts none
        ActivityController<ContactsActivity> tab = Robolectric.buildActivity(ContactsActivity.class, content);
        // The parent is set before setup so the tab's screen is created as a child of the tab
        // screen.
        shadowOf(tab.get()).setParent(tabs);
        ((ShadowActivityGroup) Shadow.extract(tabs)).setCurrentActivity(tab.setup().get());
        ListView list = tab.get().getListView();
        // row 0 is the letter heading
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 7);
        // The tab's start goes through the parent, so the number screen is found in the parent's
        // queue.
        IntentForResult detail = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(ChooseNumberActivity.class.getName(), detail.intent.getComponent().getClassName());
        ChooseNumberActivity numbers = Robolectric.buildActivity(ChooseNumberActivity.class, detail.intent).setup().get();
        ListView rows = numbers.getListView();
        // Tapping the one number sets the number screen's result.
        rows.getAdapter().getView(0, null, rows).performClick();
        // The parent gets the result under its request code and starts the call screen.
        shadowOf(tabs).receiveResult(detail.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallProgressActivity.class.getName(), call.getComponent().getClassName());
        // The number is passed in international form, as the address book has it.
        assertEquals("+46701234567", call.getStringExtra("dialedNumber"));
    }

    /** Once the code's minute is over, also when the countdown missed its ticks, a voice code can be asked for. */
    @Test
    public void voiceCodeCanBeAskedForOnceTheMinuteIsOver() throws Exception {
        final ConfirmVerificationCode confirm = codeScreen(SdkTestEnv.newNumber());
        // Moves the clock 61 seconds on without the countdown's ticks running in between.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Runs what is due at the new time; the voice-code button then has to act at once.
        shadowOf(Looper.getMainLooper()).idle();
        confirm.findViewById(R.id.code_verification_language_setting_button).performClick();
        assertEquals(VoiceValidationCallActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's address book: Q, whose name is one letter. */
    public static class OneLetterBook extends AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Contacts answer with Q under id 8; phones and every other URI get an empty cursor.
            MatrixCursor c = new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
            if ("contacts".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] {8L, "Q"});
            }
            return c;
        }
    }

    /** A contact named with one letter is a contact row under its heading, and opens its numbers. */
    @Test
    public void oneLetterContactIsAContactRow() throws Exception {
        Robolectric.setupContentProvider(OneLetterBook.class, ContactsContract.AUTHORITY);
        // A plain activity as parent, with no tab parent around it.
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<ContactsActivity> tab = Robolectric.buildActivity(ContactsActivity.class);
        shadowOf(tab.get()).setParent(parent);
        ListView list = tab.setup().get().getListView();
        // row 0 is the letter heading
        View row = list.getAdapter().getView(1, null, list);
        // Only contact rows have a photo view; the heading row has none.
        assertTrue(row.findViewById(R.id.contact_photo_imageview) != null);
        list.performItemClick(row, 1, 8);
        // The tap is started through the parent, as in the tab screen.
        IntentForResult detail = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(ChooseNumberActivity.class.getName(), detail.intent.getComponent().getClassName());
    }

    /** The country wheel turned to a country returns and stores the country it shows. */
    @Test
    public void countryWheelReturnsTheCountryShown() throws Exception {
        // The wheel starts on Sweden.
        preferences.getAccountSettings().setCountryIsoCode("SE");
        final CountryActivity screen = Robolectric.buildActivity(CountryActivity.class).setup().get();
        // Waits for the wheel, which the screen may add after setup.
        waitFor("the wheel", () -> screen.findViewById(R.id.country_list) != null);
        WheelView wheel = screen.findViewById(R.id.country_list);
        // The wheel's first child holds one text row for each country shown; the index of the row
        // reading "Norway (+47)" is the one made current.
        ViewGroup rows = (ViewGroup) wheel.getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Norway (+47)".contentEquals(((TextView) rows.getChildAt(i)).getText())) {
                wheel.setCurrentItem(i);
            }
        }
        // Calls the Done handler directly, with no view.
        screen.onClickDone(null);
        // The result carries the chosen Country, and the same code is stored as the account's
        // country.
        assertEquals("NO", ((Country) shadowOf(screen).getResultIntent().getSerializableExtra("Country")).getIsoCode());
        assertEquals("NO", preferences.getAccountSettings().getCountryIsoCode());
    }

    /**
     * The premium package list shows the server's top-ups for the account's country; buying one
     * answers that billing is unavailable.
     */
    @Test
    public void packageListShowsTheServersProducts() throws Exception {
        oldUser();
        final BuyPremiumPackageActivity screen = Robolectric.buildActivity(BuyPremiumPackageActivity.class).setup().get();
        final ListView list = screen.findViewById(R.id.countriesListView);
        // The list is filled after the server's products come back; until then it has no adapter
        // or no rows.
        waitFor("the packages", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Six top-ups; the first row is for Sweden, the account's country copied in oldUser.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("Sweden"));
        // Tapping the first package starts its detail screen for a result.
        list.getAdapter().getView(0, null, list).performClick();
        IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
        PremiumPackageDetailActivity offer = Robolectric.buildActivity(PremiumPackageDetailActivity.class,
                detail.intent).setup().get();
        offer.findViewById(R.id.buy).performClick();
        // The buy result goes back to the list screen, which answers with the alert checked below.
        shadowOf(screen).receiveResult(detail.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Billing service unavailable on this device",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A package the user bought stays in "My packages" once the package list has been opened. */
    @Test
    public void boughtPackageStaysAfterThePackageListIsOpened() throws Exception {
        oldUser();
        // Writes the bought package straight into the app's database, in both the products and the
        // deployed packages tables.
        SQLiteDatabase db = Preferences.open(app);
        db.execSQL("INSERT INTO available_premium_minutes (subscriptionId, subscriptionName, productID) VALUES ('p9', 'Bought 100', 'p9')");
        db.execSQL("INSERT INTO deployed_package (subscriptionId, subscriptionName, giveaway) VALUES ('p9', 'Bought 100', 'NONE')");
        ListView offers = Robolectric.buildActivity(BuyPremiumPackageActivity.class).setup().get().findViewById(R.id.countriesListView);
        // The list has loaded the server's products before My packages is opened.
        waitFor("the packages", () -> offers.getAdapter() != null && offers.getAdapter().getCount() > 0);
        ListAdapter mine = Robolectric.buildActivity(MultiplePackageListActivity.class).setup().get().getListAdapter();
        // The bought package is still the one entry, by its name.
        assertEquals(1, mine.getCount());
        assertEquals("Bought 100", mine.getItem(0));
    }

    /** Two messages received for a new conversation show once each on its chat screen. */
    @Test
    public void receivedMessagesShowOnceEach() throws Exception {
        oldUser();
        for (String text : new String[] {"one", "two"}) {
            // Two broadcasts to the app for the same conversation and sender, each with its own
            // uuid so the messages are told apart.
            app.sendBroadcast(new Intent("com.callator.xmpp.chat").setPackage(app.getPackageName())
                    .putExtra("message", text).putExtra("sender", "46701234567")
                    .putExtra("conversationObjectId", "c1").putExtra("uuid", text));
        }
        // Delivers both broadcasts to the app's receivers before the screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = new Intent(app, MessageActivity.class).setAction("OPEN_CONVERSATION")
                .putExtra("conversationObjectId", "c1");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, open).setup();
        // The screen's login thread has to end before the list is read.
        waitForThreads("callator login");
        ListAdapter shown = ((ListView) controller.get().findViewById(R.id.listView1)).getAdapter();
        // Exactly two rows in the order received: a message shown twice would make the count
        // higher.
        assertEquals(2, shown.getCount());
        assertEquals("one", ((ChatMessage) shown.getItem(0)).getText());
        assertEquals("two", ((ChatMessage) shown.getItem(1)).getText());
        controller.pause().stop().destroy();
    }
}
