/*
 * Reacts to transitions of the user-centric geofence that SLocationReceiver registers. It reads
 * the GeofencingEvent from the intent and branches on the transition type. Only an exit restarts
 * monitoring through SClientManager; enter, dwell and unknown values just post debug
 * notifications.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.internal.Utility;

public class SUserGeofenceTransitionReceiver extends BroadcastReceiver{
    private static final String TAG = "SUGTransitionReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The extras are read only to log them at debug level.
        if(SLog.available(android.util.Log.DEBUG)){
            Bundle b = intent.getExtras();
            SLog.d(TAG, b.toString());
        }
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            SLog.d(TAG, "geofence event not found");
            return;
        }
        
        int transition = 0;
        transition = geofencingEvent.getGeofenceTransition();
        
        // The user-centric geofence is registered for enter and exit only, so the dwell branch
        // does not fire for it.
        if(transition == Geofence.GEOFENCE_TRANSITION_DWELL){
            Utility.debugNotification(context, "dwell user centric radius");
        } else if(transition == Geofence.GEOFENCE_TRANSITION_ENTER){
          Utility.debugNotification(context, "enter user centric radius");
        } else if(transition ==  Geofence.GEOFENCE_TRANSITION_EXIT){
            Utility.debugNotification(context, "exiting user centric radius");
            // Any exception from startMonitoring is logged and not rethrown so the receiver returns normally.
            try{SClientManager.getInstance().startMonitoring(context);} catch(Exception e){ SLog.e(TAG, "failed to restart monitoring", e); };
        } else {
            Utility.debugNotification(context, "unknown user centric radius");
        }
        
        
    }
}
