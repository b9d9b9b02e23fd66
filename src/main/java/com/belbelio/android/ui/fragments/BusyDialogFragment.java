package com.belbelio.android.ui.fragments;

import android.app.Activity;

/**
 * The busy dialog shown by BusyDialogActivity: UserBusyDialogFragment's list of the called
 * contact's numbers with their prices. When it goes away it tells its host, which implements
 * ZalteriaBusyDialogCancelListener, so the host can close as well.
 */
public class BusyDialogFragment extends UserBusyDialogFragment {

    public interface ZalteriaBusyDialogCancelListener {
        public void onFinishDialog();
    }

    private Activity mHost;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHost = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((ZalteriaBusyDialogCancelListener) mHost).onFinishDialog();
    }
}
