package com.belbelio.android.calls;

/**
 * Per-account display state. accountId is null and the counts and flags are zero or false until
 * set. CallLogManager keeps its pending calls in it: accountId is the number, enabled marks an
 * incoming call, muted a PSTN (paid) call, pinned a logged call, lastSyncTime the start time in
 * ms and unreadCount the duration in seconds.
 */
public class AccountState {

    private String accountId;
    private boolean muted;
    private boolean pinned;
    private boolean enabled;
    private int unreadCount;
    /**
     * Stays 0 until setLastSyncTime is called. Its units are whatever callers pass in.
     */
    private long lastSyncTime;

    public String getAccountId() {
        return accountId;
    }

    public void setUnreadCount(int unreadCnt) {
        this.unreadCount = unreadCnt;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
