/*
 * Exercises chat through getChatManager(). A one-person chat is created with a new number, and a
 * message is sent and watched until it is reported Delivered. A chat with only the user's own
 * number must be refused with -1, and a dropped network must take the IM connection offline. Each
 * test first makes sure the SDK is online, and listeners fill one-slot arrays that waitFor polls.
 */
package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Chat messages through getChatManager(), as the app's conversation screen sends them. */
public class ConnectorTest extends AppProcess {

    private Connector chats;

    @Before
    public void setUp() throws Exception {
        SdkTestEnv.ensureOnline();
        chats = ZalteriaSdk.getChatManager();
    }

    /**
     * Builds a one-member list whose only participant has the phone number set as its name, the
     * form createChat is given here.
     */
    private static ArrayList<Participant> participants(String number) {
        Participant p = new Participant();
        p.setName(number);
        ArrayList<Participant> list = new ArrayList<Participant>();
        list.add(p);
        return list;
    }

    @Test
    public void chatMessageReachesDelivered() throws Throwable {
        // A fresh number makes the chat with someone other than the user, and a positive id marks
        // success.
        long chatId = chats.createChat(participants(SdkTestEnv.newNumber()));
        assertTrue(chatId > 0);
        final ZKMessage[] last = {null};
        // Only data changes are recorded: each one stores the changed message, so last always
        // holds the latest reported state.
        ChatManager.ChatListener listener = new ChatManager.ChatListener() {
            public void onNewParticipantAdded(Participant p) { }
            public void onNewMessageAdded(ZKMessage message, boolean incoming) { }
            public void onMessageDataChanged(ZKMessage message) {
                last[0] = message;
            }
            public void onMessageDeleted(long messageId) { }
            public void onChatDataChanged() { }
            public void onChatNameUpdated(long id, String chatName) { }
            public void onChatDescriptionChanged(String chatDescription) { }
            public void onComposingStateChanged(String identity, boolean composes) { }
            public void onChatAvatarUpdated() { }
        };
        chats.addChatListener(chatId, listener);
        try {
            ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
            builder.setBody("hello");
            chats.getChat(chatId).sendMessage(builder);
            waitFor("delivered", new Callable<Boolean>() {
                public Boolean call() {
                    // The poll checks only the latest reported message, so any earlier states
                    // reported on the way do not end the wait.
                    return last[0] != null && last[0].getState() == ZKMessage.ZKMessageState.Delivered;
                }
            });
            assertEquals("hello", last[0].getBody());
        } finally {
            // Removes every listener for this chat, even when the wait fails.
            chats.removeChatListeners(chatId);
        }
    }

    @Test
    public void chatWithOnlyOwnNumberIsNotCreated() {
        // A plus is put in front of getUsername() to form the user's own number.
        String own = "+" + ZalteriaSdk.getMessagingService().getUsername();
        assertEquals(-1, chats.createChat(participants(own)));
    }

    /** The network drops while the device still reports its (now disconnected) network. */
    @Test
    public void droppedNetworkTakesImOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow now reports a Wi-Fi network with subtype 0 that is available but
        // DISCONNECTED.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Changing the shadow sends nothing by itself. This broadcast is what tells receivers of
        // CONNECTIVITY_ACTION to check the network again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("IM offline", new Callable<Boolean>() {
            public Boolean call() {
                return !chats.isIMConnected();
            }
        });
    }
}
