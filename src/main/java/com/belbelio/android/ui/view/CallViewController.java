package com.belbelio.android.ui.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaCallProgressView;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.TelephonyIntents;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.internal.innerapi.CallStatisticsReader;
import com.zalteria.sdk.android.internal.innerapi.IATelephony;

/**
 * Drives the in-call screen's views from telephony events and clicks, and passes the user's
 * actions to OnCallStateChange. Every clickable view carries an Integer tag, and onClick switches
 * on that tag. Tags 0-11 are keypad keys, 17-21 the option pad, 23-26 the call buttons, and 29-33
 * the busy or decline actions.
 */
public class CallViewController implements View.OnClickListener, ZalteriaKeypadButton.KeyClickListener {

	/**
	 * Passed to doActionOnBusyCall. Which tag leads to which action depends on whether the redial
	 * or the incoming-call layout last bound the three message views.
	 */
	public enum CallBusyAction {
		SEND_CALL_ME, SEND_CUSTOM_MSG, SEND_AUDIO, WILL_CALL_BACK, TEXT_PLEASE
	}

	public interface OnCallStateChange {
		/**
		 * The screen only switches to the connecting state when this returns true.
		 */
		boolean answerCall();

		void callConnected();

		void callEnded();

		void declineCall();

		void doActionOnBusyCall(CallBusyAction action);

		void endCall();

		void holdCall(boolean hold);

		void keyPadPressed(char key);

		void muteCall(boolean mute);

		void recordCall(boolean record);

		void redial();

		void setSpeakerEnabled(boolean isSpeakerEnabled);

		void userBusy(Intent intent);
	}

	private static final String TAG = CallViewController.class.getSimpleName();
	private static final boolean DBG = false;
	private boolean isLocalCallHold = false;
	private boolean isRemoteCallHold = false;
	private boolean isSpeakerOn = false;
	private boolean isCallMute = false;
	private boolean isCallRecording = false;
	private boolean isKnownNumber = false;
	private String mContactName;
	private String mContactNumber;
	/**
	 * Keys sent during this call, appended in order. Nothing in this class ever clears it.
	 */
	private String mDTMFString = new String();
	private boolean isKeypadEnable = false;
	private boolean mIsRedialMode = false;
	private OnCallStateChange mOnCallStateChange;
	private ViewGroup mRedialView;
	private ViewGroup mOptionPadView;
	private ViewGroup mKnownCallHeader;
	private ViewGroup mUnknownCallHeader;
	private ViewGroup rlHoldAlert;
	private ViewGroup mKeypadView;
	private RelativeLayout mCallConnectingOverlay;
	private ViewGroup mCustomLoaderView;
	private ZalteriaCallProgressView mCustomLoader;

	private ImageView mCallHoldButtonImage;
	private ZalteriaTextView mCallHoldButtonText;
	private View viewEndCall;
	private View viewAnswerCall;
	private ZalteriaTextView mAnswerTextView;
	private ImageView mAnswerImage;
	private View btnDeclineCall;
	private Button btnHideKeypad;
	private ZalteriaRoundImageView ivContactImage;
	private ZalteriaAutoResizeTextView tvContactName;
	private ZalteriaAutoResizeTextView tvdialpadNumber;
	private ZalteriaTextView tvStatus;
	private ZalteriaTextView tvkeypadStatus;
	private ZalteriaTextView mModeTv;
	private ZalteriaTextView mCallMeText;
	private ZalteriaTextView mCustomText;
	private ZalteriaTextView mRecordVoice;
	private boolean isCallConnected = false;
	private boolean isCallEndedByUser = false;
	private String mOnLocalHoldString = AppUtils.getAppString(R.string.CALL_on_hold) + " " + AppUtils.getAppString(R.string.CALL_dot_symbol) + " ";
	private String mOnRemoteHoldString = AppUtils.getAppString(R.string.CALL_have_put_you_on_hold) + " " + AppUtils.getAppString(R.string.CALL_dot_symbol) + " ";
	
	public CallViewController(View view, OnCallStateChange onCallStateChange) {
		mOnCallStateChange = onCallStateChange;
		mRedialView = (ViewGroup) view.findViewById(R.id.incall_screen_busy_view);
		mOptionPadView = (ViewGroup) view.findViewById(R.id.incall_screen_optionpad_view);
		mKnownCallHeader = (ViewGroup) view.findViewById(R.id.incall_screen_callheader);
		mUnknownCallHeader = (ViewGroup) view.findViewById(R.id.incall_screen_keypadheader);
		rlHoldAlert = (ViewGroup) view.findViewById(R.id.rlHoldAlert);
		mKeypadView = (ViewGroup) view.findViewById(R.id.incall_screen_keypadpad_view);
		mCallConnectingOverlay = (RelativeLayout) view.findViewById(R.id.rl_call_connecting_overlay);
		mOptionPadView.findViewById(R.id.call_option_pad_layout_add).setBackgroundResource(R.drawable.btn_call_keypad_selected_bg);
		mOptionPadView.findViewById(R.id.call_option_pad_layout_record).setBackgroundResource(R.drawable.btn_call_keypad_selected_bg);
		mOptionPadView.findViewById(R.id.call_option_pad_layout_record_btn_image).setVisibility(View.VISIBLE);
		((ImageView)mOptionPadView.findViewById(R.id.call_option_pad_layout_record_btn_image)).setImageResource(R.drawable.icon_recordcall_hide);
		TextView recordText = ((TextView)mOptionPadView.findViewById(R.id.call_option_pad_layout_record_btn_text));
		recordText.setVisibility(View.VISIBLE);
		recordText.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
		mCustomLoaderView = (ViewGroup) view.findViewById(R.id.incall_screen_customloader_view);
		mCustomLoader = (ZalteriaCallProgressView) mCustomLoaderView.findViewById(R.id.incall_screen_call_status);
		mCallHoldButtonImage = (ImageView) view.findViewById(R.id.call_hold_button_image);
		mCallHoldButtonText = (ZalteriaTextView) view.findViewById(R.id.call_hold_button_text);
		viewEndCall = view.findViewById(R.id.incall_screen_endCall_layout);
		viewAnswerCall = view.findViewById(R.id.incall_screen_answerCall_layout);
		mAnswerTextView = (ZalteriaTextView) view.findViewById(R.id.answer_text_view);
		mAnswerImage = (ImageView) view.findViewById(R.id.answer_call_image);
		btnDeclineCall = view.findViewById(R.id.incall_screen_declineCall_layout);
		btnHideKeypad = (Button) view.findViewById(R.id.btnHideKeypad);
		// Tags 23 to 26 are handled in onClick's first switch, so they work whether or not the
		// call is connected.
		setOnClickLisenerForView(23,viewEndCall);
		setOnClickLisenerForView(25,viewAnswerCall);
		setOnClickLisenerForView(26,btnDeclineCall);
		setOnClickLisenerForView(24,btnHideKeypad);
		ivContactImage = (ZalteriaRoundImageView) view.findViewById(R.id.call_header_ContactImage);
		tvContactName = (ZalteriaAutoResizeTextView) view.findViewById(R.id.call_header_ContactNametv);
		tvdialpadNumber = (ZalteriaAutoResizeTextView) view.findViewById(R.id.call_keypad_dialnumbertv);
		tvStatus = (ZalteriaTextView) view.findViewById(R.id.call_header_callduration_tv);
		tvkeypadStatus = (ZalteriaTextView) view.findViewById(R.id.call_keypad_callduration_tv);
		mCallMeText = (ZalteriaTextView) view.findViewById(R.id.call_me_text);
		mCustomText = (ZalteriaTextView) view.findViewById(R.id.custom_msg_text);
		mRecordVoice = (ZalteriaTextView) view.findViewById(R.id.record_voice_message);
		// These must run after mOptionPadView and mKeypadView are looked up above.
		// enableKeypad(false) then makes the option pad's keypad button start disabled.
		initializeOptionPadView();
		initializeKeyPadView();
		enableKeypad(false);
	}
	
	private Drawable getDrawableUsingId(int resId) {
		Drawable customDrawable = AppUtils.getAppResources().getDrawable(resId);
		// Gives the drawable its intrinsic size, since a drawable without bounds draws nothing.
		customDrawable.setBounds(0, 0, customDrawable.getIntrinsicWidth(), customDrawable.getIntrinsicHeight());
		return customDrawable;
	}

	private void initializeKeyPadView() {
		setOnClickLisenerForButton(0, R.id.dialpad_keyboard_digit_zero, mKeypadView, R.id.callBtnZero);
		setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one, mKeypadView, R.id.callBtnOne);
		setOnClickLisenerForButton(2, R.id.dialpad_keyboard_digit_two, mKeypadView, R.id.callBtnTwo);
		setOnClickLisenerForButton(3, R.id.dialpad_keyboard_digit_three, mKeypadView, R.id.callBtnThree);
		setOnClickLisenerForButton(4, R.id.dialpad_keyboard_digit_four, mKeypadView, R.id.callBtnFour);
		setOnClickLisenerForButton(5, R.id.dialpad_keyboard_digit_five, mKeypadView, R.id.callBtnFive);
		setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six, mKeypadView, R.id.callBtnSix);
		setOnClickLisenerForButton(7, R.id.dialpad_keyboard_digit_seven, mKeypadView, R.id.callBtnSeven);
		setOnClickLisenerForButton(8, R.id.dialpad_keyboard_digit_eight, mKeypadView, R.id.callBtnEight);
		setOnClickLisenerForButton(9, R.id.dialpad_keyboard_digit_nine, mKeypadView, R.id.callBtnNine);
		setOnClickLisenerForView(10, R.id.dialpad_keyboard_star, mKeypadView);
		setOnClickLisenerForView(11, R.id.dialpad_keyboard_hash, mKeypadView);
		// Long-pressing zero sends '0', the same as a normal press. Returning true consumes the
		// long press.
		mKeypadView.findViewById(R.id.dialpad_keyboard_digit_zero).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mOnCallStateChange.keyPadPressed((char) ('0' + 0));
				updateDTMFValues((char) ('0' + 0));
				return true;
			}
		});
	}
	
	private void initializeOptionPadView() {
		setOnClickLisenerForView(17,R.id.call_option_pad_layout_mute, mOptionPadView);
		setOnClickLisenerForView(18,R.id.call_option_pad_layout_speaker, mOptionPadView);
		setOnClickLisenerForView(19,R.id.call_option_pad_layout_keypad, mOptionPadView);
		setOnClickLisenerForView(21,R.id.call_option_pad_layout_hold, mOptionPadView);

	}
	
	private boolean isDTMFNumberEntered() {
		return !TextUtils.isEmpty(mDTMFString);
	}
	
	private void setMuteButtonState(boolean isMuteMode,int resourceId){
		if (isMuteMode) {
			mOptionPadView.findViewById(resourceId).setBackgroundResource(R.drawable.btn_call_mute_selected_bg);
		} else {
			mOptionPadView.findViewById(resourceId).setBackgroundResource(R.drawable.btn_call_mute_bg);
		}
	}
	
	/**
	 * Tags the outer view for onClick. It also registers this object as the ZalteriaKeypadButton's
	 * listener, so presses arrive at onZarkKeyclick as well.
	 */
	private void setOnClickLisenerForButton(int tag, int resourceId, View optionPadView, int zalteriaButtonId){
		View uiButton = optionPadView.findViewById(resourceId);
		uiButton.setTag(tag);
		uiButton.setOnClickListener(this);
		((ZalteriaKeypadButton)optionPadView.findViewById(zalteriaButtonId)).setParentView(uiButton, this);
	}

	private void setOnClickLisenerForView(int tag, int resourceId, View optionPadView) {
		optionPadView.findViewById(resourceId).setTag(tag);
		optionPadView.findViewById(resourceId).setOnClickListener(this);
	}
	
	private void setOnClickLisenerForView(int tag, View optionPadView) {
		optionPadView.setTag(tag);
		optionPadView.setOnClickListener(this);
	}
	
	private void setOptionPadButtonState(boolean isSelectionMode,int resourceId){
		if(isSelectionMode){
			mOptionPadView.findViewById(resourceId).setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);
		} else {
			mOptionPadView.findViewById(resourceId).setBackgroundResource(R.drawable.btn_dialpad_bg);
		}
	}
	
	
	private void showKeypad(){
		updateHeader();
		updateKeypadHeader();
		mCallConnectingOverlay.setVisibility(View.GONE);
		btnHideKeypad.setVisibility(View.VISIBLE);
		viewEndCall.setVisibility(View.VISIBLE);
		mKeypadView.setVisibility(View.VISIBLE);
		viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg_left_corner);
		btnDeclineCall.setVisibility(View.GONE);
		viewAnswerCall.setVisibility(View.GONE);
		mOptionPadView.setVisibility(View.GONE);
		mRedialView.setVisibility(View.GONE);
		updateHoldView();
	}
	
	private void updateCallStatistics(Intent intent) {
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.USED_MODE);
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.WANTED_MODE);
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.JITTER);
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.PACKETS);
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.RTT);
		CallStatisticsReader.getStatistic(intent, IATelephony.CallStatistics.LOSS);
	}

	private void updateContactName() {
		if (isKnownNumber) {
			tvContactName.setText(mContactName);
		} else {
			tvdialpadNumber.setText(mContactNumber);
		}
	}

	/**
	 * Each key is sent to the listener first, then shown. Once the string is non-empty,
	 * updateKeypadHeader keeps the dial-number header visible. For example, presses of 1, 2 and #
	 * display "12#".
	 */
	private void updateDTMFValues(char dtmfKey) {
		mOnCallStateChange.keyPadPressed(dtmfKey);
		mDTMFString = mDTMFString + dtmfKey;
		tvdialpadNumber.setText(mDTMFString);
		updateKeypadHeader();
	}
	/**
	 * Shows the known or the unknown contact header, depending on whether a contact name is set, and updates its text.
	 */
	private void updateHeader() {
		
		if (TextUtils.isEmpty(mContactName)) {
			isKnownNumber = false;
			mKnownCallHeader.setVisibility(View.INVISIBLE);
			mUnknownCallHeader.setVisibility(View.VISIBLE);
		} else {
			isKnownNumber = true;
			mKnownCallHeader.setVisibility(View.VISIBLE);
			mUnknownCallHeader.setVisibility(View.INVISIBLE);
		}
		updateContactName();
	}
	/**
	 * Local hold takes precedence over remote hold. The local branch only changes the hold button.
	 * The remote branch also dims the header and overlays the photo, and the last branch restores
	 * both.
	 */
	private void updateHoldView() {
		rlHoldAlert.setVisibility(View.GONE);
		if (isLocalCallHold) {
			mCallHoldButtonImage.setImageDrawable(AppUtils.getAppResources().getDrawable(R.drawable.icon_hold));
			mCallHoldButtonText.setTextColor(AppUtils.getAppResources().getColor(R.color.white));
		} else if (isRemoteCallHold) {
			mOptionPadView.findViewById(R.id.call_option_pad_layout_hold).setBackgroundResource(R.drawable.btn_call_option_pad_selected_bg);
			tvContactName.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
			tvStatus.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
			tvdialpadNumber.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
			tvkeypadStatus.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
			ivContactImage.setOverlay(true);
			mCallHoldButtonImage.setImageDrawable(AppUtils.getAppResources().getDrawable(R.drawable.icon_hold_black));
			mCallHoldButtonText.setTextColor(AppUtils.getAppResources().getColor(R.color.dark_bg_color));
		} else {
			tvContactName.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_contactname_tv_color));
			tvStatus.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_callduration_tv_color));
			tvdialpadNumber.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_contactname_tv_color));
			tvkeypadStatus.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_callduration_tv_color));
			mCallHoldButtonImage.setImageDrawable(AppUtils.getAppResources().getDrawable(R.drawable.icon_hold));
			mCallHoldButtonText.setTextColor(AppUtils.getAppResources().getColor(R.color.white));
			mOptionPadView.findViewById(R.id.call_option_pad_layout_hold).setBackgroundResource(R.drawable.btn_dialpad_bg);
			ivContactImage.setOverlay(false);
		}
	}
	
	/**
	 * Called after updateHeader in showKeypad so that, once keys have been entered, this choice of
	 * header wins.
	 */
	private void updateKeypadHeader() {
		if (isDTMFNumberEntered()) {
			mUnknownCallHeader.setVisibility(View.VISIBLE);
			mKnownCallHeader.setVisibility(View.INVISIBLE);
		} else {
			mUnknownCallHeader.setVisibility(View.INVISIBLE);
			mKnownCallHeader.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * While disabled, tapping the keypad option (tag 19) does nothing.
	 */
	public void enableKeypad(boolean isEnable){
		isKeypadEnable = isEnable;
		TextView keyPadText = (TextView) mOptionPadView.findViewById(R.id.tvCallKeyPad);
		ImageView keyPadIcon = (ImageView) mOptionPadView.findViewById(R.id.key_pad_button);
		if(isEnable){
			mOptionPadView.findViewById(R.id.call_option_pad_layout_keypad).setBackgroundResource(R.drawable.btn_call_keypad_bg);
			keyPadIcon.setImageResource(R.drawable.icon_keypad);
			keyPadText.setTextColor(AppUtils.getAppResources().getColor(R.color.white));
		} else {
			mOptionPadView.findViewById(R.id.call_option_pad_layout_keypad).setBackgroundResource(R.drawable.btn_call_keypad_selected_bg);
			keyPadIcon.setImageResource(R.drawable.icon_keypad_hide);
			keyPadText.setTextColor(AppUtils.getAppResources().getColor(R.color.call_header_hide_color));
		}
	}
	
	public void handleTelephonyEvent(Intent intent) {
		// Event types not listed in the switch are ignored.
		ZKTelephony.TelephonyEventType type = TelephonyIntents.getEventType(intent);
		switch (type) {
			case StartCalling:
				setCallStatus(AppUtils.getAppString(R.string.CALL_is_calling_status));
				break;
			case StartRinging:
				mCustomLoader.setText(AppUtils.getAppString(R.string.CALL_ringing_status));
				break;
			case CallEnded:
				mOnCallStateChange.callEnded();
				break;
			case UserIsBusy:
				mOnCallStateChange.userBusy(intent);
				break;
			case InCall:
				ZKTelephony.MediaState state = TelephonyIntents.getMediaState(intent);
				switch (state) {
					// Every ACTIVE event, including a resume from hold, reports callConnected and
					// clears local hold.
					case ACTIVE:
						isLocalCallHold = false;
						isCallConnected = true;
						mOnCallStateChange.callConnected();
						// After a remote hold ends, only the hold styling is refreshed, so the
						// current layout stays, e.g. an open keypad. Otherwise the screen switches
						// to the option pad.
						if (isRemoteCallHold) {
							isRemoteCallHold = false;
							updateHoldView();
						} else {
							setModeInCall();
						}
						break;
					case LOCAL_HOLD:
						isLocalCallHold = true;
						updateHoldView();
						break;
					case REMOTE_HOLD:
						isRemoteCallHold = true;
						updateHoldView();
						break;
				}
				break;
		}
	}
	
	/**
	 * True only when the user did not press end call and no ACTIVE event arrived.
	 */
	public boolean isCallEndedBeforeConnected() {
		return !isCallEndedByUser && !isCallConnected;
	}
	@Override
	public void onClick(View v) {
		int nEventType;
		// A view without a tag gives null, and unboxing null throws NullPointerException. Such
		// clicks are ignored.
		try {
			nEventType = (Integer) v.getTag();
		} catch (NullPointerException e) {
			return;
		}

		switch (nEventType) {
			case 23:
				// Set before endCall, so isCallEndedBeforeConnected already returns false during
				// that call.
				isCallEndedByUser = true;
				mOnCallStateChange.endCall();
				if (!isCallConnected) {
					AnalyticsTracker.logEmpty("Canceled");
				}
				break;
			case 24:
				setModeInCall();
				break;
			case 29:
				mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CALL_ME);
				break;
			// Tag 30 is custom message in both the redial and the incoming layouts. Only when
			// answering an incoming call is the call also declined.
			case 30:
				mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_CUSTOM_MSG);
				if (!mIsRedialMode) {
					mOnCallStateChange.declineCall();
				}
				break;
			case 31:
				mOnCallStateChange.doActionOnBusyCall(CallBusyAction.SEND_AUDIO);
				break;
			// Tags 32 and 33 are only bound by the incoming-call layout, so they always decline.
			case 32:
				mOnCallStateChange.doActionOnBusyCall(CallBusyAction.WILL_CALL_BACK);
				mOnCallStateChange.declineCall();
				break;
			case 33:
				mOnCallStateChange.doActionOnBusyCall(CallBusyAction.TEXT_PLEASE);
				mOnCallStateChange.declineCall();
				break;
			case 25:
				// The same button redials after a busy or unanswered call. Otherwise it answers.
				if (mIsRedialMode) {
					mOnCallStateChange.redial();
				} else {
					if (mOnCallStateChange.answerCall()) {
						setModeCallConnecting();
						AnalyticsTracker.logEmpty("Answered");
					}
				}
				break;
			case 26:
				mOnCallStateChange.declineCall();
				AnalyticsTracker.logEmpty("Declined");
				break;
		}
		// Option-pad and keypad tags act only while connected and not held by the remote side.
		// Other clicks in that state have no effect.
		if (!isRemoteCallHold && isCallConnected) {
			switch (nEventType) {
				case 17:
					// The local flag is flipped before the listener is told, and it is not rolled
					// back.
					isCallMute = !isCallMute;
					mOnCallStateChange.muteCall(isCallMute);
					setMuteButtonState(isCallMute, R.id.call_option_pad_layout_mute);
					break;
				case 18:
					isSpeakerOn = !isSpeakerOn;
					mOnCallStateChange.setSpeakerEnabled(isSpeakerOn);
					setOptionPadButtonState(isSpeakerOn,R.id.call_option_pad_layout_speaker);
					break;
				case 19:
					if(isKeypadEnable){
						showKeypad();
					}
					break;
				case 21:
					// An ACTIVE event later resets this flag, and a LOCAL_HOLD event sets it.
					isLocalCallHold = !isLocalCallHold;
					mOnCallStateChange.holdCall(isLocalCallHold);
					setOptionPadButtonState(isLocalCallHold,R.id.call_option_pad_layout_hold);
					break;
				case 0:
					setClickedDigit(R.string.dialpad_keyboard_digit_zero);
					break;
				case 1:
					setClickedDigit(R.string.dialpad_keyboard_digit_one);
					break;
				case 2:
					setClickedDigit(R.string.dialpad_keyboard_digit_two);
					break;
				case 3:
					setClickedDigit(R.string.dialpad_keyboard_digit_three);
					break;
				case 4:
					setClickedDigit(R.string.dialpad_keyboard_digit_four);
					break;
				case 5:
					setClickedDigit(R.string.dialpad_keyboard_digit_five);
					break;
				case 6:
					setClickedDigit(R.string.dialpad_keyboard_digit_six);
					break;
				case 7:
					setClickedDigit(R.string.dialpad_keyboard_digit_seven);
					break;
				case 8:
					setClickedDigit(R.string.dialpad_keyboard_digit_eight);
					break;
				case 9:
					setClickedDigit(R.string.dialpad_keyboard_digit_nine);
					break;
				case 10:
					setClickedDigit(R.string.dialpad_keyboard_star);
					break;
				case 11:
					setClickedDigit(R.string.dialpad_keyboard_hash);
					break;
			}
		}
	}

	@Override
	public void onZalteriaLongClick(View v) {
	}

	@Override
	public void onZarkKeyclick(View v, boolean isKeyPress) {
		int nEventType;
		try {
			nEventType = (Integer) v.getTag();
		} catch (NullPointerException e) {
			return;
		}
		// Only digits 0-9 arrive here, and only on press. Unlike onClick, this does not check
		// whether the call is connected.
		if (isKeyPress) {
			switch (nEventType) {
				case 0:
					setClickedDigit(R.string.dialpad_keyboard_digit_zero);
					break;
				case 1:
					setClickedDigit(R.string.dialpad_keyboard_digit_one);
					break;
				case 2:
					setClickedDigit(R.string.dialpad_keyboard_digit_two);
					break;
				case 3:
					setClickedDigit(R.string.dialpad_keyboard_digit_three);
					break;
				case 4:
					setClickedDigit(R.string.dialpad_keyboard_digit_four);
					break;
				case 5:
					setClickedDigit(R.string.dialpad_keyboard_digit_five);
					break;
				case 6:
					setClickedDigit(R.string.dialpad_keyboard_digit_six);
					break;
				case 7:
					setClickedDigit(R.string.dialpad_keyboard_digit_seven);
					break;
				case 8:
					setClickedDigit(R.string.dialpad_keyboard_digit_eight);
					break;
				case 9:
					setClickedDigit(R.string.dialpad_keyboard_digit_nine);
					break;
			}
		}
	}

	protected void setCallStatus(String Status) {
		tvStatus.setText(Status);
		tvkeypadStatus.setText(Status);
	}
	
	/**
	 * Sends only the first character of the key's string. An empty string sends nothing.
	 */
	protected void setClickedDigit(int resId) {
		String buttonText = AppUtils.getAppString(resId);
		if (!TextUtils.isEmpty(buttonText))
			updateDTMFValues(buttonText.charAt(0));
	}

	public void setContactDetails(String contactNumber, String contactName) {
		mContactName = contactName;
		mContactNumber = contactNumber;
		// The photo is loaded only with both contacts and storage permission. Without them, or
		// when no contact or photo is found, the current image stays.
		if (PermissionUtils.hasContactsPermission(VocaApplication.getInstance()) && PermissionUtils.hasStoragePermission(VocaApplication.getInstance())) {
			ContactEntry contactEntry = AppUtils.findFirstContact(contactNumber);
			if (contactEntry != null) {
				Bitmap contactImage = AppUtils.loadContactPhoto(contactEntry);
				if (contactImage != null) {
					setContactImage(contactImage);
				}
			}
		}
		updateHeader();
	}
	
	protected void setContactImage(Bitmap contactImage) {
		BitmapDrawable contactDrawable = new BitmapDrawable(AppUtils.getAppResources(), contactImage);
		ivContactImage.setImageDrawable(contactDrawable);
	}
	
	/**
	 * setModeInCall hides the overlay, so it must be shown again after that call. Both duration
	 * fields start at 00:00.
	 */
	public void setModeCallConnecting() {
		setModeInCall();
		mCallConnectingOverlay.setVisibility(View.VISIBLE);
		tvStatus.setText("00:00");
		tvkeypadStatus.setText("00:00");
	}
	
	public void setModeInCall() {
		updateHeader();
		mCallConnectingOverlay.setVisibility(View.GONE);
		mCustomLoader.setVisibility(View.GONE);
		mCustomLoaderView.setVisibility(View.GONE);
		mKeypadView.setVisibility(View.GONE);
		mRedialView.setVisibility(View.GONE);
		viewEndCall.setVisibility(View.VISIBLE);
		viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
		mOptionPadView.setVisibility(View.VISIBLE);
		btnDeclineCall.setVisibility(View.GONE);
		btnHideKeypad.setVisibility(View.GONE);
		viewAnswerCall.setVisibility(View.GONE);
		updateHoldView();
	}

	/**
	 * Reuses the busy-options view as decline-and-send. The tags are bound again here because
	 * setModeRedial binds other tags to the same three views.
	 */
	public void setModeIncomingCallView() {
		updateHeader();
		mCallConnectingOverlay.setVisibility(View.GONE);
		btnDeclineCall.setVisibility(View.VISIBLE);
		viewAnswerCall.setVisibility(View.VISIBLE);
		mAnswerImage.setImageResource(R.drawable.icon_answercall);
		mAnswerTextView.setText(AppUtils.getAppString(R.string.CALL_answer_button));
		mIsRedialMode = false;
		mCustomLoader.setVisibility(View.GONE);
		mCustomLoaderView.setVisibility(View.GONE);
		mOptionPadView.setVisibility(View.GONE);
		mKeypadView.setVisibility(View.GONE);
		mRedialView.setVisibility(View.VISIBLE);
		btnHideKeypad.setVisibility(View.GONE);
		viewEndCall.setVisibility(View.GONE);
		mCallMeText.setText(AppUtils.getAppString(R.string.CALL_decline_and_send_text1));
		mCustomText.setText(AppUtils.getAppString(R.string.CALL_decline_and_send_text3));
		
		mRecordVoice.setText(AppUtils.getAppString(R.string.CALL_busy_and_send_text2));
		// mutate() gives this drawable its own state rather than sharing it with other drawables
		// from the same resource.
		mRecordVoice.setCompoundDrawablesWithIntrinsicBounds(getDrawableUsingId(R.drawable.msg_tab_text).mutate(), null, null, null);
		setOnClickLisenerForView(32, mCallMeText);
		setOnClickLisenerForView(33, mCustomText);
		setOnClickLisenerForView(30, mRecordVoice);
		updateHoldView();
	}
	
	
	/**
	 * This parameter hides the field of the same name. When false, the free-call text is appended
	 * to the connecting message.
	 */
	public void setModeOutgoingCallView(boolean isCallConnected) {
		updateHeader();
		if (isCallConnected) {
			mCustomLoader.setText(AppUtils.getAppString(R.string.CALL_progress_connecting));
		} else {
			mCustomLoader.setText(AppUtils.getAppString(R.string.CALL_progress_connecting) + " " + AppUtils.getAppString(R.string.COMMON_free_call));
		}
		viewEndCall.setVisibility(View.VISIBLE);
		mCustomLoader.setVisibility(View.VISIBLE);
		mCustomLoaderView.setVisibility(View.VISIBLE);
		viewEndCall.setBackgroundResource(R.drawable.btn_endcall_bg);
		mOptionPadView.setVisibility(View.GONE);
		mKeypadView.setVisibility(View.GONE);
		mRedialView.setVisibility(View.GONE);
		btnDeclineCall.setVisibility(View.GONE);
		viewAnswerCall.setVisibility(View.GONE);
		btnHideKeypad.setVisibility(View.GONE);
		updateHoldView();
		setCallStatus("");
	}
	
	public void setModeRedial(boolean showBusyOption, boolean isBusy) {
		updateHeader();
		if (isBusy) {
			setCallStatus(AppUtils.getAppString(R.string.CALL_is_busy_title));
		} else {
			setCallStatus(AppUtils.getAppString(R.string.CALL_no_answer_title));
		}
		
		mCallConnectingOverlay.setVisibility(View.GONE);
		btnDeclineCall.setVisibility(View.GONE);
		viewAnswerCall.setVisibility(View.VISIBLE);
		mAnswerTextView.setText(AppUtils.getAppString(R.string.CALL_redial_button));
		mAnswerImage.setImageResource(R.drawable.icon_redial);
		// From here on, tag 25 redials instead of answering, until setModeIncomingCallView clears
		// the flag.
		mIsRedialMode = true;
		mCustomLoader.setVisibility(View.GONE);
		mCustomLoaderView.setVisibility(View.GONE);
		mOptionPadView.setVisibility(View.GONE);
		mKeypadView.setVisibility(View.GONE);
		btnHideKeypad.setVisibility(View.GONE);
		viewEndCall.setVisibility(View.VISIBLE);
		if (showBusyOption) {
			mRedialView.setVisibility(View.VISIBLE);
			mCallMeText.setText(AppUtils.getAppString(R.string.CALL_busy_and_send_text1));
			mCustomText.setText(AppUtils.getAppString(R.string.CALL_busy_and_send_text2));
			mRecordVoice.setText(AppUtils.getAppString(R.string.CALL_busy_and_send_text3));
			mRecordVoice.setCompoundDrawablesWithIntrinsicBounds(getDrawableUsingId(R.drawable.msg_tab_mic) , null, null, null);
			setOnClickLisenerForView(29, mCallMeText);
			setOnClickLisenerForView(30, mCustomText);
			setOnClickLisenerForView(31, mRecordVoice);
		} else {
			mRedialView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Local hold is checked first. For a duration of 01:23 on local hold, the status reads the
	 * on-hold text, a space, the dot symbol, a space, then 01:23.
	 */
	public void updateCallTime(String callDuration) {
		if (isLocalCallHold) {
			setCallStatus(mOnLocalHoldString + callDuration);
		} else if (isRemoteCallHold) {
			setCallStatus(mOnRemoteHoldString + callDuration);
		} else {
			setCallStatus(callDuration);
		}
	}
}
