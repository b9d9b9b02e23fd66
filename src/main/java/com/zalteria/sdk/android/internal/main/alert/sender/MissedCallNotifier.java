/*
 * Fetches missed calls on a background thread and adds to the local call log those not already
 * present in the sub-log table. A MissedCall app broadcast follows when any added call is newer
 * than the first install and the app is not in the foreground. The static syncing flag keeps syncs
 * from overlapping: startSync sets it under the class lock, and the loader callback clears it.
 * notifyMissedCall and sendMissedCallBroadcast can also be called directly.
 */
package com.zalteria.sdk.android.internal.main.alert.sender;

import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.Conversation;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.TransferStats;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.MissedCallEntry;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.CallLogLoader;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.CallLogManager;
import com.zalteria.sdk.android.internal.main.chat.CallSubLogTable;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;

import java.util.ArrayList;

public class MissedCallNotifier {
    protected static final String TAG = "[SDK] -" + MissedCallNotifier.class.getSimpleName();

    private static MissedCallNotifier instance;
    private static volatile boolean syncing = false;

    /**
     * A test-and-set under the class lock. It returns false while another sync holds the flag.
     */
    private static synchronized boolean startSync() {
        if (syncing) {
            return false;
        }
        syncing = true;
        return true;
    }

    private MissedCallNotifier() {
    }

    public static MissedCallNotifier getInstance() {
        if (instance == null) {
            instance = new MissedCallNotifier();
        }
        return instance;
    }

    public void sendMissedCallBroadcast(String phoneNumber) {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.MissedCall);

        // The phoneNumber extra is added only for non-empty input. notifyMissedCall passes null,
        // so its broadcast carries no number.
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("phoneNumber", phoneNumber);
        }

        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), intent);
    }

    public void syncMissedCalls() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (startSync()) {
                    final long installTime = AppStorage.getFirstInstallTime();
                    CallLogLoader.fetchMissedCalls(ZalteriaSdk.getContext(), new MessagingService.NamedListCallback() {
                        @Override
                        public void onResult(int code, ArrayList<MissedCallEntry> list) {
                            // Cleared at the start of the callback, before the list is processed,
                            // so a new sync may start while this one is still adding calls.
                            syncing = false;
                            if (list != null) {
                                boolean notify = false;
                                CallSubLogTable subLogTable = new CallSubLogTable();
                                for (int i = 0; i < list.size(); i++) {
                                    MissedCallEntry entry = list.get(i);
                                    // Entries with an empty name are skipped entirely.
                                    if (!TextUtils.isEmpty(entry.name)) {
                                        boolean exists = false;
                                        // Sub-logs are looked up by the entry's timestamp. The
                                        // entry counts as already logged if any sub-log there has
                                        // the same name, ignoring case.
                                        ArrayList<TransferStats> subLogs = subLogTable.querySubLogs(entry.timestamp);
                                        if (subLogs != null && subLogs.size() > 0) {
                                            for (int j = 0; j < subLogs.size(); j++) {
                                                TransferStats stats = subLogs.get(j);
                                                if (stats != null) {
                                                    if (entry.name.equalsIgnoreCase(stats.getName())) {
                                                        exists = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!exists) {
                                            // Calls older than the first install are still logged,
                                            // flagged as before install, but never trigger the
                                            // broadcast. For example, with install time 1000 and
                                            // entry time 900, the call is added with the flag and
                                            // notify stays false.
                                            boolean beforeInstall = installTime > entry.timestamp;
                                            if (!beforeInstall) {
                                                notify = true;
                                            }
                                            Conversation conv = ProfileStore.getInstance().fetchByPhoneNumber(entry.number);
                                            // A call is logged only when a conversation with a
                                            // non-negative id exists for its number. A SIM profile
                                            // gives type FREE; anything else gives MOBILE.
                                            if (conv != null && conv.getId() >= 0) {
                                                ZKTelephony.NumberType numberType = (conv.isSimProfile()) ? ZKTelephony.NumberType.FREE : ZKTelephony.NumberType.MOBILE;
                                                CallLogManager.getInstance().addCall(entry.name, CallLogEntry.CallDirection.MISSED, numberType, entry.timestamp, 0, 0,  -1, conv.getId(), beforeInstall);
                                            }
                                        }
                                    }
                                }
                                // At most one broadcast per sync, whatever the number of new
                                // calls.
                                if (notify && !AppStorage.isForeground()) {
                                    notifyMissedCall();
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void notifyMissedCall() {
        sendMissedCallBroadcast(null);
    }
}
