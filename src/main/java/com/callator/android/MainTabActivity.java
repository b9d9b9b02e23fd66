package com.callator.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The old main screen. Only its state flags are kept; it shows no tabs.
 */
public class MainTabActivity extends Activity {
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
