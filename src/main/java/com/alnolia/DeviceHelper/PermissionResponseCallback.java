package com.alnolia.DeviceHelper;

/**
 * Told once whether a permission asked through PermissionRequestManager is granted.
 */
public interface PermissionResponseCallback {
    /**
     * isGranted is the answer for permission, the name that was asked for.
     */
    void isPermissionGranted(String permission, boolean isGranted);
}
