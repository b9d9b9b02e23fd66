/*
 * Takes the verification code sent to the user and submits it to the Zalteria messaging service,
 * offering a voice call fallback once a countdown runs out. The code is sent when four characters
 * have been typed or when the keyboard's Done or Send action fires. On success the host activity
 * gets RESULT_OK and is finished; on error a message is shown and RESULT_CANCELED is set. A
 * background thread started in onAttach lowers timerCount once a second and posts runnable to
 * update the timer label, and when the count reaches zero runnable enables the voice validation
 * button. Voice validation asks the user to pick a language in a dialog and then requests the call
 * in that language.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppEvents;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.calllog.LabelPair;

import java.util.ArrayList;

public class ConfirmVerificationFragment extends BaseFragment {
	public static final String USERNAME = "username";
	public static final String ISO_CODE = "isoCode";
	private ZalteriaButton mVoiceValidationButton;
	private EditText mEtVerificationCode;
	private ArrayList<LabelPair> mSupportedLanguages = new ArrayList<LabelPair>();
	/**
	 * Static, so all instances share it; the timer thread and the delayed keyboard request both
	 * post to it.
	 */
	private static Handler myHandler = new Handler();
	/**
	 * Volatile because the timer thread reads it in its loop condition outside the lock. It starts
	 * at 31 and is decremented before each post, so the label shows 30 down to 1 and then the
	 * timeout text after about 30 seconds.
	 */
	private volatile int timerCount = 31;
	private LabelPair mSelectedLanguage;
	private Button languageDialogPositiveBtn;
	private ZalteriaTextView mTimerTv;

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Skips updates posted before onCreateView has found the views, since the timer
			// already runs from onAttach.
			if (mTimerTv != null && mVoiceValidationButton != null) {
				if (timerCount > 0) {
					mTimerTv.setText(StringUtils.formatResourceWithInt(
							R.string.SMSCODE_timer_count_down_label, timerCount));
				} else {
					mTimerTv.setText(AppUtils
							.getAppString(R.string.SMSCODE_timer_count_down_timeout));
					mVoiceValidationButton.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Two instances are made per dialog: one for list item taps, which records the choice and
	 * enables OK, and one for the OK button, which starts voice validation with the recorded
	 * choice.
	 */
	private class VVDialogClickListener implements
			DialogInterface.OnClickListener {
		public static final int ACTION_ITEM_SELECT = 0;
		public static final int ACTION_OK_BUTTON = 1;

		public int mAction;
		private ArrayList<LabelPair> mLanguages;

		public VVDialogClickListener(int action, ArrayList<LabelPair> languages) {
			mAction = action;
			mLanguages = languages;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mAction == ACTION_ITEM_SELECT) {
				if (mLanguages != null && which >= 0
						&& which < mLanguages.size()) {
					if (languageDialogPositiveBtn != null) {
						languageDialogPositiveBtn.setEnabled(true);
					}
					mSelectedLanguage = mLanguages.get(which);
				}
			} else if (mAction == ACTION_OK_BUTTON) {
				// OK stays disabled until an item is tapped, so a choice is normally recorded
				// here; a null choice does nothing.
				if (mSelectedLanguage != null) {
					onSelectLanguage(mSelectedLanguage);
				}
			}

		}

	}

	/**
	 * Handles fetchSupportedLanguages; both outcomes dismiss the progress from
	 * onClickVoiceValidation on the UI thread, the error path through showErrorMessage.
	 */
	private class GettingSupportLanaguage implements
			MessagingService.MessageListCallback {
		@Override
		public void onError(int errorCode, String errorMessage) {
			showErrorMessage(ErrorMessages.getErrorMessage(errorCode));
		}

		@Override
		public void onSuccess(final ArrayList<LabelPair> languages) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProgressHelper.dismissProgress();
						populateSupportedLanaguage(languages);
					}
				});

			}
		}
	}

	/**
	 * Shared by verifyCode (ACTION_REGISTRATION) and requestVoiceValidation
	 * (ACTION_VOICE_VALIDATION); mAction decides which result steps apply.
	 */
	private class GettingCommonCallBack implements Callbacks.VoidCallback {

		public static final int ACTION_REGISTRATION = 0;
		public static final int ACTION_VOICE_VALIDATION = 1;

		private int mAction;

		public GettingCommonCallBack(int action) {
			mAction = action;
		}

		@Override
		public void onError(int errorCode, String errorMessage) {
			if (mActivity != null) {
				// Logged for either action, including a failed voice validation request.
				AnalyticsTracker.logSignUp("Code Wrong");
				if (mAction == ACTION_REGISTRATION) {
					// Only a failed code check sets RESULT_CANCELED; a voice validation error just
					// shows its message.
					mActivity.setResult(Activity.RESULT_CANCELED);
				}
				showErrorMessage(ErrorMessages.getErrorMessage(errorCode));
			}
		}

		@Override
		public void onSuccess() {
			if (mActivity != null) {
				if (mAction == ACTION_REGISTRATION) {
					AnalyticsTracker.logSignUp("Code OK");
					AppEvents.validateLogin();
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAction == ACTION_VOICE_VALIDATION) {
							ProgressHelper.dismissProgress();
							String api_message = AppUtils
									.getAppString(R.string.SMSCODE_voice_validation_api_successful);
							DialogUtils.showAlert(mActivity, api_message);
						} else if (mAction == ACTION_REGISTRATION) {
							ProgressHelper.dismissProgress();
							// Makes sure both private groups exist before the host is told the
							// code was accepted.
							AppUtils.ensureGroup("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE");
							AppUtils.ensureGroup("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE");
							mActivity.setResult(Activity.RESULT_OK);
							mActivity.finish();
						}
					}
				});
			}

		}
	}

	private void onClickVoiceValidation() {
		if (mActivity != null) {
			// A non-empty list already held in mSupportedLanguages opens the dialog at once.
			// Otherwise the list is fetched and shown by GettingSupportLanaguage, which dismisses
			// the progress started here.
			if (mSupportedLanguages != null && mSupportedLanguages.size() > 0) {
				populateSupportedLanaguage(mSupportedLanguages);
			} else {
				ProgressHelper.showProgress(mActivity);
				ZalteriaSdk.getMessagingService().fetchSupportedLanguages(
						new GettingSupportLanaguage());
			}

		}
	}

	private void onSelectLanguage(LabelPair languagePair) {
		ProgressHelper.showProgress(mActivity);
		// The first element of the pair is sent as the language code; the second is the text the
		// dialog lists.
		String languageCode = languagePair.getFirst();
		GettingCommonCallBack callBack = new GettingCommonCallBack(
				GettingCommonCallBack.ACTION_VOICE_VALIDATION);
		ZalteriaSdk.getMessagingService().requestVoiceValidation(languageCode, callBack);
	}

	private void populateSupportedLanaguage(ArrayList<LabelPair> languages) {
		if (languages != null && languages.size() > 0) {
			// Cleared so a choice from an earlier dialog cannot be submitted from this one.
			mSelectedLanguage = null;
			ArrayList<String> sourceList = new ArrayList<String>(
					languages.size());
			for (LabelPair str : languages) {
				sourceList.add(str.getSecond());
			}
			String[] languageArray = new String[sourceList.size()];
			sourceList.toArray(languageArray);

			String message = AppUtils
					.getAppString(R.string.reg_validation_select_language_message);

			VVDialogClickListener onItemClickListener = new VVDialogClickListener(
					VVDialogClickListener.ACTION_ITEM_SELECT, languages);

			VVDialogClickListener onOkButtonClickListener = new VVDialogClickListener(
					VVDialogClickListener.ACTION_OK_BUTTON, languages);

			AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
					.setTitle(message)
					.setCancelable(false)
					.setSingleChoiceItems(languageArray, -1,
							onItemClickListener)
					.setPositiveButton(R.string.COMMON_ok,
							onOkButtonClickListener)
					.setNegativeButton(R.string.COMMON_cancel, null).create();
			alertDialog.show();
			// Fetched after show() because the dialog's buttons exist only once it has been
			// created; OK stays disabled until an item is tapped.
			languageDialogPositiveBtn = alertDialog
					.getButton(DialogInterface.BUTTON_POSITIVE);
			languageDialogPositiveBtn.setEnabled(false);
		} else {
			String errorMessage = AppUtils
					.getAppString(R.string.reg_validation_alert_no_languages);
			DialogUtils.showAlert(mActivity, errorMessage);
		}

	}

	private void sendVerificationCode() {
		String validationCode = mEtVerificationCode.getText().toString();
		// An empty field, reachable through the Done or Send action, shows an alert and sends
		// nothing.
		if (TextUtils.isEmpty(validationCode)) {
			String errorMessage = AppUtils
					.getAppString(R.string.reg_validation_alert_empty_validation);
			DialogUtils.showAlert(mActivity, errorMessage);
		} else {
			ProgressHelper.showProgress(mActivity);
			GettingCommonCallBack callBack = new GettingCommonCallBack(
					GettingCommonCallBack.ACTION_REGISTRATION);
			ZalteriaSdk.getMessagingService().verifyCode(validationCode,
					callBack);

		}
	}

	private TextWatcher VerificationCodeTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String verificationCodeNumber = mEtVerificationCode.getText()
					.toString().trim();
			// submit automatically once the full code has been entered
			if (verificationCodeNumber.length() == 4) {
				sendVerificationCode();
			}
		}
	};

	/**
	 * Every error path ends here, moving the progress dismissal and the alert to the UI thread;
	 * nothing happens when mActivity is null.
	 */
	private void showErrorMessage(final String message) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressHelper.dismissProgress();
					DialogUtils.showAlert(mActivity, message);
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		startTimerTask();
	}

	private void startTimerTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass decrements under the fragment's lock, posts one label update and
				// sleeps a second; onDetach setting -1 ends the loop at its next check.
				while (timerCount >= 0) {
					synchronized (ConfirmVerificationFragment.this) {
						// Rechecked inside the lock so a -1 set by onDetach between the loop test
						// and this block is not decremented further.
						if (timerCount < 0) {
							break;
						}
						timerCount--;
					}
					if (myHandler != null) {
						myHandler.post(runnable);
					} else {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}
				}
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_verification_code_screen,
				null);
		mVoiceValidationButton = (ZalteriaButton) view
				.findViewById(R.id.btnVoiceValidation);
		mEtVerificationCode = (EditText) view
				.findViewById(R.id.etVerificationCode);
		mEtVerificationCode.addTextChangedListener(VerificationCodeTextWatcher);

		// Asks for the soft keyboard on the code field 500 ms later, and only if the field and an
		// activity still exist then.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (mEtVerificationCode != null && activity != null) {
					try {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);

						if (imm != null) {
							imm.showSoftInput(mEtVerificationCode,
									InputMethodManager.SHOW_IMPLICIT);
						}
					} catch (NullPointerException exp) {

					}
				}
			}
		}, 500);

		mEtVerificationCode
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						// Only Done and Send are consumed, hiding the keyboard and submitting;
						// other actions return false and keep their default handling.
						boolean isHandled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_SEND) {
							isHandled = true;
							AppUtils.hideKeyboard(mActivity,
									mEtVerificationCode);
							sendVerificationCode();
						}
						return isHandled;
					}
				});

		mTimerTv = (ZalteriaTextView) view.findViewById(R.id.tvtime);

		mVoiceValidationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickVoiceValidation();
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Takes the same lock as the timer thread's decrement, so the stop value cannot be lost to
		// a decrement in progress.
		synchronized (this) {
			timerCount = -1;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
