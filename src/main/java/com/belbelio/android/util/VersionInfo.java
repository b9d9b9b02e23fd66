package com.belbelio.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belbelio.android.VocaApplication;

/**
 * The app's version name and build number, read from its package info.
 */
public class VersionInfo {

    private VersionInfo() {
    }

    private static PackageInfo getPackageInfo() {
        Context context = VocaApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The manifest's versionName, or "" when it has none.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The manifest's versionCode as text.
     */
    public static String getBuildNumber() {
        PackageInfo info = getPackageInfo();
        return info != null ? String.valueOf(info.versionCode) : "";
    }
}
