/*
 * Tests MainActivity as the app's home host under Robolectric: which fragment it shows first, how
 * each drawer group and contact-list child swaps fragment_container, which screen a tapped
 * notification opens, and how settings saved on SettingActivity change the home screen's
 * recent-call section. start builds the activity through an ActivityController kept in main, so
 * later steps can drive its lifecycle or send it new intents. settle advances the main looper past
 * the drawer's delay, and screen reads the current fragment. SDK groups and call-log entries are
 * seeded directly before the activity starts, and waitFor waits for results that arrive
 * asynchronously.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.fragments.ContactsFragment;
import com.belbelio.android.ui.fragments.CreditFragment;
import com.belbelio.android.ui.fragments.DialPadFragment;
import com.belbelio.android.ui.fragments.GlobalRateFragment;
import com.belbelio.android.ui.fragments.HomeScreenFragment;
import com.belbelio.android.ui.fragments.MessagesExFragment;
import com.belbelio.android.ui.fragments.MyProfileFragment;
import com.belbelio.android.ui.fragments.RecentCallListFragment;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.ui.fragments.SupportFragment;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.ui.AppProcess;
import com.callator.android.R;
import com.zalteria.sdk.android.CallLogEntry.CallDirection;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.ZKTelephony.NumberType;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The home host: its first screen, the drawer, the notification extras and the home screen's settings. */
public class MainActivityTest extends AppProcess {

    /**
     * Set by start and kept so tests can pause, restart or send newIntent to the same activity.
     */
    private ActivityController<MainActivity> main;

    /** MainActivity as the splash or a notification starts it; the drawer swaps screens after 250 ms. */
    private MainActivity start(Intent intent) {
        // setup() runs create through resume, so the activity is visible and interactive when it
        // is returned.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Settling here means every caller sees the fragment in place after any delayed swap.
        settle();
        return main.get();
    }

    private static Intent intent() {
        // An explicit intent with no extras.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static void settle() {
        // 300 ms is longer than the drawer's 250 ms delay, so any posted swap has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Fragment screen() {
        // Reads the container of the activity held in main, so it is valid only after start.
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void opensOnTheHomeScreen() {
        start(intent());
        assertTrue(screen() instanceof HomeScreenFragment);
    }

    /** The waiting circles (on the home screen while the balance loads) pulse: each step redraws them. */
    @Test
    public void waitingCirclesPulse() {
        // A progress bar is built on its own, and only its indeterminate drawable is used.
        Drawable circles = new TypingProgressBar(RuntimeEnvironment.getApplication()).getIndeterminateDrawable();
        // A one-element array, so the anonymous callback can count into it.
        final int[] redraws = {0};
        // Only invalidations are counted as redraws, and schedule and unschedule calls are
        // accepted and dropped.
        circles.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) {
                redraws[0]++;
            }

            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        // Advancing the looper 300 ms must bring at least one redraw without any other help.
        settle();
        assertTrue(redraws[0] > 0);
    }

    /** The drawer's row at this position, scrolled into view. */
    private static View row(ExpandableListView drawer, long packedPosition) {
        // packedPosition may name a group or a child, so the same helper reaches contact lists
        // under a group.
        int flat = drawer.getFlatListPosition(packedPosition);
        drawer.setSelection(flat);
        shadowOf(Looper.getMainLooper()).idle();
        return drawer.getChildAt(flat - drawer.getFirstVisiblePosition());
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // A group is created before start so it appears as a child under the contacts group, and
        // its id is checked at the end.
        long friends = InnerApiProvider.getStorageApi().createGroup("Friends");
        MainActivity activity = start(intent());
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.navigation_drawer);
        // Entry i is the fragment expected for group i, and null marks the invite group, which
        // starts an activity instead.
        Class<?>[] screens = {HomeScreenFragment.class, DialPadFragment.class, RecentCallListFragment.class,
                MessagesExFragment.class, ContactsFragment.class, CreditFragment.class, GlobalRateFragment.class,
                MyProfileFragment.class, null, SupportFragment.class};
        // The array must match the drawer's group count, so an added or removed group fails here.
        assertEquals(screens.length, drawer.getExpandableListAdapter().getGroupCount());
        // Groups are tapped from the last to the first, so the loop ends on group 0.
        for (int group = screens.length - 1; group >= 0; group--) {
            row(drawer, ExpandableListView.getPackedPositionForGroup(group)).performClick();
            settle();
            if (screens[group] == null) {
                // the invite item opens the invite dialog and keeps the screen
                assertEquals(InviteFriendDialogActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertEquals(screens[group], screen().getClass());
            }
        }
        // the user's contact lists are listed under contacts, and each opens its list
        row(drawer, ExpandableListView.getPackedPositionForChild(4, 0)).performClick();
        settle();
        assertEquals(SubContactFragment.class, screen().getClass());
        // The fragment's GROUPID argument must be the id that createGroup returned.
        assertEquals(friends, screen().getArguments().getLong(SubContactFragment.GROUPID));
    }

    /** What tapping the app's notification with this id starts. */
    private static Intent tapped(int id) {
        // The shadow of the notification's PendingIntent keeps the intent it was made from, which
        // is what a tap would start.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void messageAndMissedCallNotificationsOpenTheirScreens() {
        // unread messages in several chats
        ContactGroup unread = new ContactGroup();
        // tapped(31) below reads back the message notification posted here.
        unread.setId(-1);
        unread.setCount(2);
        NotificationHelper.getInstance().showMessageNotification(unread);
        // The activity starts fresh from the tapped intent and must open on the messages screen.
        start(tapped(31));
        assertTrue(screen() instanceof MessagesExFragment);

        // A missed call is logged first, so there is a call for the missed-call notification to
        // report.
        ZalteriaSdk.getCallLogService().insert("+46701112233", CallDirection.MISSED, NumberType.MOBILE,
                System.currentTimeMillis(), 0, null);
        NotificationHelper.getInstance().showMissedCallNotification();
        // the activity is singleTop: the tap reaches the running one
        main.newIntent(tapped(32));
        // Settling runs the screen swap the new intent triggers.
        settle();
        assertTrue(screen() instanceof RecentCallListFragment);
    }

    @Test
    public void homeSectionSettingsChangeWhatTheHomeScreenShows() throws Exception {
        MainActivity activity = start(intent());
        // The section view is kept across the lifecycle below, so the later wait checks this same
        // view object after resume.
        final ViewGroup recent = (ViewGroup) screen().getView().findViewById(R.id.home_screen_recentcall_dynamic_layout);
        // Waits until the section has any child at all.
        waitFor("recent calls shown", new Callable<Boolean>() {
            public Boolean call() {
                return recent.getChildCount() > 0;
            }
        });

        // The menu item opens settings, and its intent is checked and then reused to build
        // SettingActivity.
        shadowOf(activity).clickMenuItem(R.id.home_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Main is paused and stopped as it would be under the settings screen.
        main.pause().stop();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, settings).setup();
        // The section is shown before, so one click switches it off.
        setting.get().findViewById(R.id.setting_layout_recent_call_switch).performClick();
        // Settings is torn down before main returns, so the choice has been saved by then.
        setting.pause().stop().destroy();
        // restart, start and resume bring the stopped activity back in the order Android uses.
        main.restart().start().resume();
        // the home screen rebuilds its sections from a timer thread when it resumes
        waitFor("recent calls hidden", new Callable<Boolean>() {
            public Boolean call() {
                return recent.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void recentCallCountSettingLimitsTheHomeList() throws Exception {
        // Three outgoing calls are logged, more than the limit that is chosen below.
        for (int i = 0; i < 3; i++) {
            // Numbers end in 0, 1 and 2 and times differ by i ms, so no two entries are the same.
            ZalteriaSdk.getCallLogService().insert("+4670111223" + i, CallDirection.OUTGOING, NumberType.MOBILE,
                    System.currentTimeMillis() + i, 10, null);
        }
        // SettingActivity is built without an intent, straight from its controller.
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = setting.get();
        settings.findViewById(R.id.setting_layout_recent_call_select_layout).performClick();
        // The count row starts the count picker for a result.
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is built from the captured intent, and its child 0 is the first row, a limit
        // of 1, which the last assertion checks.
        Activity counts = Robolectric.buildActivity(SettingsSelectCountActivity.class, pick.intent).setup().get();
        // the rows offer 1 to 7
        ((ViewGroup) counts.findViewById(R.id.setting_select_count_dynamicLayout)).getChildAt(0).performClick();
        assertTrue(counts.isFinishing());
        // The picker's result is handed back by hand before settings is torn down, so the choice
        // is saved first.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(counts).getResultCode(), shadowOf(counts).getResultIntent());
        setting.pause().stop().destroy();

        // Main starts only after the setting is saved, so the home screen reads the new limit.
        start(intent());
        final ViewGroup recent = (ViewGroup) screen().getView().findViewById(R.id.home_screen_recentcall_dynamic_layout);
        // The section holds its list only once loading is done, so the wait looks for
        // swipe_listview to appear.
        waitFor("recent calls shown", new Callable<Boolean>() {
            public Boolean call() {
                return recent.findViewById(R.id.swipe_listview) != null;
            }
        });
        // Three calls are logged but only one is listed, so the limit of 1 applies.
        assertEquals(1, ((ListView) recent.findViewById(R.id.swipe_listview)).getAdapter().getCount());
    }
}
