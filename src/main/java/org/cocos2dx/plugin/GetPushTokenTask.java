/*
 * Fetches the GCM instance-ID token off the main thread and reports it to a PushTokenReceived
 * callback. Callers create the task with a context and a callback, then call execute.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class GetPushTokenTask extends AsyncTask<Void, Void, String> {
    Context mContext;
    PushTokenReceived mPushTokenReceivedCallback;

    public GetPushTokenTask(Context context, PushTokenReceived pushTokenReceived) {
        mContext = context;
        mPushTokenReceivedCallback = pushTokenReceived;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Any exception during the lookup leaves this empty, which onPostExecute treats as
        // failure.
        String token = "";
        try {
            InstanceID instanceID = InstanceID.getInstance(mContext);
            token = instanceID.getToken(GCMHelper.getSenderId(mContext),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        } catch (Exception e) {
            //token is empty
        }
        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        super.onPostExecute(token);
        // A null or empty token takes the failure branch with a fixed message; the callback must
        // not be null.
        if (token != null && !token.isEmpty()) {
            mPushTokenReceivedCallback.onPushTokenReceivedSuccess(token);
        } else {
            mPushTokenReceivedCallback.onPushTokenReceivedFailure("GetPushTokenTask error");
        }
    }
}
