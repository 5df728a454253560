// Stand-in for the game's C++ half (engine and game), which is not in this tree: Robolectric
// shadows, listed in robolectric.properties, take the place of the native methods through which
// the Java side hands results to the engine. Each call is logged under the tag "Engine" as the
// method's name followed by its arguments, separated by spaces.
package org.cocos2dx.engine;

import android.util.Log;

import com.alnolia.DeviceHelper.Helper;
import com.alnolia.DeviceHelper.NetworkChangedReceiver;

import org.cocos2dx.plugin.GCMHelper;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class Engine {
    public static final String TAG = "Engine";

    /**
     * The arguments of each call of the method that reached the engine in this test, in order.
     */
    public static List<String> calls(String method) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            if (item.msg.equals(method) || item.msg.startsWith(method + " ")) {
                calls.add(item.msg.substring(method.length()).trim());
            }
        }
        return calls;
    }

    static void received(String method, Object... args) {
        StringBuilder call = new StringBuilder(method);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        Log.i(TAG, call.toString());
    }

    @Implements(Helper.class)
    public static class HelperNatives {
        @Implementation
        protected static void deepIntegratedMessageRecieved(JSONObject params) {
            received("deepIntegratedMessageRecieved", params);
        }

        @Implementation
        protected static void attributionTrack(String attrRef) {
            received("attributionTrack", attrRef);
        }

        @Implementation
        protected static void deviceIdCb(boolean isGranted, String deviceId) {
            received("deviceIdCb", isGranted, deviceId);
        }

        @Implementation
        protected static void advertisingIdReceived(String id) {
            received("advertisingIdReceived", id);
        }

        @Implementation
        protected static void externalStorageImageCb(boolean isGranted, String path) {
            received("externalStorageImageCb", isGranted, path);
        }

        @Implementation
        protected static void onLocationUpdate(boolean isPermissionGranted, String latitude, String longitude) {
            received("onLocationUpdate", isPermissionGranted, latitude, longitude);
        }
    }

    /** Extends the receiver's shadow, as Robolectric delivers broadcasts through it. */
    @Implements(NetworkChangedReceiver.class)
    public static class NetworkChangedReceiverNatives extends ShadowBroadcastReceiver {
        @Implementation
        protected void reachabilityCallback(boolean isReachable) {
            received("reachabilityCallback", isReachable);
        }
    }

    @Implements(GCMHelper.class)
    public static class GCMHelperNatives {
        @Implementation
        protected static void onPushTokenReceived(String pushToken) {
            received("onPushTokenReceived", pushToken);
        }
    }
}
