/*
 * Tests the messaging screens under Robolectric against a running test SDK: picking contacts to
 * start a group chat, sending text, pictures, contact cards and locations, paging older messages,
 * the chat title, typing shown from a native-library callback, IM coming up after registration,
 * and the chat list's rows. Two content providers replace the device's contacts, one without
 * photos and one empty, and a BitmapFactory shadow turns a null stream into a null bitmap.
 * openChat creates a chat through the SDK and opens ConversationActivity on it. lastRow and
 * chatRow run the main looper before reading list rows, and waitFor waits on each asynchronous
 * result.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.ui.AppProcess;
import com.callator.android.R;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.ContactRegistryTest.DeviceContacts;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Messages as a user meets them: new conversations, the open chat, pictures, its title, typing, IM after registering. */
@Config(shadows = MessagesTest.NoPhotoBitmapFactory.class)
public class MessagesTest extends AppProcess {

    /** The device's contacts; none has a photo. */
    public static class Contacts extends DeviceContacts {
        /**
         * Photo queries, whose URI ends in photo, get an empty cursor with the asked columns, so
         * no contact has a photo; every other query goes to the base provider.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return "photo".equals(uri.getLastPathSegment()) ? new android.database.MatrixCursor(projection)
                    : super.query(uri, projection, selection, args, sort);
        }
    }

    /** A device without contacts. */
    public static class NoContacts extends DeviceContacts {
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets an empty cursor with the asked columns, so the device shows no
            // contacts.
            return new android.database.MatrixCursor(projection);
        }
    }

    /** Android's BitmapFactory gives null for a contact without photo (a null stream); Robolectric's throws. */
    @Implements(BitmapFactory.class)
    public static class NoPhotoBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream is) {
            // The one-argument form delegates to the three-argument one, so both overloads share
            // the null check.
            return decodeStream(is, null, null);
        }

        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            // A null stream gives null, and any other stream goes to Robolectric's own decoder.
            return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        }
    }

    /** A chat with these numbers, opened as ConversationUtils.openConversation opens it. */
    private static ConversationActivity openChat(String... numbers) {
        // Each number becomes a participant set by name only.
        ArrayList<Participant> list = new ArrayList<Participant>();
        for (String number : numbers) {
            Participant p = new Participant();
            p.setName(number);
            list.add(p);
        }
        // createChat returns the chat id, which ConversationFragment.getBundle packs into the
        // screen's extras.
        long id = ZalteriaSdk.getChatManager().createChat(list);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        return Robolectric.buildActivity(ConversationActivity.class, intent.putExtras(ConversationFragment.getBundle(id)))
                .setup().get();
    }

    /** The last message row of the open chat. */
    private static View lastRow(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.listview_message_detail);
        // The last adapter item is the typing row (see the count of 11 in the paging test), so
        // count minus 2 is the newest message; with 11 items it is index 9.
        int last = list.getAdapter().getCount() - 2;
        // Scrolling and idling lay the row out, and getChildAt returns null if it is still not
        // visible, which every caller checks.
        list.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(last - list.getFirstVisiblePosition());
    }

    @Test
    public void twoAppUsersPickedOnTheNewMessageScreenStartAGroupChat() throws Exception {
        // Two registered accounts, so both numbers belong to app users.
        String anna = SdkTestEnv.register();
        String bo = SdkTestEnv.register();
        // Installs the photo-less provider for the contacts authority and returns it so contacts
        // can be added.
        DeviceContacts device = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        device.add(1, "Anna", anna);
        device.add(2, "Bo", bo);
        // the foreground's contact sync finds both as app users
        SdkTestEnv.ensureOnline();
        // The sync is taken as done once contact 2 is marked favorite.
        waitFor("the contact sync", () -> ZalteriaSdk.getContactService().getContact(2).isFavorite());

        Activity select = Robolectric.buildActivity(MsgContactSelectionActivity.class).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listview_select_contacts);
        // Only the two app users are listed, and the wait lasts until both rows are laid out.
        waitFor("the app users listed", () -> list.getChildCount() == 2);
        // Both rows are clicked to select them.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        ((EditText) select.findViewById(R.id.text_editor)).setText("hi both");
        // Sending with two contacts picked must create a group chat.
        select.findViewById(R.id.send_button).performClick();
        // the screen opens the chat 300 ms after the send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The chat screen's start is read after the delayed open.
        Intent opened = shadowOf(select).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        // The chat id is read from the started screen's extras and looked up in the SDK.
        ZKConversation chat = ZalteriaSdk.getChatManager().getChat(opened.getExtras().getLong("INTENT_DATA_CHAT_ID"));
        assertTrue(chat.isGroup());
        // The group holds exactly the two picked contacts.
        assertEquals(2, chat.getParticipants().size());
    }

    @Test
    public void sentMessageReachesDeliveredOnTheOpenChat() throws Exception {
        // ensureOnline runs first so the message can be delivered.
        SdkTestEnv.ensureOnline();
        ConversationActivity chat = openChat(SdkTestEnv.newNumber());
        ((EditText) chat.findViewById(R.id.text_editor)).setText("hello");
        // The send goes through the open chat's own button, so the delivered state must reach this
        // screen's row.
        chat.findViewById(R.id.send_button).performClick();
        // The expected label comes from the same helper that builds state text, and startsWith
        // leaves room for whatever follows it in the view.
        String delivered = MessageHelper.getStateLabel(ZKMessage.ZKMessageState.Delivered);
        waitFor("Delivered on the open chat", () -> lastRow(chat) != null && ((TextView) lastRow(chat)
                .findViewById(R.id.time_status)).getText().toString().startsWith(delivered));
    }

    @Test
    public void olderMessagesFollowOnAfterTheInfoScreen() throws Exception {
        Participant p = new Participant();
        p.setName(SdkTestEnv.newNumber());
        // A one-to-one chat whose 25 messages are all sent before its screen opens.
        long id = ZalteriaSdk.getChatManager().createChat(new ArrayList<Participant>(Arrays.asList(p)));
        for (int i = 1; i <= 25; i++) {
            MessageHelper message = new MessageHelper(id);
            message.setBody("m" + i);
            message.sendMessage();
        }
        // A page of up to 30 from offset 0 must hold all 25, so everything is stored before the
        // screen reads it.
        waitFor("the messages stored", () -> MessageStore.getInstance().listMessagesPage(id, 0, 30).size() == 25);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent.putExtras(ConversationFragment.getBundle(id)))
                .setup().get();
        ListView list = (ListView) chat.findViewById(R.id.listview_message_detail);
        // the ten newest and the typing row; loading older ones is armed after 300 ms
        assertEquals(11, list.getAdapter().getCount());
        // The screen first shows 11 items, and idling 300 ms arms loading of older messages before
        // the info screen round trip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The info screen is opened and answered with RESULT_OK and no data, and paging must still
        // work afterwards.
        shadowOf(chat).clickMenuItem(R.id.conversation_info);
        IntentForResult info = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(info.intent, Activity.RESULT_OK, null);
        // Scrolling to the top loads the next page.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Ten more messages arrive: 11 items plus 10 gives 21.
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void sentPictureShowsAndOpensInTheViewer() throws Exception {
        SdkTestEnv.ensureOnline();
        // The camera permission is granted so the camera path is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ConversationActivity chat = openChat(SdkTestEnv.newNumber());
        // The camera tab shows a media dialog fragment tagged select_media.
        chat.findViewById(R.id.msg_tab_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment media = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("select_media");
        // its first row takes a photo
        ((ListView) media.getDialog().findViewById(R.id.listView)).getChildAt(0).performClick();
        // The chosen option starts ImageShareActivity, built here from that intent.
        Activity share = Robolectric.buildActivity(ImageShareActivity.class, shadowOf(chat).getNextStartedActivity())
                .setup().get();
        // ImageShareActivity starts the camera for a result, passing an output URI.
        IntentForResult camera = shadowOf(share).getNextStartedActivityForResult();
        // the camera app writes the file it was given (in the app's files, with no external storage here)
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is named by the URI's last segment and placed under the share screen's files
        // directory.
        try (OutputStream out = new FileOutputStream(new File(share.getFilesDir(), output.getLastPathSegment()))) {
            // A small 64 by 48 JPEG at quality 90 gives a picture that can be decoded.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, so the picture is read from the output file.
        shadowOf(share).receiveResult(camera.intent, Activity.RESULT_OK, null);
        share.findViewById(R.id.send_button).performClick();
        // One second lets the send's posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        waitFor("the picture shown", () -> {
            View row = lastRow(chat);
            // The row must show the image layout and have a decoded preview.
            return row != null && row.findViewById(R.id.image_parent_layout).isShown()
                    && ((ImageView) row.findViewById(R.id.preview_image)).getDrawable() != null;
        });
        // Tapping the picture must start the image viewer.
        lastRow(chat).findViewById(R.id.image_parent_layout).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(MsgImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        Activity image = Robolectric.buildActivity(MsgImageViewActivity.class, viewer).setup().get();
        // The viewer must decode and show the sent picture.
        assertNotNull(((ImageView) image.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void sentContactCardIsLabelledWithTheContactsName() throws Exception {
        SdkTestEnv.ensureOnline();
        ConversationActivity chat = openChat(SdkTestEnv.newNumber());
        // the card the contacts app gives for a contact (FileUtils.getContactFilePath stores it)
        File card = new File(chat.getFilesDir(), "anna.vcf");
        // A version 3.0 vCard with CRLF line ends, and its FN value is the label the row should
        // show.
        try (OutputStream out = new FileOutputStream(card)) {
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Anna Berg\r\nTEL:+46701234567\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        }
        MessageHelper message = new MessageHelper(chat.getIntent().getExtras().getLong("INTENT_DATA_CHAT_ID"));
        // The file is attached by path with the CONTACT type, so the row renders as a contact
        // card.
        message.attachFile(card.getPath(), ZKMessage.ZKAttachmentType.CONTACT);
        message.sendMessage();
        // Waits until the card row's name equals the vCard's FN.
        waitFor("the card's name", () -> lastRow(chat) != null
                && "Anna Berg".equals(((TextView) lastRow(chat).findViewById(R.id.vcf_contact_name)).getText().toString()));
    }

    @Test
    public void locationTappedTwiceIsSentOnce() throws Exception {
        SdkTestEnv.ensureOnline();
        ConversationActivity chat = openChat(SdkTestEnv.newNumber());
        ListView rows = (ListView) chat.findViewById(R.id.listview_message_detail);
        // The row count before sharing is the baseline for the final count.
        int before = rows.getAdapter().getCount();
        // The share screen is opened for this chat's id through its own getBundle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgLocationShareActivity.class)
                .putExtras(MsgLocationShareActivity.getBundle(chat.getIntent().getExtras().getLong("INTENT_DATA_CHAT_ID"), false, null));
        MsgLocationShareActivity share = Robolectric.buildActivity(MsgLocationShareActivity.class, intent).setup().get();
        // Idling lets the share screen finish starting before a fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location("fused");
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        // The fix is pushed straight into onLocationChanged, so no location service is needed.
        share.onLocationChanged(fix);
        // a double tap on share, before the map's snapshot is back
        share.findViewById(R.id.share_button).performClick();
        // Both taps happen back to back with no idle in between.
        share.findViewById(R.id.share_button).performClick();
        // Waits for the first send to add a row.
        waitFor("the location sent", () -> rows.getAdapter().getCount() > before);
        // time for a second send to show
        Thread.sleep(500);
        waitFor("the chat updated", () -> true);
        // Only one row was added despite the two taps.
        assertEquals(before + 1, rows.getAdapter().getCount());
    }

    @Test
    public void contactCardWithAServiceCodeShowsAllItsNumbers() throws Exception {
        SdkTestEnv.register();
        // No device contacts, so neither number on the card matches a local contact.
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bo.vcf");
        try (OutputStream out = new FileOutputStream(card)) {
            // Two TEL lines: a mobile number and a service code.
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bo Ek\r\nTEL:+46701234567\r\nTEL:*100#\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VCFDetailActivity.class)
                .putExtras(VCFDetailFragment.getBundle(card.getPath()));
        // Only the numbers' container is kept, since the test reads nothing else from the
        // activity.
        final ViewGroup rows = (ViewGroup) Robolectric.buildActivity(VCFDetailActivity.class, intent).setup().get()
                .findViewById(R.id.contact_detail_dynamic_layout);
        // the price lookup answers the operator's service code with an error, the number with a price
        waitFor("the card's numbers", () -> rows.getChildCount() == 2);
    }

    @Test
    public void titleIsTheParticipantsNames() throws Exception {
        SdkTestEnv.ensureOnline();
        String[] numbers = {SdkTestEnv.newNumber(), SdkTestEnv.newNumber()};
        ConversationActivity chat = openChat(numbers);
        Arrays.sort(numbers);
        assertEquals(numbers[0] + "," + numbers[1], chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void typingFromTheNativeLibraryShowsOnTheOpenChat() throws Exception {
        SdkTestEnv.ensureOnline();
        // substring(1) drops the leading plus, because the library names the peer without it, and
        // openChat gets it back with the plus.
        String peer = SdkTestEnv.newNumber().substring(1);
        ConversationActivity chat = openChat("+" + peer);
        View typing = chat.findViewById(R.id.typingLayout);
        // The typing layout starts hidden.
        assertTrue(!typing.isShown());
        // the library calls back on a thread of its own, naming the chat by the peer's jid
        Thread library = new Thread(() -> JNIBridge.getBridge().onTypingStatusActiveReceived(peer + "@localhost", peer));
        // The callback runs on its own thread and join waits for it, so the call has finished
        // before the wait.
        library.start();
        library.join();
        // waitFor keeps checking until the layout is shown on the chat.
        waitFor("the peer typing", typing::isShown);
    }

    @Test
    public void registeringInTheForegroundBringsTheImSessionUp() throws Exception {
        // the registration screens are in the foreground all along
        Robolectric.buildActivity(RegistrationActivity.class).setup();
        // Registration runs while the registration screen is up.
        SdkTestEnv.register();
        waitFor("IM connected", () -> {
            // Each check first runs the pending service commands and then reads the IM connection
            // state.
            SdkTestEnv.runServiceCommands();
            return ZalteriaSdk.getChatManager().isIMConnected();
        });
    }

    @Test
    public void chatDeletedBeforeItsNotificationIsTappedClosesTheScreen() throws Exception {
        SdkTestEnv.ensureOnline();
        Participant p = new Participant();
        p.setName(SdkTestEnv.newNumber());
        long id = ZalteriaSdk.getChatManager().createChat(new ArrayList<Participant>(Arrays.asList(p)));
        // The chat is deleted before any screen opens with its id.
        ZalteriaSdk.getChatManager().getChat(id).delete();
        // Waits until the SDK no longer returns the chat.
        waitFor("the chat deleted", () -> ZalteriaSdk.getChatManager().getChat(id) == null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class,
                intent.putExtras(ConversationFragment.getBundle(id))).setup();
        // Opening a deleted chat's id must finish the activity at once.
        assertTrue(chat.get().isFinishing());
        // The controller then runs the rest of the lifecycle down to destroy.
        chat.pause().stop().destroy();
    }

    @Test
    public void contactPictureLoadsOnTheChatListAfterAScrollStops() throws Exception {
        String anna = SdkTestEnv.newNumber();
        // Installs the photo-less provider and adds one contact with the new number.
        DeviceContacts device = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        device.add(1, "Anna", anna);
        SdkTestEnv.ensureOnline();
        // The sync is done once contact 1 exists in the SDK.
        waitFor("the contact sync", () -> ZalteriaSdk.getContactService().getContact(1) != null);
        Participant p = new Participant();
        p.setName(anna);
        long id = ZalteriaSdk.getChatManager().createChat(new ArrayList<Participant>(Arrays.asList(p)));
        // The is_for_message extra opens MainActivity on its chat list, read below from
        // recentcall_listView.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("is_for_message", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = (ListView) main.findViewById(R.id.recentcall_listView);
        // The picture first loads with no scrolling at all.
        waitFor("Anna's picture", () -> pictureShown(chatRow(list)));
        // the user scrolls the list and lets go
        for (int state : new int[] {AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
            // reportScrollStateChange is not public in AbsListView, so it is called by reflection
            // to fire the scroll listener with touch-scroll and then idle.
            ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ClassParameter.from(int.class, state));
        }
        // a new message binds the row again
        MessageHelper message = new MessageHelper(id);
        // The new message body rebinds the row, which makes the image load again.
        message.setBody("hi");
        message.sendMessage();
        // First waits until the row shows the new body, then until the picture is back after that
        // rebind.
        waitFor("the row bound again", () -> ((TextView) chatRow(list).findViewById(R.id.chat_message)).getText().toString().contains("hi"));
        waitFor("Anna's picture again", () -> pictureShown(chatRow(list)));
    }

    @Test
    public void chatRowDraggedRightStillOpensOnATap() throws Exception {
        Participant p = new Participant();
        p.setName(SdkTestEnv.newNumber());
        // One chat is created, so the chat list has a row to drag.
        ZalteriaSdk.getChatManager().createChat(new ArrayList<Participant>(Arrays.asList(p)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("is_for_message", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = (ListView) main.findViewById(R.id.recentcall_listView);
        waitFor("the chat listed", () -> chatRow(list) != null);
        int[] at = new int[2];
        // The row's screen position is used to aim the touches at its middle.
        chatRow(list).getLocationOnScreen(at);
        // y is the row's top plus half its height; a row at 200 with height 80 gives 240.
        float y = at[1] + chatRow(list).getHeight() / 2f;
        // a drag to the right, which the list does not swipe, then a tap
        touch(main, MotionEvent.ACTION_DOWN, 50, y);
        // Ten moves 30 px apart carry the finger from 50 to 350, where the UP lands.
        for (int i = 1; i <= 10; i++) {
            touch(main, MotionEvent.ACTION_MOVE, 50 + i * 30, y);
        }
        touch(main, MotionEvent.ACTION_UP, 350, y);
        // A fresh down and up at one point make a tap on the row.
        touch(main, MotionEvent.ACTION_DOWN, 50, y);
        touch(main, MotionEvent.ACTION_UP, 50, y);
        // The tap must start ConversationActivity even after the drag.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** A finger's event at this point of the screen, 20 ms after the one before. */
    private static void touch(Activity activity, int action, float x, float y) {
        // Each event uses the current uptime for both its down time and its event time.
        long now = android.os.SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling also runs anything the event posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The chat's row on the list, once the main looper has run. */
    private static View chatRow(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // The last laid-out child is taken as the chat's row.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** The row's picture is loaded: it no longer shows the image loader's placeholder. */
    private static boolean pictureShown(View row) {
        // The placeholder is found by its simple class name, so any drawable class with that name
        // counts as not loaded.
        return row != null && !((ImageView) row.findViewById(R.id.contactImage)).getDrawable().getClass().getSimpleName()
                .equals("AsyncDrawable");
    }
}
