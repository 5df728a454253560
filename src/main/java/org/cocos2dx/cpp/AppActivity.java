package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.DeviceHelper.Helper;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * The launcher activity: gives the plugins their context, hands them its callbacks, and passes
 * its launch and new intents (deep links, notification taps) to Helper.
 */
public class AppActivity extends Activity {

    /**
     * Null until onCreate has called PluginWrapper.init.
     */
    public static Context getContext() {
        return PluginWrapper.getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before Helper loads: its constructor registers the network receiver on this context.
        PluginWrapper.init(this);
        // Parsed before the plugins get onCreate, so the launch intent reaches the engine first.
        Helper.ParseIntent(getIntent());
        PluginWrapper.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Helper marks the intent already_processed, so a redelivered intent does not reach the
        // engine twice.
        Helper.ParseIntent(intent);
        PluginWrapper.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginWrapper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners are told before super.onDestroy, while the activity is still whole.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
