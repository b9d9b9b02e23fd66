/*
 * In-call screen that shows InCallFragment, built from the intent extras, under FRAGMENT_TAG and
 * disables Back. It holds a proximity wake lock from onCreate to onDestroy. When the fragment
 * reports a failed free call, it launches FreeCallFailDialogActivity once, after swapping the
 * proximity lock for a short screen wake lock. Dialog callbacks finish the activity, and
 * permission results are forwarded to the tagged fragment.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.BusyDialogFragment;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.belbelio.android.util.ProximityWakeLock;

public class CallInScreenActivity extends BaseActivity implements BusyDialogFragment.ZalteriaBusyDialogCancelListener,
		FreeCallFailDialogFragment.ZalteriaDialogCancelListener, InCallFragment.OnCallFailedStatus,
		InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener {

	private static final boolean DBG = false;
	private static final String TAG = CallInScreenActivity.class.getSimpleName();

	/**
	 * Created in onCreate. Both onDestroy and stopProximity release it and then keep the screen on
	 * for 3000 ms.
	 */
	ProximityWakeLock mWakeLockHelper;
	/**
	 * Once either flag is true, further failure reports are ignored.
	 */
	private boolean isFreeDialogShown = false;
	private boolean isBusyDialogShown = false;

	@Override
	public void onBackPressed() {
		// Do nothing. Disabling back button.
	}

	private void stopProximity() {
		mWakeLockHelper.releaseWakeLock();
		// Swaps the proximity lock for a 3000 ms screen wake lock, keeping the display lit for 3
		// seconds.
		mWakeLockHelper.acquireScreenWakeLock(3000L);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The overlay flag is true, so BaseActivity applies the current overlay style rather than
		// R.style.AppThemeOverlay itself.
		super.onCreate(savedInstanceState, R.style.AppThemeOverlay, true);
		setContentView(R.layout.single_fragment_container);

		// On recreation the fragment manager restores InCallFragment, so adding it again would
		// create a duplicate.
		if (savedInstanceState == null) {
			InCallFragment newInCallFragment = new InCallFragment();
			newInCallFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newInCallFragment, FRAGMENT_TAG).commit();
		}

		mWakeLockHelper = new ProximityWakeLock(this);
		mWakeLockHelper.acquireWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLockHelper.releaseWakeLock();
		mWakeLockHelper.acquireScreenWakeLock(3000L);
	}

	@Override
	public void onFinishDialog() {

		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		
		// Only a BaseFragment found under FRAGMENT_TAG receives the forwarded result; if nothing
		// is found the result stops here.
		if (activeFragment !=null  && activeFragment  instanceof BaseFragment) {
			BaseFragment baseFragment = (BaseFragment) activeFragment;
			baseFragment.onRequestPermissionsResult(requestCode, permissions, results);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// FLAG_SHOW_WHEN_LOCKED lets this window appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void showFreeCalledFailed(String result, String call_id) {
		// Setting the flag before launching means only one fail-dialog activity starts per
		// instance of this activity.
		if (isFreeDialogShown || isBusyDialogShown)
			return;
		isFreeDialogShown = true;
		stopProximity();
		Intent intent = new Intent(CallInScreenActivity.this, FreeCallFailDialogActivity.class);
		intent.putExtras(FreeCallFailDialogFragment.getBundle(result, call_id));
		startActivity(intent);
	}
}
