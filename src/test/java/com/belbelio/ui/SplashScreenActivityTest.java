/*
 * Drives the app from its launcher entry through registration and verification with Robolectric,
 * on the fresh install AppProcess gives each test. launch builds the launcher activity, waits
 * until it finishes and returns the intent it started, or null if it started none. Screens started
 * for a result are not run by Robolectric, so the tests build them from the recorded intent with
 * show and hand their result back with receiveResult. Dialog checks use dialogShowing and message,
 * which read the latest dialog's content view.
 */
package com.belbelio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.CountrySelectionActivity;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.belbelio.android.ui.fragments.RegistrationFragment;
import com.belbelio.android.util.AppPreferences;
import com.callator.android.R;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.DatabaseManager2;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** From the launcher to registration, verification and the main screen. */
public class SplashScreenActivityTest extends AppProcess {

    /** Starts the launcher activity and returns the screen it opens, once it has finished. */
    private static Intent launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the activity started is the one the
        // manifest marks for the launcher, not one named here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // Advancing the main looper's clock by two seconds runs what the splash posted with delays
        // within that time; waitFor then polls until it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("splash done", new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // This is null when the splash finished without starting anything, which the
        // failed-initialize test asserts. Clearing the application's list lets a second launch in
        // the same test read only its own start.
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return next;
    }

    private static Activity show(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The registration screen once the country of the user's network is known. */
    private static RegistrationActivity registration(Intent intent) throws Exception {
        // Polls until the country code field reads +46, so typed numbers are read in that country
        // before a test goes on.
        final RegistrationActivity registration = (RegistrationActivity) show(RegistrationActivity.class, intent);
        waitFor("country", new Callable<Boolean>() {
            public Boolean call() {
                return "+46".equals(((TextView) registration.findViewById(R.id.registration_mobileno_country_code))
                        .getText().toString());
            }
        });
        return registration;
    }

    private static Dialog dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was made or the latest one was already dismissed, so a stale dialog
        // from an earlier step cannot pass.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    /**
     * No button is pressed here: the tests rely on the verification screen acting once the code is
     * typed.
     */
    private static void enterCode(Activity confirm, String code) {
        ((EditText) confirm.findViewById(R.id.etVerificationCode)).setText(code);
    }

    @Test
    public void newUserRegistersVerifiesAndReachesMainScreen() throws Exception {
        // With no logged-in user, the first start leads to registration and records the
        // migration_v1 flag.
        Intent next = launch();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPreferences.getInstance().getBoolean("migration_v1", false));

        final RegistrationActivity registration = registration(next);
        // The first three characters are dropped and a leading 0 added, giving the national form
        // typed into a field that already shows the +46 prefix.
        String number = SdkTestEnv.newNumber();
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText("0" + number.substring(3));
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        // The positive button accepts the number shown in the confirmation dialog.
        dialogShowing().findViewById(R.id.buttonPositive).performClick();
        // The verification screen may start only after the screen's work on the number, so the
        // test polls instead of reading the started activity at once.
        waitFor("verification screen", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(registration).peekNextStartedActivityForResult() != null;
            }
        });
        IntentForResult verification = shadowOf(registration).getNextStartedActivityForResult();
        assertEquals(RegistrationFragment.REQUEST_CODE_FOR_VERIFICATION_SCREEN, verification.requestCode);

        final Activity confirm = show(ConfirmVerificationActivity.class, verification.intent);
        enterCode(confirm, server.lastCodeFor(number));
        // Login work runs through the SDK test environment and must finish before the screen can
        // finish with RESULT_OK.
        SdkTestEnv.waitForLoginWork();
        waitFor("verified", new Callable<Boolean>() {
            public Boolean call() {
                return confirm.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(ZalteriaSdk.getMessagingService().isOwnNumber(number));

        // The result is delivered by hand, as Android would when the started screen finishes.
        shadowOf(registration).receiveResult(verification.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertTrue(registration.isFinishing());
    }

    @Test
    public void registeredUserGoesStraightToMainScreen() throws Exception {
        // the first launch migrates, once: a later one keeps the user logged in
        launch();
        // Logs a user in directly through the SDK; the second launch finds migration already done
        // and keeps that login.
        SdkTestEnv.register();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(SdkSettings.getInstance().isUserLoggedIn());
    }

    @Test
    public void wrongCodeShowsTheErrorAndStays() throws Exception {
        String number = SdkTestEnv.newNumber();
        SdkTestEnv.Result sent = new SdkTestEnv.Result();
        ZalteriaSdk.getMessagingService().requestSmsValidation(number, "SE", number, "", sent);
        assertTrue(sent.await().success);
        String code = server.lastCodeFor(number);

        Activity confirm = show(ConfirmVerificationActivity.class, ConfirmVerificationActivity.getIntent(
                RuntimeEnvironment.getApplication(), number, "SE"));
        // Adding one modulo 10000 and padding to four digits always gives another four-digit code:
        // 0042 becomes 0043, 9999 becomes 0000.
        enterCode(confirm, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        // The check runs on a thread of that name; the following idle lets the error dialog it
        // posts appear.
        waitForThreads("validate code for reg");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getString(R.string.SMSCODE_wrong_code_message), message(dialogShowing()));
        assertFalse(confirm.isFinishing());
        // RESULT_CANCELED is an activity's result until it sets another, so this shows no result
        // was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertFalse(SdkSettings.getInstance().isUserLoggedIn());
    }

    @Test
    public void emptyNumberIsRefusedByTheScreen() throws Exception {
        RegistrationActivity registration = registration(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        // With the number field left empty, continuing shows the format warning and starts no
        // verification.
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        assertEquals(registration.getString(R.string.REGISTRATION_phone_number_format_warning), message(dialogShowing()));
        assertNull(shadowOf(registration).getNextStartedActivityForResult());
    }

    @Test
    public void unreadableNumberTakenAnywayIsConfirmedAsTyped() throws Exception {
        RegistrationActivity registration = registration(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText("7");
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        // A one-digit number gets the same warning as an empty one, but its positive button goes
        // on anyway.
        assertEquals(registration.getString(R.string.REGISTRATION_phone_number_format_warning), message(dialogShowing()));
        dialogShowing().findViewById(R.id.buttonPositive).performClick();
        // The confirmation repeats the number exactly as typed, with no country code added.
        assertEquals(registration.getString(R.string.REGISTRATION_registration_info_message) + " 7", message(dialogShowing()));
    }

    @Test
    public void rotatedRegistrationScreenHasOneForm() throws Exception {
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)).setup();
        // recreate runs the activity through a configuration change; a form added again on
        // recreation would show up as a second RegistrationFragment.
        registration.recreate();
        int forms = 0;
        for (Fragment f : registration.get().getSupportFragmentManager().getFragments()) {
            forms += f instanceof RegistrationFragment ? 1 : 0;
        }
        assertEquals(1, forms);
    }

    @Test
    public void pickedCountryIsTheOneTheNumberIsReadIn() throws Exception {
        RegistrationActivity registration = registration(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        registration.findViewById(R.id.registration_mobileno_country_code_container).performClick();
        // The country code container opens the picker for a result.
        IntentForResult picker = shadowOf(registration).getNextStartedActivityForResult();
        final Activity countries = show(CountrySelectionActivity.class, picker.intent);
        final ListView list = (ListView) countries.findViewById(android.R.id.list);
        // The list fills in after the screen is shown, so the test polls until it has rows.
        waitFor("countries", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // Clicking a row finishes the picker with the chosen Country as the "country" extra.
        list.getChildAt(0).performClick();
        assertTrue(countries.isFinishing());
        Country picked = (Country) shadowOf(countries).getResultIntent().getSerializableExtra("country");
        shadowOf(registration).receiveResult(picker.intent, shadowOf(countries).getResultCode(),
                shadowOf(countries).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AT", picked.getCountryCode());
        assertEquals("+43", ((TextView) registration.findViewById(R.id.registration_mobileno_country_code)).getText().toString());
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText("0664 1234567");
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        // The number typed in Austria's national form loses its leading 0 and its space and takes
        // the +43 prefix: 0664 1234567 becomes +436641234567.
        assertTrue(message(dialogShowing()).endsWith(" +436641234567"));
    }

    @Test
    public void failedInitializeFinishesTheSplashAndLeavesMigrationUndone() throws Exception {
        // the SDK's data can't be cleared: its database is gone
        DatabaseManager2.getInstance().getDatabase().close();
        try {
            assertNull(launch());
            assertFalse(AppPreferences.getInstance().getBoolean("migration_v1", false));
        } finally {
            // the next start opens the database again
            ReflectionHelpers.setStaticField(DatabaseManager2.class, "instance", null);
        }
    }
}
