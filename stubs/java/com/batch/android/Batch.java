package com.batch.android;

import android.content.Intent;

/**
 * Stand-in for the Batch push SDK (not served by any registry; the push service is an outside
 * service, not rebuilt). With no Batch service in the build, no intent is a Batch push.
 */
public final class Batch {

    private Batch() {
    }

    public static final class Push {

        private Push() {
        }

        public static boolean isBatchPush(Intent intent) {
            return false;
        }
    }
}
