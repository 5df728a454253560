/*
 * Collects device, network, locale, package and identity details for a Cocos2d-x game and passes
 * some of them back to native code. Most static methods read the shared PluginWrapper context each
 * time they are called. The device id, location and external-storage image copy may need a runtime
 * permission, so they go through PermissionRequestManager with the single Helper instance as the
 * callback. That callback, isPermissionGranted, routes each answer to the matching exec method,
 * which reports through a native callback. The private constructor runs once, when the class is
 * initialised. It registers the listener and a connectivity receiver, fixes currentLocale_ for
 * currency and number formatting, and starts the advertising-id lookup.
 */
package com.alnolia.DeviceHelper;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a plugin lifecycle listener and a permission response callback. Of the overridden
 * hooks, only onDestroy and isPermissionGranted do any work.
 */
@SuppressWarnings("unchecked")
public class Helper implements PluginListener, PermissionResponseCallback {
    /**
     * Meta-data key read by getApplicationName, first as a string and then as a string resource
     * id.
     */
    private static final String APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";
    private static final String TAG = "Helper";
    /**
     * int constants of permissions
     */
    public static final int LOCATION_PERMISSION = 0;
    public static final int PHONE_STATE = 1;
    public static final int EXTERNAL_STORAGE = 2;
    /**
     * Thresholds for getNumberInShort. Crore and lakh serve the rupee style; million and billion
     * serve every other currency. A value must be strictly above a threshold to take its symbol.
     */
    private static final long CRORE_VALUE      = 10000000;
    private static final long LAKH_VALUE       = 100000;
    private static final long MILLION_VALUE      = 1000000;
    private static final long BILLION_VALUE = 1000000000;
    private static final String CRORE_SYMBOL   = "Cr";
    private static final String LAKH_SYMBOL     = "L";
    private static final String MILLION_SYMBOL = "m";
    private static final String BILLION_SYMBOL = "b";
    
    /**
     * Permissions checked by getAllowedPermissions; this order is the order of its output.
     */
    private static final String[] permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Locale fixed once by the constructor from the device language and the network country, or
     * Locale.US if that fails. The currency and grouped-number methods read it.
     */
    private static Locale currentLocale_;
    private NetworkChangedReceiver receiver;
    /**
     * Built during class initialisation, so the constructor's receiver registration and
     * advertising-id lookup happen then. It is also the callback handed to
     * PermissionRequestManager.
     */
    private static final Helper helper_ = new Helper();
    /**
     * getCurrencySymbol returns this in place of "Rs.", and getNumberInShort switches to
     * lakh/crore units when the symbol equals it.
     */
    public static final String RUPEE_SYMBOL = "\u20B9";
    /**
     * API level compared against both the target SDK and the running platform in
     * isTargetingMarshmallow.
     */
    private static final int MARSHMALLOW_SDK_VERSION = 23;
    /**
     * Source path kept between saveAndGetExternalImagePath and the later permission answer that
     * runs saveAndGetExternalImagePathExec. A newer call overwrites it.
     */
    private static String localImagePath;
    /**
     * Query parameter whose value ParseIntent forwards to attributionTrack.
     */
    private static String REFERRER_KEY   = "referrer";
    
    /**
     * Has an empty body, so calling it has no effect.
     */
    static void createSnapshot() {
        
    }

    /**
     * Returns the ISO country of the registered network, or an empty string when there is no
     * context.
     */
    public static String getCountry() {
        String country = "";
        Context context = PluginWrapper.getContext();
        if (context!=null) {
        	 TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
             // The else below pairs with this if despite the blank line. The configuration
             // locale's country is used only when the telephony service is null, so an empty
             // network country is returned as is.
             if (telephonyManager!=null)
				country = telephonyManager.getNetworkCountryIso();
				
        	else
                	country = context.getResources().getConfiguration().locale.getCountry();
        }
        return country;
    }

    /**
     * Builds a comma-separated list of the granted entries of permissionArray, as full permission
     * strings. For example, storage and location granted give the WRITE_EXTERNAL_STORAGE name, a
     * comma, then the ACCESS_COARSE_LOCATION name. Needs a non-null context.
     */
    public static String getAllowedPermissions(){
    	String permissions = "";
    	for (String permission: permissionArray){
    		if(PluginWrapper.getContext().checkCallingOrSelfPermission(permission)
    				==PackageManager.PERMISSION_GRANTED)
    			permissions+=permission+",";
    	}
    	// Drops the trailing comma; when nothing is granted the string stays empty.
    	if (permissions.length()>1)
    		permissions = permissions.substring(0,permissions.length() - 1);
    	return permissions;
    }
    /**
     * Maps package names to application labels, optionally skipping system apps.
     */
    public static Map<String,String> getAllInstalledApplications(Context context, boolean shouldFetchAll) {
        // Keyed by package name, so each package appears once, with the label PackageManager
        // resolves for it.
        Map<String, String> packageMap = new HashMap<String, String>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> lpi =
                pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo pkgInfo : lpi) {
            // Unless shouldFetchAll is set, packages whose flags include FLAG_SYSTEM are skipped.
            if (isSystemPackage(pkgInfo) && !shouldFetchAll)
                continue;
            packageMap.put(pkgInfo.packageName, pm.getApplicationLabel(pkgInfo.applicationInfo).toString());
        }

        return packageMap;
    }
    
    /**
     * Return only user installed application.
     */
    public static Map<String,String> getAllUserInstalledApplications(Context context) {
    	return getAllInstalledApplications(context, false);
    }
    
    /**
     * Logs every entry of the bundle at error level and recurses into nested bundles, wrapping
     * each in banner lines. A null bundle logs nothing.
     */
    public static void printBundleValues(Bundle b){
        if (b==null)
            return;
        for(String key: b.keySet()){
            Object o = b.get(key);
            if (o instanceof Bundle){
                Log.e("BundleDump", "===================="+key+"(Bundle) =>  ===================");
                printBundleValues((Bundle) o);
                Log.e("BundleDump", "================= END =====================");
            }else {
                // Shows the value with its runtime class, or "null" when the value is missing.
                Log.e("BundleDump", "" + key + " => " + o + "("+(o==null?"null":o.getClass())+")");
            }
        }
    }
    /**
     * Tests the FLAG_SYSTEM bit of the application flags with a mask.
     */
    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private Helper(){
        // Registering as a listener lets onDestroy unregister the connectivity receiver later.
        PluginWrapper.addListener(this);

        //Network change listener
        if (receiver==null){
            // Matches the system connectivity-change broadcast, which NetworkChangedReceiver then
            // receives once registered.
            final IntentFilter theFilter = new IntentFilter();
            /** System Defined Broadcast message */
            theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            receiver = new NetworkChangedReceiver();
            
            Context context = PluginWrapper.getContext();
            // Without a context the receiver is created but never registered, and the locale falls
            // back to Locale.US below.
            if (context!=null){
                context.registerReceiver(receiver, theFilter);
                /**
                 * Provides access to information about the telephony services on
                 * the device. Use PluginWrapper.getContext().getSystemService(Context.TELEPHONY_SERVICE)
                 * to get an instance of this class
                 */
                try {
                	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                	if (telephonyManager!=null) {
                		// Combines the device language with the network country. For example,
                		// language "en" and network "in" give locale en_IN, whose currency code is
                		// INR.
                		String iso = telephonyManager.getNetworkCountryIso();
                		if (isStringNotNullOrEmpty(iso)) {
                			Locale locale = context.getResources().getConfiguration().locale;
                			try {
                				currentLocale_ = new Locale(locale.getLanguage(), iso);
                			} catch (Exception e) {
                				currentLocale_ = context.getResources().getConfiguration().locale;
                			}
                		}else {
                			currentLocale_ = context.getResources().getConfiguration().locale;
                		}
                	}
                	else{
                		currentLocale_ = context.getResources().getConfiguration().locale;
                	}
                }catch(Exception e){
                	// Any failure while reading the services clears the locale, so the Locale.US
                	// default below applies.
                	currentLocale_ = null;
                }
            }else{
                OLog.OLOG_E("Context is null in PluginWrapper. CALLBACKS FOR NETWORK CHANGE WILL NOT BE TRIGGERED AND DEFAULT LOCALE WILL BE USED");
            }
            // Leaves currentLocale_ non-null after construction, which the currency lookups rely
            // on.
            if (currentLocale_ == null){
                currentLocale_ = Locale.US;
            }
        }
        // Starts the background advertising-id lookup; the result reaches native code through
        // advertisingIdReceived.
        getAdvertisingId();
    }

    public static void getAdvertisingId(){
        getAdvertisingId(PluginWrapper.getContext());
    }

    /**
     * Runs the lookup on an AsyncTask, so the id arrives later through onPostExecute rather than
     * as a return value.
     */
    public static void getAdvertisingId(Context context){
        new AdvertisingId().execute(context);
    }

    /**
     * Returns Build.MODEL, or an empty string if reading it throws.
     */
    public static String getDeviceModel(){
        String model = "";
        try { model = android.os.Build.MODEL; } catch (Exception e) { }
        return model;
    }

    /**
     * Returns Build.MANUFACTURER, or an empty string if reading it throws.
     */
    public static String getDeviceOEM(){
        String oem = "";
        try { oem = android.os.Build.MANUFACTURER; } catch (Exception e) { }
        return oem;
    }

    /**
     * Asks for the storage permission. The answer comes back through isPermissionGranted, which
     * runs saveAndGetExternalImagePathExec.
     */
    static void saveAndGetExternalImagePathForced(){
        PermissionRequestManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, helper_);
    }
    /**
     * Copies an image to the external storage root and reports the new path through
     * externalStorageImageCb. The path is stored first because a permission answer may arrive
     * later. With no context the callback gets false and an empty path. Under runtime permissions
     * the permission is requested; otherwise the copy runs at once as if granted.
     */
    static void saveAndGetExternalImagePath(String _localImagePath){
        Context ctx = PluginWrapper.getContext();
        localImagePath = _localImagePath;
        if(ctx == null) externalStorageImageCb(false, "");
        else {
        	if(isTargetingMarshmallow())
        		saveAndGetExternalImagePathForced();
        	else
        		saveAndGetExternalImagePathExec(true);
        }
    }

    static void saveAndGetExternalImagePathExec(boolean isPermissionGranted){
        String str = "";
        if (isPermissionGranted){
            try {
                // Keeps only the text after the last slash, e.g. "assets/img/a.png" gives "a.png".
                // A path with no slash is used whole.
                String imageName = localImagePath.substring(localImagePath.lastIndexOf("/") + 1, localImagePath.length());
                File f = new File(android.os.Environment.getExternalStorageDirectory(), imageName);
                InputStream in;
                // For a path starting with "assets", only the bare file name is opened from the
                // asset root, so "assets/img/a.png" opens asset "a.png".
                if (localImagePath.startsWith("assets")){
                    in = PluginWrapper.getContext().getResources().getAssets().open(imageName);
                }else {
                    in = new FileInputStream(localImagePath);
                }

                // Copies in 1024-byte chunks until read returns -1. Both streams are closed when
                // the block ends, even if it throws.
                try (in; OutputStream out = new FileOutputStream(f)) {
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1)
                        out.write(buf, 0, len);
                    out.flush();
                }
                // Set only after a complete copy. An exception leaves str empty, but the callback
                // below still reports the permission as granted.
                str = android.os.Environment.getExternalStorageDirectory().toString() + "/" + imageName;
            } catch (Exception e) {
            }
            externalStorageImageCb(isPermissionGranted, str);
        } else {
            externalStorageImageCb(isPermissionGranted, "");
        }
    }
    /**
     * Parses str as a double and formats it with the default locale's grouping and no decimals.
     * For example, "1234567.6" gives "1,234,568" under a US-style default locale. Unparseable
     * input is formatted as -1.
     */
    public static String getNumberInFormat(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(0);

        double amount = 0;
        try {
            amount = Double.parseDouble(str);
        }catch (Exception e){

            e.printStackTrace();
            amount = -1;
        }
        str  = formatter.format(amount);
        return str;
    }
    /**
     * Returns the symbol of currentLocale_'s currency, replacing "Rs." (any case) with the rupee
     * sign. Any failure, such as a locale without a country making Currency.getInstance throw,
     * yields "$".
     */
    public static String getCurrencySymbol(){
        String currencySymbol = "";
        try {
            currencySymbol = Currency.getInstance(currentLocale_).getSymbol();
            if (currencySymbol.equalsIgnoreCase("Rs."))
            {
                currencySymbol = RUPEE_SYMBOL;
            }
        }catch (Exception e) {
            currencySymbol = "$";
        }
        return currencySymbol;
    }

    /**
     * Returns the ISO code for currentLocale_, or "USD" when Currency.getInstance throws, e.g. for
     * a locale without a country.
     */
    public static String getCurrencyCode(){
        String currencyCode = "";
        try {
            currencyCode = Currency.getInstance(currentLocale_).getCurrencyCode();
        }catch (Exception e) {
            currencyCode = "USD";
        }
        return currencyCode;
    }
    /**
     * Parses str with Long.valueOf, so a non-integer string throws NumberFormatException out of
     * this method. It then shortens the number: Indian units when the currency symbol is the rupee
     * sign, million/billion units otherwise.
     */
    public static String getNumberInShort(String str) {
        int charLength = str.length();
        long coins = Long.valueOf(str);
       String currencySymbol = getCurrencySymbol();
        if(currencySymbol.equals(RUPEE_SYMBOL))
        	str = getIndianFormattedNumber(coins,charLength);
        else
        	str = getStandardFormattedNumber(coins,charLength);
        return str;
    }
    
    /**
     * Above 10,000,000 it divides by a crore and appends "Cr"; above 100,000 it divides by a lakh
     * and appends "L". Both use up to two decimals in the default locale; anything else is the
     * whole number grouped for currentLocale_. E.g. 25,000,000 gives "2.5Cr", 150,000 gives
     * "1.5L", and exactly 100,000 stays a whole number.
     */
    private static String getIndianFormattedNumber(long coins, long charLength){
    	NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);

        String str = "";
			if (   coins > CRORE_VALUE){
                str = formatter.format((coins*1.0f)/ (double) CRORE_VALUE) +CRORE_SYMBOL;
            }
			else if (coins > LAKH_VALUE){
                str = formatter.format((coins*1.0f)/(double) LAKH_VALUE)+ LAKH_SYMBOL;
        }
        else {
                    formatter = NumberFormat.getNumberInstance(currentLocale_);
                    formatter.setMaximumFractionDigits(0);
                     str = formatter.format(coins);
         }
		return str;
    }
    
    /**
     * Above 1,000,000,000 it divides by a billion and appends "b"; above 1,000,000 it divides by a
     * million and appends "m". E.g. 2,500,000,000 gives "2.5b" and 1,500,000 gives "1.5m". Exactly
     * 1,000,000 or less is printed whole, grouped for currentLocale_.
     */
    private static String getStandardFormattedNumber(long coins, long charLength){
    	 NumberFormat formatter = NumberFormat.getInstance();
         formatter.setMaximumFractionDigits(2);

            String str = "";
 			if ( coins > BILLION_VALUE){
                 str = formatter.format((coins*1.0f)/(double) BILLION_VALUE)+BILLION_SYMBOL;
             }
 			else if (  coins > MILLION_VALUE){
                 str = formatter.format((coins*1.0f)/(double) MILLION_VALUE)+MILLION_SYMBOL;
             }
             else {
                         formatter = NumberFormat.getNumberInstance(currentLocale_);
                         formatter.setMaximumFractionDigits(0);
                          str = formatter.format(coins);
              }
           return str;
    }
    
    /**
     * Returns the OS release string, or an empty string if reading it throws.
     */
    public static String getDeviceOSVersion() {
        String osVer = "";
        try { osVer = android.os.Build.VERSION.RELEASE; } catch (Exception e) { }
        return osVer;
    }

    public static boolean isTargetingMarshmallow(){
        return isTargetingMarshmallow(PluginWrapper.getContext());
    }

    /**
     * True only when the app targets API 23 or higher and also runs on API 23 or higher, the case
     * in which permissions must be requested at runtime.
     */
    public static boolean isTargetingMarshmallow(Context context){
        return getTargetSdkVersion(context) >= MARSHMALLOW_SDK_VERSION
                && Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION;
    }

    /**
     * Reads targetSdkVersion from this app's own package info. It returns 11 with no context or
     * when the lookup fails, which keeps isTargetingMarshmallow false.
     */
    static int getTargetSdkVersion(Context context){
        try {
            if (context == null)
                return 11;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 11;
    }

    /**
     * Returns "WIFI" for a connected Wi-Fi network; otherwise getMobileNetworkType gives a
     * generation label, or "NA" without a connected mobile network.
     */
    public static String getNetworkType() {
        Context context = PluginWrapper.getContext();
        if (isConnectedWifi())
            return "WIFI";
        return getMobileNetworkType(context);
    }

    /**
     * Uses the application context's package name; the context passed in must not be null.
     */
    public static String getApplicationPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }
    
    /**
     * Reads Settings.Secure.ANDROID_ID from the shared context, which must not be null.
     */
    public static String getAndroidId() {
        Context context = PluginWrapper.getContext();
        return Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }

    /**
     * With shouldRequestPermission set, runtime permissions in use and READ_PHONE_STATE not yet
     * granted, it requests the permission and returns "" at once. The id then arrives only through
     * deviceIdCb from deviceIdExec. Otherwise it reads the id now, passes it to deviceIdCb with
     * true and returns it. An empty id with true means the permission was not held.
     */
    public static String getDeviceId(boolean shouldRequestPermission){
        Context ctx = PluginWrapper.getContext();
        if(ctx == null) return "";
        String id = "";
        if (shouldRequestPermission && isTargetingMarshmallow()
                    && !PermissionRequestManager.isPermissionAlreadyGranted(Manifest.permission.READ_PHONE_STATE, ctx)) {
            getDeviceIdForced();
        } else {
            int granted = ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (granted == PackageManager.PERMISSION_GRANTED){
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                        id = telephonyManager.getDeviceId();
                } catch (Exception e) {
                }
                // Falls back to ANDROID_ID when the telephony id is missing or blank; deviceIdExec
                // has no such fallback.
                if (!isStringNotNullOrEmpty(id))
                    id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            deviceIdCb(true, id);
        }
        return id;
    }

    /**
     * The answer to this request reaches isPermissionGranted, which calls deviceIdExec.
     */
    public static void getDeviceIdForced(){
        PermissionRequestManager.requestPermission(Manifest.permission.READ_PHONE_STATE, helper_);
    }
    /**
     * Runs on the permission-callback path. A denial reports false with an empty id. A grant reads
     * the telephony id and reports true, with an empty id if the read throws.
     */
    private void deviceIdExec(boolean isPermissionGranted){
        String id = "";
            if (!isPermissionGranted) {
                deviceIdCb(false, id);
            } else {
                Context context = PluginWrapper.getContext();
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                        id = telephonyManager.getDeviceId();
                } catch (Exception e) {
                }
                deviceIdCb(true, id);
            }
    }
    
    /** Check if the device is connected to network.**/
    public static boolean isNetworkAvailable(){
    	// Uses the shared context and throws NullPointerException when it is null.
    	return isNetworkAvailable(PluginWrapper.getContext());
    }
    
    /**
     * Returns false without ACCESS_NETWORK_STATE. Otherwise it returns true only when there is an
     * active network that reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context == null)
			throw new NullPointerException("Context is Null");
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            OLog.OLOG_E(TAG, "Add ACCESS_NETWORK_STATE first");
            return false;
        }
        
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }
    
    /**
     * @return the current network operator name
     */
    public static String getOperator(){
        // Returns the network operator name, or an empty string with no context or when the read
        // throws.
        Context ctx = PluginWrapper.getContext();
        if(ctx == null) return "";
        String op = "";
		try {
			TelephonyManager manager = (TelephonyManager)(ctx.getSystemService(Context.TELEPHONY_SERVICE));
			op = manager.getNetworkOperatorName();
		} catch (Exception e) {}
	    return op;
    }

    /**
     * Returns the package name of the installing store, or an empty string when it is unknown or
     * there is no context.
     */
    public static String getInstallerStoreName(){
        Context ctx = PluginWrapper.getContext();
        if(ctx == null) return "";
        String installer = "";
        PackageManager packageManager = ctx.getPackageManager();
        if(packageManager != null) {
            String installerPackage = packageManager.getInstallerPackageName(ctx.getPackageName());
            installer = installerPackage != null ? installerPackage : "";
        }

        return installer;
    }

    /***
     * call back method
     */
    public static native void onLocationUpdate(boolean isPermissionGranted, String latitude, String longitude);

    /**
     * Checks ACCESS_COARSE_LOCATION without requesting it and runs locationExec at once. Without
     * the permission, native code receives false and 0,0.
     */
    public static void getLocation(){
        Context ctx = PluginWrapper.getContext();
        boolean isPermissionGranted = true;
        if (ctx==null){
          isPermissionGranted = false;
        }else{
            isPermissionGranted
                = (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
        }
        locationExec(isPermissionGranted);
    }
    
    /**
     * The answer to this request reaches isPermissionGranted, which calls locationExec.
     */
    private static void getLocationForced(){
        PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, helper_);
    }
    /**
     * When permission is denied, onLocationUpdate is called once with 0,0. Otherwise it gets the
     * last known location of the best coarse provider, or 0,0 when there is none.
     */
    private static void locationExec(boolean isPermissionGranted) {
        Location bestLocation = null;
        // if permission is not granted then will make default case as 0, 0
        if (!isPermissionGranted) {
            // A Location with an empty provider name serves only to carry the 0,0 pair reported on
            // denial; the method then returns early.
            bestLocation = new Location("");
            bestLocation.setLatitude(0);
            bestLocation.setLongitude(0);
            onLocationUpdate(isPermissionGranted,
                    String.format("%s", bestLocation.getLatitude()),
                    String.format("%s", bestLocation.getLongitude()));
            return;
        }
        try{
            Context context = PluginWrapper.getContext();
            LocationManager locationManager = null;
            if (context != null) {
                locationManager  = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null) {
                // Asks for a coarse provider that may not incur cost.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setCostAllowed(false);

                // Passing false lets a disabled provider be chosen, so its cached fix can still be
                // read.
                String provider = locationManager.getBestProvider(criteria, false);
                if(isStringNotNullOrEmpty(provider)){
                    // Reads only the cached fix and requests no new update, so the result can be
                    // null even with permission.
                    bestLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        }catch (Exception e){
        }
        // A missing provider, a missing cached fix or any exception all end with 0,0 reported
        // alongside permission true.
        if (bestLocation == null) {
            bestLocation = new Location("");
            bestLocation.setLatitude(0);
            bestLocation.setLongitude(0);
        }
        // Formatting a double with %s gives its toString form, e.g. "12.5" or "0.0".
        onLocationUpdate(isPermissionGranted,
                String.format("%s", bestLocation.getLatitude()),
                String.format("%s", bestLocation.getLongitude()));
    }
    
    /**
     * True for a non-null string holding at least one non-whitespace character, so "  " counts as
     * empty.
     */
    static boolean isStringNotNullOrEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
    /**
     * Resolves the name in three steps: the string meta-data under APP_NAME_KEY, then that entry
     * read as a string resource id, then the package label. Returns null with no context or when
     * the package lookup fails.
     */
    public static String getApplicationName(){
        Context context = PluginWrapper.getContext();
        if (context!=null){
            try {
                ApplicationInfo ai;
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String result = null;
                if (ai!=null && ai.metaData!=null) {
                    result = ai.metaData.getString(APP_NAME_KEY);
                }
                if (!isStringNotNullOrEmpty(result)) {
                    try {
                        // A null metaData throws NullPointerException, which is caught here. A
                        // missing int key reads as 0, which is not a resource id and throws.
                        // Either way result becomes null and the label fallback runs.
                        result = context.getResources().getString(ai.metaData.getInt(APP_NAME_KEY));
                    }catch (Exception e) {result=null;}
                }
                if (!isStringNotNullOrEmpty(result)) {
                    ApplicationInfo application = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                    result = (String) context.getPackageManager().getApplicationLabel(application);
                }
                return result;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Returns the installed versionName, or null with no context or when the package lookup fails.
     */
    public static String getAppVersionName(){
        Context context = PluginWrapper.getContext();
        if (context != null)
        {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                return info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when a running process named exactly as the package has foreground importance. Needs a
     * non-null context and returns false when the process list is null.
     */
    public static boolean isAppOnForeground() {
        Context context = PluginWrapper.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Matches on the process name, so a component running in a separately named process
            // does not count.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    
    static float getCpuUsage() {
        try {
            // Samples the aggregate cpu line twice, 360 ms apart, and returns the busy share of
            // the elapsed time as a percentage.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The first line of /proc/stat starts with "cpu" and is followed by two spaces, so
            // splitting on runs of spaces leaves the first counter (user) at index 1 and idle at
            // index 4. Busy is the sum of the non-idle counters 1 to 8, user included.
            String[] toks = load.split(" +");
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                Thread.sleep(360);
            } catch (Exception e) {
            }
            // Rewinds the same open file to read the first line again after the pause.
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" +");
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            // If busy rises by 90 and idle by 270, the result is 90 / 360 * 100 = 25. If no time
            // elapsed, the division is 0/0 and yields NaN.
            return (cpu2 - cpu1) / (float) ((cpu2 + idle2) - (cpu1 + idle1)) * 100f;
        } catch (IOException ex) {
            ex.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached after any read or parse failure, so the caller gets 0 in that case.
        return 0.0f;
    }
    
    /**
     * Returns the active network from ConnectivityManager, or null when there is none; the context
     * must not be null.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
    
    /**
     * True only for an active, connected network of type Wi-Fi.
     */
    public static boolean isConnectedWifi() {
        Context context = PluginWrapper.getContext();
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI));

    }
    private static String getMobileNetworkType(Context context){
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected active network is classified; anything else returns "NA".
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Maps radio subtypes to generation labels, e.g. HSPA gives "3G" and EDGE gives
                // "2G". Subtypes not listed here fall to "NA".
                switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:       return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:        return "2G";
                case TelephonyManager.NETWORK_TYPE_EDGE:        return "2G";
                case TelephonyManager.NETWORK_TYPE_EHRPD:       return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:      return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:      return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:      return "3G";
                case TelephonyManager.NETWORK_TYPE_GPRS:        return "2G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:       return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPA:        return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPAP:       return "3G";
                case TelephonyManager.NETWORK_TYPE_HSUPA:       return "3G";
                case TelephonyManager.NETWORK_TYPE_IDEN:        return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:         return "LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:        return "3G";
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return "NA";
                }
            }
        }
        return "NA";
    }
    /**
     * Turns each query parameter into a JSON string entry, e.g. "?a=1&b=x%2520y" gives
     * {"a":"1","b":"x y"}. A repeated key keeps its first value. At API level 11 or lower the key
     * set is empty and an empty object is returned.
     */
    public static JSONObject getKeyValueFromUrl(String queryUrl) {
        JSONObject data = new JSONObject();
        Uri  uri = Uri.parse(queryUrl);
        for (String key : (android.os.Build.VERSION.SDK_INT>11?uri.getQueryParameterNames():new HashSet<String>())) {
            try {
                String value = uri.getQueryParameter(key);
                try {
                    // getQueryParameter already decodes once, so this second decode turns %25
                    // sequences into percent-decoded text and turns any '+' into a space. A value
                    // that is no longer valid encoding, such as "50%", is kept as decoded once.
                    value = URLDecoder.decode(value, "UTF-8");
                }catch(UnsupportedEncodingException | IllegalArgumentException ex){//Lets try WITHOUT UTF8... JUST TO BE SAFE
                }
                // JSONObject.put replaces earlier values, so each key holds a single string.
                data.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
    /**
     * Handles a deep-link intent once. It skips intents with no data, those marked
     * already_processed and those relaunched from recent history. String extras and query
     * parameters are URL-decoded into one JSON object; a query parameter overrides an extra of the
     * same key because it is put later. The referrer goes to attributionTrack, the JSON to
     * deepIntegratedMessageRecieved, and the intent is then marked.
     */
    public static void ParseIntent(Intent intent) {
        if(intent !=null && intent.getData() != null ) {
            boolean processed = intent.getBooleanExtra("already_processed", false);
            if (!processed && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

                JSONObject data = new JSONObject();
                for (String key : (intent.getExtras()!=null?intent.getExtras().keySet():new HashSet<String>())) {
                    // getString returns null for extras that are not strings, and the next step
                    // turns them into empty strings.
                    String value = intent.getExtras().getString(key);
                    try {
                        value  = value==null?"":value;
                        try{
                            value = URLDecoder.decode(value, "UTF-8");
                        }catch(UnsupportedEncodingException | IllegalArgumentException ex){
                            //Lets try WITHOUT UTF8... JUST TO BE SAFE
                            data.put(key, value);
                            // On a decode failure the raw extra value is stored unchanged.
                            ex.printStackTrace();
                        }
                        data.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                Uri uri = intent.getData();
                String attributionReferral = null;
                // Uses the same API-level guard as getKeyValueFromUrl, so older platforms
                // contribute only the extras.
                for (String key : (android.os.Build.VERSION.SDK_INT > 11 ? uri.getQueryParameterNames() : new HashSet<String>())) {
                    String value = "";
                    try {
                        try {
                            value = uri.getQueryParameter(key);
                            value = value == null ? "" : value;
                            value = URLDecoder.decode(value, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException ex){
                            // On a decode failure the value is kept as getQueryParameter returned
                            // it, already decoded once.
                            value = uri.getQueryParameter(key);
                            ex.printStackTrace();
                        }
                        if (key.equals(REFERRER_KEY)) {
                            attributionReferral = value;
                        }
                        data.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Only a non-blank referrer value is forwarded.
                trackAttributionReferral(attributionReferral);
                deepIntegratedMessageRecieved(data);
                // Marking the intent makes a later call with this same Intent object skip it.
                intent.putExtra("already_processed", true);
            }
        }
    }
  private static void trackAttributionReferral(String attributionReferral) {
    if(isStringNotNullOrEmpty(attributionReferral)){
        attributionTrack(attributionReferral);
    }
}
    public static native void deepIntegratedMessageRecieved(JSONObject params);
    public static native void attributionTrack(String attrRef);
	/**
	 * doInBackground performs the blocking lookup on a worker thread; onPostExecute then hands the
	 * id to native code on the main thread.
	 */
	static class AdvertisingId extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            // Only the first context is used; getAdvertisingId passes one.
            Context context = params[0];
            AdvertisingIdClient.Info idInfo = null;
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch(SecurityException e){
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            String advertId;
            // Any failure above leaves idInfo null, so an empty string is reported.
            if (idInfo != null)
                advertId = idInfo.getId();
            else
                advertId = "";
            return advertId;
        }

        @Override
        protected void onPostExecute(String advertId) {
            try {
                // If the native method is not linked, the error is swallowed and the id is
                // dropped.
                advertisingIdReceived(advertId);
            } catch(UnsatisfiedLinkError e){}
        }
    }
    /**
     * Native callbacks for the device id, the advertising id and the copied image path; calling
     * them needs the library that implements them to be loaded.
     */
    public static native void deviceIdCb(boolean isGranted, String deviceId);
    public static native void advertisingIdReceived(String id);
    public static native void externalStorageImageCb(boolean isGranted, String path);

    /**
     * Unregisters the receiver through the current context. Errors, such as a receiver that was
     * never registered because the context was null, are ignored.
     */
    @Override
    public void onDestroy() {
        try {
            if (receiver!=null){
                PluginWrapper.getContext().unregisterReceiver(receiver);
            }
        }catch (Exception e){}
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Returns false, so no activity result is consumed here.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        return false;
    }

    /**
     * Routes a permission answer to the matching exec method. Any other permission string,
     * including CAMERA, is ignored.
     */
    @Override
    public void isPermissionGranted(String permission, boolean isGranted) {
        if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            deviceIdExec(isGranted);
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationExec(isGranted);
        }else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            saveAndGetExternalImagePathExec(isGranted);
        }
    }
    
    /**
     * Hashes the input's bytes in the default charset with MD5 and returns 32 lowercase hex
     * characters, e.g. "abc" gives 900150983cd24fb0d6963f7d28e17f72. Returns null only when MD5 is
     * unavailable.
     */
    public static String calculateMD5Hash(String input){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            return hashToString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String hashToString(byte[] hash){
        StringBuilder sb = new StringBuilder();
        for (byte b : hash){
            // Masking to 0..255 keeps negative bytes from producing an "ffffff" prefix, and
            // padding gives two digits. E.g. byte 0x0a becomes "0a" and byte -1 becomes "ff".
            String hex = Integer.toHexString(0xff & b);
            while (hex.length() < 2)
                hex = "0"+hex;

            sb.append(hex);
        }
        return sb.toString();
    }

}
