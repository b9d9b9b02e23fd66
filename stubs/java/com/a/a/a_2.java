package com.a.a;

import android.util.Log;

import kit.Kit;

/**
 * Stand-in for the crash-reporting kit (not served by any registry; crash reporting is an outside
 * service, not rebuilt): a kit that starts and reports nothing.
 */
public class a_2 extends Kit<Void> {

    @Override
    public String getIdentifier() {
        return "com.a.a.a_2";
    }

    @Override
    public String getDirName() {
        return "crash";
    }

    @Override
    protected Void doInBackground() {
        Log.d(getIdentifier(), "crash reporting kit started");
        return null;
    }
}
