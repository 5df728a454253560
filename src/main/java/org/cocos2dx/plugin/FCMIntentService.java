/*
 * Receives Firebase Cloud Messaging pushes and turns their data payload into a local notification
 * when the app is not in the foreground. onMessageReceived copies each known key into a string
 * that is empty when the key is absent. It optionally registers a notification channel with a
 * custom sound, packs everything into a NotificationData and hands it to NotificationGenerator. A
 * message is shown only if it carries a message, image URL or notification id. When it names
 * versions, "v1" must be among them. New registration tokens are forwarded to GCMHelper so native
 * code receives them.
 */
package org.cocos2dx.plugin;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {

    /**
     * Keys read from the message data map. The sender must use exactly these strings for a field
     * to be picked up.
     */
    public static final String VERSION_EXTRA = "version";
    public static final String LINK_EXTRA = "action";
    public static final String MESSAGE_EXTRA = "payload";
    public static final String GROUPING_ID_EXTRA = "notification_id";
    public static final String PRIORITY = "priority";
    public static final String TITLE = "title";
    public static final String IMAGE_URL = "image_url";
    public static final String BIG_STYLE_NOTIFICATION = "big_style_notification";
    public static final String PUSH_PAYLOAD = "otrack";
    public static final String PUSH_TIME = "otime";
    public static final String PUSH_MESSAGE_ID = "google.message_id";

    public static final String SOUND_URL = "sound_url";
    public static final String SOUND_CHANNEL_ID = "channel_id";
    public static final String SOUND_CHANNEL_NAME = "channel_name";
    public static final String SOUND_CHANNEL_DESCRIPTION = "channel_description";

    /**
     * Version tag this client accepts. It is compared against each underscore-separated part of
     * the version extra.
     */
    private static final String VERSION = "v1";
    /**
     * Used when the message names no channel. GCMHelper registers a channel with the same id.
     */
    private static final String DEFAULT_NOTIFICATION_CHANNEL = "notifications";

    /**
     * Looks for a running process named after this package with foreground importance. A null
     * process list counts as background.
     */
    private boolean isAppOnForeground() {
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        if(remoteMessage == null) return;

        Map<String, String> data = remoteMessage.getData();


        if (data != null) {

            // Messages are dropped entirely while the app is in the foreground, so no channel is
            // created and no notification is shown.
            if(isAppOnForeground())
                return;

            // Every field defaults to an empty string, so the isEmpty checks below never see null
            // for an absent key.
            String message = "";
            if (data.containsKey(MESSAGE_EXTRA)) {
                message = data.get(MESSAGE_EXTRA).toString();
            }

            String versionExtra = "";
            if (data.containsKey(VERSION_EXTRA)) {
                versionExtra = data.get(VERSION_EXTRA).toString();
            }

            String link = "";
            if (data.containsKey(LINK_EXTRA)) {
                link = data.get(LINK_EXTRA).toString();
            }

            String notificationId = "";
            if (data.containsKey(GROUPING_ID_EXTRA)) {
                notificationId = data.get(GROUPING_ID_EXTRA).toString();
            }

            String priority = "";
            if (data.containsKey(PRIORITY)) {
                priority = data.get(PRIORITY).toString();
            }

            String title = "";
            if (data.containsKey(TITLE)) {
                title = data.get(TITLE).toString();
            }

            String imageUrl = "";
            if (data.containsKey(IMAGE_URL)) {
                imageUrl = data.get(IMAGE_URL).toString();
            }

            String extra = "";
            if (data.containsKey(PUSH_PAYLOAD)) {
                extra = data.get(PUSH_PAYLOAD).toString();
            }

            String pushId = "";
            if (data.containsKey(PUSH_MESSAGE_ID)) {
                pushId = data.get(PUSH_MESSAGE_ID).toString();
            }

            String isBigStyleNotification = "";
            if (data.containsKey(BIG_STYLE_NOTIFICATION)) {
                isBigStyleNotification = data.get(BIG_STYLE_NOTIFICATION).toString();
            }

            String soundUrl = "";
            if (data.containsKey(SOUND_URL)) {
                soundUrl = data.get(SOUND_URL).toString();
            }

            String channelName = "";
            if (data.containsKey(SOUND_CHANNEL_NAME)) {
                channelName = data.get(SOUND_CHANNEL_NAME).toString();
            }

            String channelDescription = "";
            if (data.containsKey(SOUND_CHANNEL_DESCRIPTION)) {
                channelDescription = data.get(SOUND_CHANNEL_DESCRIPTION).toString();
            } else {
                channelDescription = channelName;
            }

            // A sent channel_id replaces the default even when it is empty, and an empty id then
            // skips channel creation below.
            String channelId = DEFAULT_NOTIFICATION_CHANNEL;
            if (data.containsKey(SOUND_CHANNEL_ID)) {
                channelId = data.get(SOUND_CHANNEL_ID).toString();
            }

            // A channel is registered only when the message supplies a channel name. The sound
            // URL, name and description are URL-decoded first, e.g. "Game%20Alerts" becomes "Game
            // Alerts".
            if (!channelId.isEmpty() && !channelName.isEmpty()) {
                createNotificationChannel(channelId, urlDecode(soundUrl), urlDecode(channelName), urlDecode(channelDescription));
            }

            // parseBoolean ignores case and gives false for anything other than "true", including
            // the empty default.
            boolean isBigStyle = Boolean.parseBoolean(isBigStyleNotification);

            // At least one of message, image URL or notification id is required. A payload
            // carrying only a title or link is ignored.
            if ((message != null && !message.isEmpty())
                    || (imageUrl != null && !imageUrl.isEmpty())
                    || (notificationId != null && !notificationId.isEmpty())) {
                NotificationData nData = new NotificationData();
                nData.setMessage(message);
                nData.setVersionExtra(versionExtra);
                nData.setLink(link);
                nData.setGroupingId(notificationId);
                nData.setPriority(priority);
                nData.setTitle(title);
                nData.setImageUrl(imageUrl);
                nData.setIsBigStyleNotification(isBigStyle);
                nData.setPayload(extra);
                nData.setGoogleMessageId(pushId);
                nData.setSoundUrl(soundUrl);
                nData.setMapData(data);
                nData.setChannelId(channelId);

                // Example: version "v0_v1_v2" splits into three parts that include "v1", so the
                // notification is shown. "v2" alone is dropped, and an empty or absent version is
                // always shown.
                if (versionExtra != null && !versionExtra.isEmpty()) {
                    String[] versions = versionExtra.split("_");
                    if (containsVersion(versions, VERSION)) {
                        nData.setVersionExtra(versionExtra);
                        requestNotification(getApplicationContext(), nData);
                    }
                } else {
                    requestNotification(getApplicationContext(), nData);
                }
            }
        }
    }

    private void requestNotification(Context context, NotificationData nData) {
        NotificationGenerator.generateNotification(context, nData);
    }

    /**
     * Exact, case-sensitive match against each part. A null or empty array gives false.
     */
    private boolean containsVersion(String[] versions, String version) {
        if (versions != null && versions.length > 0) {
            for (String item : versions) {
                if (item.equals(version)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onNewToken(String s) {
        // Refreshed tokens take the same route as tokens fetched by GCMHelper.getPushToken.
        GCMHelper.OnTokenReceived(s);
        super.onNewToken(s);
    }

    /**
     * Does nothing below API 26. Once a channel id exists, the platform ignores a different sound
     * for it, so a later sound_url for the same id has no effect.
     */
    private void createNotificationChannel(String channelID, String soundUrl, String channelName, String channelDescription) {
        // NotificationChannel only exists on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.setDescription(channelDescription);

            // Sound is set only for a non-empty URL; otherwise the channel keeps the system
            // default sound.
            if (soundUrl != null && !soundUrl.isEmpty()) {
                Uri soundUri = Uri.parse(soundUrl);
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(soundUri, audioAttributes);
                }
            }

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Decodes percent-escapes and '+' as UTF-8. On a malformed escape such as "%zz" it returns the
     * input unchanged.
     */
    private static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        }catch(Exception e) {
            return url;
        }
    }
}
