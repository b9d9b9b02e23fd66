package com.belbelio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ConfirmVerificationActivity;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.activity.RegistrationActivity;
import com.callator.android.R;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.SdkTestEnv;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The program's start in its host, Robolectric (not one of the tests): Android creates VocaApp,
 * then the launcher activity, with the REST API stand-in and the native library up. It prints
 * each screen it reaches. With -Dphone=NUMBER it registers that number, enters the code the API
 * stand-in sent, and goes on to the main screen. README: "Start".
 */
public class StartProgram extends AppProcess {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        print(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the splash", new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        IntentForResult next = nextScreen(splash);
        if (next == null) {
            System.out.println("The splash closed without opening a screen.");
            return;
        }
        if (MainActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
            print(Robolectric.buildActivity(MainActivity.class, next.intent).setup().get());
            return;
        }
        final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next.intent).setup().get();
        waitFor("the country of this network", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) registration.findViewById(R.id.registration_mobileno_country_code)).length() > 0;
            }
        });
        print(registration);
        String phone = System.getProperty("phone");
        if (phone == null) {
            System.out.println("No number given (-Dphone=NUMBER): the run stops at registration.");
            return;
        }

        System.out.println("> types " + (phone.isEmpty() ? "no number" : phone) + " and taps continue");
        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText(phone);
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print(dialog);
        String message = ((TextView) dialog.findViewById(R.id.content)).getText().toString();
        if (message.equals(app.getString(R.string.REGISTRATION_phone_number_format_warning))) {
            System.out.println("The screen refused the number: the run stops here.");
            return;
        }
        // the screen asks to confirm the number as it will register it, in international form
        String number = message.substring(message.lastIndexOf(' ') + 1);
        System.out.println("> taps OK");
        dialog.findViewById(R.id.buttonPositive).performClick();
        final Dialog confirmation = dialog;
        waitFor("the verification screen", new Callable<Boolean>() {
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return shadowOf(registration).peekNextStartedActivityForResult() != null
                        || latest != confirmation && !(latest instanceof ProgressDialog) && latest.isShowing();
            }
        });
        IntentForResult verification = nextScreen(registration);
        if (verification == null) {
            print(ShadowDialog.getLatestDialog());
            return;
        }
        final Activity confirm = Robolectric.buildActivity(ConfirmVerificationActivity.class, verification.intent).setup().get();
        print(confirm);
        String code = server.lastCodeFor(number);
        System.out.println("> enters the code " + code + " from the SMS");
        ((EditText) confirm.findViewById(R.id.etVerificationCode)).setText(code);
        SdkTestEnv.waitForLoginWork();
        if (!confirm.isFinishing()) {
            print(ShadowDialog.getLatestDialog());
            return;
        }
        // Android hands the screen's result back to the one that started it, under its request code
        shadowOf(registration).receiveResult(verification.intent, shadowOf(confirm).getResultCode(),
                shadowOf(confirm).getResultIntent());
        print(Robolectric.buildActivity(MainActivity.class, nextScreen(registration).intent).setup().get());
        waitFor("the push token at the server", new Callable<Boolean>() {
            public Boolean call() {
                SdkTestEnv.runServiceCommands();
                return !server.pushTokenOf(number).isEmpty();
            }
        });
        System.out.println("The server has this device's push token.");
        waitFor("the IM session", new Callable<Boolean>() {
            public Boolean call() {
                return ZalteriaSdk.getChatManager().isIMConnected();
            }
        });
        System.out.println("The IM session is connected.");
    }

    /**
     * The next screen the app started, with the request code it was started with (-1 for none).
     * Robolectric keeps every start in two lists, one with request codes: both are taken, so they
     * stay in step.
     */
    private static IntentForResult nextScreen(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Prints the screen once it has settled: the main looper run a second on, for its delayed work. */
    private static void print(Activity activity) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : "") + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== dialog ==");
        print(dialog.getWindow().getDecorView());
    }

    /** The texts, inputs and buttons shown, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (view instanceof EditText) {
                System.out.println("  [input] " + text.getText() + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
            } else if (view instanceof Button || ((View) view.getParent()).isClickable()) {
                if (text.length() > 0) {
                    System.out.println("  [button] " + text.getText());
                }
            } else if (text.length() > 0) {
                System.out.println("  " + text.getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
