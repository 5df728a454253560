/*
 * Robolectric tests of the push message path. A message intent is handed to FCMIntentService or
 * GCMIntentService as the Play services app would deliver it, and the test then inspects the
 * shadowed NotificationManager. start() makes AsyncTask work run inline and reports the app's
 * process as cached, so messages arrive with the game in the background; inForeground changes
 * that. fcm() starts the service and idles the main looper so posted work has finished before the
 * assertions. A message without notification_id is expected under id 50, one with notification_id
 * 7 under id 7.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Messages handed to the push services as the Play services app hands them, while the game is in
 * the background. NotificationGenerator keeps its groups for the life of the process, so each
 * test groups under ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        // Running AsyncTask work on the calling thread lets any background step the services start
        // finish inside fcm(), before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every test starts with the app in the background, which the shown-notification tests
        // rely on.
        inForeground(false);
    }

    /**
     * Reports this package as the only running process, with foreground or cached importance,
     * which the services are expected to read when deciding whether to notify.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * The extras come as key and value in turn. An odd count throws ArrayIndexOutOfBoundsException
     * at pairs[i + 1].
     */
    private static Intent message(String action, String... pairs) {
        Intent intent = new Intent(action);
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * MESSAGING_EVENT is the action Firebase delivers messages with. create() and then
     * startCommand(0, 1) run the service as one start would.
     */
    private static void fcm(String... pairs) {
        Robolectric.buildService(FCMIntentService.class, message("com.google.firebase.MESSAGING_EVENT", pairs))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so an absent field fails as a
     * mismatch instead of throwing.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void fcmMessageInTheBackgroundIsShown() {
        fcm("title", "Daily bonus", "payload", "Spin the wheel");
        Notification notification = notifications.getNotification(50);
        assertEquals("Daily bonus", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Spin the wheel", text(notification, Notification.EXTRA_TEXT));
    }

    /**
     * Both messages land in the default slot 50, so the second replaces the first. The tap is
     * expected to carry the latest otrack, bonus-2.
     */
    @Test
    public void aTapOpensTheGameWithTheLatestMessage() {
        fcm("title", "Daily bonus", "payload", "Spin the wheel", "otrack", "bonus-1");
        fcm("title", "Daily bonus", "payload", "Spin again", "otrack", "bonus-2");
        // getSavedIntent recovers the Intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(notifications.getNotification(50).contentIntent).getSavedIntent();
        assertEquals("bonus-2", tap.getStringExtra("otrack"));
    }

    /**
     * Three messages are dropped: one for version v2 only, one with a title but no payload, and
     * one sent while in the foreground. A message whose version list v1_v2 includes v1 is then
     * shown.
     */
    @Test
    public void onlyMessagesForThisVersionWithABodyAndInTheBackgroundAreShown() {
        fcm("title", "For v2", "payload", "new board", "version", "v2");
        fcm("title", "Only a title");
        inForeground(true);
        fcm("title", "In front", "payload", "seen in game");
        assertEquals(0, notifications.size());

        inForeground(false);
        fcm("title", "For v1 and v2", "payload", "new board", "version", "v1_v2");
        assertEquals("For v1 and v2", text(notifications.getNotification(50), Notification.EXTRA_TITLE));
    }

    @Test
    public void payloadChannelIsCreatedWithItsSound() {
        fcm("payload", "Tournament starts", "channel_id", "tournaments", "channel_name", "Tournament%20alerts",
                "sound_url", "content%3A%2F%2Fmedia%2Finternal%2Faudio%2Fmedia%2F7");
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("tournaments");
        assertEquals("Tournament alerts", channel.getName().toString());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), channel.getSound());
        assertEquals("tournaments", notifications.getNotification(50).getChannelId());
    }

    /**
     * Two messages with notification_id 7 make a single summary under id 7. Its text stays the
     * first message, and the newer one comes first in its text lines. Once the summary is deleted,
     * the group starts over with the next message.
     */
    @Test
    public void groupHasOneSummaryThatUpdatesUntilItIsCleared() throws Exception {
        fcm("payload", "Ada sent a gift", "notification_id", "7");
        fcm("payload", "Bo sent a gift", "notification_id", "7");
        assertEquals(1, notifications.size());
        Notification summary = notifications.getNotification(7);
        assertEquals("Ada sent a gift", text(summary, Notification.EXTRA_TEXT));
        assertEquals("Bo sent a gift", summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // Sending the delete intent acts as the user clearing the notification. The looper is
        // idled so whatever that triggers has run before the next message.
        summary.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        fcm("payload", "Cy sent a gift", "notification_id", "7");
        assertEquals("Cy sent a gift", text(notifications.getNotification(7), Notification.EXTRA_TEXT));
    }

    /**
     * A local server hands out the launcher PNG. The first message's image is expected to turn the
     * notification into BigPictureStyle. After the server stops, the second download fails, yet
     * the notification is still posted with its new title and no template.
     */
    @Test
    public void imageIsDownloadedIntoABigPictureAndAFailedDownloadStillNotifies() throws Exception {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cup.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cup.png";
        try {
            fcm("title", "You won", "payload", "Cup unlocked", "image_url", url);
        } finally {
            server.stop(0);
        }
        Notification notification = notifications.getNotification(50);
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));

        // Same slot 50, so this replaces the picture notification; the missing template shows the
        // failed image was left out.
        fcm("title", "You won again", "payload", "Cup unlocked", "image_url", url);
        notification = notifications.getNotification(50);
        assertEquals("You won again", text(notification, Notification.EXTRA_TITLE));
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    /**
     * A NEW_TOKEN intent with a token extra is expected to pass that token straight to the engine,
     * where the Engine stub logs it.
     */
    @Test
    public void newFcmTokenReachesTheEngine() {
        Robolectric.buildService(FCMIntentService.class,
                message("com.google.firebase.messaging.NEW_TOKEN", "token", "fcm-token-1")).create().startCommand(0, 1);
        assertEquals("[fcm-token-1]", Engine.calls("onPushTokenReceived").toString());
    }

    /**
     * The GCM path is expected to apply the same version filter: v2 is dropped and v1 is shown in
     * slot 50 on the default "notifications" channel.
     */
    @Test
    public void gcmMessageIsShownForThisVersionOnly() {
        Robolectric.buildService(GCMIntentService.class, message("com.google.android.c2dm.intent.RECEIVE",
                "from", "100000000001", "title", "For v2", "payload", "new board", "version", "v2"))
                .create().startCommand(0, 1);
        assertEquals(0, notifications.size());

        Robolectric.buildService(GCMIntentService.class, message("com.google.android.c2dm.intent.RECEIVE",
                "from", "100000000001", "title", "Friends online", "payload", "Play now", "version", "v1"))
                .create().startCommand(0, 1);
        Notification notification = notifications.getNotification(50);
        assertNotNull(notification);
        assertEquals("Friends online", text(notification, Notification.EXTRA_TITLE));
        assertEquals("notifications", notification.getChannelId());
    }
}
