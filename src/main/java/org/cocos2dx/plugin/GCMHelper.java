/*
 * Obtains the Firebase push token for native game code and prepares the default notification
 * channel. getPushToken runs on the main thread through PluginWrapper and quits when no network is
 * reachable. It then checks Play services, creates the "notifications" channel, initialises
 * Firebase and requests the instance id asynchronously. The token ends up in the native
 * onPushTokenReceived. When Play services are missing but fixable, a resolution dialog is shown
 * only once, recorded in default shared preferences.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class GCMHelper {
	/**
	 * Implemented in native code. Calling it before the native side is linked raises
	 * UnsatisfiedLinkError, which OnTokenReceived catches.
	 */
	public static native void onPushTokenReceived(String pushToken);
	/**
	 * Request code passed to the Play services error dialog.
	 */
	private static int PLAY_SERVICES_RESOLUTION_REQUEST = 8001;
	private static String ERROR_DIALOG_SHOWED = "error_dialog_showed" ;
	private static String PUSH_SENDER_ID_KEY = "com.alnolia.push_notification_sender_id";


	public static void getPushToken(){
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!isNetworkReachable()){
					return;
				}

				Context context = PluginWrapper.getContext();

				// checkDevice casts this context to Activity when it shows the dialog, so
				// PluginWrapper.getContext() must be an Activity in that case.
				if (checkDevice(context)){

					createNotificationChannel();

					try {

						// Firebase is initialised before the instance id is requested. Exceptions
						// from either call are swallowed and leave no token.
						FirebaseApp.initializeApp(context);

						FirebaseInstanceId.getInstance().getInstanceId()
								.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
									@Override
									public void onComplete(Task<InstanceIdResult> task) {
										// A failed task is only logged and not retried. A token
										// then arrives only through a later getPushToken call or
										// FCMIntentService.onNewToken.
										if (!task.isSuccessful()) {
											Log.w("ContentValues", "getInstanceId failed", task.getException());
											return;
										}

										// Get new Instance ID token
										String token = task.getResult().getToken();
										OnTokenReceived(token);
									}
								});
					} catch (Exception e) {}

				}
			}
		});
	}

	private static void createNotificationChannel() {
		// NotificationChannel only exists on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PluginWrapper.getContext() != null) {
			CharSequence name = "Game Notifications";
			String description = "Game Notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// This id matches FCMIntentService's default channel, so messages without channel_id
			// post here.
			NotificationChannel channel = new NotificationChannel("notifications", name, importance);
			channel.setDescription(description);
			// Register the channel with the system
			NotificationManager notificationManager = PluginWrapper.getContext().getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static boolean checkDevice(Context context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(PluginWrapper.getContext());
		// Any result other than SUCCESS returns false, whether or not the dialog is shown.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				if(!getErrorDialogShowed(ERROR_DIALOG_SHOWED, context)) {
					// The flag is saved before showing the dialog, so even a dismissed dialog
					// never appears again.
					saveErrorDialogShowed(true, context);
					Dialog dialog = googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST);
					dialog.show();
				}
			}
			return false;
		}
		return true;
	}

	public static void OnTokenReceived(String regId) {
		try{
			// Exceptions and UnsatisfiedLinkError are swallowed, so the token is lost if native
			// code cannot take it.
			onPushTokenReceived(regId);
		} catch (Exception | UnsatisfiedLinkError u){

		}
	}

	/**
	 * Only the active network counts, and isAvailable is tested rather than isConnected. Any
	 * exception, such as a null context, gives false.
	 */
	private static boolean isNetworkReachable(){
		boolean networkInfoAvailable = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) PluginWrapper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				networkInfoAvailable = true;
			}
		} catch (Exception e){

		}
		return networkInfoAvailable;
	}

	private static void saveErrorDialogShowed(boolean showed, Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously, so the flag is stored before checkDevice shows the
		// dialog.
		sharedPreferences.edit().putBoolean(ERROR_DIALOG_SHOWED, showed).commit();
	}
	
	private static boolean getErrorDialogShowed(String key , Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(ERROR_DIALOG_SHOWED, false);
	}

	public static String getSenderId(Context context) {
		String senderId = null;
		if (context != null) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				if (ai != null && ai.metaData != null) {
					// plain string value
					senderId = ai.metaData.getString(PUSH_SENDER_ID_KEY);
					// from strings.xml
					if (senderId == null || senderId.isEmpty()) {
						try {
							// When the value is not an int, getInt returns 0 and getString(0)
							// throws, which leaves senderId null.
							senderId = context.getResources().getString(ai.metaData.getInt(PUSH_SENDER_ID_KEY));
						} catch (Exception e) {
							senderId = null;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Null when the context is null, the metadata is absent, or neither form yields a value.
		return senderId;
	}
}
