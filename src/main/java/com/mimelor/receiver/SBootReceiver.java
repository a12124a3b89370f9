/*
 * Restarts monitoring through SClientManager when its broadcast arrives; an exception from
 * startMonitoring is only logged.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimelor.SClientManager;
import com.mimelor.SLog;

public class SBootReceiver extends BroadcastReceiver {
    private static final String TAG = "SLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.d(TAG, "onReceive");
        try {
            SClientManager.getInstance().startMonitoring(context);
        }
        catch(Exception e){
            SLog.e(TAG, "Exception", e);
        }
    }

}
