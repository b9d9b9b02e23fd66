/*
 * Shows a no-title dialog that asks the user either to rate the app or to send a support email. A
 * boolean in the arguments Bundle chooses between the two. getBundle builds that Bundle, and
 * onAttach reads it into mIsPositiveRateSceen before any view exists. onCreateView then wires the
 * buttons and calls updateView to fill in the texts for the chosen mode. Either button closes the
 * dialog, and so does pausing; detaching then tells a RatingDialogActivity host that the dialog
 * finished, through RatingFragmentListener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.InviteBannerHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.animation.RoundButtonDrawables;

public class RatingDialogFragment extends BaseDialogFragment {

	/**
	 * Callback for the host: onDetach casts a RatingDialogActivity host to this type and calls
	 * onFinishDialog.
	 */
	public static interface RatingFragmentListener
	{
		public	void onFinishDialog();
	}

	private static final String INTENT_IS_POSITIVE_RATE_SCREEN = "intent_is_positive_screen";

	private TextView mTitle;
	private TextView mDescription;
	private ZalteriaButton mInviteButton;
	private ZalteriaButton mCancelButton;
	/**
	 * True selects the rate screen and false the support-email screen; it stays true unless the
	 * arguments say otherwise.
	 */
	private boolean mIsPositiveRateSceen = true;

	/**
	 * Pass the result to setArguments before the fragment is attached, because onAttach is where
	 * the flag is read.
	 */
	public static Bundle getBundle(boolean isPositiveScreen) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, isPositiveScreen);
		return bundle;
	}

	/**
	 * Chooses the title, description and both button labels for the current mode and writes them
	 * into the views, so it must run after onCreateView has found them. In positive mode the store
	 * name fills the description's format argument; in negative mode the app name fills the invite
	 * button's format instead.
	 */
	private void updateView() {
		String title = null;
		String desc = null;
		String inviteButtonText = null;
		String dismissButtonText = null;

		if (mIsPositiveRateSceen) {
			title = AppUtils.getAppString(R.string.RATING_POSITIVE_POPUP_title);
			desc = String.format(
					AppUtils.getAppString(R.string.RATING_POSITIVE_POPUP_description),
					"Play Store");
			inviteButtonText = AppUtils.getAppString(R.string.RATING_POSITIVE_POPUP_button);
			dismissButtonText = AppUtils.getAppString(R.string.COMMON_NO_THANKS);
		} else {
			title = AppUtils.getAppString(R.string.RATING_NEGATIVE_POPUP_title);
			desc = AppUtils.getAppString(R.string.RATING_NEGATIVE_POPUP_description);
			inviteButtonText = String.format(
					AppUtils.getAppString(R.string.RATING_NEGATIVE_POPUP_button),
					AppUtils.getAppName());
			dismissButtonText = AppUtils.getAppString(R.string.COMMON_NO_THANKS);
		}

		mTitle.setText(title);
		mDescription.setText(desc);
		mInviteButton.setText(inviteButtonText);
		mCancelButton.setText(dismissButtonText);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if(bundle != null) {
			// A missing key keeps the default true, so empty arguments show the rate screen.
			mIsPositiveRateSceen = bundle.getBoolean(INTENT_IS_POSITIVE_RATE_SCREEN, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(true);
		// With theme 0, setStyle uses the default theme for the no-title style.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_invite_friends,
				null);
		mInviteButton = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
		mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);

		// The shared layout's coin icon is hidden because this dialog has no use for it.
		ImageView iv = (ImageView) view.findViewById(R.id.coin_icon);
		iv.setVisibility(View.GONE);

		mTitle = (TextView) view.findViewById(R.id.title);
		mDescription = (TextView) view.findViewById(R.id.description);
		mTitle.setGravity(Gravity.LEFT);
		mDescription.setGravity(Gravity.LEFT);

		// The main button acts by mode: it opens the app store when positive and starts a support
		// email when negative. In both cases the rating is recorded as interacted with before the
		// dialog closes.
		mInviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsPositiveRateSceen) {
					AppUtils.openAppStore(mActivity);
				}else {
					InviteBannerHelper.sendSupportEmail(mActivity);
				}
				InviteBannerHelper.setRatingInteracted();
				dismiss();
			}
		});

		RoundButtonDrawables drawable =  new RoundButtonDrawables(mActivity);
		AppUtils.setBackgroundCompat(mInviteButton, drawable.getButtonDrawable());

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The cancel button gets the same round drawable as the invite button, but in the cancel
		// color.
		int roundBtnColor = mActivity.getResources().getColor(R.color.cancel_button_color);
		RoundButtonDrawables cancelDrawable = new RoundButtonDrawables(mActivity, roundBtnColor);
		AppUtils.setBackgroundCompat(mCancelButton, cancelDrawable.getButtonDrawable());
		// Texts are set only here, after every view field has been assigned.
		updateView();

		getDialog().setCanceledOnTouchOutside(true);
		return view;
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// Only a RatingDialogActivity host is told the dialog finished; any other host gets no
		// callback.
		if(mActivity instanceof RatingDialogActivity){
			RatingFragmentListener actity = (RatingFragmentListener) mActivity;
			if(actity != null){
				actity.onFinishDialog();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause means the dialog does not outlive the screen going to the
		// background; it closes and onDetach still notifies the host.
		dismiss();
	}
}
