/*
 * Drives PermissionRequestManager against the running AppActivity, playing the system's part. A
 * request opens a dialog, which the activity shadow records, and the test closes it by returning a
 * permission result. The tests check several things. Callbacks waiting on one permission share a
 * dialog, and later requests get the stored answer unless forced. A cancelled dialog lets the next
 * request ask again. Helper's device id and image copy wait for their permission before telling
 * the engine.
 */
package com.alnolia.DeviceHelper;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.engine.Engine;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests go to the running AppActivity; the tests answer them as the system does. Each test
 * asks for permissions of its own, as the manager keeps its answers for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestManagerTest {
    private AppActivity activity;
    /**
     * Each callback appends its name and answer here, in the order the answers arrive.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * The name lets the assertions tell which request got which answer.
     */
    private PermissionResponseCallback callback(final String name) {
        return (permission, isGranted) -> answers.add(name + " " + isGranted);
    }

    /**
     * The last permission dialog the activity opened, or null when none was opened.
     */
    private ShadowActivity.PermissionsRequest dialog() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** The system closes the dialog and hands its result back; a null result is a cancellation. */
    private void close(Intent result) {
        // The dialog is answered as an activity result for the intent the activity started, and
        // AppActivity hands that result on to the plugin listeners through PluginWrapper.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
    }

    private void answer(String permission, boolean granted) {
        // A grant also updates the app's permission state, so later checks of that state agree
        // with the dialog's answer.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        Intent result = new Intent();
        // The result carries the requested names and one result per name, in the extras the system
        // uses for a permission request.
        result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission});
        result.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        close(result);
    }

    @Test
    public void oneDialogAnswersEveryWaitingCallbackThenTheGrantStateAnswersUnlessForced() {
        PermissionRequestManager.requestPermission(CAMERA, callback("first"));
        ShadowActivity.PermissionsRequest dialog = dialog();
        // The first request for CAMERA opens one dialog asking for it alone.
        assertArrayEquals(new String[] {CAMERA}, dialog.requestedPermissions);
        // A second request while the dialog is open joins it: no new dialog opens and no answer
        // comes yet.
        PermissionRequestManager.requestPermission(CAMERA, callback("second"));
        assertSame(dialog, dialog());
        assertTrue(answers.isEmpty());

        // Closing the dialog answers both waiting callbacks, in the order they were made.
        answer(CAMERA, false);
        assertEquals("[first false, second false]", answers.toString());

        // After an answer, a new request gets the stored denial at once and opens no dialog.
        PermissionRequestManager.requestPermission(CAMERA, callback("third"));
        assertSame(dialog, dialog());
        assertEquals("third false", answers.get(2));

        // Passing true forces a fresh dialog even though an answer is stored, and the grant from
        // that dialog is reported.
        PermissionRequestManager.requestPermission(CAMERA, callback("forced"), true);
        assertNotSame(dialog, dialog());
        answer(CAMERA, true);
        assertEquals("[first false, second false, third false, forced true]", answers.toString());
    }

    @Test
    public void anInterruptedDialogAnswersNoAndTheNextRequestAsksAgain() {
        PermissionRequestManager.requestPermission(ACCESS_FINE_LOCATION, callback("first"));
        ShadowActivity.PermissionsRequest dialog = dialog();
        // A null result is a cancellation: the waiting callback gets false, but no answer is
        // stored.
        close(null);
        assertEquals("[first false]", answers.toString());

        // So the next request opens a new dialog instead of giving back the denial.
        PermissionRequestManager.requestPermission(ACCESS_FINE_LOCATION, callback("again"));
        assertNotSame(dialog, dialog());
        answer(ACCESS_FINE_LOCATION, true);
        assertEquals("[first false, again true]", answers.toString());
    }

    @Test
    public void grantedIsAnsweredAtOnceAndWithoutAnActivityTheAnswerIsNo() {
        // An already granted permission is answered true without any dialog.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        PermissionRequestManager.requestPermission(ACCESS_COARSE_LOCATION, callback("granted"));

        // With the application instead of an activity as the plugins' context, no dialog can be
        // shown, and the answer is false.
        PluginWrapper.init(activity.getApplication());
        PermissionRequestManager.requestPermission(GET_ACCOUNTS, callback("no activity"));

        assertNull(dialog());
        assertEquals("[granted true, no activity false]", answers.toString());
    }

    @Test
    public void deviceIdAsksForPhoneStateAndTheAnswerReachesTheEngine() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");

        // getDeviceId(true) asks for READ_PHONE_STATE and returns an empty string at once; the
        // engine is called only after the answer.
        assertEquals("", Helper.getDeviceId(true));
        assertArrayEquals(new String[] {READ_PHONE_STATE}, dialog().requestedPermissions);
        assertTrue(Engine.calls("deviceIdCb").isEmpty());
        answer(READ_PHONE_STATE, true);
        // Once the permission is granted, the engine gets true together with the telephony id.
        assertEquals("[true 356938035643809]", Engine.calls("deviceIdCb").toString());

        shadowOf(activity.getApplication()).denyPermissions(READ_PHONE_STATE);
        // After the permission is revoked, the call still returns empty, and the engine gets false
        // alone.
        assertEquals("", Helper.getDeviceId(true));
        assertEquals("[true 356938035643809, false]", Engine.calls("deviceIdCb").toString());
    }

    @Test
    public void imageIsCopiedToExternalStorageOnceWriteIsGranted() throws Exception {
        File image = new File(activity.getCacheDir(), "trophy.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        // The copy must match these bytes exactly.
        Files.write(image.toPath(), bytes);

        // The first call asks for WRITE_EXTERNAL_STORAGE before copying.
        Helper.saveAndGetExternalImagePath(image.getPath());
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, dialog().requestedPermissions);
        answer(WRITE_EXTERNAL_STORAGE, true);
        File copy = new File(Environment.getExternalStorageDirectory(), "trophy.png");
        // The copy keeps the file name and lands in the external storage root; the engine gets
        // true with its path.
        assertEquals("[true " + copy.getPath() + "]", Engine.calls("externalStorageImageCb").toString());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        Helper.saveAndGetExternalImagePath(new File(activity.getCacheDir(), "missing.png").getPath());
        // A missing source gives plain true, with no path after it.
        assertEquals("true", Engine.calls("externalStorageImageCb").get(1));

        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Helper.saveAndGetExternalImagePath(image.getPath());
        // With write access revoked, the engine gets false.
        assertEquals("false", Engine.calls("externalStorageImageCb").get(2));
    }
}
