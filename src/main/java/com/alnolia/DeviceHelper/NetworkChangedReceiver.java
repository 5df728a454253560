/*
 * Reports network reachability to native code. Each broadcast combines Helper.isNetworkAvailable()
 * with the connected flag from the broadcast's NetworkInfo extra, passes the result to
 * reachabilityCallback, and remembers it for the next broadcast.
 */
package com.alnolia.DeviceHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class NetworkChangedReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it, and each constructor call resets it to false.
     */
    private static boolean m_oldNetworkState;
    public NetworkChangedReceiver() {
        m_oldNetworkState = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean networkState = Helper.isNetworkAvailable();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Object networkInfo = extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo instanceof NetworkInfo) {
                networkState |= ((NetworkInfo) networkInfo).isConnected();
            }
        }
        // When the network was up before and is still up, native code first gets false and then
        // true, so it sees a fresh transition.
        if (m_oldNetworkState && networkState) {
            reachabilityCallback(false);
        }
        reachabilityCallback(networkState);
        m_oldNetworkState = networkState;
    }
    public native void reachabilityCallback(boolean isReachable);
}
