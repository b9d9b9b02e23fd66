package com.callator.android;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The old main screen: the parent of the list tabs (contacts, favourites, recent calls). A tab
 * starts its screens through this parent, which hands each result back to the current tab.
 */
public class MainTabActivity extends TabActivity {
    /**
     * The user left the main screen with back.
     */
    public static boolean backKeyPressed = false;
    /**
     * A screen opened from a tab is in front.
     */
    public static boolean isSubActivityOpen = false;
    /**
     * The main screen exists.
     */
    public static boolean sMainTabActivityStatus = false;
    /**
     * A menu screen was opened from a tab.
     */
    public static boolean sMenuStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sMainTabActivityStatus = true;
        backKeyPressed = false;
        TabHost tabs = getTabHost();
        tabs.addTab(tabs.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts))
                .setContent(new Intent(this, ContactsActivity.class)));
        tabs.addTab(tabs.newTabSpec("favorites").setIndicator(getString(R.string.tab_favorites))
                .setContent(new Intent(this, FavoritesActivity.class)));
        tabs.addTab(tabs.newTabSpec("recent").setIndicator(getString(R.string.tab_recent))
                .setContent(new Intent(this, RecentActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity tab = getCurrentActivity();
        if (tab instanceof ActivityResultListener) {
            ((ActivityResultListener) tab).forwardActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        backKeyPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        sMainTabActivityStatus = false;
        super.onDestroy();
    }
}
