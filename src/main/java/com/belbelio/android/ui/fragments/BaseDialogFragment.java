/*
 * Base for the app's dialog fragments. It keeps the attached activity and applies a frameless
 * style: an app style below Ice Cream Sandwich, and the platform Holo dialog theme without an
 * action bar from then on.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.callator.android.R;

public class BaseDialogFragment extends DialogFragment {
	/**
	 * Not set here; subclasses assign it, as AddToListDialogFragment does in onCreateView.
	 */
	protected LayoutInflater mLayoutInflator;
	protected Activity mActivity;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		this.mActivity = activity;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			setStyle( DialogFragment.STYLE_NO_FRAME, R.style.zaarkdialogfragment );
		} else {
			setStyle( DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog_NoActionBar );
		}
	}
}
