/*
 * Turns SDK error codes into localized messages for the user, with one string resource for each
 * code or group of codes.
 */
package com.belbelio.android.util;

import com.callator.android.R;
import com.zalteria.sdk.android.ErrorCodes;

public class ErrorMessages {

    /**
     * Several codes share one message. Both internal errors and any code missing from the switch
     * give the minor-technical-problems text, so an unknown code never throws.
     * EB_ACCOUNT_OPERATION_BLOCKED reuses the code-expired text of EB_VALIDATION_TIMEOUT.
     */
    public static String getErrorMessage(int errorCode) {
        String errorMessage;

        switch (errorCode) {
        case ErrorCodes.EB_INTERNAL_ERROR:
        case ErrorCodes.EB_INTERNAL_SERVER_ERROR:
            errorMessage = AppUtils.getAppString(R.string.ERROR_minor_technical_problems_text);
            break;
        case ErrorCodes.EB_NUMBER_NOT_CORRECT:
            errorMessage = AppUtils.getAppString(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
            break;
        case ErrorCodes.EB_NETWORK_CONNECTION_PROBLEM:
            errorMessage = AppUtils.getAppString(R.string.ERROR_service_unavailable_text);
            break;
        case ErrorCodes.EB_TARGET_PHONE_NUMBER_ALREADY_EXIST:
            errorMessage = AppUtils.getAppString(R.string.ERROR_cant_change_phone_number_already_exists_text);
            break;
        case ErrorCodes.EB_ISD_CODE_NOT_CORRECT:
            errorMessage = AppUtils.getAppString(R.string.invalid_country_code);
            break;
        case ErrorCodes.EB_INVALID_SMS_CODE:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_wrong_code_message);
            break;
        case ErrorCodes.EB_VALIDATION_TIMEOUT:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_code_expired_message);
            break;
        case ErrorCodes.EB_VALIDATION_LIMITATION_REACHED:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_registration_limit_reached);
            break;
        case ErrorCodes.EB_ACCOUNT_OPERATION_BLOCKED:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_code_expired_message);
            break;
        default:
            errorMessage = AppUtils.getAppString(R.string.ERROR_minor_technical_problems_text);
            break;
        }

        return errorMessage;
    }
}
