package org.cocos2dx.plugin;

/**
 * The outcome of a push token lookup.
 */
public interface PushTokenReceived {
    /**
     * Success carries the token; failure carries a message instead.
     */
    void onPushTokenReceivedSuccess(String pushToken);

    void onPushTokenReceivedFailure(String errorMsg);
}
