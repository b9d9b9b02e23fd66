/*
 * Checks and requests Android runtime permissions in fixed groups: startup (storage, contacts),
 * capture (storage, camera), voice (audio, phone state) and recording (storage, audio). It also
 * has single checks for storage, contacts and location. Each getMissing method returns the
 * ungranted permissions of its group in a fixed order. The request methods pass them to
 * ActivityCompat.requestPermissions, and every check goes through hasPermission. Answers come back
 * later to the activity's onRequestPermissionsResult with the given code.
 */
package com.belbelio.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    /**
     * Returns an empty list when both permissions are granted; if both are missing, storage comes
     * first.
     */
    public static List < String > getMissingPermissions(Context context) {
        List < String > permissions = new ArrayList < String > ();

        if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }

        return permissions;

    }

    // Request all the permissions that are not currently granted.
    // If no permissions need to be granted just return.
    public static void requestPermissions(Activity activity, int permissionCode) {
        List < String > permissions = getMissingPermissions(activity);

        // Only request a permission if we have some to ask.
        if (!permissions.isEmpty()) {

            // This only starts the system prompt, and the grant is not known when it returns.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), permissionCode);
        }
    }

    /**
     * Only PERMISSION_GRANTED counts as granted; any other result gives false.
     */
    private static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = false;

        try {

            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }

        } catch (RuntimeException e) {

            // A failed check counts as not granted.
        }

        return hasPermission;
    }

    /**
     * With no permissions passed, the loop does nothing and the result is true. It stops at the
     * first missing permission.
     */
    public static boolean hasAllPermissions(Context context, String... permissions) {
        boolean hasAll = true;

        for (String permission: permissions) {

            if (!hasPermission(context, permission)) {
                hasAll = false;
                break;
            }
        }

        return hasAll;

    }

    public static List < String > getMissingCapturePermissions(Context context) {
        List < String > permissions = new ArrayList < String > ();

        if (!hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(context, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }

        return permissions;
    }

    /**
     * Returns true when a prompt was started and false when nothing was missing, so callers can go
     * on at once only after false.
     */
    public static boolean requestCapturePermissions(Activity activity, int permissionCode) {
        boolean isRequestMade = false;

        List < String > permissions = getMissingCapturePermissions(activity);

        // Check if some permissions are missing that we need to request.
        if (!permissions.isEmpty()) {

            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), permissionCode);
            isRequestMade = true;
        }

        return isRequestMade;
    }

    /**
     * Missing voice permissions come in this order: RECORD_AUDIO, then READ_PHONE_STATE.
     */
    public static List < String > getMissingVoicePermissions(Context context) {
        List < String > permissions = new ArrayList < String > ();

        if (!hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        return permissions;
    }

    /**
     * Returns true only when storage is already granted. A code of -1 only checks and returns
     * false without prompting. Any other code starts the prompt and returns false, because the
     * answer comes later.
     */
    public static boolean requestStoragePermission(Activity activity, final int permissionCode) {

        boolean granted = true;

        String[] permForStorage = {
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                  };

        if (!hasAllPermissions(activity, permForStorage)) {
            if (permissionCode != -1) {
                ActivityCompat.requestPermissions(activity, permForStorage, permissionCode);
            }
            granted = false;
        }

        return granted;
    }

    /**
     * Missing recording permissions come in this order: storage first, then audio.
     */
    public static List < String > getMissingRecordingPermissions(Context context) {
        List < String > permissions = new ArrayList < String > ();

        if (!hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(context, android.Manifest.permission.RECORD_AUDIO)) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }

        return permissions;
    }

    /**
     * Same contract as requestStoragePermission, but for READ_CONTACTS, including the -1
     * check-only case.
     */
    public static boolean requestContactsPermission(Activity activity, final int permissionCode) {
        boolean granted = true;

        String[] permForContacts = {
                                      Manifest.permission.READ_CONTACTS
                                  };

        if (!hasAllPermissions(activity, permForContacts)) {
            if (permissionCode != -1) {
                ActivityCompat.requestPermissions(activity, permForContacts, permissionCode);
            }
            granted = false;
        }

        return granted;
    }

    /**
     * Both fine and coarse location are required; either one missing gives false.
     */
    public static boolean hasLocationPermissions(Context context) {
        boolean hasLocationPermission = true;

        String[] permFineLocation = {
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    };

        String[] permCoarseLocation = {
                                          Manifest.permission.ACCESS_COARSE_LOCATION
                                      };

        if (!hasAllPermissions(context, permFineLocation) || !hasAllPermissions(context, permCoarseLocation)) {
            hasLocationPermission = false;
        }

        return hasLocationPermission;
    }

    /**
     * Same as hasAllPermissions called with the single storage permission.
     */
    public static boolean hasStoragePermission(Context context) {
        boolean hasStorage = true;

        String[] permForStorage = {
                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                  };

        if (!hasAllPermissions(context, permForStorage)) {
            hasStorage = false;
        }

        return hasStorage;

    }

    /**
     * Same as hasAllPermissions called with the single contacts permission.
     */
    public static boolean hasContactsPermission(Context context) {
        boolean hasContacts = true;

        String[] permForContacts = {
                                      Manifest.permission.READ_CONTACTS
                                  };

        if (!hasAllPermissions(context, permForContacts)) {
            hasContacts = false;
        }

        return hasContacts;
    }
}
