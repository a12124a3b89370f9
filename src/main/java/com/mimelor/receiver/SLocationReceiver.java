/*
 * Handles location broadcasts and turns them into geofence registrations. onReceive drops fixes
 * coarser than 150 m, stores the context and the fix in fields, and connects a GoogleApiClient.
 * When the client connects, onConnected calls stopMonitering and loads the stored locations. It
 * registers geofences for those locations, routed to SLocationGeofenceTransitionReceiver. When the
 * list reaches the geofence cap, it also adds a user-centric geofence around the current fix,
 * routed to SUserGeofenceTransitionReceiver. It then removes location updates aimed at this
 * receiver and disconnects, while onResult only logs each asynchronous add.
 */
package com.mimelor.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.internal.Utility;
import com.mimelor.model.SGeoLocation;
import com.mimelor.model.SLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own connection listener and result callback, so mContext and mLoction must be
 * set in onReceive before onConnected reads them.
 */
public class SLocationReceiver extends BroadcastReceiver implements GoogleApiClient.OnConnectionFailedListener,
GoogleApiClient.ConnectionCallbacks, ResultCallback<Status>{

    private static final String TAG = "SLocationReceiver";
    /**
     * The client is built lazily, once per receiver instance; both add methods return false while
     * it is still null.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Fallback radius in meters for the user-centric geofence, used when the nearest stored
     * location has no positive region radius.
     */
    public static final Float USER_GEOFENCE_RADIUS = 700f;
    /**
     * Holds the fix from the broadcast; when the broadcast carried none, onConnected fills it from
     * the fused last known location.
     */
    private Location mLoction;
    /**
     * Location.getAccuracy is a radius in meters, so a larger value is a worse fix, and both
     * onReceive and onConnected reject anything above this bound.
     */
    public static final Float MIN_REQUIRED_LOCATION_ACCURACY = 150f;
    
    /**
     * Milliseconds passed to setNotificationResponsiveness for every geofence that
     * SGeofence.toGeofence builds.
     */
    final int GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC = 0 * 1000;    // 0 sec
    
    static final Integer LOCATION_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE = 1000;
    /**
     * This value is also used as the request id of the user-centric geofence in addGeofenceAround.
     */
    static final Integer USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE = 12345;
    
    /**
     * Set in onReceive and read later by the connection callback and the add methods.
     */
    private Context mContext;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            SLog.d(TAG, "onReceive");
            Utility.debugNotification(context, "loc received");
            mContext = context;
            
            // A missing extra leaves mLoction null, and onConnected then falls back to the last
            // known location.
            mLoction = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            
            // A null fix still goes on to connect; only a known fix worse than the bound is
            // dropped, for example an accuracy of 200 against 150.
            if(mLoction != null && mLoction.getAccuracy() > MIN_REQUIRED_LOCATION_ACCURACY){
                SLog.d(TAG, "accuracy is grater then 150 meters so ignoring this location update");
            } else {
                requestConnection(mContext);
            }
        } catch (Exception e) {
            SLog.e(TAG, "Exception", e);
            Utility.debugNotification(mContext, "exception locationreceiver onreceive");
        }
    }

    /**
     * Reaches onConnected either directly, when the client is already connected, or later through
     * the connect callback. While a connect is already in progress it does nothing, because that
     * pending callback will arrive.
     */
    private void requestConnection(Context c){
        GoogleApiClient googleApiClient = getGoogleApiClient(c);
        // If already connected, go on directly. If not... we are not connected but we want to be. So connect!
        if (googleApiClient.isConnected())
        {
            onConnected(null); // We're already connected. Tell the listener.
        }
        else if (!googleApiClient.isConnecting())
        {
            googleApiClient.connect(); // If disconnected, then try to connect. Else, ignore.
        }
    }
    
    private GoogleApiClient getGoogleApiClient(Context c){
        if(mGoogleApiClient == null){
            mGoogleApiClient = new GoogleApiClient.Builder(c)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        
        return mGoogleApiClient;
    }
    
    /**
     * Request code 0 aimed at this receiver; onConnected passes it to removeLocationUpdates, which
     * only removes updates registered with an equal PendingIntent.
     */
    private PendingIntent getPandingIntentLocationReceiver(Context c){
        Intent intent = new Intent(c, SLocationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    
    private PendingIntent getPandingIntentGeofenceTranisitionReceiver(Context c){
        Intent intent = new Intent(c, SLocationGeofenceTransitionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c,
            LOCATION_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    
    private PendingIntent getPandingIntentUserGeofenceTranisitionReceiver(Context c){
        Intent intent = new Intent(c, SUserGeofenceTransitionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c,
            USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    
    /**
     * Builds one geofence per stored location, up to getMaxNoOfGeofences, and sends them all in a
     * single request routed to SLocationGeofenceTransitionReceiver. It returns false only when the
     * client, the list or the context is null. Otherwise it returns true even if registration
     * throws, and the real outcome arrives in onResult.
     */
    private boolean addGeofencesAround(ArrayList<SLocation> locations) {

        if(mGoogleApiClient == null || locations == null || mContext == null){
            return false;
        }
        
        ArrayList<Geofence> geofences = new ArrayList<Geofence>(locations.size());
        SLocation location;

        // The cap is read again on every pass, so with 30 locations and a cap of 20, indices 0 to
        // 19 are used.
        for(int i=0; i< locations.size() && i< SClientManager.getInstance().getMaxNoOfGeofences(mContext); i++){
            location = locations.get(i);
            // A failure for one location is logged and skipped, so the remaining locations are
            // still added.
            try {

                if(SLog.available(android.util.Log.DEBUG)){
                    SLog.d(TAG, ((i+1) + " geofence: " + location.getName()));
                    Utility.debugNotification(mContext, ((i+1) + " geofence: " + location.getName()));
                }
                
                SGeoLocation gloc = location.getCoordinates();
                // The location id, as a string, becomes the geofence request id that transitions
                // later report.
                SGeofence sGeofence = new SGeofence(gloc, Integer.toString(location.getId()));

                geofences.add(sGeofence.toGeofence());
            } catch (Exception e) {
                SLog.e(TAG, "Add Geofences AroundException", e);
                Utility.debugNotification(mContext, "exception addgeofencearound location");
            }
        }
 
        com.google.android.gms.common.api.PendingResult<Status> result;
        try {
            // The add is asynchronous; registering this class as the result callback sends the
            // Status to onResult.
            result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, createGeofenceRequest(geofences),
                    getPandingIntentGeofenceTranisitionReceiver(mContext));
            result.setResultCallback(this);
            Utility.debugNotification(mContext, "adding geofences, count = " + geofences.size());
        } catch (Exception e) {
            SLog.e(TAG, "Add Geofences AroundException", e);
            Utility.debugNotification(mContext, "exception addgeofencearound location");
        }
        return true;
    }
    
    
    
    /**
     * Adds one enter/exit geofence around the given point. Because it always reuses the same
     * request id, adding it again replaces the earlier user-centric geofence. A null or -1
     * latitude, longitude or radius returns false without adding anything.
     */
    private boolean addGeofenceAround(Double latitude, Double longitude, Float radius) {
        try {
            if(latitude != null && longitude != null && SLog.available(android.util.Log.DEBUG)){
                SLog.d(TAG, ("adding geo fence around user location lat = " + latitude.toString() + " long = " + longitude.toString()));
            }
            
            if(mGoogleApiClient == null || mContext == null || latitude == null || longitude == null || latitude == -1 || longitude == -1 || radius == null || radius == -1){
                return false;
            }
            
            // An expiration of -1 equals Geofence.NEVER_EXPIRE. No dwell flag is set, so this
            // constructor's zero loitering delay has no effect.
            SGeofence sGeofence = new SGeofence(Integer.toString(USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE), latitude, longitude, radius, -1, 
                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            
            
            com.google.android.gms.common.api.PendingResult<Status> result;
            result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, createGeofenceRequest(sGeofence.toGeofence()),
                getPandingIntentUserGeofenceTranisitionReceiver(mContext));
            result.setResultCallback(this);
            Utility.debugNotification(mContext, "geofence added arnd current loc");
            Utility.debugNotification(mContext, latitude + "," + longitude + " : r = " + radius );
        } catch (Exception e) {
            SLog.e(TAG, "AddGeofence Around Exception", e);
            Utility.debugNotification(mContext, "exception addGeoFenceAround lat/long");
        }
        return true;
    }
    
    

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Runs after connect, or directly from requestConnection. With no fix, or one worse than 150
     * m, it disconnects and registers nothing.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        SLog.d(TAG, "onConnected");
        
        if(mLoction == null){
            mLoction = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        
        if(mLoction == null || mLoction.getAccuracy() > MIN_REQUIRED_LOCATION_ACCURACY){
            mGoogleApiClient.disconnect();
            return;
        }
        
        // stopMonitering is called before any new geofence is added.
        SClientManager.getInstance().stopMonitering(mContext);
        
        try{
            ArrayList<SLocation> locations = SClientManager.getInstance().getAllLocations(mContext);
            
            // The user-centric geofence is added only when the list is at least the cap, for
            // example 25 locations against a cap of 20. With fewer locations every one fits under
            // the cap, so only the location geofences are added.
            if(locations != null && locations.size() >= SClientManager.getInstance().getMaxNoOfGeofences(mContext)){
                // When sorting reports success, the first element is taken as the nearest;
                // otherwise getNearestLocation asks SClientManager.
                boolean sorted = Utility.sortLocationsByDistance(mContext, locations);

                SLocation nearestLocation;
                
                if(sorted && locations.size() > 0){
                    nearestLocation = locations.get(0);
                } else {
                    nearestLocation = getNearestLocation();
                }
                
                // For example, a nearest location with region radius 300 gives a 300 m user
                // geofence, while a null or 0 radius gives 700 m.
                if(nearestLocation != null && nearestLocation.getCoordinates() != null 
                    && nearestLocation.getCoordinates().getRegionRadius() != null
                    && nearestLocation.getCoordinates().getRegionRadius() > 0){
                    
                    addGeofenceAround(mLoction.getLatitude(), mLoction.getLongitude(), nearestLocation.getCoordinates().getRegionRadius());
                } else {
                    addGeofenceAround(mLoction.getLatitude(), mLoction.getLongitude(), USER_GEOFENCE_RADIUS);
                }
                
                addGeofencesAround(locations);
            } else {
                addGeofencesAround(locations);
            }
            
            // Both adds have only been issued at this point; updates to this receiver are then
            // removed and the client is disconnected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPandingIntentLocationReceiver(mContext));
            mGoogleApiClient.disconnect();
        } catch(Exception e){
            SLog.e(TAG, "OnConnected Exception", e);
            Utility.debugNotification(mContext, "exception onConnected");
        }
        

        
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    /**
     * Receives the Status from both kinds of addGeofences calls and only logs it.
     */
    @Override
    public void onResult(Status result) {

        if (result.isSuccess()) {
            SLog.d(TAG, "addGeofence success");
        } else {
            SLog.d(TAG, "addGeofence failed");
        }
    }
    
    /**
     * The three initial-trigger flags ask for an alert at registration when the device already
     * matches that state, so a device already inside a fence gets an enter alert straight away.
     */
    static GeofencingRequest createGeofenceRequest(List<Geofence> geofences) {
        
        GeofencingRequest geofenceRequest = new GeofencingRequest.Builder()
            .addGeofences(geofences)
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL |
                GeofencingRequest.INITIAL_TRIGGER_EXIT)
            .build();

        return geofenceRequest;
    }
    
    /**
     * Wraps a single geofence; a null geofence gives a null request rather than an empty one.
     */
    static GeofencingRequest createGeofenceRequest(Geofence geofence) {
        if(geofence == null){
            return null;
        }
        
        ArrayList<Geofence> geofences = new ArrayList<Geofence>(1);
        geofences.add(geofence);
        return createGeofenceRequest(geofences);
    }
    
    
    /**
     * Inner (non-static) class, so toGeofence can read the outer instance field
     * GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC. The SGeoLocation constructor adds dwell and never
     * expires, while the coordinate constructor takes its transitions and expiration from the
     * caller.
     */
    public class SGeofence {
        private final String mId;
        private final double mLatitude;
        private final double mLongitude;
        private final float mRadius;
        private final long mExpirationDuration;
        private final int mTransitionType;
        private final int mLoiteringDelay;

        public SGeofence(String geofenceId, double latitude, double longitude, float radius,
                long expiration, int transition) {
            mId = geofenceId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mExpirationDuration = expiration;
            mTransitionType = transition;
            mLoiteringDelay = 0;
        }
        
        /**
         * The radius comes from getLocationRadius, whereas onConnected reads getRegionRadius for
         * the user-centric geofence.
         */
        public SGeofence(SGeoLocation geolocation, String geofenceId) {
            mId = geofenceId;
            mLatitude = geolocation.getLatitude();
            mLongitude = geolocation.getLongitude();
            mRadius = geolocation.getLocationRadius();
            mExpirationDuration = -1;
            mTransitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
            
            //one hour loitering delay
            mLoiteringDelay = 1*60*60*1000;
        }

        public String getId() {
            return mId;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public float getRadius() {
            return mRadius;
        }

        public long getExpirationDuration() {
            return mExpirationDuration;
        }

        public int getTransitionType() {
            return mTransitionType;
        }
        
        /**
         * Creates a Location Services Geofence object from this
         * SGeofence.
         *
         * @return A Geofence object
         */
        public Geofence toGeofence() {
            // Build a new Geofence object.
            return new Geofence.Builder()
                    .setRequestId(getId())
                    .setTransitionTypes(mTransitionType)
                    .setCircularRegion(
                            getLatitude(),
                            getLongitude(),
                            getRadius()
                    ).setLoiteringDelay(mLoiteringDelay)
                    .setNotificationResponsiveness(GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC)
                    .setExpirationDuration(mExpirationDuration).build();
        }
    }

    /**
     * Used only when sorting fails; it logs the SClientManager result when there is one and may
     * return null.
     */
    private SLocation getNearestLocation() {
        SLocation nearestLocation = SClientManager.getInstance().getNearestLocation(mContext);
        
        if(nearestLocation != null){
            SLog.d(TAG, ("nearestlocation " + nearestLocation.toString()));
        } else {
            nearestLocation = null;
        }
        return nearestLocation;
    }
   

}
