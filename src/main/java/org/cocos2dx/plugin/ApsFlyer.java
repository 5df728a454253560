/*
 * Bridges analytics calls to the AppsFlyer SDK. The setters and sendTracking each queue a Runnable
 * through PluginWrapper.runOnMainThread, and that Runnable reads the shared appsFlyerKey and
 * isDebug fields when it executes. trackEvent unpacks a JSON argument with keys Param1 and Param2
 * into an event name and a string map, then forwards both. Most InterfaceAnalytics methods are
 * left empty; only setDebugMode and the two version getters do work.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApsFlyer implements InterfaceAnalytics {
	private static final String TAG = "AppsFlyer";

	/**
	 * Used as the Context in trackEvent and cast to Activity in sendTracking, so it must be an
	 * Activity instance by the time sendTracking's runnable executes.
	 */
	private Context context = null;
	private boolean isDebug = false;
	/**
	 * Read by sendTracking's runnable only when that runnable executes; if no key has been stored
	 * by then, the empty default is passed to startTracking.
	 */
	private String appsFlyerKey = "";
	
	public ApsFlyer(Context context) {
		this.context = context;
		isDebug = false;
		appsFlyerKey = "";
	}

	public void setAppsFlyerKey(final String key) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug) {
					Log.d(TAG, "setAppsFlyerKey with key " + key);
				}
				appsFlyerKey = key;
			}
		});
	}

	public void setUserId(final String devId) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug) {
					Log.d(TAG, "setUserId with key " + devId);
				}
				AppsFlyerLib.getInstance().setCustomerUserId(devId);
			}
		});
	}
	
	public void setCurrencyCode(final String currencyCode) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug) {
					Log.d(TAG, "setCurrencyCode with key " + currencyCode);
				}
				AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
			}
		});
	}

	public void sendTracking() {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug) {
					Log.d(TAG, "sendTracking");
				}
				// The sender id is set on the shared AppsFlyer instance before startTracking runs
				// in the same runnable.
				AppsFlyerLib.getInstance().setGCMProjectNumber(GCMHelper.getSenderId(context));
				AppsFlyerLib.getInstance().startTracking(((Activity)context).getApplication(), appsFlyerKey);
			}
		});
	}
	
	public void trackEvent(final JSONObject jsonObject) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
		    	String eventName = "";
		    	JSONObject mapJSON = null; 
		        // If Param1 is missing, eventName stays empty and mapJSON stays null. If only
		        // Param2 fails, the name is kept and the map comes back empty. In either case the
		        // event is still sent.
		        try {
		        	eventName = jsonObject.getString("Param1");
		        	mapJSON = jsonObject.getJSONObject("Param2");
					if (isDebug) {
						Log.d(TAG, "trackEvent with eventName " + eventName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		        
		        AppsFlyerLib.getInstance().trackEvent(context, eventName, getMapFromJson(mapJSON));
            }
        });
	}

	/**
	 * Copies every key into a new map, reading each value through getString, so numbers and nested
	 * objects arrive as strings; for example {"level":3} becomes level -> "3". A null object
	 * yields an empty map, and a JSONException partway returns only the keys copied so far.
	 */
	private Map<String, Object> getMapFromJson(JSONObject jsonObject) {
		HashMap<String, Object> map = new HashMap<String, Object>();
        try {
    		if (jsonObject != null) {
    	        Iterator<String> iter = jsonObject.keys();
    	        while (iter.hasNext()) {
    	            String key = iter.next();
    	            String value = jsonObject.getString(key);
    	            map.put(key, value);
    	        }
    		}
    		else {
    			if (isDebug) {
    				Log.d(TAG, "Map is null");
    			}
    		}
		} catch (JSONException e) {
			Log.d(TAG, "JSONException exception");
			e.printStackTrace();
		}

		return map;
	}

	@Override
	public void startSession(String appId) {
		
	}

	@Override
	public void setCaptureUncaughtException(boolean enabled) {
		
	}

	@Override
	public void setSessionContinueMillis(int millis) {
		
	}

	@Override
	public void setDebugMode(boolean debug) {
		// Assigned at once rather than queued, so already-queued runnables log according to the
		// value present when they execute.
		isDebug = debug;
	}

	@Override
	public void stopSession() {
		
	}

	@Override
	public void logEvent(String eventId) {
		
	}

	@Override
	public void logEvent(String eventId, Hashtable<String, String> paramMap) {
		
	}

	@Override
	public void logError(String errorId, String message) {
		
	}

	@Override
	public void logTimedEventBegin(String eventId) {
		
	}

	@Override
	public void logTimedEventEnd(String eventId) {
		
	}

	@Override
	public String getSDKVersion() {
		return "4.5.0";
	}

	@Override
	public String getPluginVersion() {
		return "2";
	}
}
