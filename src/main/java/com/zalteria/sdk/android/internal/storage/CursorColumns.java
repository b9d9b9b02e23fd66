package com.zalteria.sdk.android.internal.storage;

/**
 * Column positions in a full-projection row of the old app's _conversations table (see
 * ImDbHelper): 0 _id, 1 conv_obj_id, 2 conv_id, 3 conv_state, 4 conv_name, 5 cached_name,
 * 6 conv_type, 7 sender, 8 timestamps, 9 last_msg, 10 badge, 11 hidden_list, 12 last_parse_ts.
 * CursorMapper reads a conversation through these names.
 */
public final class CursorColumns {

    /** conv_obj_id, the id the old messages refer to. */
    public static final int COLUMN_CONV_OBJ_ID = 1;
    /** conv_id, the comma-separated participant numbers. */
    public static final int COLUMN_CONV_ID = 2;
    /** conv_state. */
    public static final int COLUMN_CONV_STATE = 3;
    /** conv_name, the conversation's subject. */
    public static final int COLUMN_CONV_NAME = 4;
    /** conv_type, non-zero for group conversations. */
    public static final int COLUMN_CONV_TYPE = 6;
    /** sender, the last sender. */
    public static final int COLUMN_LAST_SENDER = 7;
    /** timestamps. */
    public static final int COLUMN_TIMESTAMPS = 8;
    /** badge. */
    public static final int COLUMN_BADGE = 10;
    /** last_msg. */
    public static final int COLUMN_LAST_MSG = 9;
    /** last_parse_ts. */
    public static final int COLUMN_LAST_PARSE_TS = 12;

    private CursorColumns() {
    }
}
