/*
 * Receives GCM push callbacks and passes them to the app. A new registration id is logged and
 * handed to SClientManager.registerGCM. Unregistration calls unRegisterGCM, and errors are only
 * logged. For an incoming message, verifyAndUpdateContents first checks whether the campaign or
 * event campaign named in the payload is known locally, and if not it starts a background refresh.
 * The notification is then built from the same extras without waiting for that refresh.
 */
package com.mimelor.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.mimelor.SClientManager;
import com.mimelor.SLog;
import com.mimelor.device.DeviceUtility;

/**
 * It's a helper utility class which extends from {@link GCMBaseIntentService} to provide push notification.
 *
 */
public class SGCMIntentService extends GCMBaseIntentService
{
    public static String TAG = SGCMIntentService.class.getSimpleName();
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public SGCMIntentService()
    {
        super(SENDER_ID);
    }

    public SGCMIntentService(String senderId)
    {
        // Passes the base class a single string made of the given sender id, a comma and
        // SENDER_ID.
        super(senderId + ",YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId)
    {

        SLog.i(TAG, "Device registered: regId");
        SLog.i(TAG, regId);
        SClientManager.getInstance().registerGCM(context, regId);
    }


    @Override
    protected void onMessage(Context context, Intent intent)
    {
        SLog.i(TAG, "new message= ");


        // A message without extras is only logged: no refresh is started and no notification is
        // shown.
        if (intent != null && intent.getExtras() != null)
        {
            Bundle extras = intent.getExtras();
            verifyAndUpdateContents(context, extras);
            String msg = extras.getString("message");
            String title = extras.getString("title");

            // A notification needs only the message text; a missing title is passed on as null,
            // and the full extras go along with it.
            if (msg != null) {
                DeviceUtility.showNotification(context, title, msg, extras, true, true);
            }


        }

    }

    @Override
    protected void onUnregistered(Context context, String regId)
    {
        SLog.i(TAG, "unregistered = ");
        SLog.i(TAG, regId);

        SClientManager.getInstance().unRegisterGCM(context);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        SLog.i(TAG, "Received error: ");
        SLog.i(TAG, errorId);

    }

    private void verifyAndUpdateContents(final Context context, Bundle extras)
    {
        try
        {
            String type=extras.getString("type");
            String idstr=extras.getString("id");

            // parseInt throws on a missing or non-numeric id such as "abc". The catch below then
            // returns quietly, so no refresh happens, but onMessage still goes on to show the
            // notification.
            Integer id=Integer.parseInt(idstr);

            if (type!=null && id!=null){

                // Type "ec" looks up an event campaign and "c" looks up a campaign. A refresh of
                // that whole list starts only when the lookup returns null, and any other type
                // does nothing.
                if (type!=null && id!=null && type.equals("ec")) {
                    if (SClientManager.getInstance().getEventCampaignById(context, id) == null) {
                        updateEventCampaigns(context);
                    }
                }
                else if (type!=null && id!=null && type.equals("c")){
                    // Campaign
                    if (SClientManager.getInstance().getCampaignById(context,id)==null){
                        updateCampaigns(context);
                    }
                }
            }
        }
        catch (Exception e){
            return;
        }

    }

    private void updateCampaigns(final Context context)
    {
        SLog.d(TAG, "Updating campaigns");
        try
        {
            // The synchronous update runs on a new thread, so the GCM callback returns without
            // waiting for it; this method returns as soon as the thread has started.
            new Thread(new Runnable()
            {

                public void run()
                {

                    SClientManager.getInstance().updateCampaignsSynchronusly(context);
                }
            }).start();

        }
        catch (Exception ex)
        {
            return;
        }

    }

    private void updateEventCampaigns(final Context context)
    {
        SLog.d(TAG, "Updating eventcampaigns");
        try
        {
            // Same pattern as updateCampaigns, applied to event campaigns.
            new Thread(new Runnable()
            {

                public void run()
                {

                    SClientManager.getInstance().updateEventCampaignsSynchronusly(context);
                }
            }).start();
        }
        catch (Exception ex)
        {
            return;
        }


    }
}
