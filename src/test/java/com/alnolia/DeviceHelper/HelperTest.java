/*
 * Robolectric tests of Helper's static queries once AppActivity has started: device and app facts,
 * permissions, network type, advertising id, location, currency and number formats, hashing, CPU
 * usage, foreground state and bundle logging. Each test shapes the shadowed system services, calls
 * Helper, and checks either the returned value or the strings the engine received, read through
 * Engine.calls. The setup runs AsyncTask work on the calling thread. It also sets the network
 * country before the activity starts.
 */
package com.alnolia.DeviceHelper;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.engine.Engine;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper after AppActivity has started, on a phone whose network is in India.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private AppActivity activity;
    private TelephonyManager telephony;

    @Before
    public void start() {
        // Runs AsyncTask bodies inline on the calling thread, so background work Helper starts has
        // finished before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Read once, when Helper starts with the first activity
        shadowOf(telephony).setNetworkCountryIso("in");
        // setup() runs create, start and resume, so AppActivity.onCreate has given the plugins
        // this activity as their context before any test runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Grants the permissions to the whole app, so any later check through a context of it reports
     * them as granted.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Takes the newest entry of a call list; it throws when the engine received no call under that
     * name.
     */
    private static String last(List<String> calls) {
        return calls.get(calls.size() - 1);
    }

    /**
     * Builds a connected, available network of the given type and mobile subtype, to be set as the
     * active network on the connectivity shadow.
     */
    private static NetworkInfo connected(int type, int subtype) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void keyValueFromUrlDecodesEachParameter() throws Exception {
        // Each value is decoded twice. Big%2520Win becomes Big%20Win and then Big Win. New%2BDelhi
        // becomes New+Delhi and then New Delhi, because a plus decodes to a space.
        JSONObject data = Helper.getKeyValueFromUrl("https://game.example/open?name=Big%2520Win&city=New%2BDelhi");
        assertEquals(2, data.length());
        assertEquals("Big Win", data.getString("name"));
        assertEquals("New Delhi", data.getString("city"));

        // 50%25 ends as 50% after the first decode; the leftover % is no valid escape, and the
        // value is kept rather than rejected.
        assertEquals("50%", Helper.getKeyValueFromUrl("https://game.example/open?off=50%25").getString("off"));
    }

    @Test
    public void deviceIdComesFromTelephonyElseAndroidId() {
        // With READ_PHONE_STATE already granted, the telephony id is returned and is also sent to
        // deviceIdCb, prefixed by true.
        grant(READ_PHONE_STATE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", Helper.getDeviceId(false));
        assertEquals("true 356938035643809", last(Engine.calls("deviceIdCb")));

        // With no telephony id, the result falls back to ANDROID_ID from secure settings, and
        // getAndroidId reads that same value.
        shadowOf(telephony).setDeviceId(null);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", Helper.getDeviceId(false));
        assertEquals("true a1b2c3d4", last(Engine.calls("deviceIdCb")));
        assertEquals("a1b2c3d4", Helper.getAndroidId());
    }

    @Test
    public void deviceAndAppFacts() {
        // Build values are set just before the getters run, while the country still reads in, the
        // value set before Helper started.
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setVersionRelease("15");
        shadowOf(telephony).setNetworkOperatorName("Jio");
        // The installer is recorded for this app's own package, the one getInstallerStoreName
        // looks up.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");

        assertEquals("Pixel 7", Helper.getDeviceModel());
        assertEquals("Google", Helper.getDeviceOEM());
        assertEquals("15", Helper.getDeviceOSVersion());
        assertEquals("in", Helper.getCountry());
        assertEquals("Jio", Helper.getOperator());
        assertEquals("com.android.vending", Helper.getInstallerStoreName());
        assertEquals("1.0", Helper.getAppVersionName());
        assertEquals("com.alnolia.snl2", Helper.getApplicationPackageName(activity));
        assertTrue(Helper.isTargetingMarshmallow());
    }

    @Test
    public void countryComesFromTheLocaleOnlyWithoutTelephony() {
        // Once the telephony service is removed, only the locale is left, and the default test
        // locale gives US.
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.removeSystemService(Context.TELEPHONY_SERVICE);
        assertEquals("US", Helper.getCountry());
    }

    @Test
    public void applicationNameFromMetaDataStringElseStringResourceElseLabel() {
        // The meta-data key that getApplicationName reads before it falls back to the app label.
        String key = "com.alnolia.InstallReferrerNotifier.app_name";
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // With nothing under the key, the app label is returned.
        assertEquals("SNL2", Helper.getApplicationName());

        // An int under the key is taken as a string resource id, so the name becomes that
        // resource's text.
        metaData.putInt(key, com.alnolia.snl2.R.string.push_sender_id);
        assertEquals("100000000001", Helper.getApplicationName());

        // A string under the same key replaces the int and is returned as it is, with no resource
        // lookup.
        metaData.putString(key, "Snakes and Ladders");
        assertEquals("Snakes and Ladders", Helper.getApplicationName());
    }

    @Test
    public void installedAppsWithAndWithoutSystemApps() {
        // A flags value of 0 marks a user app and FLAG_SYSTEM marks a system app; the labels come
        // from nonLocalizedLabel.
        install("com.example.game", 0, "Game");
        install("com.example.settings", ApplicationInfo.FLAG_SYSTEM, "Settings");

        // Passing true includes system apps; the map goes from package name to label.
        Map<String, String> all = Helper.getAllInstalledApplications(activity, true);
        assertEquals("Game", all.get("com.example.game"));
        assertEquals("Settings", all.get("com.example.settings"));

        // The user-only map drops any package flagged FLAG_SYSTEM.
        Map<String, String> user = Helper.getAllUserInstalledApplications(activity);
        assertEquals("Game", user.get("com.example.game"));
        assertFalse(user.containsKey("com.example.settings"));
    }

    /**
     * Registers a minimal package with the package manager shadow, with only its name, flags and
     * label set.
     */
    private void install(String packageName, int flags, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void allowedPermissionsJoinedByCommasOrEmpty() {
        // With nothing granted, the result is the empty string.
        assertEquals("", Helper.getAllowedPermissions());
        grant(CAMERA, READ_PHONE_STATE);
        // The expected order differs from the order of the grants, so the order comes from Helper
        // and not from when each permission was granted.
        assertEquals(READ_PHONE_STATE + "," + CAMERA, Helper.getAllowedPermissions());
    }

    @Test
    public void networkTypeOfWifiMobileSubtypesAndNone() {
        // The permission is granted first; without it, even a connected network counts as
        // unavailable, as the next test shows.
        grant(ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(Helper.isNetworkAvailable());
        assertTrue(Helper.isConnectedWifi());
        assertEquals("WIFI", Helper.getNetworkType());

        // Subtypes map to labels: EDGE to 2G, UMTS to 3G, LTE to LTE, and NR gets NA, the same
        // label as having no network.
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        String[] names = {"2G", "3G", "LTE", "NA"};
        for (int i = 0; i < subtypes.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, subtypes[i]));
            assertFalse(Helper.isConnectedWifi());
            assertEquals(names[i], Helper.getNetworkType());
        }

        // With no active network, the network is unavailable and its type is NA.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Helper.isNetworkAvailable());
        assertEquals("NA", Helper.getNetworkType());
    }

    @Test
    public void networkIsUnavailableWithoutNetworkStatePermission() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network still counts as unavailable while ACCESS_NETWORK_STATE is not
        // granted.
        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, 0));
        assertFalse(Helper.isNetworkAvailable());
    }

    @Test
    public void advertisingIdWithPlayServicesElseEmpty() throws Exception {
        // The id is delivered through the main looper, so the looper is idled before the engine's
        // calls are read.
        Helper.getAdvertisingId();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the Play services package installed, the engine receives an empty id.
        assertEquals("", last(Engine.calls("advertisingIdReceived")));

        // Installing a package under the Play services name is enough for Helper to fetch an id.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        Helper.getAdvertisingId();
        shadowOf(Looper.getMainLooper()).idle();
        // The same client call gives the expected id, which must be non-empty and must match what
        // the engine received.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertFalse(id.isEmpty());
        assertEquals(id, last(Engine.calls("advertisingIdReceived")));
    }

    @Test
    public void locationWhenGrantedElseZeroOnce() {
        // Without a location permission, the engine gets false with both coordinates at 0.0, and
        // only once.
        Helper.getLocation();
        assertEquals("[false 0.0 0.0]", Engine.calls("onLocationUpdate").toString());

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.2);
        // The location is set for every provider, so the test does not depend on which provider
        // Helper asks.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, fix);
        }
        // Coarse location is enough for the location to be reported as true with its coordinates.
        grant(ACCESS_COARSE_LOCATION);
        Helper.getLocation();
        assertEquals("true 28.61 77.2", last(Engine.calls("onLocationUpdate")));
    }

    @Test
    public void numbersInShortUseCroresAndLakhsForTheRupee() {
        // With the network country in, the currency is the rupee, and short numbers use crores of
        // 10,000,000 and lakhs of 100,000.
        assertEquals(Helper.RUPEE_SYMBOL, Helper.getCurrencySymbol());
        assertEquals("INR", Helper.getCurrencyCode());
        // 12,345,678 / 10,000,000 = 1.2345678, shown to two decimals as 1.23Cr.
        assertEquals("1.23Cr", Helper.getNumberInShort("12345678"));
        // Exactly 10,000,000 gives 100L and not 1Cr, so crores are used only above that value.
        assertEquals("100L", Helper.getNumberInShort("10000000"));
        // 350,000 / 100,000 = 3.5, shown as 3.5L with no trailing zero.
        assertEquals("3.5L", Helper.getNumberInShort("350000"));
        // Below a lakh, the number is only grouped with commas.
        assertEquals("99,999", Helper.getNumberInShort("99999"));
    }

    @Test
    public void numberInFormatRoundsHalfEvenAndGivesMinusOneForText() {
        // 1234567.6 rounds to 1,234,568, with commas grouping each three digits.
        assertEquals("1,234,568", Helper.getNumberInFormat("1234567.6"));
        // With half-even rounding, 2.5 goes down to 2 and 3.5 goes up to 4, each to its even
        // neighbor.
        assertEquals("2", Helper.getNumberInFormat("2.5"));
        assertEquals("4", Helper.getNumberInFormat("3.5"));
        // Text that is not a number gives -1 as a string.
        assertEquals("-1", Helper.getNumberInFormat("many"));
    }

    @Test
    public void md5IsZeroPaddedHex() {
        // Both inputs must give the full 32 lowercase hex digits, with each byte written as two
        // digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Helper.calculateMD5Hash(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Helper.calculateMD5Hash("hello"));
    }

    @Test
    public void cpuUsageCountsUserTimeOfABusyMachine() throws InterruptedException {
        // One spinning thread per processor keeps the whole machine busy, so the measured usage
        // must be above zero.
        AtomicBoolean spinning = new AtomicBoolean(true);
        List<Thread> spinners = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Thread spinner = new Thread(() -> {
                while (spinning.get()) {
                }
            });
            spinner.start();
            spinners.add(spinner);
        }
        try {
            float usage = Helper.getCpuUsage();
            // The usage must lie in (0, 100]; the message shows the value when it does not.
            assertTrue(String.valueOf(usage), usage > 0f && usage <= 100f);
        } finally {
            spinning.set(false);
            for (Thread spinner : spinners) {
                spinner.join();
            }
        }
    }

    @Test
    public void appIsOnForegroundOnlyInFront() {
        // Right after setup the activity is resumed, so the app counts as being in the foreground.
        assertTrue(Helper.isAppOnForeground());

        // A process entry for this package with IMPORTANCE_CACHED makes the app count as not in
        // the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertFalse(Helper.isAppOnForeground());
    }

    @Test
    public void bundleValuesAreLoggedNestedBundlesToo() {
        Bundle inner = new Bundle();
        inner.putInt("level", 7);
        Bundle bundle = new Bundle();
        bundle.putString("screen", "shop");
        // A nested bundle is logged under its key marked (Bundle), followed by its own entries.
        bundle.putBundle("extra", inner);

        Helper.printBundleValues(bundle);
        // Entries are logged under the tag BundleDump in the form key => value(class).
        String log = ShadowLog.getLogsForTag("BundleDump").toString();
        assertTrue(log, log.contains("screen => shop(class java.lang.String)"));
        assertTrue(log, log.contains("extra(Bundle)"));
        assertTrue(log, log.contains("level => 7(class java.lang.Integer)"));
    }
}
