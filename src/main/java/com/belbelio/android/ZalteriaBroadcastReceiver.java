/*
 * Dispatches SDK broadcasts by type to handlers that update call state, show notifications, store
 * rewards and refresh the balance. An incoming call is registered with CallManager before the call
 * screen opens, so later telephony events find a current call. AwardReceived and BalanceUpdated
 * refresh the credit balance, while AwardDetailUpdated sets the need_to_update_reward preference
 * and fetches invitation data again.
 */
package com.belbelio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.LocaleUtils;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSdk;

/**
 * Broadcast receiver for SDK events.
 */
public class ZalteriaBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = ZalteriaBroadcastReceiver.class.getSimpleName();

    public ZalteriaBroadcastReceiver() {
    }

    private void onMissedCall(Context context, Intent intent) {
        NotificationHelper.getInstance().showMissedCallNotification();
    }

    /**
     * Needs CallManager.init to have run, since getInstance throws otherwise.
     */
    private void onIncomingCall(Context context, Intent intent) {
        CallManager callManager = CallManager.getInstance();
        String phoneNumber = intent.getStringExtra("phoneNumber");
        if (callManager.startIncomingCall(phoneNumber))
        {
            Bundle args = InCallFragment.getIncomingCallBundle(
                    phoneNumber, AppUtils.getContactDisplayName(phoneNumber, context));
            Intent i = new Intent(context, CallInScreenActivity.class);
            i.putExtras(args);
            // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP reuses
            // the call screen if it is already on top instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);
        }
    }

    private void onCustomizedMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("customizedMsg");
        // A missing or empty message shows nothing.
        if(TextUtils.isEmpty(message) ==false)
        {
            NotificationHelper.getInstance().showPushNotification(message);
        }
    }

    private void onIMBadgesChanged(Context context, Intent intent) {
        // A notification appears only when the SDK returns a group that has a contact list.
        ContactGroup badgeGroup = ZalteriaSdk.getChatManager().getUnreadSummary(intent, 6);
        if(badgeGroup != null) {
            if(badgeGroup.getContacts() != null) {
                NotificationHelper.getInstance().showMessageNotification(badgeGroup);
            }
        }
    }

    private void onAwardDetailUpdated(Context context, Intent intent){
        AppPreferences appPreferences = AppPreferences.getInstance();
        // The flag is stored before the fetch starts, using the current language code and currency
        // code.
        appPreferences.putBoolean("need_to_update_reward", true);
        String lang = LocaleUtils.getLanguageCode();
        String source = AppUtils.getCurrencyCode();
        InvitationManager inviteManager = new InvitationManager();
        inviteManager.fetchInvitation(context, lang, source);
    }

    private void onAwardReceived(Context context, Intent intent){
        String str_rewards = intent.getStringExtra("param_award_text");
        // An empty or missing text skips the balance refresh as well; otherwise the text is both
        // saved under received_rewards and shown.
        if(TextUtils.isEmpty(str_rewards)==false)
        {
            AppUtils.refreshCreditBalance();
            AppPreferences.getInstance().putString("received_rewards", str_rewards);
            NotificationHelper.getInstance().showRewardNotification(str_rewards);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ZKBroadcast.ZKBroadcastType zkBroadcastType = ZKBroadcast.getBroadcastType(intent);
        // Broadcast types not listed here are ignored.
        switch (zkBroadcastType) {
            case IncomingCall:
                onIncomingCall(context, intent);
                break;
            case CustomizedPushMessage:
                onCustomizedMessage(context, intent);
                break;
            case IMBadgesChanged:
                onIMBadgesChanged(context, intent);
                break;
            case MissedCall:
                onMissedCall(context, intent);
                break;
            case AwardDetailUpdated:
                onAwardDetailUpdated(context, intent);
                break;
            case AwardReceived:
                onAwardReceived(context, intent);
                break;
            case BalanceUpdated:
                AppUtils.refreshCreditBalance();
                break;
        }
    }
}
