/*
 * Shows a dialog that offers to send an invitation by SMS, by email, or both. getBundle packs the
 * phone number, the SMS flag and an email address into arguments, and onAttach copies them into
 * fields. onCreateView then inflates the layout and addShareRows builds the rows, choosing each
 * row's rounded background by which rows are present. Clicking a row starts an SMS intent or
 * AppUtils.sendEmail, logs the invite through AnalyticsTracker, and dismisses the dialog. onAttach
 * must run before onCreateView so the flag and values are set when the rows are built.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * Dialog Fragment with a Share contact Dialog
 */
public class ShareContactDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys written by getBundle and read back in onAttach, so both sides must use these
     * same constants.
     */
    private static final String INTENT_PHONE_NUMBER = "contactPhoneNumber";

    private static final String INTENT_CAN_SHOW_SMS = "intent_can_show_sms";

    private static final String INTENT_EMAIL = "email";

    private LinearLayout mDynamicLayout;

    private String mContactPhoneNumber;

    private String mEmailValue;

    /**
     * Stays true when there are no arguments or the key is absent, because onAttach also defaults
     * to true.
     */
    private boolean mCanShowSMS = true;

    /**
     * Method to add All possibilities of Item Rows.
     */
    private void addShareRows() {

        // The SMS row is built first but added later, because its background depends on whether an
        // email row follows it. With both rows, SMS gets the top-rounded shape and email the
        // bottom one. A single row of either kind gets the fully rounded shape. With neither, the
        // layout stays empty.
        View smsBtn = null;

        if (mCanShowSMS) {
            smsBtn = getShareRow(
                    AppUtils.getAppString(R.string.INVITE_by_sms),
                    R.drawable.icon_message, 0, true, new SmsClickListener());
        }

        /**
         * Add Email Button if user has account
         */
        if (AppUtils.hasEmailAccount(mActivity)) {

            if (smsBtn != null) {
                smsBtn.setBackgroundResource(R.drawable.top_round_white_normal);
                mDynamicLayout.addView(smsBtn);
            }

            View emailBtn = getShareRow(
                    AppUtils.getAppString(R.string.INVITE_by_email),
                    R.drawable.icon_email, 0, false, new EmailClickListener());

            // A true flag here means the SMS row was added just above, so email is the lower half
            // of the rounded pair.
            if (mCanShowSMS) {
                emailBtn.setBackgroundResource(R.drawable.bottom_round_white_bg);
            } else {
                emailBtn.setBackgroundResource(R.drawable.round_corner_white_bg);
            }

            mDynamicLayout.addView(emailBtn);

        } else if (smsBtn != null) {
            smsBtn.setBackgroundResource(R.drawable.round_corner_white_bg);
            mDynamicLayout.addView(smsBtn);
        }
    }

    public static Bundle getBundle(String contactPhoneNumber, boolean canShowSMS) {
        Bundle b = new Bundle();
        b.putString(INTENT_PHONE_NUMBER, contactPhoneNumber);
        b.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
        // An empty email means no preset recipient, and EmailClickListener then sends to an empty
        // address.
        b.putString(INTENT_EMAIL, "");

        return b;
    }

    public static Bundle getBundle(String contactPhoneNumber, boolean canShowSMS, String emailValue) {
        Bundle b = new Bundle();
        b.putString(INTENT_PHONE_NUMBER, contactPhoneNumber);
        b.putBoolean(INTENT_CAN_SHOW_SMS, canShowSMS);
        // A null emailValue is read back as null in onAttach, and the click listener turns it into
        // an empty recipient.
        b.putString(INTENT_EMAIL, emailValue);

        return b;
    }

    /**
     * Builds one row of the share dialog.
     *
     * @param title         text of the row
     * @param imageid       left image resource, 0 for none
     * @param fontColor     text color resource, 0 for the default
     * @param hasFooterLine whether the footer line is shown
     * @param clickListener listener of the row, null makes it not clickable
     * @return the row view
     */
    private View getShareRow(String title, int imageid, int fontColor,
                             boolean hasFooterLine, View.OnClickListener clickListener) {

        View view = mLayoutInflator.inflate(
                R.layout.contact_list_popup_dialog_row, null);
        ZalteriaTextView tv = (ZalteriaTextView) view
                .findViewById(R.id.contact_list_popup_dialog_row_nametv);

        // Zero is the sentinel for keeping the text color set in the row layout.
        if (fontColor != 0) {
            tv.setTextColor(AppUtils.getAppResources().getColor(fontColor));
        }
        tv.setText(title);

        if (imageid != 0) {
            ImageView iv = (ImageView) view
                    .findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
            iv.setImageResource(imageid);
            iv.setVisibility(View.VISIBLE);
        }

        // The SMS row passes true and the email row passes false, so the divider appears only
        // under the SMS row, between the two rows.
        if (hasFooterLine == false) {
            View footerView = view
                    .findViewById(R.id.contact_list_popup_dialog_row_footer_view);
            footerView.setVisibility(View.GONE);
        }

        // No caller here passes null, but a null listener leaves the row as a non-clickable label.
        if (clickListener != null) {
            view.setClickable(true);
            view.setOnClickListener(clickListener);
        } else {
            view.setClickable(false);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();

        if (args != null) {
            mContactPhoneNumber = args.getString(INTENT_PHONE_NUMBER);
            mCanShowSMS = args.getBoolean(INTENT_CAN_SHOW_SMS, true);
            // May be null, because getString returns null when the key is missing.
            mEmailValue = args.getString(INTENT_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This must be stored before addShareRows, because getShareRow inflates every row through
        // this field.
        mLayoutInflator = inflater;
        View v = inflater.inflate(R.layout.sharecontact_dialog_layout, null);
        mDynamicLayout = (LinearLayout) v
                .findViewById(R.id.sharecontact_dialog_dynamic_layout);

        addShareRows();

        return v;
    }

    private class EmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sends a single recipient, using mEmailValue or an empty string when it is null or
            // empty.
            AppUtils.sendEmail(new String[]{
                    TextUtils.isEmpty(mEmailValue) ? "" : mEmailValue
            }, AppUtils
                    .getAppString(R.string.EMAILINVITE_subject), AppUtils
                    .getAppString(R.string.EMAILINVITE_body), mActivity);
            
            AnalyticsTracker.logInvite("Email");
            
            dismiss();
        }
    }

    private class SmsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Uri.encode escapes characters that would break the smsto URI, so "+1 555" becomes
            // "%2B1%20555". A null number yields "smsto:", leaving the recipient to be chosen in
            // the messaging app.
            String number;
            if (mContactPhoneNumber != null) {
                number = Uri.encode(mContactPhoneNumber);
            } else {
                number = "";
            }

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + number));
            intent.putExtra("sms_body", AppUtils.getAppString(R.string.SMSINVITE_body));
            // Without a handler for SENDTO, startActivity would throw ActivityNotFoundException.
            // The invite is logged only when an activity was found, but the dialog is dismissed
            // either way.
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                startActivity(intent);
                AnalyticsTracker.logInvite("SMS");
            }
            dismiss();
        }
    }
}
