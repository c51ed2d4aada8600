package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class af {

    public static a e(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null ? new a(activeNetwork.getSubtypeName()) : null;
        } catch (SecurityException e) {
            // no ACCESS_NETWORK_STATE permission
            return null;
        }
    }

    public static class a {

        public final String b;

        a(String networkType) {
            b = networkType;
        }
    }
}
