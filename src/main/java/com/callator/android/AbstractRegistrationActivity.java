package com.callator.android;

import android.app.Activity;

/**
 * Base of the registration screens.
 */
public abstract class AbstractRegistrationActivity extends Activity {
}
