/*
 * Each call-control method builds an intent with createIntent and adds extras such as lineId 0 or
 * the key pressed. It then passes the intent with the SDK context to
 * ZalteriaServiceController.sendTelephonyOp; nothing waits for or returns a result. initialize and
 * release start and stop SIP on the service instead of sending an op. Scale mode calls go to a
 * ViewScaler field when one is present, and line and connected are only read here through their
 * getters.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.SurfaceProvider;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.BroadcastDispatcher;
import com.zalteria.sdk.android.internal.api.PermissionChecker;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;

/**
 * Sends telephony operations to the service as intents.
 */
public class TelephonyManager2 implements ZKTelephony, IATelephony {

    private static final String TAG = TelephonyManager2.class.getSimpleName();
    private static TelephonyManager2 instance;
    private SurfaceProvider line;
    private boolean connected;
    /**
     * When null, setScaleMode does nothing and getScaleMode returns 0.
     */
    private ViewScaler viewScaler;

    /**
     * Every operation is an intent carrying a numeric "telephonyOp" code. The codes must match
     * what the service expects: 0 dial, 1 start, 2 stop, 3 hang up, 4 DTMF, 11 local video,
     * 13 status.
     */
    private static Intent createIntent(int op) {
        Intent intent = new Intent();
        intent.putExtra("telephonyOp", op);
        return intent;
    }

    /**
     * Returns the one shared instance, created on first call.
     */
    public static TelephonyManager2 getInstance() {
        if (instance == null) {
            instance = new TelephonyManager2();
        }
        return instance;
    }

    private TelephonyManager2() {
    }

    @Override
    public void answer() {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(1);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    @Override
    public void sendDtmfTone(char number) {
        final Context context = ZalteriaSdk.getContext();
        // Op 4 carries the key under "pressedKeyChar" and, unlike most ops, no lineId.
        final Intent intent = createIntent(4);
        intent.putExtra("pressedKeyChar", number);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    public void setScaleMode(int rotation) {
        if (viewScaler != null) {
            viewScaler.setRotation(rotation);
        }
    }

    @Override
    public void initialize(final Context context) {
        // Starts SIP in the service; release stops it again.
        ZalteriaServiceController.startSip(context);
    }

    @Override
    public void registerReceiver(Context context, final BroadcastReceiver receiver) {
        // Registration goes through BroadcastDispatcher.registerLocalReceiver, the same helper
        // whose sendLocalBroadcast dial uses.
        BroadcastDispatcher.registerLocalReceiver(context, receiver);
    }

    @Override
    public void dial(final String number, boolean is_pstn) {
        dial(number, is_pstn, null);
    }

    public void dial(final String number, boolean is_pstn, final String identifier) {
        if (!PermissionChecker.hasRecordAudioPermission(ZalteriaSdk.getContext())) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("eventType",
                    (Parcelable) ZKTelephony.TelephonyEventType.NoMicroPhoneAccess);
            broadcastIntent.putExtra("lineId", -1);
            BroadcastDispatcher.sendLocalBroadcast(ZalteriaSdk.getContext(), broadcastIntent);
        } else {
            String formattedNumber = PhoneNumberHelper.formatNumber(number);
            if (formattedNumber == null) {
                formattedNumber = number;
            }

            final Context context = ZalteriaSdk.getContext();
            Intent intent = createIntent(0);
            intent.putExtra("phoneNumber", formattedNumber);
            intent.putExtra("isPstnCall", is_pstn);
            intent.putExtra("lineId", 0);

            // identifier is added only when non-empty; the two-argument dial passes null, so it is
            // left out.
            if (!TextUtils.isEmpty(identifier))
                intent.putExtra("identifier", identifier);

            ZalteriaServiceController.sendTelephonyOp(context, intent);
        }

    }

    @Override
    public void setOnHold(final boolean holdState) {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(5);
        intent.putExtra("holdState", holdState);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    @Override
    public void decline() {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(2);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    @Override
    public void release(final Context context) {
        // Stops SIP in the service; onCallEndedInBackground also lands here.
        ZalteriaServiceController.stopSip(context);
    }

    @Override
    public void setMicrophoneMuted(final boolean muteState) {
        final Context context = ZalteriaSdk.getContext();
        // Mute (op 6) and speaker (op 7) send no lineId, unlike hold, answer, decline and hang up.
        final Intent intent = createIntent(6);
        intent.putExtra("muteState", muteState);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    @Override
    public void hangUp() {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(3);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    @Override
    public void setSpeakerphone(final boolean speakerState) {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(7);
        intent.putExtra("speakerState", speakerState);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    public boolean isConnected() {
        return connected;
    }

    public SurfaceProvider getLine() {
        return this.line;
    }

    public void requestStatus() {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(13);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    public int getScaleMode() {
        return viewScaler != null ? viewScaler.getScale() : 0;
    }

    /**
     * The preview surface was created, resized or destroyed: the service sets the local video
     * surface of line 0 again from getLine().
     */
    public void onPreviewSurfaceChanged() {
        final Context context = ZalteriaSdk.getContext();
        final Intent intent = createIntent(11);
        intent.putExtra("lineId", 0);
        ZalteriaServiceController.sendTelephonyOp(context, intent);
    }

    /**
     * A call that ends while the app is in the background stops SIP again, as going to the
     * background does.
     */
    public void onCallEndedInBackground(Context context) {
        release(context);
    }
}
