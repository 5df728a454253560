/*
 * Static helpers that read device identity, hardware features, network state and app package info
 * from Android system services. Each call takes a Context (or none), and no state is shared
 * between calls. getDeviceId tries three sources in turn: the telephony identifier, then the
 * secure Android ID, then the first account of one type. It moves to the next source only when the
 * previous one is null or blank. The network checks throw NullPointerException on a null context,
 * while the version getters return null or -1 instead.
 */
package org.cocos2dx.cpp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceHelper {

	/**
	 * Returns the first non-blank of three identifiers. Any exception from the telephony lookup is
	 * swallowed and treated as no value. The result can still be null when no account matches.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				deviceId = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
			deviceId = null;
		}

		// trim() makes an all-whitespace identifier count as missing, so "  " moves on to the next
		// source just like null does.
		if (deviceId == null || deviceId.trim().equals("")) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null || deviceId.trim().equals("")) {
				deviceId = getPrimaryAccount(context);
			}
		}
		return deviceId;
	}


	public static String getDeviceModel() {
		try {
			return Build.MODEL;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceOEM() {
		try {
			return Build.MANUFACTURER;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Takes the name of the first account of this type, in the order AccountManager returns them.
	 * Returns null when there are none, and getDeviceId passes that null straight to its caller.
	 */
	private static String getPrimaryAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts != null && accounts.length > 0) {
			return accounts[0].name;
		} else {
			return null;
		}
	}

	@SuppressLint("NewApi")
	public static boolean hasCamera(Context context) {
		// True if either camera feature is declared. The rear check runs first and short-circuits
		// the front one.
		return hasRearCamera(context) || hasFrontCamera(context);
	}

	@SuppressLint("NewApi")
	public static boolean hasRearCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@SuppressLint("NewApi")
	public static boolean hasFrontCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Builds a view intent for a custom-scheme URI and returns true when at least one
	 * default-category activity resolves it. The answer therefore depends on which apps are
	 * installed, not on the hardware.
	 */
	public static boolean isAmazonDevice(Context context) {
		Uri uri = Uri.parse("amzn://apps/android?s=dummy");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfoList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNetworkAvailable (Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network is inspected. getActiveNetworkInfo returns null when there is no
		// connection, which yields false.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static boolean isSlowNetwork(Context context){
		if ( context == null ) {
			throw new NullPointerException( "Context is Null" );
		}

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		int networkType = telephonyManager.getNetworkType();
		// Only the EDGE, GPRS and CDMA types count as slow. Any other type, including unknown,
		// returns false.
		return (networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
				networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
				networkType == TelephonyManager.NETWORK_TYPE_CDMA );
	}

	public static boolean hasWifiNetworkConnection (Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infoArray = connectivityManager.getAllNetworkInfo();
		boolean isWifiEnabled = false;
		// Scans every network, not just the active one, and stops at the first connected entry
		// whose type name is WIFI in any letter case. An empty array yields false.
		for (NetworkInfo info : infoArray) {
			if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()){
				isWifiEnabled = true;
				break;
			}
		}
		return isWifiEnabled;
	}

	public static boolean hasMobileNetworkConnection (Context context) {
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infoArray = connectivityManager.getAllNetworkInfo();
		boolean isMobileEnabled = false;
		// Same scan as hasWifiNetworkConnection, but matching the MOBILE type name.
		for (NetworkInfo info : infoArray) {
			if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()){
				isMobileEnabled = true;
				break;
			}
		}
		return isMobileEnabled;
	}

	/**
	 * Reads versionName of this app's own package. Returns null when the context is null or the
	 * package lookup fails.
	 */
	public static String getAppVersionName(Context applicationContext){
		String appVersionName = null;
		try {
			if (applicationContext != null) {
				appVersionName = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionName;
	}

	public static int getAppVersionCode(Context applicationContext){
		// -1 means unknown: it is returned for a null context or when the package lookup throws
		// NameNotFoundException.
		int appVersionCode = -1 ;
		try{
			if(applicationContext != null) {
				appVersionCode = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
			}
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionCode;
	}


	public static int getDeviceSupportedApiVersion(){
		return android.os.Build.VERSION.SDK_INT ;
	}

	public static boolean isADMSupported() {
		return false;
	}
}
