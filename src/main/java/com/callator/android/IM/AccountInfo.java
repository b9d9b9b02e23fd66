package com.callator.android.IM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.callator.android.R;
import com.callator.android.RegistrationActivity;
import com.callator.android.util.LoginTask;
import com.callator.android.util.Preferences;
import com.zalteria.sdk.android.ZalteriaSdk;

/**
 * The IM view of the signed-in account, read from the old app's preferences. The IM user id is the
 * own number without "+" or "00": the id the chat store writes into a message's sender column.
 */
public final class AccountInfo {

    private AccountInfo() {
    }

    private static Preferences preferences() {
        return new Preferences(ZalteriaSdk.getContext());
    }

    public static boolean isLoggedIn() {
        return preferences().getUserSession().isLoggedIn();
    }

    /**
     * Registered means an own number is stored.
     */
    public static boolean isRegistered() {
        return !TextUtils.isEmpty(getUserNumber());
    }

    public static String getUserId() {
        return getUserNumber();
    }

    /**
     * "" when no number is stored.
     */
    public static String getUserNumber() {
        String number = preferences().getAccount().getUsername();
        if (number == null) {
            return "";
        }
        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        }
        return number;
    }

    /**
     * Tells the user that chat needs a login; the positive button starts the login.
     */
    public static void showLoginPrompt(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.im_login_prompt_title)
                .setMessage(R.string.im_login_prompt_message)
                .setPositiveButton(R.string.im_login_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = activity.getApplicationContext();
                        new LoginTask().start(new Preferences(context), context);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void promptLogin(Activity activity) {
        showLoginPrompt(activity);
    }

    /**
     * Tells the user that the action needs a registered number; the positive button opens the
     * registration screen.
     */
    public static void showRegistrationPrompt(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.im_login_prompt_title)
                .setMessage(R.string.im_registration_prompt_message)
                .setPositiveButton(R.string.im_register_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, RegistrationActivity.class));
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
