package com.zalteria.sdk.android.internal.main;

import static com.belbelio.ui.AppProcess.waitFor;
import static com.belbelio.ui.AppProcess.waitForThreads;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;

import com.belbelio.ui.AppProcess;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * What the tests share beyond AppProcess (the app's own start of the SDK): a registered user, the
 * waits for what a login leaves running, and Android's part: it runs the service commands the SDK
 * sent and tells the SDK's lifecycle hooks, registered on this run's application, that an activity
 * of the app started.
 */
public final class SdkTestEnv {

    /** The app's running services, by class; Robolectric tears their receivers down with each test's app. */
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    private static Application serviceApp;

    private SdkTestEnv() {
    }

    /** What a login leaves running: the validation thread, then the profile sync it starts. */
    public static void waitForLoginWork() throws Exception {
        waitForThreads("validate code for reg");
        waitForThreads("update_profile");
    }

    /**
     * Does what Android does with the service requests the app made: a stop request destroys the
     * running service; each start request goes to the running one, created when there is none (an
     * IntentService handles it on its own thread); a service that stopped itself is destroyed.
     */
    public static void runServiceCommands() {
        Application app = RuntimeEnvironment.getApplication();
        if (serviceApp != app) {
            services.clear();
            BindRecorder.binds.clear();
            serviceApp = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(componentOf(app, intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (BindRecorder.binds.remove(intent)) {
                continue;
            }
            String name = componentOf(app, intent);
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(
                        ReflectionHelpers.loadClass(app.getClassLoader(), name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                i.remove();
                service.destroy();
            }
        }
    }

    private static String componentOf(Application app, Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    /**
     * Robolectric lists a bind among the started services, but Android gives a bind no start
     * command: this records the binds (robolectric.properties names it), so they are told apart.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecorder extends ShadowContextImpl {
        static final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>()));

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            binds.add(service);
            return super.bindService(service, connection, flags);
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
        ZalteriaSdk.getMessagingService().requestSmsValidation(number, "SE", number, "push-token", r);
        assertTrue("registration", r.await().success);
        r = new Result();
        ZalteriaSdk.getMessagingService().verifyCode(AppProcess.server.lastCodeFor(number), r);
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
                return ZalteriaSdk.getChatManager().isIMConnected();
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
