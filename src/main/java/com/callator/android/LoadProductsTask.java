package com.callator.android;

import android.os.AsyncTask;

import com.callator.android.data.AppInitializer;

import java.util.ArrayList;

/**
 * Reads the packages on offer off the main thread, then fills the package list when it waits
 * for a refresh.
 */
class LoadProductsTask extends AsyncTask<Void, Void, Integer> {
    private final BuyPremiumPackageActivity activity;

    LoadProductsTask(BuyPremiumPackageActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return AppInitializer.getInstance().fetchProducts(new ArrayList(), null).size();
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (activity.isFinishing() || !activity.needsRefresh) {
            return;
        }
        activity.needsRefresh = false;
        activity.populateList();
        if (count == 0) {
            activity.showAlert(activity.getString(R.string.tab_buy), activity.getString(R.string.no_packages));
        }
    }
}
