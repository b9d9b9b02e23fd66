package com.belbelio.android.calls;

/**
 * Per-call record. number is null and the counts and flags are zero or false until set.
 * CallLogManager keeps its pending calls in it: pstn marks a PSTN (paid) call, pinned a logged
 * call, startTime is in ms and duration in seconds.
 */
public class AccountState {

    private String number;
    private boolean pstn;
    private boolean pinned;
    private boolean incoming;
    private int duration;
    /**
     * Stays 0 until setStartTime is called. Its units are whatever callers pass in.
     */
    private long startTime;

    public String getNumber() {
        return number;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setPstn(boolean pstn) {
        this.pstn = pstn;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isPstn() {
        return pstn;
    }

    public int getDuration() {
        return duration;
    }
}
