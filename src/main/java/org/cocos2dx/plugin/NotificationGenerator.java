/*
 * Turns incoming push data into Android notifications along one of three paths: grouped messages
 * with a grouping id, big-picture messages whose image URL is fetched on a background task, and
 * plain messages. Every path builds a NotificationCompat builder that takes its icons, app name
 * and launch activity from manifest meta-data. Its tap intent carries the message id, payload and
 * build time as extras. Grouped messages share a static map from grouping id to a reused summary
 * builder, and a delete broadcast removes a group's entry so its next message starts a fresh
 * summary. A static instance registers with PluginWrapper at class load so onDestroy can
 * unregister that broadcast receiver.
 */
package org.cocos2dx.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Generator for a notification
 */
public class NotificationGenerator implements PluginListener {

    /**
     * Maps a grouping id to the summary state kept across messages of that group. Entries are
     * added by createSummaryNotification and removed only by the delete receiver, so a group's
     * summary builder is reused until the user clears it.
     */
    private static HashMap<String, GroupedNotification> groupedNotificationMap = new HashMap<>();
    /**
     * Extra key that carries the grouping id from the delete intent to the receiver, which reads
     * it back with getStringExtra.
     */
    private static final String GROUPING_ID_EXTRA = "notification_id";
    /**
     * Notification id for plain and image notifications, and the request code of the plain and
     * grouped tap PendingIntents. Because the id is fixed, each new plain or image notification
     * replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 50;
    /**
     * Fetched lazily from the first context that shows something, then reused for every later
     * notify call.
     */
    private static NotificationManager notificationManager;
    /**
     * Built when the class loads, so the listener registration in the constructor happens on first
     * use of any static method.
     */
    private static final NotificationGenerator notificationGenerator_ = new NotificationGenerator();
    /**
     * Action of the delete broadcast. The receiver's filter matches only this action.
     */
    private static final String NOTIFICATION_CLEARED_ACTION = "notification_cleared";

    /*Manifest string*/
    private static final String PUSH_APP_NAME = "com.alnolia.pushhelper.app_name";
    /**
     * Second name key, read only when PUSH_APP_NAME yields nothing.
     */
    private static final String APP_NAME = "com.alnolia.InstallReferrerNotifier.app_name";
    private static final String LAUNCH_ACTIVITY = "com.alnolia.push_launch_activity";
    /**
     * Meta-data holding a drawable resource id. It is read with getInt, which gives 0 when the key
     * is absent.
     */
    private static final String SMALL_ICON = "com.alnolia.push_notification_small_icon_id";
    private static final String LARGE_ICON = "com.alnolia.push_notification_large_icon_id";

    /**
     * Private, so the only instance is notificationGenerator_. Registering it lets PluginWrapper
     * deliver lifecycle calls such as onDestroy.
     */
    private NotificationGenerator() {
        PluginWrapper.addListener(this);
    }

    /**
     * A non-empty grouping id wins over an image URL, so a grouped message with an image shows
     * without the picture. An image URL alone goes through the asynchronous download, and anything
     * else is shown at once. The grouped and plain paths pass null image bytes, so their large
     * icon always comes from the manifest. The image path also calls isEmpty on the sound URL.
     */
    public static void generateNotification(Context context, NotificationData notificationData) {
        if (notificationData.getGroupingId() != null && !notificationData.getGroupingId().isEmpty()) {
            generateIdNotification(context, notificationData.getMessage(),null,notificationData.getLink(),
                    notificationData.getGroupingId(),notificationData.getPriority(),
                    notificationData.getTitle(),notificationData.isBigStyleNotification(),
                    notificationData.getPayload(),notificationData.getGoogleMessageId(),
                    notificationData.getSoundUrl(),
                    notificationData.getMapData(),notificationData.getChannelId());
        } else if (notificationData.getImageUrl() != null && !notificationData.getImageUrl().isEmpty())
            generateImageNotification(context, notificationData);
        else
        generateNotification(context, notificationData.getMessage(),null,notificationData.getLink(),
                notificationData.getPriority(),notificationData.getTitle(),
                notificationData.isBigStyleNotification(),notificationData.getPayload(),
                notificationData.getGoogleMessageId(), notificationData.getSoundUrl(),
                notificationData.getMapData(),notificationData.getChannelId());
    }

    /**
     * Returns at once. The notification is posted later from ImageDownloader.onPostExecute, with
     * or without the picture depending on whether the download decoded.
     */
    public static void generateImageNotification(Context context, NotificationData notificationData) {
        new ImageDownloader(context, notificationData).execute(notificationData.getImageUrl());
    }

    /**
     * Public entry that forwards every argument unchanged to showIdNotification.
     */
    public static void generateIdNotification(Context context,
                                              String message,
                                              byte[] bitmapBytes, String link,
                                              String groupingId, String priority, String title,
                                              boolean bigStyleNotification, String payload,
                                              String googleMessageId,
                                              String soundUrl,
                                              Map mapData, final String channelId) {
        showIdNotification(context, message, bitmapBytes, link, groupingId, priority, title,
                bigStyleNotification, payload, googleMessageId,soundUrl, mapData, channelId);
    }

    /**
     * Public entry that forwards every argument unchanged to showNotification.
     */
    public static void generateNotification(final Context context,
                                            String message,
                                            byte[] bitmapBytes,
                                            String link,
                                            String priority, String title,
                                            boolean bigStyleNotification, String payload,
                                            String googleMessageId, String soundUrl,
                                            Map mapData, final String channelId) {
        showNotification(context, message, bitmapBytes,link,priority,title,bigStyleNotification,
                payload, googleMessageId, soundUrl, mapData, channelId);
    }

    //Create a notification
    private static NotificationCompat.Builder createNotification(Context context,
                                                                 String message, byte[] bitmapBytes, String link,
                                                                 String priority, String title,
                                                                 boolean groupedNotification,
                                                                 String groupingId,
                                                                 boolean bigStyleNotification,
                                                                 String payload,
                                                                 String googleMessageId, String soundUrl,
                                                                 Map mapData, final String channelId) {
        // Printed before the soundUrl check below. A null soundUrl throws there and nothing is
        // shown, so callers must pass an empty string when there is no sound.
        System.out.println("NOTIFICATION RECEIVED SHOWN");

        // Decoded bytes take precedence over the manifest large icon. Bytes that fail to decode
        // leave bitmap null, and the manifest icon is used instead.
        Bitmap bitmap = null;
        if (bitmapBytes != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(bitmap == null){
            bitmap = getLargeIcon(context);
        }
        int smallIcon = getSmallIcon(context);
        // The content title starts as the application name and is replaced below only by a
        // non-empty title. Auto-cancel removes the notification when the user taps it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentTitle(getApplicationName(context))
                .setContentText(message);

        // With a custom sound, the defaults leave out DEFAULT_SOUND, because a default sound in
        // the defaults would take the place of the one set here. If setting the sound throws, or
        // no sound is given, all defaults apply.
        if (!soundUrl.isEmpty()) {
            try {
                notificationBuilder.setSound(Uri.parse(soundUrl));
                notificationBuilder.setDefaults(
                        Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } catch (Exception e) {
                notificationBuilder.setDefaults(
                        Notification.DEFAULT_ALL);
            }
        } else {
            notificationBuilder.setDefaults(
                    Notification.DEFAULT_ALL);
        }

        // Big-text style lets the full message expand instead of being cut to one line.
        if (bigStyleNotification) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            notificationBuilder.setStyle(style);
        }

        // Only the grouped path sets a group key. It comes from the same helper as the summary's
        // key, so the system bundles the child under that summary.
        if (groupedNotification) {
            notificationBuilder.setGroup(getPushGroupName(context, groupingId));
        }

        // Priority arrives as a numeric string; for example, "1" becomes
        // NotificationCompat.PRIORITY_HIGH. A non-numeric value is printed and the builder's
        // default priority stays.
        if (priority != null) {
            try {
                notificationBuilder.setPriority(Integer.parseInt(priority));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (title != null && !title.isEmpty())
            notificationBuilder.setContentTitle(title);

        //Large Icon
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        // The launch activity comes from manifest meta-data or from the package's launcher. With
        // neither, the intent names no component.
        Intent intent = null;
        Class<?> launchActivity = getLaunchActivity(context);
        if (launchActivity != null)
            intent = new Intent(context, launchActivity);
        else
            intent = new Intent();

        // If parsing throws, uri stays null and the intent carries no data.
        Uri uri = null;
        try {
            uri = Uri.parse(link);
        } catch (Exception e) {
        }
        intent.setData(uri);
        // These extras reach the launched activity when the notification is tapped. otime is the
        // time the notification was built, in milliseconds since the epoch.
        intent.putExtra("google.message_id", googleMessageId);
        intent.putExtra("otrack", payload);
        intent.putExtra("otime", System.currentTimeMillis());
        // If the target activity is already on top, it receives the intent through onNewIntent
        // instead of a new instance being created, and any activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code NOTIFICATION_ID (50) is shared by every notification built here. Intents
        // that match under filterEquals share one PendingIntent, and FLAG_UPDATE_CURRENT gives it
        // this message's extras.
        final PendingIntent resultPending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPending);
        return notificationBuilder;
    }

    //Create a summary notification
    private static NotificationCompat.Builder createSummaryNotification(final Context context, byte[] bitmapBytes,
                                                                        String message,
                                                                        PendingIntent pendingIntent, String groupingId, String priority, String title,String soundUrl, final String channelId) {
        // The first message of a group builds the summary with icons, sound, group key, summary
        // flag and delete intent. Later messages reuse the stored builder and refresh only
        // priority, title, style and tap intent, so the content text and large icon stay those of
        // the group's first message.
        NotificationCompat.Builder notificationBuilder = null;
        String notificationTitle = getApplicationName(context);

        GroupedNotification notification = null;
        if (groupedNotificationMap.get(groupingId) != null) {
            notification = groupedNotificationMap.get(groupingId);
            notificationBuilder = notification.getNotificationCompatBuilder();
        } else {
            notification = new GroupedNotification(groupingId);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
            Bitmap bitmap = null;
            if (bitmapBytes != null) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(bitmap == null){
                bitmap = getLargeIcon(context);
            }
            int smallIcon = getSmallIcon(context);
            // setGroupSummary makes this the summary of the group key that createNotification gave
            // the child.
            notificationBuilder
                    .setContentTitle(notificationTitle)
                    .setContentText(message)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .setTicker(message)
                    .setGroup(getPushGroupName(context, groupingId))
                    .setGroupSummary(true).setDeleteIntent(getDeleteIntent(context, groupingId));

            if (!soundUrl.isEmpty()) {
                try {
                    notificationBuilder.setSound(Uri.parse(soundUrl));
                    notificationBuilder.setDefaults(
                            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                } catch (Exception e) {
                    notificationBuilder.setDefaults(
                            Notification.DEFAULT_ALL);
                }
            } else {
                notificationBuilder.setDefaults(
                        Notification.DEFAULT_ALL);
            }

            //Add large icon
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }

            // Registered each time a new group summary is built, always on the application
            // context.
            if(receiver != null)
            receiver.registerReceiver(context.getApplicationContext(), new IntentFilter(NOTIFICATION_CLEARED_ACTION));
        }

        // Priority reaches the summary here because showIdNotification passes null priority to the
        // child. Unlike createNotification, the title check below accepts an empty title, which
        // then replaces the application name.
        if (priority != null) {
            try {
                notificationBuilder.setPriority(Integer.parseInt(priority));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Override the title when one is given
        if (title != null)
            notificationBuilder.setContentTitle(title);


        // Each call builds a new InboxStyle holding only this message, so the expanded summary
        // shows the latest line rather than a list of the group's messages.
        notificationBuilder.setStyle(getUpdatedStyle(message, notificationBuilder));
        // The tap intent is the child's, built in createNotification, so tapping the summary opens
        // the launch activity with the latest message's extras.
        notificationBuilder.setContentIntent(pendingIntent);

        // Storing the builder keeps it for the next message of this group, and put creates the
        // entry on first use.
        notification.setNotificationCompatBuilder(notificationBuilder);
        groupedNotificationMap.put(groupingId, notification);

        return notificationBuilder;
    }

    //Get the delete intent to launch on when notification is cleared
    private static PendingIntent getDeleteIntent(Context context, String groupingId) {
        // setPackage limits delivery to receivers in this app's package, which matches the
        // receiver registered on the application context.
        Intent intent = new Intent(NOTIFICATION_CLEARED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(GROUPING_ID_EXTRA, groupingId);
        // The extras do not count toward PendingIntent equality, so each group gets a request code
        // of its own; otherwise FLAG_CANCEL_CURRENT would cancel another group's delete intent.
        return PendingIntent.getBroadcast(context, groupingId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    //Get an updated style for the grouped notification
    private static NotificationCompat.Style getUpdatedStyle(String message, NotificationCompat.Builder notificationBuilder) {
        // Setting the style on the builder here is repeated by the caller. Either call alone
        // gives the same result.
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        inboxStyle.addLine(message);
        notificationBuilder.setStyle(inboxStyle);
        return inboxStyle;
    }

    //Show a grouped notification
    private static void showIdNotification(Context context, String message, byte[] bitmapBytes, String link,
                                           String groupingId, String priority, String title,
                                           boolean bigStyleNotification, String payload,
                                           String googleMessageId,
                                           String soundUrl, Map mapData, final String channelId) {

        // Priority and title are passed as null, so the child gets neither and both go to the
        // summary instead. The child's content intent is handed to the summary below.
        NotificationCompat.Builder notificationBuilder = createNotification(context, message, bitmapBytes, link,
                null, null, true, groupingId, bigStyleNotification, payload, googleMessageId, soundUrl, mapData, channelId);
        // The extras are added to the child here and, further down, to the summary that is posted.
        Bundle extras = new Bundle();
        extras.putString("google.message_id", googleMessageId);
        extras.putString("otrack", payload);
        extras.putLong("otime", System.currentTimeMillis());
        notificationBuilder.addExtras(extras);

        Notification notification = notificationBuilder.build();

        // createSummaryNotification never returns null, so only the summary is posted. The else
        // branch below is unreachable as written.
        NotificationCompat.Builder summaryNotificationBuilder = createSummaryNotification(context, bitmapBytes, message, notification.contentIntent, groupingId, priority, title, soundUrl, channelId);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (summaryNotificationBuilder != null) {
            // The grouping id doubles as the notification id, so it must be numeric. For example,
            // "12" posts under id 12, and a later message in group "12" replaces it. "abc" or "-1"
            // leaves id at -1, and nothing is posted.
            int id = -1;
            try {
                id = Integer.parseInt(groupingId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (id != -1) {
                summaryNotificationBuilder.addExtras(extras);
                notificationManager.notify(id, summaryNotificationBuilder.build());
            }
        } else if (notification != null) {
            notificationManager.notify(getNextAvailableGroupedNotificationId(groupingId), notification);
        }
    }

    //Show a notification
    private static void showNotification(Context context,
                                         String message, byte[] bitmapBytes, String link,
                                         String priority, String title,
                                         boolean bigStyleNotification, String payload,
                                         String googleMessageId,
                                         String soundUrl, Map mapData, final String channelId) {
        // The grouped flag is false and the grouping id null, so no group key is set and priority
        // and title apply to this notification directly.
        NotificationCompat.Builder notificationBuilder = createNotification(context, message, bitmapBytes, link,
                                                priority,title,false,null,bigStyleNotification,payload,googleMessageId, soundUrl, mapData, channelId);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Bundle extras = new Bundle();
        extras.putString("google.message_id", googleMessageId);
        extras.putString("otrack", payload);
        extras.putLong("otime", System.currentTimeMillis());
        notificationBuilder.addExtras(extras);
        // Uses the fixed id 50, so this replaces any earlier plain or image notification still
        // showing.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Reads the group's stored next id, writes it back and returns one more. For example, group
     * "7" starts at 8 from its constructor, so this returns 9. With no entry for the group, 0 is
     * returned.
     */
    private static int getNextAvailableGroupedNotificationId(String groupingId) {
        int id = 0;
        GroupedNotification notification = groupedNotificationMap.get(groupingId);
        if (notification != null) {
            id = notification.getNextIdAvailable();
            notification.setNextIdAvailable(id);
            return ++id;
        }
        return id;
    }

    //Show an image notification
    private static void showImageNotification(Context context, NotificationData notificationData, Bitmap image) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        String link = notificationData.getLink();
        String priority = notificationData.getPriority();

        // The summary text shows under the picture when the notification is expanded.
        bigPictureStyle.setSummaryText(notificationData.getMessage());

        // The large icon always comes from the manifest here. The downloaded image is used only as
        // the big picture.
        Bitmap bitmap = getLargeIcon(context);
        // A missing title is filled in on the NotificationData itself, so the caller's object
        // carries the application name afterwards.
        if(notificationData.getTitle() == null){
            notificationData.setTitle(getApplicationName(context));
        }
        int smallIcon = getSmallIcon(context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationData.getChannelId())
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setTicker(notificationData.getMessage())
                .setContentTitle(notificationData.getTitle())
                .setContentText(notificationData.getMessage())
                .setLargeIcon(bitmap)
                .setGroupSummary(true);

        // Unlike the other paths, the sound URL is read from the data object. It must be non-null
        // because isEmpty is called on it.
        if (!notificationData.getSoundUrl().isEmpty()) {
            try {
                notificationBuilder.setSound(Uri.parse(notificationData.getSoundUrl()));
                notificationBuilder.setDefaults(
                        Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            } catch (Exception e) {
                notificationBuilder.setDefaults(
                        Notification.DEFAULT_ALL);
            }
        } else {
            notificationBuilder.setDefaults(
                    Notification.DEFAULT_ALL);
        }

        // A failed download passes null, which leaves a standard notification with no picture or
        // expanded title.
        if (image != null) {
            bigPictureStyle.bigPicture(image);
            bigPictureStyle.setBigContentTitle(notificationData.getTitle());
            notificationBuilder.setStyle(bigPictureStyle);
        }

        Intent intent = null;
        Class<?> launchActivity = getLaunchActivity(context);
        if (launchActivity != null)
            intent = new Intent(context, launchActivity);
        else
            intent = new Intent();

        Uri uri = null;
        // A null link is checked here before parsing, so uri stays null without reaching the
        // catch.
        if (link != null) {
            try {
                uri = Uri.parse(link);
            } catch (Exception e) {
            }
        }
        intent.setData(uri);
        intent.putExtra("google.message_id", notificationData.getGoogleMessageId());
        intent.putExtra("otrack", notificationData.getPayload());
        intent.putExtra("otime", System.currentTimeMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 here, unlike the 50 used in createNotification, so image intents do not
        // collide with the plain and grouped PendingIntents. FLAG_UPDATE_CURRENT gives the shared
        // PendingIntent this message's extras.
        final PendingIntent resultPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPending);

        // Parsed the same way as in createNotification, so a non-numeric value is printed and
        // ignored.
        if (priority != null) {
            try {
                notificationBuilder.setPriority(Integer.parseInt(priority));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Show notification
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = new Bundle();
        extras.putString("google.message_id", notificationData.getGoogleMessageId());
        extras.putString("otrack", notificationData.getPayload());
        extras.putLong("otime", System.currentTimeMillis());
        notificationBuilder.addExtras(extras);
        // Uses the same fixed id as showNotification, so image and plain notifications replace one
        // another.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    //Get the bitmap for the large icon
    private static Bitmap getLargeIcon(Context context) {
        // Returns null when the context is null, the package lookup fails, meta-data is missing or
        // the resource cannot be decoded. Callers then skip setLargeIcon or, in
        // showImageNotification, pass the null on.
        Bitmap bitmap = null;
        if (context != null) {
            // Meta-data and resources are read through the application context.
            context = context.getApplicationContext();
            try {
                //Get the icon id for the bitmap to be shown
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                int largeIconID = -1;
                if (ai != null && ai.metaData != null) {
                    try {
                        largeIconID = ai.metaData.getInt(LARGE_ICON);
                        bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconID);
                    } catch (Exception e) {
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    //Get the icon id for the small icon
    private static int getSmallIcon(Context context) {
        // Returns the manifest id only when getDrawable resolves it. A missing key gives 0,
        // getDrawable throws, and the method falls through to the drawable returned on the last
        // line. A null context or a failed package lookup reaches the same fallback.
        int id = -1;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                //Get the icon id for the small icon to be shown
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    try {
                        id = ai.metaData.getInt(SMALL_ICON);
                        if (context.getResources().getDrawable(id) != null)
                            return id;
                    } catch (Exception e) {
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return R.drawable.ic_launcher;
    }

    //Get the activity to launch
    private static Class<?> getLaunchActivity(Context context) {
        // Tries the class named in meta-data first, then the package's launcher activity. Returns
        // null if both fail or the context is null.
        Class<?> launchActivity = null;
        if (context != null) {
            try {
                // getActivityName can give null (key absent) or an empty string (no meta-data).
                // Both make forName throw, and the exception is caught so the launcher fallback
                // runs.
                launchActivity = Class.forName(getActivityName(context));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (launchActivity == null) {
                Intent launchActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                //Fall back to the package's launcher activity
                if (launchActivityIntent != null && launchActivityIntent.getComponent() != null) {
                    try {
                        launchActivity = Class.forName(launchActivityIntent.getComponent().getClassName());
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return launchActivity;
    }

    //Get the activity to launch
    private static String getActivityName(Context context) {
        // Returns an empty string when the context is null, the lookup fails or there is no
        // meta-data, and null when the meta-data lacks the key.
        String activity = "";
        if (context != null) {
            context = context.getApplicationContext();
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    try {
                        activity = ai.metaData.getString(LAUNCH_ACTIVITY);
                    } catch (Exception e) {
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return activity;
    }

    //Get the application name
    private static String getApplicationName(Context context) {
        // Tries four meta-data lookups in order, each only if the one before gave null or empty:
        // the push name key as a string, the same key as a string resource id, then the second key
        // as a string and as a resource id. The application label comes last. A null context or a
        // failed package lookup returns null.
        String name = null;
        if (context != null) {
            context = context.getApplicationContext();
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    name = ai.metaData.getString(PUSH_APP_NAME);
                    if(name == null || name.isEmpty()) {
                        try {
                            // Covers a key that stores a resource id. An absent key makes getInt
                            // return 0, getString then throws, and name goes back to null before
                            // the next lookup.
                            name = context.getResources().getString(ai.metaData.getInt(PUSH_APP_NAME));
                        } catch (Exception e) {
                            name = null;
                        }
                    }
                    if(name == null || name.isEmpty()) {
                        name = ai.metaData.getString(APP_NAME);
                        if (name == null || name.isEmpty()) {
                            try {
                                name = context.getResources().getString(ai.metaData.getInt(APP_NAME));
                            } catch (Exception e) {
                                name = null;
                            }
                        }
                    }
                }
                if(name == null || name.isEmpty())
                    name = (String)context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    //Group key shared by the notifications of one grouping id
    private static String getPushGroupName(Context context, String groupingId) {
        // For example, application name "Game" and grouping id "7" give "Game7_PUSH", and a null
        // name gives "null7_PUSH" through string concatenation. Child and summary of one group get
        // the same key because both call this.
        return getApplicationName(context) + groupingId + "_PUSH";
    }

    //Delete receiver for closed notifications
    private static final DeleteNotificationReceiver receiver = new DeleteNotificationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the entry makes the next message with this grouping id build a new summary,
            // with a new delete intent, instead of reusing the cleared builder.
            String id = intent.getStringExtra(GROUPING_ID_EXTRA);
            if (id != null && !id.isEmpty()) {
                groupedNotificationMap.remove(id);
            }
        }
    };

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Unregisters through PluginWrapper's context. unregisterReceiver skips the call if the
        // receiver is not marked as registered, and it swallows a failure.
        if(receiver != null)
        receiver.unregisterReceiver(PluginWrapper.getContext());
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Per-group state: the summary builder to reuse and a counter used by
     * getNextAvailableGroupedNotificationId.
     */
    private static class GroupedNotification {
        private String groupingId;
        private NotificationCompat.Builder builder;
        private int nextIdAvailable = 0;

        /**
         * A numeric id starts the counter one above it; for example, "7" gives 8. A non-numeric id
         * is printed and the counter stays 0.
         */
        public GroupedNotification(String id) {
            try {
                nextIdAvailable = Integer.parseInt(id) + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setNextIdAvailable(int nextIdAvailable) {
            this.nextIdAvailable = nextIdAvailable;
        }

        public int getNextIdAvailable() {
            return nextIdAvailable;
        }

        public void setNotificationCompatBuilder(NotificationCompat.Builder builder) {
            this.builder = builder;
        }

        public NotificationCompat.Builder getNotificationCompatBuilder() {
            return this.builder;
        }
    }

    //Asynchronous task to download image from HTTP URL
    static class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

        NotificationData data;
        Context context;
        public ImageDownloader(Context context, NotificationData data) {
            this.data = data;
            this.context = context;
        }

        /**
         * AsyncTask runs this off the main thread, so the network read does not block it, and the
         * result goes to onPostExecute.
         */
        @Override
        protected Bitmap doInBackground(String... imgUrl) {
            Bitmap icon = null;
            try {
                // Only the first URL is used. The stream and connection are closed after the
                // read, and any failure yields null rather than an exception.
                URL url = new URL(imgUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    icon = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }

        /**
         * Runs on the main thread after the download and posts the notification even when icon is
         * null.
         */
        @Override
        protected void onPostExecute(Bitmap icon) {
            NotificationGenerator.showImageNotification(context, data, icon);
        }
    }

    /**
     * Tracks registration, so unregistering a receiver that was never registered, or is already
     * unregistered, is skipped instead of being passed to the context.
     */
    public static abstract class DeleteNotificationReceiver extends BroadcastReceiver {
        public boolean isRegistered = false;

        public Intent registerReceiver(Context context, IntentFilter intentFilter) {
            isRegistered = true;
            return context.registerReceiver(this, intentFilter);
        }

        /**
         * Returns true only when this call actually unregistered. A thrown exception is swallowed,
         * which leaves the flag true and returns false.
         */
        public boolean unregisterReceiver(Context context) {
            boolean unregister = false;
            if (isRegistered) {
                try {
                    context.unregisterReceiver(this);
                    isRegistered = false;
                    unregister = true;
                } catch (Exception e) {

                }
            }
            return unregister;
        }

        @Override
        public abstract void onReceive(Context context, Intent intent);
    }
}
