/*
 * Checks how kits are ordered by their DependsOn annotation. It also checks that starting them
 * through c_2.a runs each one's background work, dependencies first, and delivers its result. Base
 * records each kit's identifier in the shared started list and counts down the shared finished
 * latch in onResult. The start test therefore resets both before it runs.
 */
package kit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belbelio.ui.AppProcess;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import kit.internal.dependency.DependsOn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KitTest extends AppProcess {

    /**
     * Static, so the nested kit classes can reach it; doInBackground adds to it under its lock.
     */
    static final List<String> started = new ArrayList<String>();
    static CountDownLatch finished;

    static class Base extends Kit<String> {
        @Override public String getIdentifier() { return getClass().getSimpleName(); }
        @Override public String getDirName() { return getIdentifier(); }
        @Override protected String doInBackground() {
            synchronized (started) { started.add(getIdentifier()); }
            return getIdentifier();
        }
        @Override protected void onResult(String result) { finished.countDown(); }
    }

    static class Plain extends Base { }

    @DependsOn(Plain.class)
    static class Dependent extends Base { }

    @Test
    public void dependenciesSortBeforeTheKitsThatNameThem() {
        Kit[] kits = {new Dependent(), new Plain()};
        Arrays.sort(kits);
        assertEquals(Plain.class, kits[0].getClass());
        // A kit that names the other in DependsOn compares greater, and the reverse compares less.
        assertEquals(1, new Dependent().compareTo(new Plain()));
        assertEquals(-1, new Plain().compareTo(new Dependent()));
    }

    @Test
    public void annotatedKitSortsAfterOneWithoutAnnotation() {
        // Names a class that is not a kit, yet the kit still sorts after a kit with no annotation.
        @DependsOn(KitTest.class)
        class Annotated extends Base { }
        assertEquals(1, new Annotated().compareTo(new Plain()));
        assertEquals(0, new Plain().compareTo(new Plain()));
    }

    @Test
    public void startRunsEachKitsWorkDependenciesFirstAndHandsBackTheResult() throws Exception {
        started.clear();
        // Two kits, each counting down once in onResult.
        finished = new CountDownLatch(2);
        Context context = RuntimeEnvironment.getApplication();
        Dependent dependent = new Dependent();
        c_2.a(context, dependent, new Plain());
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper on each pass so that work posted to it runs on this thread. The
        // loop stops once both results have arrived or 5000 ms have passed, checking in 10 ms
        // steps.
        while (finished.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            finished.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, finished.getCount());
        // Plain started first, although it was passed after Dependent.
        assertEquals(Arrays.asList("Plain", "Dependent"), started);
        // The kit was given a context whose application context is the test's application.
        assertEquals(context, dependent.getContext().getApplicationContext());
    }
}
