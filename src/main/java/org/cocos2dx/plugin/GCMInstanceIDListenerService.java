/*
 * When the instance-ID token is refreshed, fetches a new push token on a background task and
 * passes a successful result to GCMHelper.OnTokenReceived.
 */
package org.cocos2dx.plugin;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "GCMInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        GetPushTokenTask task = new GetPushTokenTask(getApplicationContext(), new PushTokenReceived() {

            @Override
            public void onPushTokenReceivedSuccess(String pushToken) {
                GCMHelper.OnTokenReceived(pushToken);
            }

            // Failures are dropped, and nothing retries the fetch.
            @Override
            public void onPushTokenReceivedFailure(String errorMsg) {
            }
        });

        task.execute();
    }
}
