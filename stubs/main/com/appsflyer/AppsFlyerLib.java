// Stand-in for the AppsFlyer attribution SDK, an outside service: it logs each call under the tag
// "AppsFlyerLib" and sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode " + currencyCode);
    }

    public void setGCMProjectNumber(String projectNumber) {
        Log.i(TAG, "setGCMProjectNumber " + projectNumber);
    }

    public void startTracking(Application application, String key) {
        Log.i(TAG, "startTracking " + application.getPackageName() + " " + key);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Logs the values sorted by key, a fixed order the tests compare as text, where the real
        // SDK sends the event.
        Log.i(TAG, "trackEvent " + eventName + " " + new TreeMap<String, Object>(eventValues));
    }
}
