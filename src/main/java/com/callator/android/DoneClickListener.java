package com.callator.android;

import android.view.View;

import com.callator.android.data.AppInitializer;
import com.callator.android.model.RecentCall;

/**
 * The recent calls tab's done button in edit mode: deletes the selected calls, leaves edit mode
 * and reloads the tab.
 */
class DoneClickListener implements View.OnClickListener {

    private final RecentActivity activity;

    DoneClickListener(RecentActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        AppInitializer store = AppInitializer.getInstance();
        for (Object item : activity.items) {
            store.deleteRecent(((RecentCall) item).id);
        }
        activity.exitEditMode();
        activity.startForceSync();
    }
}
