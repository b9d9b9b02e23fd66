package com.zalteria.sdk.android.internal.main.contacts;

/**
 * Holds the start and end times (System.currentTimeMillis) of the steps of the last contact sync.
 * ContactSyncManager, ContactCountFetcher and AddressBookUploader write them as they go.
 */
public class SyncRefresher {

    private static final SyncRefresher INSTANCE = new SyncRefresher();

    public long syncStart, syncEnd;
    public long loadStart;
    public long diffStart, diffEnd;
    public long filterEnd;
    public long batchStart, batchEnd;
    public long countBuildStart, countBuildEnd;
    public long countApiStart, countApiEnd;
    public long uploadBuildStart, uploadBuildEnd;
    public long uploadApiStart, uploadApiEnd;

    private SyncRefresher() {
    }

    public static SyncRefresher getInstance() {
        return INSTANCE;
    }
}
