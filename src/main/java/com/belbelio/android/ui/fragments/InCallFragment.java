package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.calls.AccountState;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.core.CallLogManager;
import com.belbelio.android.core.InvitationManager;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.InviteFriendDialogActivity;
import com.belbelio.android.ui.view.CallViewController;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.util.PermissionUtils;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

public class InCallFragment extends BaseFragment implements CallManager.CallStateListener, BaseFragment.OnPermissionRequestCallbackListener,
        CallViewController.OnCallStateChange {

    /***
     * This interface is a call back for showing failed call status in
     * the hosting activity
     */
    public interface OnCallFailedStatus {
        public void showFreeCalledFailed(String contactNumber, String contactName);
    }

    private static final String TAG = InCallFragment.class.getSimpleName();

    private static final boolean DBG = false;

    public static final String PARAM_IS_CALL_INCOMING = "isCallIncoming";

    public static final String PARAM_IS_FROM_BACK_SCREEN = "isFromBackScreen";

    private static final String PARAM_PHONE_NUMBER = "mPhoneNumber";

    private static final String PARAM_CONTACT_NAME = "mContactName";

    private static final String PARAM_IS_PSTN_CALL = "isPstnCall";

    /**
     * Time after which the screen of an unanswered incoming call is closed
     */
    private static final int END_CALL_PROTECTION_TIME = 60 * 1000;

    /**
     * Time after which the call view is closed if user is busy
     */
    private static final int TIME_TO_CLOSE_BUSY_VIEW = 10 * 1000;

    private Handler mHandler;

    private CallManager mZalteriaCallManager;

    /**
     * View controller for the call view for this fragment
     */
    private CallViewController mCallViewController;

    /**
     * Index of the call to be used to log in the call log in the local
     * database.
     */
    private int mCallIndex = -1;

    /**
     * Elapsed Realtime ts when the call is connected.
     */
    private long mCallConnectedTs = -1L;

    /**
     * Phone Number for this call
     */
    private String mPhoneNumber;

    /**
     * Name of the contact associated with phone number of this call.
     */
    private String mContactName;

    private boolean isIncomingCall;

    private boolean isPstnCall;

    private boolean isFromBackScreen;

    /**
     * Ends the call and closes the screen after a scheduled delay.
     */
    private final Runnable RUNNABLE_FOR_SCHEDULED_EXIT = new Runnable() {

        @Override
        public void run() {
            mZalteriaCallManager.endCall();
            safeFinish();
        }
    };

    private OnCallFailedStatus mOnCallFailedStatus;

    private boolean mIsUserBusy;

    private final Runnable RUNNABLE_FOR_CLOSING_UI = new Runnable() {
        @Override
        public void run() {
            safeFinish();
        }
    };
    private boolean mIsInviteDialogShown = false;

    private void endCallAndSafeFinish() {
        mZalteriaCallManager.endCall();
        safeFinish();

    }

    private boolean mNeedToRedial = false;

    /**
     * Returns Bundle for incoming call
     * 
     * @param phoneNumber call source
     * @param contactName contact name associated with phone number
     * @return bundle of call arguments
     */
    public static Bundle getIncomingCallBundle(String phoneNumber, String contactName) {
        Bundle bundle = new Bundle();

        bundle.putBoolean(PARAM_IS_CALL_INCOMING, true);
        bundle.putString(PARAM_PHONE_NUMBER, phoneNumber);
        bundle.putString(PARAM_CONTACT_NAME, contactName);

        return bundle;
    }

    /**
     * Returns Bundle for out going call
     * 
     * @param phoneNumber call source
     * @param contactName contact name associated with phone number
     * @return bundle of call arguments
     */
    public static Bundle getOutGoingCallBundle(String phoneNumber, String contactName, boolean isPstnCall) {
        Bundle bundle = new Bundle();

        bundle.putBoolean(PARAM_IS_CALL_INCOMING, false);
        bundle.putString(PARAM_PHONE_NUMBER, phoneNumber);
        bundle.putString(PARAM_CONTACT_NAME, contactName);

        // to identify if it is pstn call
        bundle.putBoolean(PARAM_IS_PSTN_CALL, isPstnCall);
        return bundle;
    }

    @Override
    public boolean answerCall() {
        List<String> missingPermissions = PermissionUtils.getMissingVoicePermissions(mActivity);
        if (!missingPermissions.isEmpty()) {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            // Request code 502 must match the check in onRequestedPermissionsResult, which answers
            // again once the permissions are granted.
            ActivityCompat.requestPermissions(mActivity, permissions, 502);
            // request permissions
            return false;

        } else {
            removeAutoClosingRunnable();
            mZalteriaCallManager.acceptCall();
            return true;
        }

    }

    @Override
    public void callConnected() {
        // set call connected ts
        if (mCallConnectedTs == -1) {
            mCallConnectedTs = SystemClock.elapsedRealtime();
        }
        // after call has connected, enable stream
        mActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void callEnded() {

        // Set by redial(); the endCall there leads back here, and the same screen then starts the
        // call again instead of closing.
        if (mNeedToRedial) {
            this.mNeedToRedial = false;
            initiateCallView();
        } else {
            // The failed free-call view applies only to outgoing, non-PSTN calls to a free-call
            // number that ended before connecting.
            if (!isPstnCall && !isIncomingCall && InnerApiProvider.getStorageApi().isKnownUserNumber(mPhoneNumber)) {
                // check if call has ended on user's end before connected
                if (mCallViewController.isCallEndedBeforeConnected()) {
                    if (!mIsUserBusy) {
                        showFreeCallFailedView();
                    }
                }
            }
            // For a busy result the screen stays open so the redial view is visible; the exit
            // scheduled in showRedialMode closes it after 10,000 ms.
            if (!mIsUserBusy) {
                AppSettings.getInstance().dialedNumber = null;
                setEndForCallLog(false);
                safeFinish();
            }
        }

    }

    @Override
    public void declineCall() {
        // Logged as declined so the call log can tell a local decline from a normal end.
        setEndForCallLog(true);
        mZalteriaCallManager.declineCall();
        safeFinish();
    }

    @Override
    public void doActionOnBusyCall(CallViewController.CallBusyAction action) {
        switch (action) {
            case SEND_CALL_ME:
                AppUtils.startConversation(mActivity, -1L, mContactName, mPhoneNumber,
                        AppUtils.getAppString(R.string.CALL_busy_and_send_text1), false);
                break;
            case SEND_CUSTOM_MSG:
                AppUtils.startConversation(mActivity, -1L, mContactName, mPhoneNumber, "", true);
                break;
            case SEND_AUDIO:
                AppUtils.openChatWithFlags(mActivity, -1L, mContactName, mPhoneNumber);
                break;
            case WILL_CALL_BACK:
                AppUtils.startConversation(mActivity, -1L, mContactName, mPhoneNumber,
                        AppUtils.getAppString(R.string.CALL_decline_and_send_text1), false);
                break;
            case TEXT_PLEASE:
                AppUtils.startConversation(mActivity, -1L, mContactName, mPhoneNumber,
                        AppUtils.getAppString(R.string.CALL_decline_and_send_text3), false);
                break;

            default:
                break;
        }
        // Only an outgoing call is still live at this point; ending it also cancels the pending
        // busy-view exit so it cannot fire after finish.
        if (!isIncomingCall) {
            mZalteriaCallManager.endCall();
            removeScheduledExitRunnable();
        }
        mActivity.finish();
    }

    @Override
    public void endCall() {
        setEndForCallLog(false);
        mZalteriaCallManager.endCall();

        safeFinish();
    }

    @Override
    public void holdCall(boolean value) {
        mZalteriaCallManager.setHold(value);
    }

    /**
     * Initiate Call view with the values passed in argument.
     */
    private void initiateCallView() {
        mIsUserBusy = false;
        if (isIncomingCall) {
            // set volume control stream to ring stream
            mActivity.setVolumeControlStream(AudioManager.STREAM_RING);
            mCallViewController.setModeIncomingCallView();
        } else if (!isFromBackScreen) {
            mActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mCallViewController.setModeOutgoingCallView(isPstnCall);
            mZalteriaCallManager.startCall(mPhoneNumber, isPstnCall);
        }
        updateCallerDetails();
        // if from back screen, revive call.
        if (isFromBackScreen) {
            // Replaying the current call's last telephony intent brings the view back to the state
            // of the running call.
            Intent intent = mZalteriaCallManager.getCurrentCall().intent;
            mCallViewController.handleTelephonyEvent(intent);
        }
        mCallViewController.enableKeypad(isPstnCall);

    }

    /**
     * Used to wake main CPU and device from sleep mode
     */
    @SuppressWarnings("deprecation")
    private void onDeviceLight() {
        PowerManager powerManager = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            // ON_AFTER_RELEASE keeps the screen on for a short time after the lock is released;
            // both locks time out after 10,000 ms, so they release themselves.
            final int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = powerManager.newWakeLock(flags, "MyLock");
            wl.acquire(10000);

            PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyCpuLock");
            wl_cpu.acquire(10000);
        }
    }

    private void removeAutoClosingRunnable() {
        // The closing runnable is posted only for incoming calls, so there is nothing to remove
        // otherwise.
        if (isIncomingCall && mHandler != null) {
            mHandler.removeCallbacks(RUNNABLE_FOR_CLOSING_UI);
        }
    }

    private void safeFinish() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
        }
    }

    private void scheduleForExit(long delay) {
        // The handler is created here if needed, because a busy event can arrive before onCreate
        // has set one up.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(RUNNABLE_FOR_SCHEDULED_EXIT, delay);
    }

    /**
     * Set the end value for the currently ending call on the call log
     * 
     * @param isDecline true if call is declined by local user.
     */
    private void setEndForCallLog(boolean isDecline) {
        if (!isIncomingCall && isPstnCall) {
            FormatUtils.scheduleDelayedRefresh();
        }
        // mCallIndex is reset to -1 below, so callEnded, userBusy and onDestroy can all reach this
        // method while the entry is finished only once.
        if (mCallIndex != -1) {
            long endTime = -1;
            // An end time of -1 is passed when the call never started, so the log can tell an
            // unconnected call from a timed one.
            if (mZalteriaCallManager.getCallStartTime() != -1L) {
                endTime = SystemClock.uptimeMillis();
            }
            AccountState account = CallLogManager.getInstance().finishCall(mCallIndex, endTime,
                    mZalteriaCallManager.getCallStartTime(), isDecline);
            mCallIndex = -1;
            if (null != account && account.isPstn() && account.getDuration() > 60 && !mIsInviteDialogShown
                    && InviteBannerHelper.shouldShowInviteOnCallScreen() && InvitationManager.hasInvitationReward()) {
                // The flag limits the invite dialog to one showing per fragment instance, even if
                // the other conditions still hold on a later call.
                mIsInviteDialogShown = true;
                Intent intent = new Intent(mActivity, InviteFriendDialogActivity.class);
                mActivity.startActivity(intent);
            }
        }

    }

    private void showFreeCallFailedView() {
        if (mOnCallFailedStatus != null) {
            mOnCallFailedStatus.showFreeCalledFailed(mPhoneNumber, mContactName);
        }

    }

    private void showRedialMode(boolean isDecline) {
        boolean isActiveFreeCallNumber = InnerApiProvider.getStorageApi().isKnownUserNumber(mPhoneNumber)
                && !isPstnCall;
        mCallViewController.setModeRedial(isActiveFreeCallNumber, isDecline);
        scheduleForExit(TIME_TO_CLOSE_BUSY_VIEW);
    }

    private void updateCallerDetails() {
        mCallViewController.setContactDetails(mPhoneNumber, mContactName);
    }

    @Override
    public void keyPadPressed(char key) {
        mZalteriaCallManager.sendDtmfTone(key);
    }

    @Override
    public void muteCall(boolean value) {
        mZalteriaCallManager.setMuted(value);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CallInScreenActivity) {
            // Only CallInScreenActivity hosts receive failed-call callbacks; under any other host
            // this stays null and showFreeCallFailedView does nothing.
            mOnCallFailedStatus = (OnCallFailedStatus) activity;
        }
        Bundle bundle = getArguments();
        setPermissionListener(this);
        if (null != bundle) {
            isIncomingCall = bundle.getBoolean(PARAM_IS_CALL_INCOMING, false);
            isPstnCall = bundle.getBoolean(PARAM_IS_PSTN_CALL, false);
            mPhoneNumber = bundle.getString(PARAM_PHONE_NUMBER);
            mContactName = bundle.getString(PARAM_CONTACT_NAME);
            isFromBackScreen = bundle.getBoolean(PARAM_IS_FROM_BACK_SCREEN, false);

            // The call log entry is opened only when arguments are present; without them
            // mCallIndex stays -1, and setEndForCallLog never writes an end for this screen.
            mCallIndex = CallLogManager.getInstance().addCall(mPhoneNumber, isIncomingCall, isPstnCall);
            onDeviceLight();
        }
        // Assigned here because onAttach runs before onCreate, which already calls setListener on
        // it.
        mZalteriaCallManager = CallManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mZalteriaCallManager.setListener(this);

        mHandler = new Handler(Looper.getMainLooper());
        if (this.isIncomingCall) {
            // This only closes the screen after 60,000 ms; unlike RUNNABLE_FOR_SCHEDULED_EXIT, it
            // does not end the call.
            mHandler.postDelayed(RUNNABLE_FOR_CLOSING_UI, END_CALL_PROTECTION_TIME);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so root layout params from the XML are not applied.
        View rootView = inflater.inflate(R.layout.incall_screen, null);

        mCallViewController = new CallViewController(rootView, this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // store this call log as an ended call
        if (!mZalteriaCallManager.hasActiveCall()) {
            setEndForCallLog(false);
        }
        removeAutoClosingRunnable();
        mZalteriaCallManager.clearListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        removeScheduledExitRunnable();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mZalteriaCallManager.hasActiveCall()) {
            String name = TextUtils.isEmpty(mContactName) ? mPhoneNumber : mContactName;
            long duration = -1;
            final long startTime = mZalteriaCallManager.getCallStartTime();
            // The duration assumes the call start time is on the uptimeMillis clock; a start time
            // of zero or below leaves -1, so the notification gets no elapsed time.
            if (startTime > 0L) {
                duration = SystemClock.uptimeMillis() - startTime;
            }
            NotificationHelper.getInstance().showOngoingCallNotification(name, "", duration);
        }

    }

    @Override
    public void onRequestedPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 502) {
            List<String> missingPermissions = PermissionUtils.getMissingVoicePermissions(mActivity);
            if (!missingPermissions.isEmpty()) {
                // permissions denied
                declineCall();
            } else if (isIncomingCall) {
                answerCall();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationHelper.getInstance().cancelCallNotification();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initiateCallView();
    }

    public void receivedSecondaryCall(String number) {
        // no action
    }

    @Override
    public void recordCall(boolean value) {
        // no action
    }

    @Override
    public void redial() {
        if (!mZalteriaCallManager.hasActiveCall()) {
            // A busy or unanswered call has already ended, so no callEnded follows: the call is
            // placed again at once, with a call log entry of its own.
            removeScheduledExitRunnable();
            mCallIndex = CallLogManager.getInstance().addCall(mPhoneNumber, isIncomingCall, isPstnCall);
            initiateCallView();
        } else if (!mNeedToRedial) {
            // The guard stops a second tap from ending the call again while the first redial is
            // still waiting for callEnded.
            mNeedToRedial = true;
            mZalteriaCallManager.endCall();
            removeScheduledExitRunnable();
        }

    }

    public void removeScheduledExitRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(RUNNABLE_FOR_SCHEDULED_EXIT);
        }
    }

    @Override
    public void setSpeakerEnabled(boolean value) {
        mZalteriaCallManager.setSpeakerOn(value);
    }

    @Override
    public void statusChange(final Intent intent) {

        // Listener callbacks may come from another thread, and the controller updates views, so
        // the event is moved to the UI thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mCallViewController.handleTelephonyEvent(intent);
            }
        });
    }

    @Override
    public void updateCallTime(String callTime) {
        mCallViewController.updateCallTime(callTime);
    }

    @Override
    public void userBusy(Intent intent) {
        setEndForCallLog(false);
        this.mIsUserBusy = true;
        // The end is logged before the view changes; declined and not-answered both show redial
        // mode and differ only in the isDecline flag.
        if (TelephonyIntents.isUserDeclined(intent)) {
            showRedialMode(true);
        } else if (TelephonyIntents.isUserNotAnswered(intent)) {
            showRedialMode(false);
        } else {
            // end the call, reporting a failed free call if the user is not registered
            if (TelephonyIntents.isUserNotRegistered(intent)) {
                showFreeCallFailedView();
            }
            this.endCallAndSafeFinish();

        }
    }
}
