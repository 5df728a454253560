package org.cocos2dx.plugin;

import android.content.Intent;

/**
 * Receives the activity's lifecycle, new intents and results, handed on by PluginWrapper.
 */
public interface PluginListener {
    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    /**
     * Return true when this listener handled the result; PluginWrapper ORs every answer.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
