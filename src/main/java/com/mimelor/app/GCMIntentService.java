/*
 * Extends SGCMIntentService to add logging to its registration, message, unregistration and error
 * callbacks, each of which still runs the parent's handling. Message handling also catches any
 * exception from the parent and reports it through TrackingUtils rather than letting it escape the
 * callback.
 */
package com.mimelor.app;

import android.content.Context;
import android.content.Intent;

import com.mimelor.services.SGCMIntentService;
import com.mimelor.utils.TrackingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMIntentService extends SGCMIntentService {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    @Override
    protected void onRegistered(Context context, String registrationId) {
        super.onRegistered(context, registrationId);
        LOG.info("onRegistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        LOG.info("on Message");
        // Catching here keeps a failure while processing one incoming message from propagating out
        // of the service callback. The exception is sent to tracking instead of being rethrown.
        try {
            super.onMessage(context, intent);
        } catch (Exception e) {
            TrackingUtils.trackException(context, e);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        super.onUnregistered(context, registrationId);
        LOG.info("on Unregistered");
    }

    @Override
    protected void onError(Context context, String errorId) {
        super.onError(context, errorId);
        LOG.warn("OnError withID: " + errorId);
    }

}
