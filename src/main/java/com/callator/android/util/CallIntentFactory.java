package com.callator.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.callator.android.CallProgressActivity;
import com.callator.android.call.CallState;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

/**
 * Builds the intent that opens the call screen and answers questions about numbers. callState is
 * the state shared by the call screens.
 */
public class CallIntentFactory {

    public static CallState callState = CallState.UNINITIALIZED;

    /**
     * waitForSip: the call screen waits for the SIP registration broadcast before it binds the
     * service. isPstn: the call goes out through the paid PSTN route.
     */
    public static Intent createCallIntent(Context context, String number, long contactId, boolean waitForSip,
            boolean isPstn) {
        Intent intent = new Intent(context, CallProgressActivity.class);
        intent.putExtra("dialedNumber", number);
        intent.putExtra("contactId", contactId);
        intent.putExtra("waitForSIP", waitForSip);
        intent.putExtra("isPSTNCall", isPstn);
        return intent;
    }

    public static boolean hasPhoto(Context context, long contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.PHOTO_ID }, ContactsContract.Contacts._ID + "=?",
                new String[] { String.valueOf(contactId) }, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getLong(0) != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * A number can be called for free when it belongs to a user of the app.
     */
    public static boolean isCallable(Context context, String number) {
        return isCallatorNumber(context, number);
    }

    /**
     * Looks the number up among the app users the SDK knows from the address book sync.
     */
    public static boolean isCallatorNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return InnerApiProvider.getStorageApi().isKnownUserNumber(number);
    }

    /**
     * Maps a dialling code such as "+49" or "49" to its region, e.g. "DE"; "ZZ" when unknown.
     */
    public static String toIsoCode(String dialingCode) {
        String digits = dialingCode == null ? "" : dialingCode.replaceAll("[^0-9]", "");
        if (digits.length() == 0) {
            return "ZZ";
        }
        return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(digits));
    }
}
