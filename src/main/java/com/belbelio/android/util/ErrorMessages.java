package com.belbelio.android.util;

import com.callator.android.R;

public class ErrorMessages {

    /**
     * Maps server error codes to user-facing strings, so every code gets some message. Unknown
     * codes get the same minor-technical-problems text as 101 and 104. Codes 206 and 208 share the
     * code-expired text.
     */
    public static String getErrorMessage(int errorCode) {
        String errorMessage;

        switch (errorCode) {
        case 101:
        case 104:
            errorMessage = AppUtils.getAppString(R.string.ERROR_minor_technical_problems_text);
            break;
        case 102:
            errorMessage = AppUtils.getAppString(R.string.PROFILE_CHANGEPHONE_phone_number_format_warning);
            break;
        case 103:
            errorMessage = AppUtils.getAppString(R.string.ERROR_service_unavailable_text);
            break;
        case 105:
            errorMessage = AppUtils.getAppString(R.string.ERROR_cant_change_phone_number_already_exists_text);
            break;
        case 200:
            errorMessage = AppUtils.getAppString(R.string.invalid_country_code);
            break;
        case 201:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_wrong_code_message);
            break;
        case 206:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_code_expired_message);
            break;
        case 207:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_registration_limit_reached);
            break;
        case 208:
            errorMessage = AppUtils.getAppString(R.string.SMSCODE_code_expired_message);
            break;
        default:
            errorMessage = AppUtils.getAppString(R.string.ERROR_minor_technical_problems_text);
            break;
        }

        return errorMessage;
    }
}
