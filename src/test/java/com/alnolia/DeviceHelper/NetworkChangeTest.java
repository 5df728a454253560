/*
 * Sends connectivity broadcasts to the running app and checks the reachability that Helper's
 * network receiver reports to the engine through reachabilityCallback. The first broadcast gives
 * true. A second one while still connected gives false and then true.
 */
package com.alnolia.DeviceHelper;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.engine.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Helper registers its network receiver when it starts with this activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void connectivityBroadcastTellsTheEngineAndASwitchLooksLikeADrop() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Network-state permission together with a connected Wi-Fi network makes the first
        // broadcast report true.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper is idled before the
        // recorded calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true]", Engine.calls("reachabilityCallback").toString());

        // A second broadcast while the network is still connected is treated as a switch: the
        // engine gets false and then true, so two more entries follow the first.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true, false, true]", Engine.calls("reachabilityCallback").toString());
    }
}
