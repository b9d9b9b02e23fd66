package com.callator.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The premium packages entry: it opens the package list to buy from and closes.
 */
public class MPP_TabActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, BuyPremiumPackageActivity.class));
        finish();
    }
}
