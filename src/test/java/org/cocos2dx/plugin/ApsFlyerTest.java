/*
 * Tests the ApsFlyer plugin against the logging AppsFlyerLib stub. Each test calls the plugin as
 * the engine would and reads back through logged() what was written, either the SDK calls under
 * "AppsFlyerLib" or the plugin's own debug lines under "AppsFlyer". sendTracking is expected to
 * pass the stored user id, currency, sender id and key to the SDK in that order. trackEvent is
 * expected to unpack its JSON argument into an event name and values.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The test plays the engine: it builds the plugin with the running activity and calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApsFlyerTest {
    private ApsFlyer plugin;

    @Before
    public void start() {
        plugin = new ApsFlyer(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    /**
     * Idles the main looper first, so work the plugin posted there has run before the log is read.
     * Returns the message texts for the tag in logged order.
     */
    private static List<String> logged(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void trackingStartsWithTheKeyTheUserTheCurrencyAndTheSenderId() {
        plugin.setAppsFlyerKey("af-key");
        plugin.setUserId("player-42");
        plugin.setCurrencyCode("INR");
        plugin.sendTracking();
        assertEquals("[setCustomerUserId player-42, setCurrencyCode INR, setGCMProjectNumber 100000000001, "
                + "startTracking com.alnolia.snl2 af-key]", logged("AppsFlyerLib").toString());
    }

    @Test
    public void eventsGoOutWithEveryAttributeAsTextOrWithNone() throws Exception {
        // Param1 becomes the event name and the entries of Param2 become the values, which the
        // stub prints sorted as {count=2, item=x}. Without Param2 an empty map goes out.
        plugin.trackEvent(new JSONObject("{\"Param1\": \"purchase\", \"Param2\": {\"item\": \"x\", \"count\": 2}}"));
        plugin.trackEvent(new JSONObject("{\"Param1\": \"level_up\"}"));
        assertEquals("[trackEvent purchase {count=2, item=x}, trackEvent level_up {}]", logged("AppsFlyerLib").toString());
    }

    /**
     * Debug logging applies only from setDebugMode(true) onward. The earlier setUserId call leaves
     * no line under "AppsFlyer".
     */
    @Test
    public void debugModeLogsTheCallsAfterIt() {
        plugin.setUserId("quiet");
        assertTrue(logged("AppsFlyer").isEmpty());

        plugin.setDebugMode(true);
        plugin.setUserId("loud");
        assertEquals("[setUserId with key loud]", logged("AppsFlyer").toString());
    }
}
