/*
 * Base for the app's support fragments. It keeps the attached activity, forwards permission
 * results to a single optional listener, and sets the action bar's home-up, icon and title through
 * the host activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;

import com.belbelio.android.ui.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {
    protected Activity mActivity;
	/**
	 * Not assigned here; subclasses must set it before use.
	 */
	protected LayoutInflater mLayoutInflater;
    private OnPermissionRequestCallbackListener mPermissionListener;

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		this.mActivity = activity;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

    /**
     * Results are dropped while no listener is set. Setting a new listener replaces the old one.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionListener != null) {
            mPermissionListener.onRequestedPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setPermissionListener(OnPermissionRequestCallbackListener listener) {
        mPermissionListener = listener;
    }

    public interface OnPermissionRequestCallbackListener {
        public void onRequestedPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Needs an attached host that is a BaseActivity with a support action bar; otherwise the cast
     * or the action bar call throws.
     */
    protected void updateHomeUpWithIcon(Drawable actionBarIcon) {
        ((BaseActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseActivity)mActivity).getSupportActionBar().setIcon(actionBarIcon);
    }

    protected void updateHomeUpWithIconAndTitle(Drawable actionBarIcon, String title) {
        updateHomeUpWithIcon(actionBarIcon);
        ((BaseActivity)mActivity).setCustomTitle(title);
    }
}
