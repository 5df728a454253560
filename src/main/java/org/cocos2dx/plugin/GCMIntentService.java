/*
 * Turns each incoming GCM message into a NotificationData built from the bundle's string extras
 * and passes it to NotificationGenerator, unless its version filter excludes this build. The
 * version extra is an underscore-separated list. A message is shown when that list is absent or
 * empty, or when it includes the VERSION constant.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMIntentService extends GcmListenerService {
    public static final String MESSAGE_EXTRA = "payload";
    public static final String VERSION_EXTRA = "version";
    public static final String LINK_EXTRA = "action";
    public static final String GROUPING_ID_EXTRA = "notification_id";
    public static final String PRIORITY = "priority";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "image_url";

    /**
     * Compared against each underscore-separated item of the version extra; for example, "v1_v2"
     * matches and "v2_v3" does not.
     */
    private static final String VERSION = "v1";

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        // A message with null extras is dropped without a notification.
        if (extras != null) {
            String message = extras.getString(MESSAGE_EXTRA);
            String versionExtra = extras.getString(VERSION_EXTRA);
            String link = extras.getString(LINK_EXTRA);
            String groupingId = extras.getString(GROUPING_ID_EXTRA);
            String priority = extras.getString(PRIORITY);
            String title = extras.getString(TITLE);
            String imgURL = extras.getString(IMAGE_URL);

            NotificationData notificationData = new NotificationData();
            notificationData.setMessage(message);
            notificationData.setVersionExtra(versionExtra);
            notificationData.setLink(link);
            notificationData.setGroupingId(groupingId);
            notificationData.setPriority(priority);
            notificationData.setTitle(title);
            notificationData.setImageUrl(imgURL);
            // Sound URL and channel id are not read from the message: every notification gets an
            // empty sound URL and the "notifications" channel.
            notificationData.setSoundUrl("");
            notificationData.setChannelId("notifications");
            if (versionExtra == null || versionExtra.isEmpty()) {
                requestNotification(getApplicationContext(), notificationData);
            } else {
                // String.split drops trailing empty strings, so "v1_" gives ["v1"] and still
                // matches.
                String[] versionList = versionExtra.split("_");
                if (containsVersion(versionList, VERSION)) {
                    notificationData.setVersionExtra(versionExtra);
                    requestNotification(getApplicationContext(), notificationData);
                } else {
                    // Ignore notification
                }
            }
        }
    }


    private void requestNotification(Context context, NotificationData notificationData) {
        NotificationGenerator.generateNotification(context, notificationData);
    }

    /**
     * Uses an exact, case-sensitive match. split never yields null items, so equals is always
     * called on a non-null string.
     */
    private boolean containsVersion(String []list, String version) {
        if (list != null && list.length > 0) {
            for (String item : list) {
                if (item.equals(version)) {
                    return true;
                }
            }
        }

        return false;
    }
}
