/*
 * Fetches missed calls from the server on a background thread and hands them to the caller's
 * callback. The request carries the account, the stored registration id and the last-modified
 * marker saved in SdkSettings after the previous success, so each fetch asks only for what came
 * after it. The returned int only says whether the thread was started. The outcome arrives later
 * through the callback, on the loader thread rather than the caller's.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.text.TextUtils;

import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.a.media.DateParser;
import com.zalteria.sdk.android.internal.main.alert.sender.MissedCallGuard;
import com.zalteria.sdk.android.calllog.MissedCallEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogLoader {
    protected static final String TAG = "[SDK] -" + CallLogLoader.class.getSimpleName();

    /**
     * Returns 100 when nothing is started and 0 once the thread is running. The callback gets 0
     * with an empty list when missed calls are suppressed or no registration id is stored. It gets
     * 101 with null on no reply or a malformed entry, and 104 with null on a non-zero status.
     * Otherwise it gets the list size with the list.
     */
    public static int fetchMissedCalls(final Context context,final MessagingService.NamedListCallback callback) {
        // Missing context or callback: nothing is started
        if (context == null || callback == null) {
            return 100;
        }
        Thread loader = new Thread(new Runnable() {
            public void run() {
                SdkSettings settings;
                MissedCallGuard  guard;
                guard = MissedCallGuard.getInstance();
                if (guard.isSuppressed()) {
                    callback.onResult(0, new ArrayList(0));
                }else{
                    settings = SdkSettings.getInstance();
                    String gcmregid=settings.getGcmRegId();
                    if (TextUtils.isEmpty(gcmregid)) {
                        ArrayList<MissedCallEntry> arrayList = new ArrayList(0);
                        callback.onResult(0, arrayList);
                    } else {
                        RestClient client = new RestClient(context);
                        JSONObject jsonresponse = client.getMissedCalls(settings.getAccountInfo(),gcmregid, SdkSettings.getInstance().getString("MISSED_CALL_LASTMODIFIED"));
                        // When the client returns null (no reply), 101 is reported with a null
                        // list, so the caller can try again later.
                        if (jsonresponse != null) {
                            // The marker is taken after the reply arrives, not when the request
                            // was sent.
                            long l = System.currentTimeMillis();
                            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                            Date time = new Date(l);
                            String value = timestampFormat.format(time);
                            // The marker is saved only once the whole batch is read, so a failed
                            // fetch is asked for again. The pattern gives local time with an
                            // offset such as +0200, with no colon.
                            ResponseParser parser = new ResponseParser();
                            ArrayList missedCalls = new ArrayList();
                            int statuscode = parser.getStatusCode(jsonresponse);
                            if (statuscode == 0) {
                                try {
                                    JSONArray jsonArray = parser.getContentArray(jsonresponse);
                                    // An absent or empty content array still counts as success:
                                    // the marker is saved and the callback gets 0 with an empty
                                    // list.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Each entry must have callTime, originatingNumber and
                                            // profileNumber. A missing key throws, and the whole
                                            // batch fails with 101, with no partial list
                                            // delivered.
                                            String startTime = jsonArray.getJSONObject(i).getString("callTime");
                                            String originatingNumber = jsonArray.getJSONObject(i).getString("originatingNumber");
                                            String profileNumber = jsonArray.getJSONObject(i).getString("profileNumber");
                                            long callTime = DateParser.parseDate(startTime);
                                            // A plus sign is prepended to the originating number
                                            // as received, so 4930123 becomes +4930123.
                                            missedCalls.add(new MissedCallEntry("+" +originatingNumber, callTime, profileNumber));
                                        }
                                    }
                                }catch (JSONException e) {
                                    callback.onResult(101, null);
                                    return;
                                }
                                SdkSettings.getInstance().putString("MISSED_CALL_LASTMODIFIED", value);
                                callback.onResult(missedCalls.size(),missedCalls);
                            }
                            else
                            {
                                callback.onResult(104,null);
                            }
                        } else {
                            callback.onResult(101, null);
                        }
                    }
                }
            }
        }, "Get missed calls");
        // The thread is started before 0 is returned, so the callback may run before or after the
        // caller sees the return value.
        loader.start();
        return 0;
    }
}
