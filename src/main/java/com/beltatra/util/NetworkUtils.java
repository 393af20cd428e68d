/*
 * Reads the active network from the ConnectivityManager and reports whether it is connected and of
 * what type.
 */
package com.beltatra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service is treated as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager's TYPE_* of the active network, -1 when there is none.
     */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is not yet connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
