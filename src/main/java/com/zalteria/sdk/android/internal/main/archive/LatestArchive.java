/*
 * Keeps the highest archive id seen in a static field, filled from the "sdk_latestArchiveId"
 * preferences on first use and guarded by the class lock. Reads merge that value with the id
 * MessageStore holds and return the larger one under a case-insensitive comparison. Writes only
 * ever replace it with a larger id and persist it. Empty strings count as no id throughout.
 */
package com.zalteria.sdk.android.internal.main.archive;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.chat.MessageStore;

public class LatestArchive
{

    private static String latestArchiveId = null;

    private static boolean archiveLoaded = false;

    
    /**
     * Get latest archive id
     * @return latest archive id
     */
    public static String getLatestArchiveId()
    {
        String archiveFromLocal;
        // The lazy load and the snapshot into archiveFromLocal both happen under the class lock.
        // The comparison below works on that snapshot.
        synchronized (LatestArchive.class)
        {
            if (archiveLoaded)
            {
                archiveFromLocal = latestArchiveId;
            }
            else
            {
                SharedPreferences preferences;
                preferences = ZalteriaSdk.getContext().getSharedPreferences("sdk_latestArchiveId", Context.MODE_PRIVATE);
                String localArchiveId = preferences.getString("latestArchiveId", null);
                latestArchiveId = localArchiveId;
                archiveFromLocal = localArchiveId;
                archiveLoaded = true;
            }
        }

        // The later id wins by compareToIgnoreCase: cache "ABD" against local "abc" returns "ABD",
        // since "abd" sorts after "abc". A tie returns the local value, and two empty sources
        // return null.
        String archiveFromCache = MessageStore.getInstance().getLatestArchiveId();
        if (!TextUtils.isEmpty(archiveFromCache))
        {
            if (!TextUtils.isEmpty(archiveFromLocal))
            {
                if (archiveFromCache.compareToIgnoreCase(archiveFromLocal) > 0)
                {
                    return archiveFromCache;
                }
                else
                {
                    return archiveFromLocal;
                }
            }
            else
            {
                return archiveFromCache;
            }
        }
        else
        {
            if (TextUtils.isEmpty(archiveFromLocal))
            {
                return null;
            }
            else
            {
                return archiveFromLocal;
            }
        }
    }

    /**
     * Clear latest archive id
     * @param context
     */
    public static void clearLatestArchiveId(Context context)
    {
        // Only the in-memory id is reset here and archiveLoaded is left as is. The stored empty
        // string later reads as no id.
        latestArchiveId = null;
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("sdk_latestArchiveId", Context.MODE_PRIVATE);
        preferences.edit().putString("latestArchiveId", "").commit();
    }
    
    
    /**
     * Save a archive id to preference which is later than 
     * current saved latest archive id
     * @param archiveId
     */
    public static void setLatestArchiveId(String archiveId)
    {
        if (!TextUtils.isEmpty(archiveId))
        {
            synchronized (LatestArchive.class)
            {
                // Only moves forward. It compares against the in-memory value, which is loaded from
                // preferences first if it has not been loaded yet.
                if (!archiveLoaded)
                {
                    latestArchiveId = ZalteriaSdk.getContext().getSharedPreferences("sdk_latestArchiveId", Context.MODE_PRIVATE).getString("latestArchiveId", null);
                    archiveLoaded = true;
                }
                // An empty stored id accepts any id. Otherwise the new one must sort strictly
                // after it, ignoring case, so an equal id writes nothing.
                if (TextUtils.isEmpty(latestArchiveId) ||
                        (archiveId.compareToIgnoreCase(latestArchiveId) > 0))
                {
                    latestArchiveId = archiveId;
                    archiveLoaded = true;

                    SharedPreferences preferences;
                    preferences = ZalteriaSdk.getContext().getSharedPreferences("sdk_latestArchiveId", Context.MODE_PRIVATE);
                    // commit writes synchronously while the lock is held, so the preference and
                    // the field change together.
                    preferences.edit().putString("latestArchiveId", archiveId).commit();
                }
            }
        }
    }
}
