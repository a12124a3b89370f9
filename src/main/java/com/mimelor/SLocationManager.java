/*
 * Requests high-accuracy fused location updates from Google Play services and delivers them as
 * broadcasts to SLocationReceiver through a PendingIntent. startMonitoring must run first: it
 * stores the context, builds the location request, the GoogleApiClient and the PendingIntent, and
 * connects; onConnected then registers the updates. It also reads a geofence limit from a string
 * resource, defaulting to 1, and exposes the last known latitude and longitude, which are null
 * when they cannot be read.
 */
package com.mimelor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mimelor.internal.Utility;
import com.mimelor.receiver.AlarmReceiver;
import com.mimelor.receiver.SLocationReceiver;

class SLocationManager implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    public final static String LOCATION_ID_KEY = "SLocationManager.LOCATION_ID_KEY";
    private final static String TAG = "SLocationManager";

    private static final Integer MAX_NUMBER_OF_LOCATION_GEOFENCES_DEFAULT_VALUE = 1;
    /**
     * Cached after the first successful read or fallback, so the resource is parsed only once per
     * instance.
     */
    private Integer _maxNoOfGeofences = null;

    /**
     * Get the maximum number of geofences to monitor, read from the 'max_no_of_geofences' resource
     *
     * @param c Context used to read the resource
     * @return _maxNoOfGeofences intended for monitoring
     */
    public Integer getMaxNoOfGeofences(Context c) {
        if (_maxNoOfGeofences == null) {
            String temp = null;
            try {
                temp = Utility.getStringResourceByName(c, "max_no_of_geofences");
                // Integer.decode accepts decimal, 0x-hex or leading-zero octal text; a null or
                // unparsable value throws, is ignored, and leads to the default of 1.
                _maxNoOfGeofences = Integer.decode(temp);

            } catch (Exception e) {
                // _maxNoOfGeofences remains null which is set below with the default value of 1.
            }

            if (_maxNoOfGeofences == null)
                _maxNoOfGeofences = MAX_NUMBER_OF_LOCATION_GEOFENCES_DEFAULT_VALUE;
        }

        return _maxNoOfGeofences;
    }

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private PendingIntent mPendingIntentLocationReceiver;
    public SLocationManager() {
    }


    private void initLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            // Updates every 20000 ms (20 s), and never faster than every 6000 ms.
            mLocationRequest.setInterval(1000 * 20);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setFastestInterval(1000 * 6);
        }
    }

    /**
     * Any exception from the debug-mode check or its toast and alarm is ignored, so monitoring
     * still starts.
     */
    public void startMonitoring(Context c) {
        mContext = c;
        try {
            if (SClientManager.getInstance().isDebuggingMode(c)) {

                Toast.makeText(c, "DEBUGGING MODE SM", Toast.LENGTH_LONG).show();
                AlarmReceiver.scheduleRepeatingAlaramForLocationServiceRestart(c);
            }
        } catch (Exception e) {
        }
        if (servicesConnected(c)) {
            initLocationRequest();
            if (mGoogleApiClient == null)
                mGoogleApiClient = new GoogleApiClient.Builder(c)
                        .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API).build();
            if (mPendingIntentLocationReceiver == null)
                mPendingIntentLocationReceiver = getPandingIntentLocationReceiver(c);


            Utility.debugNotification(c, "start monit connecting");

            // An already connected client will not call onConnected again, so it is called
            // directly; a client that is still connecting is left to deliver the callback.
            if (mGoogleApiClient.isConnected())
                onConnected(null);
            else if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    public void stopMonitering(Context c) {
        // mLocationRequest is set only once startMonitoring has found Play services available, so
        // this skips removal when monitoring never began.
        if (mLocationRequest != null) {
            try {
                // A new PendingIntent built with the same intent, request code 0 and flag matches
                // the registered one, so the updates tied to it are removed; exceptions such as an
                // unconnected client are only logged.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPandingIntentLocationReceiver(c));
            } catch (Exception e) {
                SLog.d(TAG, "removeLocationUpdates exception");
            }
        }
    }

    public Double getLatitude() {
        Double d = null;
        try {
            // getLastLocation can return null, or the client can be missing; either exception is
            // swallowed and null is returned.
            d = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLatitude();
        } catch (Exception e) {

        }
        return d;
    }

    public Double getLongitude() {
        Double d = null;
        try {
            d = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLongitude();
        } catch (Exception e) {

        }
        return d;
    }



    private PendingIntent getPandingIntentLocationReceiver(Context c) {
        Intent i = new Intent(c, SLocationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same broadcast target on each call,
        // which stopMonitering relies on.
        PendingIntent p = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        return p;
    }

    /**
     * True only when Play services reports SUCCESS; any other code makes startMonitoring do
     * nothing more.
     */
    private boolean servicesConnected(Context c) {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // In debug mode, log the status
            SLog.d(TAG, "Google Play Services Available");
            return true;
            // Google Play services was not available for some reason
        } else {
            return false;
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        SLog.d(TAG, "onConnected");

        if (mPendingIntentLocationReceiver == null)
            SLog.d(TAG, "mPendingIntentLocationReceiver = null");
        else {
            Utility.debugNotification(mContext, "sm connected");
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, mPendingIntentLocationReceiver);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }



}
