package com.belbelio.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.belbelio.android.VocaApplication;

import java.io.File;

/**
 * Reads the app's configured folders. A value comes from the application's manifest meta-data
 * under its key, else from the caller's default; it names a folder, which is returned as a full
 * path.
 */
public class ConfigReader {

    /**
     * A relative value is a folder inside the app's files directory, so "voca" gives
     * "<files dir>/voca"; an absolute value is kept. A key with neither meta-data nor default gives
     * null.
     */
    public static String getConfigValue(String key, String defaultValue) {
        Context context = VocaApplication.getInstance();
        String value = defaultValue;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString(key) != null) {
                value = metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed; the default is kept.
        }
        if (value == null) {
            return null;
        }
        File folder = new File(value);
        if (!folder.isAbsolute()) {
            folder = new File(context.getFilesDir(), value);
        }
        return folder.getPath();
    }

    /**
     * The folder appName/subFolder on the external storage, created when missing, so files can be
     * written into it at once.
     */
    public static String getDirectoryPath(String appName, String subFolder) {
        File folder = new File(new File(Environment.getExternalStorageDirectory(), appName), subFolder);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }
}
