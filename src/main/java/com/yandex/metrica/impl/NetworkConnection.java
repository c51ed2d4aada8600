/*
 * Reports the subtype name of the device's active network, wrapped in an Info holder. It returns
 * null when there is no active network or when the query throws a SecurityException.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnection {

    public static Info getActive(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // With no active network the result is null, not an Info whose type is null.
            return activeNetwork != null ? new Info(activeNetwork.getSubtypeName()) : null;
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE permission
            return null;
        }
    }

    public static class Info {

        public final String networkType;

        Info(String networkType) {
            this.networkType = networkType;
        }
    }
}
