/*
 * Checks the active network on each broadcast and calls the listener only when that network is
 * connected and of mobile type. Wi-Fi, no network or a disconnected network call nothing. The
 * previous type is not tracked, so every qualifying broadcast calls the listener again.
 */
package com.weldemex.eslive.athena.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the connection switches to mobile data.
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    private final MobileConnectListener mListener;

    public interface MobileConnectListener {
        void invokeMobileNetwork();
    }

    public NetworkChangeBroadcastReceiver(MobileConnectListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            mListener.invokeMobileNetwork();
        }
    }
}
