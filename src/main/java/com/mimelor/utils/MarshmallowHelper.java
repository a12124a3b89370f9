/*
 * Asks for runtime permissions on behalf of an Activity. Each handle method does nothing when the
 * permissions are already granted, and shows a toast when Android reports that a rationale should
 * be shown. Otherwise it calls requestPermissions with a request code from Config. The user's
 * answer arrives later in the Activity's onRequestPermissionsResult under that code.
 */
package com.mimelor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.mimelor.constants.Config;
import com.mimelor.supermalkarawaci.R;

public class MarshmallowHelper
{

    /**
     * Created eagerly when the class loads; it holds no state, so one instance serves every
     * Activity.
     */
    private static MarshmallowHelper instance = new MarshmallowHelper();

    public static MarshmallowHelper getInstance()
    {
        return instance;
    }


    public void handleLocationPermission(Activity context)
    {
        // The rationale check only chooses between a toast and a request. After a toast no request
        // is made, so the permission stays missing until a later call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                ToastHelper.getInstance().show(context, context.getString(R.string.location_permission_request_failed));
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Config.REQUEST_LOCATION_PERMISSION);
            }
        }
    }


    public void handleReadWritePermission(Activity context)
    {
        // The two storage permissions are handled as a pair: one missing permission, or a
        // rationale flag on either, is enough, and both are requested together.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat
                    .shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ToastHelper.getInstance().show(context, context.getString(R.string.read_write_storage_permission_failed));
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, Config.REQUEST_READ_WRITE_STORAGE_PERMISSION);
            }
        }
    }


    public void handleAllPermission(Activity context)
    {
        // Each check here is true when that permission is missing, so the block runs if any one of
        // the six is not yet granted.
        if (checkSelfPermission(context, Manifest.permission.CAMERA) || checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ||
                checkSelfPermission(context, Manifest.permission.CALL_PHONE) || checkSelfPermission(context, Manifest.permission
                .ACCESS_FINE_LOCATION) || checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) || checkSelfPermission
                (context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale
                    (context, Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(context, Manifest.permission
                    .CALL_PHONE) || shouldShowRequestPermissionRationale(context, Manifest.permission
                    .WRITE_CALENDAR) || shouldShowRequestPermissionRationale(context, Manifest.permission
                    .ACCESS_FINE_LOCATION) || shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA))
            {
                // A rationale flag on any of the six shows only this toast and requests none of
                // them. Otherwise all six are requested together, including ones already granted.
                ToastHelper.getInstance().show(context, context.getString(R.string.permission_all_failed));
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission
                        .CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
                        .READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.REQUEST_ALL_PERMISSION);
            }
        }
    }

    /**
     * Inverted sense: returns true when the permission is not granted.
     */
    private boolean checkSelfPermission(Activity activity, String permission)
    {
        return ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
