/*
 * Gives the app a yes-or-no check of network access. It uses a context kept at construction, and
 * it looks up the system connectivity service anew at each call, so a network change between calls
 * is seen.
 */
package com.ixrinor.yes_institute;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInternetConnection {

    private Context context;

    public CheckInternetConnection(Context context) {
        this.context = context;
    }

    // Connected when any network is in state CONNECTED, as MainActivity.internetConnectionCheck decides
    public boolean isConnectingToInternet() {
        ConnectivityManager conManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or a null network list falls through to false, as does an
        // empty list, where the loop never runs.
        if (conManager != null) {
            NetworkInfo[] netInfo = conManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo info : netInfo) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
