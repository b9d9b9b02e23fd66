package com.callator.android.call;

/**
 * Direction of a logged call. The ordinal is the call_type stored in the call log table.
 */
public enum CallDirection {
    OUTGOING, INCOMING, MISSED
}
