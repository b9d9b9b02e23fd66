package com.callator.android;

import android.app.Activity;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Holds the number typed on the dial pad and shows it in the field, formatted as typed for the
 * region of the account's own number. Keys may be pressed from any thread; 'D' deletes the last
 * character.
 */
class DialpadController {

    private final Activity activity;
    private final EditText field;
    private final StringBuilder number = new StringBuilder();
    private String region = "ZZ";

    DialpadController(Activity activity, EditText field, String accountNumber) {
        this.activity = activity;
        this.field = field;
        setNumber(accountNumber);
    }

    /**
     * Takes the account's own number, whose region formats the typed number.
     */
    synchronized void setNumber(String accountNumber) {
        region = "ZZ";
        if (accountNumber != null && accountNumber.length() > 0) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String international = accountNumber.startsWith("+") ? accountNumber : "+" + accountNumber;
            try {
                String code = util.getRegionCodeForNumber(util.parse(international, "ZZ"));
                if (code != null) {
                    region = code;
                }
            } catch (NumberParseException e) {
                region = "ZZ";
            }
        }
    }

    synchronized void pressKey(char key) {
        if (key == 'D') {
            if (number.length() > 0) {
                number.setLength(number.length() - 1);
            }
        } else {
            number.append(key);
        }
        show();
    }

    synchronized String getNumber() {
        return number.toString();
    }

    synchronized void clear() {
        number.setLength(0);
        show();
    }

    private void show() {
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(region);
        String formatted = "";
        for (int i = 0; i < number.length(); i++) {
            formatted = formatter.inputDigit(number.charAt(i));
        }
        final String text = formatted;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }
}
