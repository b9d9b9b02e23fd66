package com.belbelio.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;

import com.callator.android.R;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.NavigationDrawerFragment;
import com.belbelio.android.ui.fragments.RewardsDialogFragment;
import com.belbelio.android.util.AppUtils;

/**
 * The home host for a registered user: a drawer whose menu opens each screen through the screen
 * resolver into the content container. Opens the home screen first, or the screen a notification
 * asks for (messages, recent calls, the rewards dialog).
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        RewardsDialogFragment.RewardsDialogCancelListener {

    /** Local broadcast AppUtils.refreshCreditBalance sends when the credit changes. */
    private static final String ACTION_UPDATE_CREDIT = "com.belbelio.update_credit_info";

    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Puts the current credit into the drawer and hands it to the current screen.
     */
    private final BroadcastReceiver mCreditReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCredit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The home screen's own contact list, shown on the home screen and left out of the drawer.
        AppSettings.getInstance().homeScreenGroupId = AppUtils.getHomeScreenGroupId();

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        LocalBroadcastManager.getInstance(this).registerReceiver(mCreditReceiver, new IntentFilter(ACTION_UPDATE_CREDIT));

        if (!handleNotificationExtras(getIntent())) {
            selectItem(DefaultScreenResolver.ID_HOME_SCREEN_FRAGMENT, AppUtils.getAppString(R.string.MENU_home_screen), false);
        }
        updateNavigationList();
        AppUtils.refreshCreditBalance();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (handleNotificationExtras(intent)) {
            updateNavigationList();
        }
    }

    /**
     * Back on the main screen: lists made meanwhile (e.g. from a contact's "Add to list") become
     * the drawer's Contacts children.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateNavigationList();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCreditReceiver);
        super.onDestroy();
    }

    /**
     * Opens what a notification asks for: messages ("is_for_message"), recent calls
     * ("intent_is_missed_call") or the rewards dialog ("is_for_rewards"). Returns true when a
     * screen was selected.
     */
    private boolean handleNotificationExtras(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getBooleanExtra("is_for_rewards", false)) {
            intent.removeExtra("is_for_rewards");
            new RewardsDialogFragment().show(getSupportFragmentManager(), "rewards");
        }
        if (intent.getBooleanExtra("is_for_message", false)) {
            intent.removeExtra("is_for_message");
            selectItem(DefaultScreenResolver.ID_MESSAGE_FRAGMENT, AppUtils.getAppString(R.string.MENU_messages), false);
            return true;
        }
        if (intent.getBooleanExtra("intent_is_missed_call", false)) {
            intent.removeExtra("intent_is_missed_call");
            selectItem(DefaultScreenResolver.ID_RECENT_FRAGMENT, AppUtils.getAppString(R.string.MENU_recents), false);
            return true;
        }
        return false;
    }

    private void updateCredit() {
        AppSettings settings = AppSettings.getInstance();
        String amount = "";
        if (settings.timestamp != null && !TextUtils.isEmpty(settings.source)) {
            amount = String.format("%.2f %s", settings.scale, settings.source.toUpperCase());
        }
        mNavigationDrawerFragment.setAvailableAmount(amount);
        mNavigationDrawerFragment.updateCreditFragment();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the screen with this id (the DefaultScreenResolver ids) through the drawer.
     */
    public void selectItem(int id, String title, boolean fromCall) {
        mNavigationDrawerFragment.selectItem(id, title, fromCall);
    }

    /**
     * Rebuilds the drawer menu and highlights the current screen.
     */
    public void updateNavigationList() {
        mNavigationDrawerFragment.updateNavigationList();
    }

    public void setContactGroupId(long contactGroupId) {
        mNavigationDrawerFragment.setContactGroupId(contactGroupId);
    }

    @Override
    public void setActionBar(boolean isBlankTitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(!isBlankTitle);
        }
    }

    @Override
    public void hideKeyPad() {
        View focus = getCurrentFocus();
        AppUtils.hideKeyboard(this, focus != null ? focus : findViewById(R.id.fragment_container));
    }

    @Override
    public void openNewFragment(Fragment fragment, String title) {
        if (fragment == null || isFinishing()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
        setCustomTitle(title);
    }

    /**
     * Results of requests the activity itself started (the call screen, the billing flow) go to
     * the current screen; those its fragments started reach them through the support library.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Permission results of requests made through the activity go to the current screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (((requestCode >> 16) & 0xffff) == 0) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The rewards dialog was closed, so its notification is no longer needed.
     */
    @Override
    public void onFinishDialog() {
        NotificationHelper.getInstance().cancelRewardNotification();
    }
}
