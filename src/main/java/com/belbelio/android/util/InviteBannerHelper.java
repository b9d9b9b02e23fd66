package com.belbelio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

/**
 * The invite banner and the invite, rating and support-mail entry points shared by several
 * screens.
 */
public class InviteBannerHelper {

    private static final String RATING_INTERACTED = "rating_interacted";
    private static final String CALL_SCREEN_INVITE_TIME = "call_screen_invite_time";
    /** The call screen offers the invite at most once in this period. */
    private static final long CALL_SCREEN_INVITE_INTERVAL = 24L * 60 * 60 * 1000;

    private InviteBannerHelper() {
    }

    /**
     * Shows the banner with the cached invitation title while an invitation reward is on offer,
     * and hides it otherwise. A tap opens the invite dialog.
     */
    public static void showInviteBanner(LinearLayout banner, final BaseFragment fragment) {
        if (banner == null) {
            return;
        }
        banner.removeAllViews();
        if (!InvitationManager.hasInvitationReward()) {
            banner.setVisibility(View.GONE);
            return;
        }
        ZalteriaTextView text = new ZalteriaTextView(banner.getContext());
        text.setText(AppPreferences.getInstance().getString("invitation_title", ""));
        int padding = (int) AppUtils.dpToPx(12);
        text.setPadding(padding, padding, padding, padding);
        banner.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        banner.setVisibility(View.VISIBLE);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteBarClicked(fragment.getActivity());
            }
        });
    }

    /**
     * Opens the invite-friends dialog.
     */
    public static void onInviteBarClicked(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, InviteFriendDialogActivity.class));
            AnalyticsTracker.logActivity("InviteFromBanner");
        }
    }

    /**
     * Opens a mail to support with the app and device versions in the body.
     */
    public static void sendSupportEmail(Activity activity) {
        String subject = AppUtils.getAppString(R.string.APP_name) + " "
                + AppUtils.getAppString(R.string.SUPPORT_title);
        String body = "\n\n" + AppUtils.getAppString(R.string.APP_name) + " " + VersionInfo.getVersionName()
                + " (" + VersionInfo.getBuildNumber() + ")\n" + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE;
        AppUtils.sendEmail(new String[]{AppUtils.getAppString(R.string.SUPPORT_email_address)}, subject, body, activity);
    }

    /**
     * Records that the user answered the rating dialog.
     */
    public static void setRatingInteracted() {
        AppPreferences.getInstance().putBoolean(RATING_INTERACTED, true);
    }

    /**
     * True for a one-to-one conversation whose peer is not a known user, who therefore cannot
     * receive messages.
     */
    public static boolean isUnreachable(ZKConversation conversation) {
        if (conversation == null || conversation.isGroup()) {
            return false;
        }
        List<Participant> participants = conversation.getParticipants();
        if (participants == null || participants.size() != 1 || participants.get(0) == null) {
            return false;
        }
        String number = participants.get(0).getName();
        return !TextUtils.isEmpty(number) && !InnerApiProvider.getStorageApi().isKnownUserNumber(number);
    }

    /**
     * True when the call screen has not offered the invite within the last day; the time of this
     * offer is then recorded.
     */
    public static boolean shouldShowInviteOnCallScreen() {
        long now = System.currentTimeMillis();
        long last = Long.parseLong(AppPreferences.getInstance().getString(CALL_SCREEN_INVITE_TIME, "0"));
        if (now - last < CALL_SCREEN_INVITE_INTERVAL) {
            return false;
        }
        AppPreferences.getInstance().putString(CALL_SCREEN_INVITE_TIME, String.valueOf(now));
        return true;
    }
}
