/*
 * Reports whether any network known to ConnectivityManager is currently connected, using the
 * application context.
 */
package com.belbelio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belbelio.android.VocaApplication;

public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) VocaApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The loop stops at the first connected entry. A null array, or no connected entry, gives
        // false.
        NetworkInfo[] networkInfo = manager.getAllNetworkInfo();
        boolean isAvailable = false;

        if (networkInfo != null) {

            for (int i = 0; i < networkInfo.length; i += 1) {

                if (networkInfo[i].isConnected()) {
                    isAvailable = true;
                    break;
                }
            }
        }

        return isAvailable;
    }

}
