/*
 * Holds the raw resource ids the SDK reads at run time and opens them as InputStreams through the
 * SDK context. initResources, or the setters, must run before getNoticesStream or
 * getPhoneCodesStream, since every id starts unset.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.SdkResources;

import java.io.InputStream;

public class RawResources
{

    /**
     * 0 means not set; openRawResource throws for it.
     */
    private static int stagingResourceId = 0;

    private static int noticesResourceId = 0;
    
    private static int phoneCodesResourceId = 0;

    public static void initResources()
    {
        // Ids come from SdkResources; calling this again simply overwrites them.
        setStagingResourceId(SdkResources.RawResources.sdk_ks_staging);
        setNoticesResourceId(SdkResources.RawResources.sdk_3pl_notices);
        setPhoneCodesResourceId(SdkResources.RawResources.sdk_phonecodes);
    }

    public static void setStagingResourceId(int id)
    {
        stagingResourceId = id;
    }

    public static InputStream getNoticesStream()
    {
        return openRawResource(noticesResourceId);
    }

    public static void setNoticesResourceId(int id)
    {
        noticesResourceId = id;
    }
    
    public static InputStream getPhoneCodesStream()
    {
        return openRawResource(phoneCodesResourceId);
    }

    public static void setPhoneCodesResourceId(int id)
    {
        phoneCodesResourceId = id;
    }
    
    private static InputStream openRawResource(int id)
    {
        if (id == 0)
        {
            throw new RuntimeException("The id is not initialized.");
        }

        Context context = ZalteriaSdk.getContext();
        // Each call opens a new stream, which the caller owns and must close.
        return context.getResources().openRawResource(id);
    }

}
