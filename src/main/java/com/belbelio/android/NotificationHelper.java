/*
 * Builds and posts the app's status-bar notifications for unread chat messages, missed calls, an
 * ongoing call, rewards and server pushes, and removes them again. init must run once with the
 * Application before getInstance, which otherwise throws; the single instance keeps that context
 * and the system NotificationManager. Each show method builds a fresh builder into a shared field,
 * attaches a PendingIntent that opens an activity (often with an extra naming the kind), and posts
 * it under its id, so a repost replaces the earlier one. Message, missed-call, reward and push
 * posts first wake a dark screen for a few seconds.
 */
package com.belbelio.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.callator.android.R;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.StringUtils;
import com.zalteria.sdk.android.CallLogEntry;
import com.zalteria.sdk.android.ContactGroup;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;

/**
 * Process-wide holder for the app's notifications. Ids are fixed: 30 ongoing call, 31 messages, 32
 * missed calls, 33 reward, and each uses its id as the request code of its PendingIntent. Push
 * notifications instead use a tag plus a counter kept in preferences, and request code 34.
 */
public class NotificationHelper {
    /**
     * Set once by init and never cleared, so later init calls keep the first context.
     */
    private static NotificationHelper instance;
    private Context context;
    /**
     * Overwritten by every show method; it only carries the notification being built and is not
     * read between calls.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }
        return instance;
    }
    /**
     * Builds one display line for a message, naming the sender by nickname or, when that is empty,
     * by account name. A message with a positive validFor gets the fixed secret-message text, so
     * neither its sender nor its body is shown. A plain text message gives "Name: body", each
     * known attachment type a per-type sentence with the name, and any other type an empty string.
     */
    private String getMessageText(ZKMessage message) {
        String senderName = message.getSender().getNickname();
        if (TextUtils.isEmpty(senderName)) {
            senderName = message.getSender().getName();
        }

        String textMsg;
        if (message.getValidFor() > 0)
            textMsg = AppUtils.getAppString(R.string.COMMON_secret_message);
        else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.NONE) {
            textMsg = senderName + ": " + message.getBody();
        } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.IMAGE) {
            textMsg = StringUtils.formatResourceWithString(R.string.COMMON_sent_you_image, senderName);
        } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.AUDIO) {
            textMsg = StringUtils.formatResourceWithString(R.string.COMMON_sent_you_audio, senderName);
        } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.VIDEO) {
            textMsg = StringUtils.formatResourceWithString(R.string.COMMON_sent_you_video, senderName);
        } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.CONTACT) {
            textMsg = StringUtils.formatResourceWithString(R.string.COMMON_sent_you_vcard, senderName);
        } else if (message.getAttachmentType() == ZKMessage.ZKAttachmentType.LOCATION) {
            textMsg = StringUtils.formatResourceWithString(R.string.COMMON_sent_you_location, senderName);
        } else {
            textMsg = "";
        }
        return textMsg;
    }

    /**
     * Only the first call creates the instance, so repeated calls keep the first application as
     * context.
     */
    public static void init(Application application) {
        if (instance == null) {
            instance = new NotificationHelper(application);
        }
    }

    /**
     * Acts only while the screen is off, with a bright-screen lock that turns the display on; the
     * 3000 ms timeout passed to acquire lets the lock release itself, so no release call is
     * needed, and ON_AFTER_RELEASE keeps the screen lit a little after that.
     */
    @SuppressLint("Wakelock")
    private static void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) VocaApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                    "com.zalteria.sdkdemo.android");
            wakeLock.acquire(3000);
        }
    }

    /**
     * getCount is the total unread number while getContacts holds the messages to list, which may
     * be fewer. A null or empty group returns before anything is cancelled or posted.
     */
    public void showMessageNotification(ContactGroup contactGroup) {
        Resources resources = VocaApplication.getInstance().getResources();
        if (contactGroup == null || contactGroup.getCount() == 0) {
            return;
        }
        acquireWakeLock();
        // Removing the old summary first makes the repost a new notification, so setOnlyAlertOnce
        // does not silence its sound as it would for an update of a visible one.
        notificationManager.cancel(31);

        String unreadMessage = resources.getQuantityString(R.plurals.APP_unread_messages,
                contactGroup.getCount(),
                contactGroup.getCount());

        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.im_notify_icon)
                .setContentTitle(AppUtils.getAppString(R.string.APP_name))
                .setSound(Uri.parse("android.resource://" + VocaApplication.getInstance().getPackageName() + "/"
                        + R.raw.ring_messages))
                .setAutoCancel(false).setOnlyAlertOnce(true);
        // A single listed message is shown in full as big text; otherwise the plural unread count
        // is the collapsed text and each non-null message becomes an inbox line.
        if (contactGroup.getContacts().size() == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String lines = getMessageText(contactGroup.getContacts().get(0));
            ssb.append(lines);
            ssb.append('\n');
            notificationBuilder.setTicker(lines);
            notificationBuilder.setContentText(lines);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(ssb);
            notificationBuilder.setStyle(bigTextStyle);
        } else {
            notificationBuilder.setTicker(unreadMessage);
            notificationBuilder.setContentText(unreadMessage);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < contactGroup.getContacts().size(); i++) {
                ZKMessage message = contactGroup.getContacts().get(i);
                if (message != null) {
                    inboxStyle.addLine(getMessageText(message));
                }
            }
            // Unread messages that are not listed get one trailing line; for example a count of 9
            // with 6 listed adds a line for 3 more.
            int moreCount = contactGroup.getCount() - contactGroup.getContacts().size();
            if (moreCount > 0) {
                inboxStyle.addLine(resources.getQuantityString(R.plurals.APP_more_messages, moreCount, moreCount));
            }
            notificationBuilder.setStyle(inboxStyle);
        }
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        Intent messageIntent;
        // A non-negative group id opens that conversation directly; a negative id opens the main
        // screen with SINGLE_TOP, so a main activity already on top receives the intent instead of
        // a new copy starting.
        if (contactGroup.getId() >= 0) {
            messageIntent = new Intent(context, ConversationActivity.class);
            messageIntent.putExtras(ConversationFragment.getBundle(contactGroup.getId()));
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            messageIntent = new Intent(context, MainActivity.class);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        messageIntent.putExtra("is_for_message", true);
        // FLAG_UPDATE_CURRENT shares one PendingIntent among equal intents with the same request
        // code, and extras are not part of that comparison; each kind has its own request code
        // (its notification id), so its extras are not replaced by another kind's.
        PendingIntent messagePendingIntent = PendingIntent.getActivity(context, 31, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(messagePendingIntent);
        notificationManager.notify(31, notificationBuilder.build());
    }
    /**
     * The old reward notice is cancelled first so the new one sounds again; the text is used both
     * collapsed and expanded, and a tap opens the main screen with the is_for_rewards extra.
     */
    public void showRewardNotification(String message) {
        notificationManager.cancel(33);
        acquireWakeLock();
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.im_notify_icon)
                .setSound(Uri.parse("android.resource://" + VocaApplication.getInstance().getPackageName() + "/"
                        + R.raw.ring_messages))
                .setContentTitle(AppUtils.getAppString(R.string.REWARD_popup_title_congratulations)).setContentText(message)
                .setAutoCancel(false).setOnlyAlertOnce(true);
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message);
        notificationBuilder.setStyle(bigTextStyle);
        Intent messageIntent= new Intent(context, MainActivity.class);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        messageIntent.putExtra("is_for_rewards", true);
        PendingIntent rewardPendingIntent = PendingIntent.getActivity(context, 33, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(rewardPendingIntent);
        notificationManager.notify(33, notificationBuilder.build());
    }

    /**
     * Posts the persistent in-call notice under id 30 without a wake lock or sound; being ongoing,
     * it stays until id 30 is cancelled, as cancelCallNotification does.
     */
    public void showOngoingCallNotification(String title, String body, long beginTime) {
        notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title).setContentText(body).setAutoCancel(false)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_freephone_white);
        }
        // beginTime is taken as elapsed milliseconds: the chronometer is based at now minus
        // beginTime, so 65000 starts it at 1:05, and a negative value shows the calling status
        // with no timer. Both branches set the content text again, so the in-call or calling
        // string is what shows rather than body.
        if (beginTime >= 0) {
            notificationBuilder.setUsesChronometer(true).setWhen(System.currentTimeMillis() - beginTime)
                    .setContentText(AppUtils.getAppString(R.string.in_call));
        } else {
            notificationBuilder.setUsesChronometer(false)
                    .setContentText(AppUtils.getAppString(R.string.CALL_is_calling_status));
        }
        // SINGLE_TOP returns to a call screen already on top instead of stacking another.
        Intent ongoingIntent = new Intent(context, CallInScreenActivity.class);
        ongoingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent ongoingPendingIntent = PendingIntent.getActivity(context, 30, ongoingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(ongoingPendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationManager.notify(30, notificationBuilder.build());

    }
    /**
     * Rebuilds the summary from the SDK's current missed-call list on each call; a null or empty
     * list cancels id 32 instead.
     */
    public void showMissedCallNotification() {
        ArrayList<CallLogEntry> allMissedCalls = ZalteriaSdk.getCallLogService().getMissedCalls();
        Resources resources = VocaApplication.getInstance().getResources();
        if (allMissedCalls == null || allMissedCalls.size() == 0) {
            cancelMissedCallNotification();
            return;
        }
        acquireWakeLock();
        String messageText = resources.getQuantityString(R.plurals.APP_missed_calls,
                allMissedCalls.size(),
                allMissedCalls.size());
        // DEFAULT_ALL applies the system sound, vibration and lights, and setOnlyAlertOnce keeps
        // an update of a notice still on screen silent.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(AppUtils.getAppString(R.string.APP_name) + " - " + AppUtils.getAppString(R.string.APP_missed_call))
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(false)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_missed_call_icon);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_freephone_white);
        }
        String lines;
        int priority;
        // With one entry the line is its name plus its unseen count when above 1, e.g. 3 gives
        // "Name( 3 )". An unseen count of 0 returns without posting or cancelling, leaving any
        // earlier notice as it was.
        if (allMissedCalls.size() == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            CallLogEntry call = allMissedCalls.get(0);
            priority = call.getUnseenMissedCount();
            if (priority == 0) {
                return;
            }
            lines = call.getName() +
                    (priority > 1 ? "( " + priority + " )" : "");
            ssb.append(lines);
            ssb.append('\n');
            notificationBuilder.setTicker(lines);
            notificationBuilder.setContentText(lines);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(ssb);
            notificationBuilder.setStyle(bigTextStyle);
        } else {
            notificationBuilder.setTicker(messageText);
            notificationBuilder.setContentText(messageText);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // At most the first five entries are listed, skipping null ones and those with no
            // unseen misses; e.g. 8 entries list up to 5 and add a line for 3 more.
            int max = allMissedCalls.size() < 5 ? allMissedCalls.size() : 5;
            for (int j = 0; j < max; j++) {
                CallLogEntry callLogEntry = allMissedCalls.get(j);
                if (callLogEntry != null) {
                    priority = callLogEntry.getUnseenMissedCount();
                    if (priority <= 0) {
                        continue;
                    }
                    inboxStyle.addLine(callLogEntry.getName() +
                            (priority > 1 ? "( " + priority + " )" : ""));
                }
            }
            // priority is reused here for the number of unlisted entries, not a notification
            // priority.
            priority = allMissedCalls.size() - max;
            if (priority > 0) {
                inboxStyle.addLine(resources.getQuantityString(R.plurals.APP_more_missed_call, priority, priority));
            }
            notificationBuilder.setStyle(inboxStyle);
        }
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        Intent messageIntent = new Intent(context, MainActivity.class);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        messageIntent.putExtra("intent_is_missed_call", true);
        PendingIntent messagePendingIntent = PendingIntent.getActivity(context, 32, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(messagePendingIntent);
        notificationManager.notify(32, notificationBuilder.build());
    }
    /**
     * Null or empty content posts nothing. Unlike the other kinds, a push removes itself when
     * tapped, and every push uses request code 34 with an equal intent, so they share one
     * PendingIntent.
     */
    public void showPushNotification(String content) {
        if (!TextUtils.isEmpty(content)) {
            acquireWakeLock();
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.im_notify_icon)
                    .setSound(Uri.parse("android.resource://" + VocaApplication.getInstance().getPackageName() + "/"
                            + R.raw.ring_messages))
                    .setContentTitle(AppUtils.getAppString(R.string.APP_name))
                    .setContentText(content).setAutoCancel(true).setOnlyAlertOnce(true);

            Intent messageIntent = new Intent(context, MainActivity.class);
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent messagePendingIntent = PendingIntent
                    .getActivity(context, 34, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(messagePendingIntent);
            notificationBuilder.setTicker(content);

            // The stored counter defaults to -1 and is incremented before use, so pushes get ids
            // 0, 1, 2 under the same tag and stack instead of replacing each other; the new value
            // is saved after posting so cancelAll knows the highest id.
            int count = AppPreferences.getInstance().getInt("gcm_push_count", -1);
            notificationManager.notify("custom_msg_push_notify_tag", ++count, notificationBuilder.build());
            AppPreferences.getInstance().putInt("gcm_push_count", count);
        }
    }

    public void cancelCallNotification() {
        notificationManager.cancel(30);
    }

    public void cancelMissedCallNotification() {
        notificationManager.cancel(32);
    }

    public void cancelRewardNotification() {
        notificationManager.cancel(33);
    }

    /**
     * Removes the message summary (id 31) once no chat has unread messages left; while some remain,
     * the posted summary stays as it is.
     */
    public void updateNotifications() {
        ContactGroup unread = ZalteriaSdk.getChatManager().getUnreadSummary(null, 6);
        if (unread == null || unread.getCount() == 0) {
            notificationManager.cancel(31);
        }
    }

    /**
     * Clears the message summary and every push posted since the last reset, e.g. a stored count
     * of 2 cancels ids 0 to 2, then sets the counter back to -1 so the next push uses id 0 again.
     * Call, missed-call and reward notices stay.
     */
    public void cancelAll() {
        notificationManager.cancel(31);
        int count = AppPreferences.getInstance().getInt("gcm_push_count", -1);
        for (int index = 0; index <= count; index++) {
			notificationManager.cancel("custom_msg_push_notify_tag", index);
		}
        AppPreferences.getInstance().putInt("gcm_push_count", -1);
    }
}
