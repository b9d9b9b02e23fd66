/*
 * Shows an invite-friends dialog configured by an arguments bundle from one of two static
 * factories. onAttach copies the bundle into fields, and onCreateView uses them to choose the
 * text: a sign-up reward welcome, or a title and description stored in preferences, with a
 * single-contact invite label when opened for one contact. The invite button either opens the SMS
 * app for that one number, also asking the chat API to invite it when a reward flag is set, or
 * opens InviteFriendActivity; both buttons dismiss the dialog. Pausing dismisses it, and detaching
 * notifies two specific host activities.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;

public class InviteFriendsDialogFragment extends BaseDialogFragment {

    /**
     * Argument keys shared by the factories and onAttach.
     */
    private static final String INTENT_IS_FROM_CONTACT_DETAIL = "intent_is_from_contact_detail";
    private static final String INTENT_CONTACT_NUMBER = "intent_contact_number";
    private static final String INTENT_SIGNUP_REWARD_PROMPT = "intent_sign_up_reward_prompt";
    /**
     * Stays false when no arguments are set, which routes the invite button to the full invite
     * screen.
     */
    private boolean mIsFromContactsScreen = false;
    private String mSignupRewardPrompt;
    private String mContactNumber;

    /**
     * Builds the arguments for inviting from a given screen.
     * 
     * @return the arguments bundle
     */
    public static Bundle getBundle(boolean isFromContactsScreen,
            String contactNumber) {
        // The contact number is only read back when the flag is true.
        Bundle bundle = new Bundle();
        bundle.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, isFromContactsScreen);
        bundle.putString(INTENT_CONTACT_NUMBER, contactNumber);
        return bundle;
    }

    public static Bundle getBundleForShowingSignUpReward(
            String signUpRewardPrompt) {
        Bundle bundle = new Bundle();
        // The flag is forced false, so this dialog's invite button opens the full invite screen.
        bundle.putBoolean(INTENT_IS_FROM_CONTACT_DETAIL, false);
        bundle.putString(INTENT_SIGNUP_REWARD_PROMPT, signUpRewardPrompt);
        return bundle;
    }

    private void inviteViaSMS(String contactNumber) {

        // A null number leaves the SMS recipient empty; otherwise Uri.encode escapes characters
        // such as '+' before they go into the smsto URI.
        String encodedNumber = "";
        if (contactNumber != null) {
            encodedNumber = Uri.encode(contactNumber);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + encodedNumber));
        intent.putExtra("sms_body",
                AppUtils.getAppString(R.string.SMSINVITE_body));

        // Without an app that handles SENDTO, nothing is started or logged.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
            AnalyticsTracker.logInvite("SMS");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // For receiving arguments.
        super.onAttach(activity);
        // Arguments are read here, before onCreateView needs the fields.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mSignupRewardPrompt = bundle.getString(INTENT_SIGNUP_REWARD_PROMPT);
            mIsFromContactsScreen = bundle
                    .getBoolean(INTENT_IS_FROM_CONTACT_DETAIL);
            if (mIsFromContactsScreen) {
                mContactNumber = bundle.getString(INTENT_CONTACT_NUMBER);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        // No title bar; the layout supplies its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_fragment_invite_friends, null);
        ZalteriaButton inviteFriendsButton = (ZalteriaButton) v
                .findViewById(R.id.btn_invite_friends);
        ZalteriaButton cancelButton = (ZalteriaButton) v
                .findViewById(R.id.btn_cancel);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.coin_icon);
        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        TextView descriptionTextView = (TextView) v
                .findViewById(R.id.description);
        String titleText;
        String descriptionText;

        // Title and description text updation for signup popup.
        if (!TextUtils.isEmpty(mSignupRewardPrompt)) {
            // Welcome title followed directly by the app name, left-aligned, with the coin icon
            // hidden.
            titleText = AppUtils.getAppResources().getString(
                    R.string.SIGNUP_REWARD_popup_title_welcome_to)
                    + AppUtils.getAppName();

            titleTextView.setGravity(Gravity.LEFT);
            descriptionTextView.setGravity(Gravity.LEFT);
            descriptionText = mSignupRewardPrompt;
            iconImageView.setVisibility(View.GONE);

            inviteFriendsButton.setText(AppUtils
                    .getAppString(R.string.SIGNUP_REWARD_popup_invite_friends));
            cancelButton
                    .setText(AppUtils
                            .getAppString(R.string.SIGNUP_REWARD_popup_lets_get_started));
        } else {
            // Falls back to empty text when the preferences hold no invitation strings.
            titleText = AppPreferences.getInstance().getString(
                    "invitation_title", "");
            descriptionText = AppPreferences.getInstance().getString(
                    "invitation_description", "");
        }

        titleTextView.setText(titleText);
        descriptionTextView.setText(descriptionText);

        if (mIsFromContactsScreen) {
            // The single-contact label replaces the default invite text.
            inviteFriendsButton.setText(AppUtils
                    .getAppString(R.string.CONTACTS_invite_contact));
        }

        inviteFriendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The SMS composer opens first; the chat API invite is only sent when a number
                // exists and the reward flag is set.
                if (mIsFromContactsScreen) {
                    inviteViaSMS(mContactNumber);
                    if (mContactNumber != null
                            && InvitationManager.hasRewardFlag()) {
                        ArrayList<String> sendMessageList = new ArrayList<String>();
                        sendMessageList.add(mContactNumber);
                        InnerApiProvider.getChatApi().inviteNumbers(sendMessageList);
                    }
                } else {
                    Intent i = new Intent(mActivity, InviteFriendActivity.class);
                    startActivity(i);
                }
                // Dismissed on both paths, after the next screen has been started.
                InviteFriendsDialogFragment.this.dismiss();
            }
        });
        RoundButtonDrawables btnDrawables = new RoundButtonDrawables(mActivity);
        AppUtils.setBackgroundCompat(inviteFriendsButton,
                btnDrawables.getButtonDrawable());

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InviteFriendsDialogFragment.this.dismiss();
            }
        });

        // The single-contact dialog has no cancel button; it can still be closed by touching
        // outside.
        if (mIsFromContactsScreen)
            cancelButton.setVisibility(View.GONE);

        btnDrawables = new RoundButtonDrawables(mActivity, mActivity
                .getResources().getColor(R.color.cancel_button_color));
        AppUtils.setBackgroundCompat(cancelButton,
                btnDrawables.getButtonDrawable());
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only these two hosts are told the dialog finished. They must implement
        // ZalteriaInviteFriendDialogCancelListener, or the cast throws.
        if (mActivity instanceof CallInScreenActivity
                || mActivity instanceof InviteFriendDialogActivity) {
            ZalteriaInviteFriendDialogCancelListener dialogCancelListener = (ZalteriaInviteFriendDialogCancelListener) mActivity;
            if (dialogCancelListener != null)
                dialogCancelListener.onFinishDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause, so the dialog does not come back when the host resumes.
        dismiss();
    }

    /**
     * Callback notified when the dialog is detached from its activity.
     */
    public interface ZalteriaInviteFriendDialogCancelListener {
        /**
         * Called from onDetach, but only for the two host types checked there.
         */
        public void onFinishDialog();
    }

}
