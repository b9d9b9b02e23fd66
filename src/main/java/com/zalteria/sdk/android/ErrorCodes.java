/*
 * Integer error codes in two bands, with describeError turning a code back into a readable name.
 * The 1xx band covers general, network and server failures, and the 2xx band covers registration,
 * validation and account conditions. Codes are plain ints, so nothing stops a caller from passing
 * a value that no constant holds.
 */
package com.zalteria.sdk.android;

public class ErrorCodes {
    /**
     * General failures live at 100 to 107.
     */
    public static final int EB_INVALID_PARAMETER = 100;
    public static final int EB_INTERNAL_ERROR = 101;
    public static final int EB_NUMBER_NOT_CORRECT = 102;
    public static final int EB_NETWORK_CONNECTION_PROBLEM = 103;
    public static final int EB_INTERNAL_SERVER_ERROR = 104;
    public static final int EB_TARGET_PHONE_NUMBER_ALREADY_EXIST = 105;
    public static final int EB_DISALLOWED_SELF_OPERATION = 106;
    public static final int EB_UNKNOWN_ERROR = 107;
    
    /**
     * Registration, validation and account conditions live at 200 to 208.
     */
    public static final int EB_ISD_CODE_NOT_CORRECT = 200;
    public static final int EB_INVALID_SMS_CODE = 201;
    public static final int EB_REGISTRATION_NOT_CALLED = 202;
    public static final int EB_USER_NOT_REGISTERED = 203;
    public static final int EB_EMPTY_CONTACT_GROUP_LIST = 204;
    public static final int EB_CHANGE_PHONE_NUMBER_NOT_CALLED = 205;
    public static final int EB_VALIDATION_TIMEOUT = 206;
    public static final int EB_VALIDATION_LIMITATION_REACHED = 207;
    /** Some account operation is blocked */
    public static final int EB_ACCOUNT_OPERATION_BLOCKED = 208;

    /**
     * Returns the constant's name without the EB_ prefix, so 206 gives "VALIDATION_TIMEOUT" and
     * 103 gives "NETWORK_CONNECTION_PROBLEM". Each of the seventeen constants has its own case. A
     * new constant also needs a case here, or it will be described as "Unknown".
     */
    public static String describeError(final int code) {
        switch (code) {
        case EB_INVALID_PARAMETER: return "INVALID_PARAMETER";
        case EB_INTERNAL_ERROR: return "INTERNAL_ERROR";
        case EB_NUMBER_NOT_CORRECT: return "NUMBER_NOT_CORRECT";
        case EB_ISD_CODE_NOT_CORRECT: return "ISD_CODE_NOT_CORRECT";
        case EB_INVALID_SMS_CODE: return "INVALID_SMS_CODE";
        case EB_REGISTRATION_NOT_CALLED: return "REGISTRATION_NOT_CALLED";
        case EB_USER_NOT_REGISTERED: return "USER_NOT_REGISTERED";
        case EB_EMPTY_CONTACT_GROUP_LIST: return "EMPTY_CONTACT_GROUP_LIST";
        case EB_NETWORK_CONNECTION_PROBLEM: return "NETWORK_CONNECTION_PROBLEM";
        case EB_INTERNAL_SERVER_ERROR: return "INTERNAL_SERVER_ERROR";
        case EB_CHANGE_PHONE_NUMBER_NOT_CALLED: return "CHANGE_PHONE_NUMBER_NOT_CALLED";
        case EB_TARGET_PHONE_NUMBER_ALREADY_EXIST: return "TARGET_PHONE_NUMBER_ALREADY_EXIST";
        case EB_DISALLOWED_SELF_OPERATION: return "DISALLOWED_SELF_OPERATION";
        case EB_UNKNOWN_ERROR: return "UNKNOWN_ERROR";
        case EB_VALIDATION_TIMEOUT: return "VALIDATION_TIMEOUT";
        case EB_VALIDATION_LIMITATION_REACHED: return "VALIDATION_LIMITATION_REACHED";
        case EB_ACCOUNT_OPERATION_BLOCKED: return "ACCOUNT_OPERATION_BLOCKED";
        // Any value outside the listed codes, such as 0, 108 or 209, ends up here.
        default: return "Unknown";
        }
    }

}
