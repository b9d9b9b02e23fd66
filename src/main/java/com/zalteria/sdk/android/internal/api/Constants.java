/*
 * Holds shared SDK values. The storage paths are computed once, when the class loads, from the
 * external storage root with a trailing separator, so logFolder is that root plus ZalteriaLog.
 */
package com.zalteria.sdk.android.internal.api;

import android.os.Environment;

import java.io.File;

public class Constants {
    public static int defaultCode =-1;
	public static String anyValue="*";
	public static String cipherAlgorithm="AES";
	public static final String[] permissions= new String[]{
		"offline_access",
		"publish_stream",
		"user_photos",
		"publish_checkins",
		"photo_upload"
		};

    public static final String storageDir = Environment.getExternalStorageDirectory().getPath() + File.separator;
    public static final String logFolder = storageDir + "ZalteriaLog";
    
}
