/*
 * Two helpers: parsing a colour string into an ARGB int, and checking whether an active network is
 * connected.
 */
package com.weldemex.eslive.athena.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * A stroke colour such as "#ff0000".
     */
    public static int color(String color) {
        // Throws IllegalArgumentException for an unknown string; "#ff0000" gives 0xffff0000.
        return Color.parseColor(color);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
