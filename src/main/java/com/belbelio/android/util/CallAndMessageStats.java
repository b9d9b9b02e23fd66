package com.belbelio.android.util;

/**
 * The home screen settings: how many recent calls, messages and contacts the home screen lists,
 * and the status flag of each section (credit, recent calls, messages, contacts, grid view, voca
 * contacts). Kept in AppPreferences.
 */
public class CallAndMessageStats {

    private static final String RECENT_CALL_COUNT = "home_recent_call_count";
    private static final String MESSAGE_COUNT = "home_message_count";
    private static final String CONTACT_COUNT = "home_contact_count";
    private static final String CREDIT_STATUS = "home_credit_status";
    private static final String RECENT_CALL_STATUS = "home_recent_call_status";
    private static final String MESSAGE_STATUS = "home_message_status";
    private static final String CONTACT_STATUS = "home_contact_status";
    private static final String VIEW_AS_GRID_STATUS = "home_view_as_grid_status";
    private static final String VOCA_CONTACT_STATUS = "home_voca_contact_status";

    /** Recent calls and messages listed when none was chosen (the settings screen's default). */
    private static final int DEFAULT_COUNT = 3;

    private CallAndMessageStats() {
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    public static int getRecentCallCount() {
        return prefs().getInt(RECENT_CALL_COUNT, DEFAULT_COUNT);
    }

    public static void setRecentCallCount(int count) {
        prefs().putInt(RECENT_CALL_COUNT, count);
    }

    public static int getMessageCount() {
        return prefs().getInt(MESSAGE_COUNT, DEFAULT_COUNT);
    }

    public static void setMessageCount(int count) {
        prefs().putInt(MESSAGE_COUNT, count);
    }

    /**
     * The number of contacts in the home screen group, as last stored by the settings screen.
     */
    public static int getContactCount() {
        return prefs().getInt(CONTACT_COUNT, 0);
    }

    public static void setContactCount(int count) {
        prefs().putInt(CONTACT_COUNT, count);
    }

    public static boolean isCreditStatus() {
        return prefs().getBoolean(CREDIT_STATUS, false);
    }

    public static void setCreditStatus(boolean status) {
        prefs().putBoolean(CREDIT_STATUS, status);
    }

    public static boolean isRecentCallStatus() {
        return prefs().getBoolean(RECENT_CALL_STATUS, false);
    }

    public static void setRecentCallStatus(boolean status) {
        prefs().putBoolean(RECENT_CALL_STATUS, status);
    }

    public static boolean isMessageStatus() {
        return prefs().getBoolean(MESSAGE_STATUS, false);
    }

    public static void setMessageStatus(boolean status) {
        prefs().putBoolean(MESSAGE_STATUS, status);
    }

    public static boolean isContactStatus() {
        return prefs().getBoolean(CONTACT_STATUS, false);
    }

    public static void setContactStatus(boolean status) {
        prefs().putBoolean(CONTACT_STATUS, status);
    }

    public static boolean isViewAsGridStatus() {
        return prefs().getBoolean(VIEW_AS_GRID_STATUS, false);
    }

    public static void setViewAsGridStatus(boolean status) {
        prefs().putBoolean(VIEW_AS_GRID_STATUS, status);
    }

    public static boolean isVocaContactStatus() {
        return prefs().getBoolean(VOCA_CONTACT_STATUS, false);
    }

    public static void setVocaContactStatus(boolean status) {
        prefs().putBoolean(VOCA_CONTACT_STATUS, status);
    }
}
