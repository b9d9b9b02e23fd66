/*
 * Shows a title-less dialog whose text is the stored "received_rewards" preference, with one
 * button that opens InviteFriendActivity and one that only closes the dialog. The dialog is
 * dismissed in onPause, so it does not outlive the screen going to the background. On detach, the
 * host activity, cast to RewardsDialogCancelListener, is told through onFinishDialog that the
 * dialog has gone.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callator.android.R;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;

@SuppressWarnings("deprecation")
public class RewardsDialogFragment extends BaseDialogFragment {
	public interface RewardsDialogCancelListener {
		public void onFinishDialog();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(true);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_rewards, null);

		ZalteriaButton btnInviteFriends = (ZalteriaButton) view.findViewById(R.id.btn_invite_friends);
		ZalteriaButton btnCancel = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
		ZalteriaTextView description = (ZalteriaTextView) view.findViewById(R.id.description);
		description.setText(AppPreferences.getInstance().getString("received_rewards", ""));
		btnInviteFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(mActivity, InviteFriendActivity.class);
				startActivity(in);
				// The activity is started first; dismissing afterwards removes this fragment,
				// which leads to onDetach and the host callback.
				dismiss();
			}
		});
		AppUtils.setBackgroundCompat(btnInviteFriends, new RoundButtonDrawables(mActivity).getButtonDrawable());
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// getDialog() is non-null here because a DialogFragment that shows as a dialog builds it
		// before onCreateView; an outside tap cancels the dialog, which also dismisses it.
		getDialog().setCanceledOnTouchOutside(true);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The host activity must implement RewardsDialogCancelListener. Both buttons, an outside
		// tap and onPause all end in dismiss, so the host hears of the close whichever of these
		// caused it.
		RewardsDialogCancelListener listener = (RewardsDialogCancelListener) mActivity;
		if (listener != null) {
			listener.onFinishDialog();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		dismiss();
	}

}
