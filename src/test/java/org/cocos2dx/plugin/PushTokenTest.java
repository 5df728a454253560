/*
 * Robolectric tests of getting a push token through GCMHelper, GetPushTokenTask and
 * GCMInstanceIDListenerService. AsyncTask work runs inline, and start() builds a set-up
 * AppActivity that is reported online through an active Wi-Fi entry. Three conditions are varied:
 * whether the Play services package is installed, whether the device is online, and whether the
 * manifest carries the sender id. The outcome is read from the default notification channel, the
 * dialogs shown, and the Engine stub's log of onPushTokenReceived.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private AppActivity activity;

    @Before
    public void start() {
        // The executor is overridden before the activity is built, so tasks the activity may start
        // also run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        online(true);
    }

    /**
     * Offline means no active network at all, not a disconnected entry.
     */
    private void online(boolean online) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Registers the com.google.android.gms package, the install that the Play services
     * availability check looks for.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /**
     * Idles the main looper so results posted back by the task reach the engine before the test
     * asserts.
     */
    private static void getPushToken() {
        GCMHelper.getPushToken();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The default "notifications" channel is expected to exist, and the engine is expected to get
     * exactly one token, equal to what FirebaseInstanceId reports.
     */
    @Test
    public void pushTokenReachesTheEngineOnceTheDefaultChannelIsThere() {
        installPlayServices();
        getPushToken();
        assertNotNull(notificationManager().getNotificationChannel("notifications"));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals("[" + token + "]", Engine.calls("onPushTokenReceived").toString());
    }

    /**
     * Without Play services, two requests still show only one dialog, and no token reaches the
     * engine.
     */
    @Test
    public void withoutPlayServicesTheDialogShowsOnceAndNoTokenIsSent() {
        getPushToken();
        getPushToken();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(Engine.calls("onPushTokenReceived").isEmpty());
    }

    /**
     * With Play services installed but no network, no channel, dialog or token is expected, so the
     * connectivity check must come before the rest.
     */
    @Test
    public void offlineNothingHappens() {
        installPlayServices();
        online(false);
        getPushToken();
        assertNull(notificationManager().getNotificationChannel("notifications"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(Engine.calls("onPushTokenReceived").isEmpty());
    }

    /**
     * Starting the listener service is expected to fetch a token for sender 100000000001 in the
     * GCM scope and send that same token to the engine.
     */
    @Test
    public void gcmTokenRefreshSendsTheSendersTokenToTheEngine() throws Exception {
        Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String token = InstanceID.getInstance(activity).getToken("100000000001", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals("[" + token + "]", Engine.calls("onPushTokenReceived").toString());
    }

    /**
     * With the sender id removed from the metadata, the task reports failure with
     * "GetPushTokenTask error", and the refresh service sends the engine nothing.
     */
    @Test
    public void withoutASenderIdTheTokenTaskFails() {
        // The mutable package info is what the package manager hands out, so removing the key here
        // hides it from the code under test.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.alnolia.push_notification_sender_id");
        final List<String> outcome = new ArrayList<String>();
        // Records each callback in order. A success would appear as "success" followed by the
        // token, so the exact list shows that only one failure arrived.
        new GetPushTokenTask(activity, new PushTokenReceived() {
            @Override
            public void onPushTokenReceivedSuccess(String pushToken) {
                outcome.add("success " + pushToken);
            }

            @Override
            public void onPushTokenReceivedFailure(String errorMsg) {
                outcome.add("failure " + errorMsg);
            }
        }).execute();
        Robolectric.buildService(GCMInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[failure GetPushTokenTask error]", outcome.toString());
        assertTrue(Engine.calls("onPushTokenReceived").isEmpty());
    }
}
