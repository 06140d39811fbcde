/*
 * Reports whether there is an active connected network, as 1 or 0. The static getter uses a
 * context that the constructor stores, so an instance must be built first.
 */
package com.quanevel.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether there is a connection: 0 when there is none.
 */
public class NetworkHelper {

    private static Context context;

    public NetworkHelper(Context context) {
        // The application context is kept rather than the caller's, so holding it statically does
        // not keep an activity alive.
        NetworkHelper.context = context.getApplicationContext();
    }

    public static int getConnectivityStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null network info (no active network) and a network that exists but is not connected
        // both give 0.
        return networkInfo != null && networkInfo.isConnected() ? 1 : 0;
    }
}
