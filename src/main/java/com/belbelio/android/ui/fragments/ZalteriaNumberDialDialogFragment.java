/*
 * Dialog that offers to call a number taken from its arguments. It shows the number in a formatted
 * caption and, when one is given, an amount. onAttach reads the arguments before onCreateView
 * builds the view. Both call areas share OnButtonClickListener: the call layout passes isPSTN as
 * true and the free-call layout passes false. The listener starts the call, closes the dialog and
 * logs the attempt.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;

public class ZalteriaNumberDialDialogFragment extends BaseDialogFragment {
	private static final String INTENT_PHONE_NUMBER = "phone_number";
	private static final String INTENT_AMOUNT = "amount";
	private static final String INTENT_NAME = "name";

	/**
	 * Kept from onAttach because it is needed for starting the call and for building the button
	 * drawable.
	 */
	private Activity mActivity;
	private ZalteriaTextView mNameTV;
	private ZalteriaTextView mAmountTV;
	private String calledNumber;
	private String amount;
	private String name;

	public static Bundle getBundle(String number, String amount, String name) {
		final Bundle arguments = new Bundle();

		arguments.putString(INTENT_PHONE_NUMBER, number);
		arguments.putString(INTENT_AMOUNT, amount);
		arguments.putString(INTENT_NAME, name);
		return arguments;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		Bundle bundle = getArguments();
		if (null != bundle) {
			calledNumber = bundle.getString(INTENT_PHONE_NUMBER);
			name = bundle.getString(INTENT_NAME);
			amount = bundle.getString(INTENT_AMOUNT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(true);
		// Shows the fragment as a dialog without a title bar and with the default theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	/**
	 * The isPSTN flag is fixed when the listener is created, so a single class serves both
	 * buttons.
	 */
	private class OnButtonClickListener implements View.OnClickListener {
		private boolean isPSTN;

		OnButtonClickListener(boolean isPSTN) {
			this.isPSTN = isPSTN;
		}

		@Override
		public void onClick(View v) {
			// The call starts before the dialog is dismissed, and the attempt is logged with
			// "Keypad" as its source.
			AppUtils.startCall(mActivity, calledNumber, name, isPSTN);
			dismiss();
			AnalyticsTracker.logCallAttempt(isPSTN, "Keypad");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflator = inflater;
		View view = inflater.inflate(R.layout.zalteria_user_dialpad_popup, null);
		mNameTV = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_name_textview);
		mAmountTV = (ZalteriaTextView) view.findViewById(R.id.contact_detail_row_number_textview);
		LinearLayout callLayout = (LinearLayout) view.findViewById(R.id.contact_detail_row_right_layout);
		LinearLayout freeCallLayout = (LinearLayout) view.findViewById(R.id.contact_detail_freecall_layout);

		RoundButtonDrawables roundButtonDrawables = new RoundButtonDrawables(mActivity);
		Drawable buttonDrawable = roundButtonDrawables.getButtonDrawable();
		// Only the free-call area gets the round button background; the call layout keeps the look
		// from the layout file.
		AppUtils.setBackgroundCompat(freeCallLayout, buttonDrawable);

		callLayout.setOnClickListener(new OnButtonClickListener(true));
		freeCallLayout.setOnClickListener(new OnButtonClickListener(false));

		mNameTV.setText(StringUtils.formatResourceWithString(R.string.COMMON_call_number, calledNumber));
		// The amount view is shown only when an amount was supplied; otherwise it keeps the
		// visibility set in the layout.
		if (!TextUtils.isEmpty(amount)) {
			mAmountTV.setText(amount);
			mAmountTV.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
