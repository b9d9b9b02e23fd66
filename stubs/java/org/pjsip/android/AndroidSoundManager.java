package org.pjsip.android;

import android.content.Context;

/**
 * Stand-in for the pjsip Android binding's sound manager (built from source, served by no
 * registry): it keeps the context the audio device would be opened with. The SDK's SIP stack does
 * its own audio.
 */
public class AndroidSoundManager {
    private static Context context;

    public static void setContext(Context context) {
        AndroidSoundManager.context = context.getApplicationContext();
    }
}
