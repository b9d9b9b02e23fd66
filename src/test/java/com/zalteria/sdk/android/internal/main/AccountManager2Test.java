/*
 * Exercises the account flows on the object that getMessagingService() returns. These are
 * requesting an SMS code and verifying it to log in, the IM connection that follows once the app
 * is in front, refusal of a wrong code and of text that is not a number, and fetching the balance
 * and then reading back the kept copy. Codes are read from the inherited server. Each asynchronous
 * result is awaited through a Result or polled with waitFor.
 */
package com.zalteria.sdk.android.internal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Reading;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.SdkTestEnv.Result;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;

/** Registration, login and balance, through the calls the app makes on getMessagingService(). */
public class AccountManager2Test extends AppProcess {

    private AccountManager2 accounts;

    @Before
    public void setUp() {
        // The return value assigns to AccountManager2, which gives the test that type's methods.
        accounts = ZalteriaSdk.getMessagingService();
    }

    @Test
    public void newNumberValidatesBySmsLogsInAndConnectsIm() throws Exception {
        String number = SdkTestEnv.newNumber();
        Result r = new Result();
        accounts.requestSmsValidation(number, "SE", number, "", r);
        assertTrue(r.await().success);
        // The test cannot read a text message, so it asks the inherited server for the code it
        // sent to this number.
        String code = server.lastCodeFor(number);
        assertNotNull("the server texted a code", code);

        r = new Result();
        accounts.verifyCode(code, r);
        assertTrue(r.await().success);
        assertTrue(SdkSettings.getInstance().isUserLoggedIn());
        assertTrue(accounts.isOwnNumber(number));
        assertTrue(SdkSettings.getInstance().hasSipAccount());
        SdkTestEnv.waitForLoginWork();

        // A one-slot array is used because the anonymous listener can only capture final locals.
        // null means the listener has not been called yet.
        final Boolean[] reported = {null};
        ChatManager.IMConnectionListener listener = new ChatManager.IMConnectionListener() {
            public void onIMConnectionChanged(boolean canUse) {
                reported[0] = canUse;
            }
        };
        final Connector im = ZalteriaSdk.getChatManager();
        im.addIMConnectionListener(listener);
        try {
            // The IM connection is expected only after the app comes to the foreground and the
            // pending service commands have run.
            SdkTestEnv.comeToForeground();
            SdkTestEnv.runServiceCommands();
            waitFor("IM connected", new Callable<Boolean>() {
                public Boolean call() {
                    return im.isIMConnected();
                }
            });
            assertEquals(Boolean.TRUE, reported[0]);
        } finally {
            // Removing the listener in finally means a failed wait leaves no listener behind for
            // later tests.
            im.removeIMConnectionListener(listener);
        }
    }

    @Test
    public void wrongCodeAndBadNumberAreRefused() throws Exception {
        String number = SdkTestEnv.newNumber();
        Result r = new Result();
        accounts.requestSmsValidation(number, "SE", number, "", r);
        assertTrue(r.await().success);
        String code = server.lastCodeFor(number);
        // Adding one and wrapping at 10000 with four digits always gives a code other than the
        // real one: 0427 becomes 0428, and 9999 becomes 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);

        r = new Result();
        accounts.verifyCode(wrong, r);
        assertFalse(r.await().success);
        assertEquals(ErrorCodes.EB_INVALID_SMS_CODE, r.error);
        // A refused code must not leave the user logged in.
        assertFalse(SdkSettings.getInstance().isUserLoggedIn());

        r = new Result();
        accounts.requestSmsValidation("call me", "SE", "call me", "", r);
        assertFalse(r.await().success);
        assertEquals(ErrorCodes.EB_NUMBER_NOT_CORRECT, r.error);
    }

    @Test
    public void balanceIsFetchedAndKept() throws Exception {
        SdkTestEnv.ensureOnline();
        final Reading[] reading = {null};
        // -1 marks that no result has arrived yet, and 0 is the success code checked below.
        final int[] status = {-1};
        MessagingService.ItemCallback cb = new MessagingService.ItemCallback() {
            public void onResult(int code, Reading r) {
                reading[0] = r;
                status[0] = code;
            }
        };
        accounts.getChatDetails(accounts.getUsername(), cb);
        waitFor("balance", new Callable<Boolean>() {
            public Boolean call() {
                return status[0] != -1;
            }
        });
        assertEquals(0, status[0]);
        assertEquals(1.00f, reading[0].getValue(), 0.001f);
        assertEquals("SEK", reading[0].getUnit());
        assertNotNull(reading[0].getDate());

        // the next call answers at once with the balance kept from the last one
        Reading kept = accounts.getChatDetails(accounts.getUsername(), cb);
        assertEquals("SEK", kept.getUnit());
        // An equal date shows that the answer is the kept reading, not a new fetch.
        assertEquals(reading[0].getDate(), kept.getDate());
    }
}
