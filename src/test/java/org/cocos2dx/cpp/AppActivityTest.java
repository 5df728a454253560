/*
 * Starts and destroys AppActivity and checks what the plugins and Helper see. The activity becomes
 * PluginWrapper's context. A single network receiver is registered on the application for the
 * connectivity action, and it is gone again after destroy.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.alnolia.DeviceHelper.NetworkChangedReceiver;

import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Each test class runs in a process of its own, so Helper starts with this activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Counts only NetworkChangedReceiver instances that listen for the connectivity action, so
     * other registered receivers do not change the count.
     */
    private static int networkReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof NetworkChangedReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startGivesThePluginsTheActivityAndDestroyReachesHelper() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

        assertSame(controller.get(), PluginWrapper.getContext());
        // AppActivity.getContext reads the same context through PluginWrapper.
        assertSame(controller.get(), AppActivity.getContext());
        assertEquals(1, networkReceivers());

        // Running pause, stop and destroy must unregister the receiver, leaving none.
        controller.pause().stop().destroy();
        assertEquals(0, networkReceivers());
    }
}
