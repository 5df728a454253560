/*
 * Declares the calls an analytics plugin must answer: starting and stopping a session, setting how
 * it behaves, logging errors, plain, parameterized and timed events, and reporting its SDK and
 * plugin versions.
 */
package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * An analytics plugin as the engine calls it.
 */
public interface InterfaceAnalytics {
    void startSession(String appId);

    void stopSession();

    void setSessionContinueMillis(int millis);

    void setCaptureUncaughtException(boolean enabled);

    void setDebugMode(boolean debug);

    void logError(String errorId, String message);

    void logEvent(String eventId);

    void logEvent(String eventId, Hashtable<String, String> paramMap);

    void logTimedEventBegin(String eventId);

    void logTimedEventEnd(String eventId);

    String getSDKVersion();

    String getPluginVersion();
}
