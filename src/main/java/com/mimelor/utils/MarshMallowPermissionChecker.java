/*
 * Singleton that reports whether runtime permissions are already granted, without requesting any.
 */
package com.mimelor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Wrapper class to check whether permissions are granted
 */
public class MarshMallowPermissionChecker {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static MarshMallowPermissionChecker instance = new MarshMallowPermissionChecker();

    public static MarshMallowPermissionChecker getInstance() {
        return instance;
    }


    private MarshMallowPermissionChecker() {
    }

    public boolean checkPermissionForLocation(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when all six permissions are granted, and && stops at the first one that is
     * missing. Manifest and android.Manifest are the same class here.
     */
    public boolean checkPermissionForAll(Activity activity) {
        return checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) &&
                checkSelfPermission(activity, Manifest.permission.CALL_PHONE) &&
                checkSelfPermission(activity, android.Manifest.permission.CAMERA);
    }

    private boolean checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


}
