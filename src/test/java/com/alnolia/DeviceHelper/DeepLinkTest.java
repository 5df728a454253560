/*
 * Starts AppActivity with a view intent that carries a deep link and an extra, then checks what
 * reaches the engine. Each query parameter and the otrack extra arrive decoded, and the referrer
 * is also sent for attribution. The same intent delivered again is not sent a second time.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.engine.Engine;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void launchIntentReachesTheEngineDecodedAndOnlyOnce() throws Exception {
        // Each value is decoded twice: camp%2520a becomes camp%20a and then camp a, which is the
        // expected referrer.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("snl2://open?screen=shop&referrer=camp%2520a"));
        // The expected a+b means that the plus produced by decoding %2B is not turned into a space
        // afterward.
        intent.putExtra("otrack", "a%2Bb");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();

        assertEquals(1, Engine.calls("deepIntegratedMessageRecieved").size());
        JSONObject data = new JSONObject(Engine.calls("deepIntegratedMessageRecieved").get(0));
        assertEquals("shop", data.getString("screen"));
        assertEquals("camp a", data.getString("referrer"));
        assertEquals("a+b", data.getString("otrack"));
        assertEquals("[camp a]", Engine.calls("attributionTrack").toString());

        // Delivering the very same intent again must not reach the engine twice, and the intent is
        // left marked with already_processed.
        controller.newIntent(controller.get().getIntent());
        assertEquals(1, Engine.calls("deepIntegratedMessageRecieved").size());
        assertTrue(controller.get().getIntent().getBooleanExtra("already_processed", false));
    }

    @Test
    public void aPercentSignLeftAfterTheFirstDecodeIsKept() throws Exception {
        // 50%25 becomes 50% after one decode; the % left behind is no valid escape, and the
        // expected value shows it is kept as it is.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("snl2://open?off=50%25"));
        // An extra holding a bare percent sign is expected back unchanged.
        intent.putExtra("otrack", "100%");
        Robolectric.buildActivity(AppActivity.class, intent).setup();

        JSONObject data = new JSONObject(Engine.calls("deepIntegratedMessageRecieved").get(0));
        assertEquals("50%", data.getString("off"));
        assertEquals("100%", data.getString("otrack"));
    }
}
