package com.callator.android;

import android.content.Intent;

/**
 * A tab that gets the results of the screens its host started for it.
 */
public interface ActivityResultListener {
    void forwardActivityResult(int requestCode, int resultCode, Intent data);
}
