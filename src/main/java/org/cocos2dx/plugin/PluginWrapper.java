package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the activity's context for the plugins and hands the activity's callbacks to every
 * registered PluginListener.
 */
public class PluginWrapper {
    /**
     * Null until init runs; holds whatever context was passed last.
     */
    private static Context sContext = null;
    /**
     * Bound to the main looper when the class loads, so posts from any thread run on the UI
     * thread.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    // Listeners register as their classes load, which may happen while a callback is handed on.
    private static final List<PluginListener> sListeners = new CopyOnWriteArrayList<PluginListener>();

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Queues the runnable on the main thread, so calls from the engine's thread run in order.
     */
    public static void runOnMainThread(Runnable runnable) {
        sMainThreadHandler.post(runnable);
    }

    /**
     * No duplicate check: a listener added twice gets every callback twice.
     */
    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void onCreate() {
        // Listeners are called in the order they were added.
        for (PluginListener listener : sListeners) {
            listener.onCreate();
        }
    }

    public static void onResume() {
        for (PluginListener listener : sListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : sListeners) {
            listener.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : sListeners) {
            listener.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        for (PluginListener listener : sListeners) {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Every listener sees the result; true when any of them handled it.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener listener : sListeners) {
            // |= rather than ||, so the remaining listeners are still called after one has handled
            // it.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : sListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
