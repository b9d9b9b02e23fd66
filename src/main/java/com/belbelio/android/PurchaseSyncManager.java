/*
 * Sends locally stored purchases for server verification on a background thread, merging
 * overlapping requests. startSync starts a worker only when none is running; a call during a run
 * sets syncRequested, and the worker repeats syncManagedItems while such a request is pending.
 * Both flags are read and written only under the class lock. Each pass reads the stored items
 * through UnconsumedPurchaseDao and updates or deletes them by token and SKU after successful
 * verification.
 */
package com.belbelio.android;

import android.text.TextUtils;

import com.belbelio.android.core.AppSettings;
import com.belbelio.android.store.UnconsumedPurchaseDao;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.billing.InventoryItem;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

public class PurchaseSyncManager {
    /**
     * Several startSync calls during one pass still lead to just one extra pass.
     */
    private static boolean syncRequested;
    private static boolean syncRunning;

    public static void startSync() {
        synchronized (PurchaseSyncManager.class) {
            if (syncRunning) {
                syncRequested = true;
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PurchaseSyncManager.class) {
                            syncRunning = true;
                        }
                        // continue reruns the sync; break comes only after both flags are cleared,
                        // so a later startSync starts a fresh thread.
                        do {
                            PurchaseSyncManager.syncManagedItems();
                            synchronized (PurchaseSyncManager.class) {
                                if (syncRequested) {
                                    // Run once more for the request made during this sync
                                    syncRequested = false;
                                    continue;
                                }
                            }
                            synchronized (PurchaseSyncManager.class) {
                                syncRunning = false;
                                syncRequested = false;
                                break;
                            }
                        } while (true);
                    }
                }).start();
            }
        }
    }

    private static void syncManagedItems() {
        UnconsumedPurchaseDao dao = new UnconsumedPurchaseDao();
        List<InventoryItem> managedItems = dao.getAll();
        if (managedItems.size()!=0)
        {
            boolean syncSuccess = false;
            // Falls back to the currency code when the setting is null or empty.
            String source = AppSettings.getInstance().source;
            if (TextUtils.isEmpty(source)) {
                source = AppUtils.getCurrencyCode();
            }
            for (int i = 0; i < managedItems.size(); i++) {
                InventoryItem entry = managedItems.get(i);
                // Already verified entries are skipped, so a verified but unconsumed item stays
                // stored without being sent again.
                if (entry.isVerified()) continue;
                boolean currentSuccess =
                        InnerApiProvider.getChatApi().verifyCredentials(entry.getOriginalJson(), entry.getSignature(), entry.getPrice(), "MANAGED", source);
                if (currentSuccess) {
                    syncSuccess = true;
                    // A verified item that is already consumed is deleted. Other items are kept and
                    // marked verified, so later passes skip them.
                    if (entry.isConsumed()) {
                        dao.deleteByToken(entry.getToken(), entry.getSku());
                        continue;
                    }
                    dao.updateStates(entry.getToken(), entry.isConsumed(), true);
                    continue;
                }
                // A failed item stays unverified, so the next sync sends it again.
                AnalyticsTracker.logPurchase(null, "VerificationFailed");
            }
            // One success among the items is enough to set enabled; failures never clear it.
            if (syncSuccess) {
                AppSettings.getInstance().enabled = true;
            }
        }
    }
}
