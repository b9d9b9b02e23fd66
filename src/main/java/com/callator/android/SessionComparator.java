package com.callator.android;

import com.callator.android.api.SipCallSession;

import java.util.Comparator;

/**
 * Orders calls by id, which the SIP service gives in the order the calls began: the newest last.
 */
class SessionComparator implements Comparator<SipCallSession> {

    SessionComparator(CallProgressActivity activity) {
    }

    @Override
    public int compare(SipCallSession lhs, SipCallSession rhs) {
        return lhs.getCallId() < rhs.getCallId() ? -1 : (lhs.getCallId() == rhs.getCallId() ? 0 : 1);
    }
}
