/*
 * Reports whether runtime permissions are granted; each method returns true only when
 * ActivityCompat.checkSelfPermission gives PERMISSION_GRANTED for every permission it checks.
 */
package com.zalteria.sdk.android.internal.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Checks the runtime permissions needed by the SDK
 */
public class PermissionChecker
{

    protected static final String TAG = "[SDK] -"
            + AccountService.class.getSimpleName();

    public static boolean hasContactsPermission(Context context)
    {
        // Contacts access needs both READ_CONTACTS and WRITE_CONTACTS; missing either one returns
        // false.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED))
        {
            return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

}
