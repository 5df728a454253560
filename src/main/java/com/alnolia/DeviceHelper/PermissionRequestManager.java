/*
 * Serialises Android runtime permission requests for a cocos2d-x plugin and passes each answer to
 * every callback waiting on that permission. requestPermission files the callback in
 * permissionListMap and answers at once in three cases: there is no context, an earlier dialog
 * result exists and forceFlag is false, or the permission is already granted. Otherwise it shows
 * the system dialog, but only if no earlier callback is still waiting. The static instance
 * registers with PluginWrapper, which delivers onRequestPermissionsResult, and that method answers
 * and clears the waiting callbacks.
 */
package com.alnolia.DeviceHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

public class PermissionRequestManager implements PluginListener {
    /**
     * Passed as the request code, but results are matched only by permission name, never by this
     * code.
     */
    private static final int REQUEST_PERMISSION = 0;
    /**
     * Created when the class loads; its constructor registers the listener that receives dialog
     * results.
     */
    private static PermissionRequestManager instance = new PermissionRequestManager();
    /**
     * Per permission, true when a callback was already waiting as a new one arrived, meaning a
     * dialog is still pending.
     */
    private static Map<String, Boolean> isPermissionRequestAlreadyMade;
    /**
     * Permissions that have had at least one dialog result; later unforced requests then skip the
     * dialog.
     */
    private static Map<String, Boolean> permissionAlreadyRequested = new HashMap<String, Boolean>();
    private static Map<String, List<PermissionResponseCallback>> permissionListMap;
    private static String TAG = "PermissionRequestManager";

    public PermissionRequestManager() {
        PluginWrapper.addListener(this);
    }

    public static void requestPermission(String permission, PermissionResponseCallback handler) {
        requestPermission(permission, handler, false);
    }
    /**
     * With forceFlag true, an earlier dialog result is ignored and the grant check and dialog run
     * again.
     */
    public static void requestPermission(String permission, PermissionResponseCallback handler, boolean forceFlag) {
        insertCallbackInMap(permission, handler);
        Context context = PluginWrapper.getContext();
        if(context == null) {
            executeCallback(permission, false);
            return;
        } else {
            if(permissionAlreadyRequested.get(permission) != null && permissionAlreadyRequested.get(permission) == true && !forceFlag) {
                executeCallback(permission, isPermissionAlreadyGranted(permission, context));
                return;
            } else if(isPermissionAlreadyGranted(permission, context)) {
                executeCallback(permission, true);
                return;
            } else if(!isPermissionRequestAlreadyMade.get(permission)) {
                if(context instanceof Activity) {
                    Activity activity = (Activity) context;
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, REQUEST_PERMISSION);
                } else {
                    executeCallback(permission, false);
                    return;
                }
            }
        }
    }

    /**
     * setPermissionRequestMade must run before the add so its pending check sees the list as it
     * was. The same callback object is listed at most once per permission.
     */
    private static void insertCallbackInMap(String permission, PermissionResponseCallback callback) {
        setPermissionRequestMade(permission);
        if(permissionListMap == null) {
            permissionListMap = new HashMap<String, List<PermissionResponseCallback>>();
        }
        if(permissionListMap.get(permission) == null) {
            List<PermissionResponseCallback> callbackList = new ArrayList<PermissionResponseCallback>();
            callbackList.add(callback);
            permissionListMap.put(permission, callbackList);
        } else {
            List<PermissionResponseCallback> callbackList = permissionListMap.get(permission);
            if(!callbackList.contains(callback)) {
                callbackList.add(callback);
                permissionListMap.put(permission, callbackList);
            }
        }
    }

    /**
     * Each waiting callback hears the answer once. The list is then removed, so later answers do
     * not reach it. If no list exists, nothing happens.
     */
    private static void executeCallback(String permission, boolean isGranted) {
        List<PermissionResponseCallback> callbackList = permissionListMap.get(permission);
        if(callbackList != null) {
            for(PermissionResponseCallback callback : callbackList) {
                callback.isPermissionGranted(permission, isGranted);
            }
            permissionListMap.remove(permission);
        }
    }

    private static void setPermissionRequestMade(String permission) {
        if(isPermissionRequestAlreadyMade == null) {
            isPermissionRequestAlreadyMade = new HashMap<String, Boolean>();
        }
        if(permissionListMap != null && permissionListMap.get(permission) != null && permissionListMap.get(permission).size() > 0) {
            isPermissionRequestAlreadyMade.put(permission, true);
        } else {
            isPermissionRequestAlreadyMade.put(permission, false);
        }
    }

    /**
     * Returns true without a runtime check when Helper.isTargetingMarshmallow() is false. If the
     * lookup of the own package throws, that shortcut is skipped and checkSelfPermission decides.
     */
    public static Boolean isPermissionAlreadyGranted(String permissionConst, Context context) {
        if(context == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(context.getPackageName(), 0);

            if(!Helper.isTargetingMarshmallow()) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, permissionConst);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false, so activity results are not handled here; the lifecycle hooks below are
     * empty.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted dialog returns empty arrays, which cancels the request: every waiting
        // callback is answered no, and the next request shows the dialog again.
        if(permissions.length == 0 && permissionListMap != null) {
            // Iterates over a copy because executeCallback removes entries from permissionListMap
            // during the loop.
            for(String permission : new ArrayList<String>(permissionListMap.keySet())) {
                executeCallback(permission, false);
            }
        }
        for(int idx = 0; idx < permissions.length; idx++) {
            // Pairs each name with the result at the same index, e.g. [CAMERA] with
            // [PERMISSION_DENIED] answers false.
            boolean isGranted = grantResults[idx] == PackageManager.PERMISSION_GRANTED;
            executeCallback(permissions[idx], isGranted);
            if(permissionAlreadyRequested != null) {
                permissionAlreadyRequested.put(permissions[idx], true);
            }
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
