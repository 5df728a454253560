/*
 * Robolectric tests that call DeviceHelper's static device queries and SoundUtil.vibrate against a
 * freshly set-up AppActivity. Each device fact is arranged through Robolectric shadows before the
 * helper is asked: permissions, telephony, secure settings, accounts, package features and
 * resolvers, and connectivity entries. Several tests change that arrangement step by step within
 * one method, so each assertion depends on the steps above it. The device-id test, for example,
 * removes each earlier source in turn to reach the next fallback. The network() helper builds
 * NetworkInfo objects in the shape the platform reports them, so the connectivity checks read
 * believable entries.
 */
package org.cocos2dx.cpp;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    /**
     * A new activity is built before every test and passed as the Context to the helper calls that
     * need one.
     */
    private AppActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the helpers see a
        // running activity as they would on a device.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Builds a network entry whose detailed and coarse states both follow connected and which is
     * always marked available. Its type name is then set by reflection: "WIFI" for TYPE_WIFI and
     * "MOBILE" for any other type.
     */
    private static NetworkInfo network(int type, int subtype, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, subtype,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The platform names each network by its type
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        return info;
    }

    /**
     * Walks the fallback chain in order. A readable telephony id wins first, then ANDROID_ID once
     * that id is blank, then a Google account once ANDROID_ID is empty too.
     */
    @Test
    public void deviceIdFallsBackFromTelephonyToAndroidIdToGoogleAccount() {
        // The permission is granted so the telephony step is reachable. The valid id set next is
        // expected to beat both later sources.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceHelper.getDeviceId(activity));

        // A whitespace-only id is expected to count as absent, so the result moves on to the
        // ANDROID_ID stored in secure settings.
        shadowOf(telephony).setDeviceId(" ");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals("a1b2c3d4", DeviceHelper.getDeviceId(activity));

        // An empty ANDROID_ID is passed over as well. Of the two accounts, only the one of type
        // com.google is expected back, even though it was added second.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.org", "com.example"));
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));
        assertEquals("player@gmail.com", DeviceHelper.getDeviceId(activity));
    }

    /**
     * ShadowBuild writes the Build fields that getDeviceModel and getDeviceOEM read.
     */
    @Test
    public void deviceAndAppFacts() {
        ShadowBuild.setModel("Pixel 7");
        ShadowBuild.setManufacturer("Google");
        assertEquals("Pixel 7", DeviceHelper.getDeviceModel());
        assertEquals("Google", DeviceHelper.getDeviceOEM());
        // The version name and code must match what the package manager reports for this build's
        // manifest. 35 is the SDK level the test run emulates.
        assertEquals("1.0", DeviceHelper.getAppVersionName(activity));
        assertEquals(1, DeviceHelper.getAppVersionCode(activity));
        assertEquals(35, DeviceHelper.getDeviceSupportedApiVersion());
        assertFalse(DeviceHelper.isADMSupported());
    }

    /**
     * hasRearCamera is expected to follow FEATURE_CAMERA alone. hasCamera is expected to be true
     * when either the rear or the front feature is present, so it turns false only once both are
     * off.
     */
    @Test
    public void cameraWhenEitherCameraIsThere() {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        assertFalse(DeviceHelper.hasRearCamera(activity));
        assertTrue(DeviceHelper.hasCamera(activity));

        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        assertFalse(DeviceHelper.hasCamera(activity));
    }

    @Test
    public void amazonDeviceWhenTheAmazonStoreTakesItsLinks() {
        assertFalse(DeviceHelper.isAmazonDevice(activity));

        // The resolve info needs an activityInfo with both a package and a class name, or it does
        // not describe a launchable activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.amazon.venezia";
        store.activityInfo.name = "com.amazon.venezia.Launcher";
        // The registered intent has to match the one the helper resolves, action and data alike,
        // for the lookup to find this entry.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=dummy")), store);
        assertTrue(DeviceHelper.isAmazonDevice(activity));
    }

    /**
     * Wi-Fi is connected and active while mobile is an EDGE entry that starts disconnected. So the
     * first checks expect availability and Wi-Fi, but no mobile connection.
     */
    @Test
    public void networkChecks() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, true);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, false));
        // The same object registered under TYPE_WIFI becomes the active network, so the
        // availability check and the Wi-Fi check see one consistent entry.
        connectivity.setActiveNetworkInfo(wifi);
        assertTrue(DeviceHelper.isNetworkAvailable(activity));
        assertTrue(DeviceHelper.hasWifiNetworkConnection(activity));
        assertFalse(DeviceHelper.hasMobileNetworkConnection(activity));

        // Replacing only the mobile entry with a connected one flips hasMobileNetworkConnection.
        // The active network stays Wi-Fi.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true));
        assertTrue(DeviceHelper.hasMobileNetworkConnection(activity));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // isSlowNetwork is expected to follow the telephony network type rather than the
        // connectivity entries: EDGE counts as slow, LTE does not.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(DeviceHelper.isSlowNetwork(activity));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(DeviceHelper.isSlowNetwork(activity));

        // With no active network, availability is expected false, even though the Wi-Fi entry
        // registered by type is still connected.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(DeviceHelper.isNetworkAvailable(activity));
    }

    /**
     * The network helpers do not guard against a null context, so each one fails with
     * NullPointerException instead of returning false.
     */
    @Test
    public void networkChecksThrowWithoutAContext() {
        assertThrows(NullPointerException.class, () -> DeviceHelper.isNetworkAvailable(null));
        assertThrows(NullPointerException.class, () -> DeviceHelper.isSlowNetwork(null));
        assertThrows(NullPointerException.class, () -> DeviceHelper.hasWifiNetworkConnection(null));
        assertThrows(NullPointerException.class, () -> DeviceHelper.hasMobileNetworkConnection(null));
    }

    /**
     * vibrate() takes no context, yet the app's vibrator service is expected to be vibrating for
     * 700 ms afterwards.
     */
    @Test
    public void vibratesFor700Milliseconds() {
        SoundUtil.vibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(700, shadowOf(vibrator).getMilliseconds());
    }
}
