/*
 * Collects device, network, app and installed-package details as strings. Much of the text goes
 * through normalize, so '|' becomes '-' and a missing value becomes empty. Most getters return a
 * value directly and turn failures into a default such as "", null or -1. The advertising ID and
 * location are instead delivered asynchronously to InstallReferrerNotifier.getInstance() through
 * advertisingIdCallback and locationCallback. As a PermissionResponseCallback, the shared helper_
 * instance lets a coarse-location answer from PermissionRequestManager rerun the location lookup.
 */
package com.alnolia.installreferernotifier;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.alnolia.DeviceHelper.PermissionRequestManager;
import com.alnolia.DeviceHelper.PermissionResponseCallback;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Helper implements PermissionResponseCallback{
    /**
     * Meta-data key read by getApplicationName, first as a string and then as a string resource
     * id.
     */
    private static final String APP_NAME_KEY = "com.alnolia.InstallReferrerNotifier.app_name";
    /**
     * Stateless instance handed to PermissionRequestManager so that permission answers come back
     * to isPermissionGranted.
     */
    private static final Helper helper_ = new Helper();

    /**
     * Fetches the advertising ID off the UI thread and reports it exactly once: onPostExecute
     * sends the ID, or onTimeout sends "" after 10 seconds.
     */
    static class AdvertisingId extends AsyncTask<Context, Void, String> {

        /**
         * 10000 ms, i.e. 10 seconds before onTimeout fires.
         */
        private final static int TIMEOUT_MILLIS = 10000;
        /**
         * Context passed to the callback; doInBackground replaces it with the context the task was
         * executed with.
         */
        private Context context_;
        private Handler handler_;

        /**
         * Creates a new instance of advertisement ID .
         *
         * @param context
         *            a valid {@link android.content.Context} Context.
         */
        public AdvertisingId(Context context) {
            this.context_ = context;
            // new Handler() binds to the calling thread's Looper, so the task must be built on a
            // thread that has one, and the timeout runs there.
            handler_ = new Handler();
        }

        @Override
        protected final void onPreExecute() {
            // Start a timeout runnable with 10 seconds timeout
            handler_.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            }, TIMEOUT_MILLIS);
        }

        /**
         * Cancelling makes AsyncTask skip onPostExecute, so the empty-string callback here is the
         * only report.
         */
        private void onTimeout() {
            cancel(true);
            InstallReferrerNotifier.getInstance().advertisingIdCallback(context_, "");
        }

        @SuppressWarnings("resource")
        @Override
        protected String doInBackground(Context... paramVarArgs) {
            AdvertisingIdClient.Info adInfo = null;
            // Uses the first execute argument; no argument or null leaves context null and skips
            // the lookup.
            Context context = paramVarArgs != null && paramVarArgs.length > 0 ? paramVarArgs[0] : null;
            if (context != null){
                try {
                    // Blocking call to Google Play services, which is why it runs in
                    // doInBackground; any exception below leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).

                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.

                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.

                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Encountered an unknown error while trying to fetch the advertising id

                    e.printStackTrace();
                }
            }
            // Empty string whenever the lookup failed or there was no context.
            String advertisingId = adInfo != null ? adInfo.getId() : "";
            context_ = context;
            // Removing every pending post on handler_ cancels the timeout, so only onPostExecute
            // reports.
            handler_.removeCallbacksAndMessages(null);
            return advertisingId;
        }

        @Override
        protected void onPostExecute(String advId) {
            // Runs on the UI thread
            InstallReferrerNotifier.getInstance().advertisingIdCallback(context_, advId);
        }
    }

    /**
     * This getter and the two below return the normalized Build field, or "" if reading it throws.
     */
    static String getDeviceModel() {
        try{
            return normalize(Build.MODEL);
        }catch (Exception e){
            return "";
        }
    }

    static String getDeviceOEM() {
        try {
            return normalize(Build.MANUFACTURER);
        } catch (Exception e) {
            return "";
        }
    }

    static String getDeviceOSVersion() {
        try {
            return normalize(Build.VERSION.RELEASE);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * The permissions that getAllowedPermissions checks and reports.
     */
    private static final String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static String getApplicationPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Returns "" when the context is null or READ_PHONE_STATE is not granted. Otherwise it tries
     * the telephony device ID, then ANDROID_ID, then the first Google account name. The result is
     * not normalized and is null when every source comes up empty.
     */
    static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        String deviceId = "";
        boolean isPermissionGranted =
                (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        if (isPermissionGranted) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (Exception ex) {
                // Null makes the ANDROID_ID fallback below run.
                deviceId = null;
            }

            // Whitespace-only values also count as empty and trigger the fallback.
            if (isStringNullOrEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                if (isStringNullOrEmpty(deviceId)) {
                    deviceId = getPrimaryAccount(context);
                }
            }
        }
        return deviceId;
    }

    /**
     * Always returns non-null: a null context or any lookup failure is caught and gives "".
     */
    static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {

        }
        return androidId != null ? androidId : "";
    }

    // JSON string listing which of permissionArray are granted

    public static String getAllowedPermissions() {
        // Output has the shape {"allowedPermissions":["android.permission.CAMERA"]}. Because the
        // array is only put after the loop, an exception in the loop, such as from a null plugin
        // context, returns "{}".
        JSONObject permissionObj = new JSONObject();
        JSONArray permissionsArray = new JSONArray();
        try {
            for (String permission: permissionArray) {
                if (PluginWrapper.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    permissionsArray.put(permission);
                }
            }
            permissionObj.put("allowedPermissions", permissionsArray);
        } catch (Exception ex) {
        }
        return permissionObj.toString();
    }

    /**
     * Builds {"apps":[{"package":"com.a","name":"A"}]} from a map such as {"com.a":"A"}. Entries
     * follow the map's iteration order.
     */
    public static String getApplicationsJson(Context context, Map<String, String> apps) {
        JSONObject applicationsObj = new JSONObject();

        JSONArray applicationsArray = new JSONArray();
        try {
            applicationsObj.put("apps", applicationsArray);
        } catch (JSONException e) {
        }
        for (final String packageName : apps.keySet()) {
            final JSONObject applicationObj = new JSONObject();
            try {
                applicationObj.put("package", packageName);
                applicationObj.put("name", apps.get(packageName));
                applicationsArray.put(applicationObj);
            } catch (final JSONException e) {

            }
        }
        return applicationsObj.toString();
    }

    public static String getAllInstalledApplicationsJson(Context context, boolean includeSystemApps) {
        return getApplicationsJson(context, getAllInstalledApplications(context, includeSystemApps));
    }

    /**
     * Maps each package name to its normalized label. System packages are skipped unless
     * includeSystemApps is true.
     */
    public static Map<String, String> getAllInstalledApplications(Context context, boolean includeSystemApps) {
        HashMap<String, String> packagesList = new HashMap<>();

        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : packages) {
            if (isSystemPackage(packageInfo) && !includeSystemApps) {
                continue;
            }
            packagesList.put(packageInfo.packageName, normalize(pm.getApplicationLabel(packageInfo.applicationInfo).toString()));
        }
        return packagesList;
    }

    public static Map<String, String> getAllUserInstalledApplications(Context context) {
        return getAllInstalledApplications(context, false);
    }

    public static String getAllUserInstalledApplicationsJson(Context context) {
        return getAllInstalledApplicationsJson(context, false);
    }

    /**
     * True when the FLAG_SYSTEM bit is set in the package's application flags.
     */
    public static boolean isSystemPackage(PackageInfo packageInfo) {
        return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Unlike most getters here, it throws on a null context instead of returning a default. It is
     * true only when an active network exists and reports connected.
     */
    static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Null and "" both give "". Otherwise each '|' becomes '-', e.g. "a|b" gives "a-b".
     */
    static String normalize(String str){
        if(str != null && !str.isEmpty()){
            return str.replace("|", "-");
        }
        return "";
    }

    /**
     * Any failure, including a missing telephony service, leaves "" as the result.
     */
    static String getOperator(Context context){
        if(context == null){
            return "";
        }
        String operatorName = "";
        try{
            TelephonyManager telephonyManager   = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getNetworkOperatorName();
        }catch (Exception e ){

        }

        return normalize(operatorName);
    }


    /**
     * Hashes publicKey followed by privateKey, so public "p" and private "k" hash the string "pk".
     */
    static String getSignature(String privateKey, String publicKey) {
        String strValue = publicKey + privateKey;
        return calculateMD5Hash(strValue);
    }

    /**
     * Whitespace-only strings count as empty, e.g. "  " gives true.
     */
    static boolean isStringNullOrEmpty(String s){
        return (s == null || s.length() < 1 || s.trim().length() < 1 );
    }

    /**
     * Returns 32 lowercase hex characters, or null if MD5 is unavailable. input.getBytes() uses
     * the platform default charset.
     */
    static String calculateMD5Hash(final String input) {
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits, e.g. 0x0A gives "a" and then "0a", so every byte takes two
                // characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;

    }

    /**
     * Tries the APP_NAME_KEY meta-data string, then that meta-data as a string resource id, then
     * the package label. A null context or failed lookup gives "" through normalize.
     */
    static String getApplicationName(Context context) {
        String appName = null;
        if (context == null) {
            return normalize(appName);
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo != null && applicationInfo.metaData != null) {
                appName = applicationInfo.metaData.getString(APP_NAME_KEY);
                if (isStringNullOrEmpty(appName)) {
                    try {
                        // Bundle.getInt returns 0 for a missing or non-int entry; looking up id 0
                        // throws and lands in the catch, which leaves appName null.
                        appName = context.getResources().getString(applicationInfo.metaData.getInt(APP_NAME_KEY));
                    } catch (Exception ex) {
                        appName = null;
                    }
                }
            }

            if (isStringNullOrEmpty(appName)) {
                appName = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0));
            }

        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return normalize(appName);
    }

    /**
     * Not normalized: returns null for a null context or a failed package lookup.
     */
    static String getAppVersionName(Context context) {
        String versionName = null;

        if (context == null) {
            return versionName;
        }

        try {
            versionName =context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0 ).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns -1 when the context is null or the package lookup fails.
     */
    static int getAppVersionCode(Context context) {
        int appVersionCode = -1;

        if (context != null) {
            try {
                appVersionCode =context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0 ).versionCode;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appVersionCode;
    }

    static final private int MARSHMALLOW_SDK_VERSION = 23;
    static boolean isTargetingMarshmallow(){
        return isTargetingMarshmallow(PluginWrapper.getContext());
    }
    /**
     * True only when both the app's target SDK and the device's SDK are at least 23; e.g. a target
     * of 22 on a device at 30 gives false.
     */
    static boolean isTargetingMarshmallow(Context context){
        int targetSdkVersion = getTargetSdkVersion(context);
        return ((targetSdkVersion >= MARSHMALLOW_SDK_VERSION &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) );
    }

    static int getTargetSdkVersion(Context context) {

        if (context != null) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).applicationInfo;
                return applicationInfo.targetSdkVersion;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Fallback when the context is null or the lookup fails; being below 23, it makes
        // isTargetingMarshmallow return false.
        return 11;
    }

    /**
     * "WIFI" when Wi-Fi is connected, otherwise the label from getMobileNetworkType. A null
     * context throws in getNetworkInfo.
     */
    static String getNetworkType(Context context){
        String network_type;
        if(isConnectedWifi(context)){
            network_type = "WIFI";
        }else{
            network_type = getMobileNetworkType(context);
        }
        return normalize(network_type);
    }
    public static void getLocation(){
        getLocation(PluginWrapper.getContext());
    }

    /**
     * Only checks coarse location permission and never asks for it; locationExec then reports
     * either a real fix or 0,0.
     */
    public static void getLocation(Context context){
        boolean isPermissionGranted = false;
        if (context != null) {
            isPermissionGranted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        locationExec(context, isPermissionGranted);
    }

    /**
     * Asks PermissionRequestManager for coarse location with helper_ as the callback. The answer
     * arrives in isPermissionGranted, which reruns locationExec.
     */
    private static void getLocationForced() {
       PermissionRequestManager.requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, helper_);
    }

    /**
     * Each call ends in exactly one locationCallback with latitude and longitude as strings,
     * formatted by "%s" as Double.toString, e.g. "0.0" and "0.0" when nothing is found.
     */
    private static void locationExec(Context context, boolean isPermissionGranted) {
        Location location = null;
        // Without permission the callback fires here once with 0,0 and the lookup is skipped.
        if (!isPermissionGranted) {
            location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
            InstallReferrerNotifier.getInstance().locationCallback(context, String.format("%s", location.getLatitude()), String.format("%s", location.getLongitude()));
            return;
        }

        try{
            LocationManager locationManager = null;
            if (context != null) {
                locationManager  = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setCostAllowed(false);

                // Passing false lets getBestProvider pick a provider that is currently disabled.
                String provider = locationManager.getBestProvider(criteria, false);
                if(!isStringNullOrEmpty(provider)){
                    // Returns only a cached fix and can return null; no fresh fix is requested.
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }catch (Exception e){
        }

        // A null context, missing provider, null fix or swallowed exception all end up here and
        // report 0,0.
        if( location == null){
            location = new Location("");
            location.setLatitude(0);
            location.setLongitude(0);
        }

        InstallReferrerNotifier.getInstance().locationCallback(context, String.format("%s", location.getLatitude()), String.format("%s", location.getLongitude()));
    }

    /**
     * The result is not returned; it reaches advertisingIdCallback later. AsyncTask.execute must
     * be called on the main thread.
     */
    static void getAdvertisingId(Context context) {
        AdvertisingId task = new AdvertisingId(context);
        task.execute(context);
    }

    private static boolean isConnectedWifi(Context context){
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo getNetworkInfo(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Maps the connection to "WIFI", "2G", "3G", "LTE" or "NA". For example, HSPAP gives "3G",
     * while a subtype not listed, a disconnected network or a non-mobile, non-Wi-Fi type gives
     * "NA".
     */
    private static String getMobileNetworkType(Context context){
        ConnectivityManager cm           = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo  = cm.getActiveNetworkInfo();
        if(currentNetworkInfo != null && currentNetworkInfo.isConnected()){
            if(currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return "WIFI";
            }else if(currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                switch (currentNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";


                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3G";

                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "3G";


                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "3G";

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    default:
                        return "NA";
                }
            }
        }
        return "NA";
    }

    /**
     * Name of the first account of type "com.google", or null when there is none.
     */
    private static String getPrimaryAccount(Context context){
        String accountId = null;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if(accounts != null && accounts.length > 0){
            accountId = accounts[0].name;
        }
        return accountId;
    }

    /**
     * Reacts only to coarse location answers; a false flag makes locationExec report 0,0.
     */
    @Override
    public void isPermissionGranted(String permission, boolean flag) {
        if(permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
           locationExec(PluginWrapper.getContext(), flag );
        }
    }
}
