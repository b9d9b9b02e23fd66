/*
 * Handles push bundles: it parses them into a PushPayload, then acts only for a logged-in user.
 * Call pushes wake the device and start telephony, and IM pushes wake it and ping the service.
 * Text from mp_message or CUSTOM_MSG goes through a 20-second duplicate filter and is then
 * batched. Each new message restarts a 2-second timer, and when the timer fires, all queued
 * messages go out as one CustomizedPushMessage broadcast. State shared between pushes is the
 * pending list (locked on itself), the timer, and the static last text and send time.
 */
package com.zalteria.sdk.android.internal.main.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;
import com.zalteria.sdk.android.internal.main.push.PushPayload;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PushMessageHandler {
    private static final String TAG = "[SDK] -" + PushMessageHandler.class.getSimpleName();

    private static PushMessageHandler instance;
    private ArrayList<PendingMessage> pendingMessages = new ArrayList<PendingMessage>();
    private Timer delayTimer;
    private static volatile long lastSentTime;
    private static volatile String lastMessage;

    /**
     * A null bundle gives null. Otherwise only keys present with non-null values are copied, and
     * the rest keep the payload's defaults.
     */
    public static PushPayload parseBundle(Bundle bundle) {
        PushPayload payload = null;
        if (bundle != null) {
            payload = new PushPayload();
            String pushType = bundle.getString("pushType");
            String originatingNumber = bundle.getString("originatingNumber");
            String terminatingNumber = bundle.getString("terminatingNumber");
            String messageType = bundle.getString("messageType");
            String callerName = bundle.getString("callerName");
            String networkCode = bundle.getString("networkCode");
            String networkId = bundle.getString("networkId");

            if (pushType != null) payload.setPushType(pushType);
            if (originatingNumber != null) payload.setOriginatingNumber(originatingNumber);
            if (terminatingNumber != null) payload.setTerminatingNumber(terminatingNumber);
            if (messageType != null) payload.setMessageType(messageType);
            if (callerName != null) payload.setCallerName(callerName);
            if (networkCode != null) payload.setNetworkCode(networkCode);
            if (networkId != null) payload.setNetworkId(networkId);
        }
        return payload;
    }

    public static PushMessageHandler getInstance() {
        if (instance == null) {
            instance = new PushMessageHandler();
        }
        return instance;
    }

    /**
     * Schedules a broadcast to this app while the device is in doze mode and holds a partial wake lock.
     * */
    private void keepDeviceAwake(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lock1");
            // Not reference counted, so one release frees it however often it was acquired. Here
            // it is only acquired with a 10-second timeout and never released by hand.
            wl.setReferenceCounted(false);

            // On API 23 and up while dozing, it sets an exact alarm for now aimed at
            // PushCallBroadcastReceiver, since such alarms may fire while idle. RTC_WAKEUP takes
            // wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pm.isDeviceIdleMode()) {
                    Intent intent = new Intent(context, PushCallBroadcastReceiver.class);
                    intent.setPackage(context.getPackageName());
                    // Request code 0 and flags 0 return the same PendingIntent each time, so the
                    // cancel removes any earlier alarm before the new one is set.
                    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(sender);
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), sender);
                }
            }
            // Wake lock for 10 seconds
            if (!wl.isHeld()) wl.acquire(10000);
        } catch (Exception ignored) {
        }
    }

    /**
     * All exceptions are swallowed, and nothing happens unless the user is logged in. A non-empty
     * mp_message wins over pushType. For CUSTOM_MSG, the message type is used as the text and the
     * terminating number as the terminal number.
     */
    private void dispatchPush(Context context, Bundle bundle) {
        try {
            PushPayload payload = parseBundle(bundle);
            if (payload == null) return;

            if ("zkTtEt".equals(payload.getPushType()) && bundle.getString("message") != null) {
            }

            if (SdkSettings.getInstance().isUserLoggedIn()) {
                String mpMessage = bundle.getString("mp_message");
                if (!TextUtils.isEmpty(mpMessage)) {
                    showNotification(mpMessage, null);
                } else {
                    String pushType = payload.getPushType();
                    if ("REGULAR".equals(pushType)) {
                        String messageType = payload.getMessageType();
                        if ("PUSH_MISSED_CALL".equals(messageType)) {
                            // missed-call pushes need no handling here
                        } else if ("PUSH_CALL".equals(messageType)) {
                            // The device is kept awake before telephony is initialized, so the
                            // lock covers the start-up.
                            keepDeviceAwake(context);
                            ZalteriaSdk.getTelephony().initialize(context);
                        }
                    } else if ("IM_MSG".equals(pushType)) {
                        handleImMessage(context, payload);
                    } else if ("CUSTOM_MSG".equals(pushType)) {
                        showNotification(payload.getMessageType(), payload.getTerminatingNumber());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wakes the device the same way as a call push, then pings the service. The payload's content
     * is not read here.
     */
    private void handleImMessage(Context context, PushPayload payload) {
        keepDeviceAwake(context);
        ZalteriaServiceController.sendPing(context);
    }

    private void showNotification(String message, String terminalNumber) {
        if (message != null) {
            // Null and empty text are dropped before the duplicate check, so they never update the
            // last message.
            if (message.length() == 0) return;

            long currentTime = System.currentTimeMillis();
            // Text is dropped only when it equals the last message and fewer than 20 s have
            // passed. For example, "hi" at 0 s is sent, "hi" at 10 s is dropped, and "hi" at 25 s
            // is sent; different text always passes. Math.abs also lets a clock that has jumped
            // back by 20 s or more pass.
            if (Math.abs(currentTime - lastSentTime) >= 20000) {
                // allow same message if time elapsed between 2
                // push is higher than 20 sec
            } else if (message.equals(lastMessage)) {
                return;
            }
            lastSentTime = currentTime;
            lastMessage = message;

            if (TextUtils.isEmpty(terminalNumber)) {
                // Refresh contacts when the push carries no terminal number
                ContactSyncManager.getInstance().refreshIfEnabled();
            }

            scheduleNotification(message, terminalNumber);
        }
    }

    /**
     * Any pending timer is cancelled and its task dropped, so the batch goes out 2 s after the
     * latest message. For example, messages at 0 ms and 1500 ms produce one broadcast at 3500 ms
     * reading "2 new messages".
     */
    private void scheduleNotification(String message, String terminalNumber) {
        PendingMessage pendingMessage = new PendingMessage();
        pendingMessage.message = message;
        pendingMessage.terminalNumber = terminalNumber;
        synchronized (pendingMessages) {
            pendingMessages.add(pendingMessage);
        }

        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }

        delayTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (pendingMessages) {
                if (pendingMessages != null && pendingMessages.size() > 0) {
                    String customizedMsg = "";
                    if (pendingMessages.size() > 1) {
                        customizedMsg = pendingMessages.size() + " new messages";
                    } else {
                        PendingMessage pendingMessage = pendingMessages.get(0);
                        customizedMsg = pendingMessage.message;
                    }

                    // Uses the first message's terminal number, if it has one, plus " and N" where N counts the
                    // other queued messages.
                    String terminalNumber = pendingMessages.get(0).terminalNumber == null ? null : pendingMessages.get(0).terminalNumber + ((pendingMessages.size() > 1) ? " and " + (pendingMessages.size() - 1) : "");

                    Intent intent = new Intent();
                    intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
                    intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.CustomizedPushMessage);
                    intent.putExtra("customizedMsg", customizedMsg);
                    // The extra key is used exactly as spelled, so receivers must read this same
                    // key.
                    intent.putExtra("param_customized_message_terminal_numner", terminalNumber);
                    BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), intent);

                    // Cleared while the lock is still held. A message that arrives during the
                    // broadcast waits for the lock, lands in an empty list and starts its own
                    // timer.
                    pendingMessages.clear();
                }
                }
            }
        };
        delayTimer.schedule(task, 2000);
    }

    /**
     * The public entry point for each received push; only the context and bundle are passed on.
     */
    public void onPushReceived(Context context, Bundle bundle, String from) {
        dispatchPush(context, bundle);
    }

    /**
     * One queued notification: its text and optional terminal number, kept until the timer task
     * sends the batch.
     */
    class PendingMessage {
        String message;
        String terminalNumber;
    }
}
