/*
 * Captures the host app's package name, display label and version into shared static fields. These
 * fields hold empty strings until loadAppInfo runs against the context from
 * ZalteriaSdk.getContext().
 */
package com.zalteria.sdk.android.internal.api.response;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalteria.sdk.android.ZalteriaSdk;

public abstract class AppInfo {

	protected static String appName = "";
	protected static String appVersion = "";
	protected static String packageName = "";
	protected static String platformName = "Android";

	public enum LoginFlow {
		PreLogin, ChangePhoneNumber
	}

	public static String flagsArchiveName = "getallflags.zip";

	public static void loadAppInfo(boolean isZippingForDebug) {
		Context ctx = ZalteriaSdk.getContext();
		packageName = ctx.getPackageName();
		PackageManager packageManager = ctx.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			ApplicationInfo applicationInfo = ctx.getApplicationInfo();
			int stringId = applicationInfo.labelRes;
			// A labelRes of 0 means the label is not a string resource, so PackageManager supplies
			// it; otherwise the resource is resolved.
			appName = stringId == 0 ? packageManager.getApplicationLabel(applicationInfo).toString()
					: ctx.getString(stringId);
			// For example, versionName "2.1" and versionCode 14 give "2.1(14)".
			appVersion = packageInfo.versionName + "(" + packageInfo.versionCode
					+ ")";
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure, fixed fallback values are used, while packageName keeps the value
			// it was already given.
			appName = "Plingm";
			appVersion = "1.6.2";
		}
	}
}
