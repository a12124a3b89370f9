/*
 * Sends one tracking record to SClientManager off the calling thread: an action on an object of a
 * given type and id. trackActionAsync logs the request, wraps the values in a TrackingTask and
 * calls execute, which starts one new plain thread per call. The request is skipped with a warning
 * when no network is reported or when any of the three values is null. Every exception inside the
 * thread is logged, not thrown, so the caller never sees the outcome.
 */
package com.mimelor.app.asynctasks;

import android.content.Context;

import com.mimelor.SClientManager;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingTask {
	
	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	private final Context context;
	private final TrackActionType actionType;
	private final TrackObjectType objectType;
	private final Integer objectId;
	
	public TrackingTask(Context context, 
						TrackActionType actionType, 
						TrackObjectType objectType, 
						Integer objectId) {
		this.context = context;
		this.actionType = actionType;
		this.objectType = objectType;
		this.objectId = objectId;
	}
	
	public static void trackActionAsync(Context context, 
										TrackActionType actionType, 
										TrackObjectType objectType, 
										Integer objectId) {
		// This logger is named after the caller's context class, while the thread below logs
		// through the instance logger named after TrackingTask.
		Logger LOG = LoggerFactory.getLogger(context.getClass());
		LOG.info("init trackAction Async with actionType: "+actionType+", objectType: "+objectType+",objectId: "+objectId);
		final TrackingTask trackingTask = new TrackingTask(context, actionType, objectType, objectId);
		trackingTask.execute();
	}
	
	public void execute() {
		// Each call starts its own thread, with no pool or queue, and returns at once.
		Thread thread = new Thread(new Runnable(){
		    public void run() {
	    		try {
		    		// The null checks come after the network check and guard the request call, so
		    		// a missing id only produces the warning.
		    		if(Utils.isNetworkAvailable(context) &&
		    				actionType != null &&
		    				objectType != null &&
		    				objectId != null) {
		    			SClientManager.getInstance().requestTrackActivity(context, actionType, objectType, objectId);
		        		
		    		} else {
		    			LOG.warn("Network unAvailable or object null");
		    		} 
			    } catch(NoInternetConnectionException e) {
			    	Utils.printException(e, LOG);
			    } catch (Exception e) {				
					Utils.printException(e, LOG);
				}
		    }
		});
		 
		thread.start();  
    }
}
