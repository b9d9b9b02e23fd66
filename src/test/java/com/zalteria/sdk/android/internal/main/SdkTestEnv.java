package com.zalteria.sdk.android.internal.main;

import static com.belbelio.ui.AppProcess.waitFor;
import static com.belbelio.ui.AppProcess.waitForThreads;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.service.ZalteriaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 * What the tests share beyond AppProcess (the app's own start of the SDK): a registered user, the
 * waits for what a login leaves running, and Android's part: it runs the service commands the SDK
 * sent and tells the SDK's lifecycle hooks, registered on this run's application, that an activity
 * of the app started.
 */
public final class SdkTestEnv {

    /** The running ZalteriaService; Robolectric tears its receivers down with each test's app. */
    private static ServiceController<ZalteriaService> service;
    private static Application serviceApp;

    private SdkTestEnv() {
    }

    /** What a login leaves running: the validation thread, then the profile sync it starts. */
    public static void waitForLoginWork() throws Exception {
        waitForThreads("validate code for reg");
        waitForThreads("update_profile");
    }

    /**
     * Does what Android does with the service requests the SDK made: a stop request destroys the
     * running service; each start request goes to the running one, created when there is none.
     */
    public static void runServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        if (serviceApp != app) {
            service = null;
            serviceApp = app;
        }
        boolean stopped = false;
        while (shadowOf(app).getNextStoppedService() != null) {
            stopped = true;
        }
        if (stopped && service != null) {
            service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!ZalteriaService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ZalteriaService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** An activity of the app comes to the foreground. */
    public static void comeToForeground() {
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "dispatchActivityStarted",
                ClassParameter.from(Activity.class, Robolectric.buildActivity(Activity.class).get()));
    }

    public static String newNumber() {
        return "+4670" + (1000000 + new Random().nextInt(9000000));
    }

    /**
     * A new number registers, with the device's push token, and validates its SMS code, as the
     * registration screens do; the user is logged in.
     */
    public static String register() throws Exception {
        String number = newNumber();
        Result r = new Result();
        ZalteriaSdk.getMessagingService().createConversation(number, "SE", number, "push-token", r);
        assertTrue("registration", r.await().success);
        r = new Result();
        ZalteriaSdk.getMessagingService().deleteConversation(AppProcess.server.lastCodeFor(number), r);
        assertTrue("validation", r.await().success);
        waitForLoginWork();
        return number;
    }

    /** The app comes to the foreground, which brings the IM session of the logged-in user up. */
    public static void connectIm() throws Exception {
        comeToForeground();
        waitFor("IM connected", new Callable<Boolean>() {
            public Boolean call() {
                runServiceCommands();
                return ZalteriaSdk.getFileService().isIMConnected();
            }
        });
    }

    /** A newly registered user whose IM session is up. */
    public static void ensureOnline() throws Exception {
        register();
        connectIm();
    }

    /** A VoidCallback that records its outcome. */
    public static class Result implements Callbacks.VoidCallback {
        public volatile Boolean success;
        public volatile int error;

        public void onSuccess() {
            success = true;
        }

        public void onError(int error, String text) {
            this.error = error;
            success = false;
        }

        public Result await() throws Exception {
            waitFor("callback", new Callable<Boolean>() {
                public Boolean call() {
                    return success != null;
                }
            });
            return this;
        }
    }
}
