/*
 * Resolves the language used for Mimelor content and switches it, then refetches content in the
 * background. getLanguage returns the language stored under LANGUAGE_CONFIG_KEY in the content
 * handler's configuration, or else a default that is read once from a string resource (or the
 * en_US constant) and cached in a static field. A language change clears the configuration entries
 * keyed by several service type names, stores the new language, flushes the content handler cache
 * and refetches a fixed list of service types through FetchService. FetchService runs one Callable
 * per type on a thread pool, counts completions and posts one result to a main-thread Handler,
 * which calls back into the listener.
 */
package com.mimelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.mimelor.SServiceHandler.ServiceType;
import com.mimelor.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SLocale class provide class methods and callbacks for the localization in Mimelor
 * 
 */
public class SLocale {
	static final String TAG = SLocale.class.getSimpleName();
	/**
	 * Cached default language, null until the first getLanguage call fills it; once set it is
	 * never reset for the life of the process.
	 */
	private static String mDefaultClientLanguage = null;
	/**
	 * Default language, you'll need to add the 'default_language' to mimelor.xml, for example: <string name="default_language">en_US</string>
	 */
	static final String DEFAULT_LANGUAGE = "en_US";
	static final String DEFAULT_LANGUAGE_RES_NAME = "default_language";
	static final String DEFAULT_LANGUAGE_RES_TYPE = "string";
	
	
	public static interface OnChangeLanguageListner {
		 void onChangeLanguageAndUpdateContentsComplete(boolean success, SRequest.Error error);
	}
	static final String LANGUAGE_CONFIG_KEY = "S_LOCALE";
	
	/**
	 * Retrieves the current language used for languages
	 * Default language is 'en_US'
	 * @param c Application context
	 * @return Current language code
	 */
	public static String getLanguage(Context c) {
		// Only the first call reads resources; getIdentifier returns 0 when the app defines no
		// string named default_language, which selects the built-in en_US fallback.
		if (mDefaultClientLanguage == null) {  // do this just for the first time, so that we save the default value in memory for faster fetching in the future requests.
			SLog.d(TAG, "Default language not set, getting the value from mimelor.xml...");
			int resId = c.getResources().getIdentifier(DEFAULT_LANGUAGE_RES_NAME, DEFAULT_LANGUAGE_RES_TYPE, c.getPackageName());
			if (resId != 0) {
				mDefaultClientLanguage = c.getString(resId);
			} else {
				mDefaultClientLanguage = DEFAULT_LANGUAGE;
				SLog.d(TAG, "Default language NOT found in mimelor.xml -> Forgot to add '<string name=\"" + DEFAULT_LANGUAGE_RES_NAME + "\">" + DEFAULT_LANGUAGE + "</string>' ?");	
			}
			SLog.i(TAG, "Default language set to: " + mDefaultClientLanguage);	
		}
	
		// A stored language overrides the default; an empty stored value is treated the same as
		// none.
		String language = SClientManager.getInstance().getContentHandler(c).getConfigration(LANGUAGE_CONFIG_KEY);
		if (language == null || language.length() == 0) {
			language = mDefaultClientLanguage;
		}
		return language;
	}
	
	// check if the default language is selected
	static boolean isDefaultLanguage(Context c) { // check also if there is no default language set...
		String language = getLanguage(c);
		// True when the effective language equals the cached default, which includes the case
		// where no language has been stored.
		return ((language == null) || (language.equals(mDefaultClientLanguage)));
	}
	
	/**
	 * Simply changes the language, downloads all contents on the background thread, and notifies the listner when download completes, 
	 * @param c Application Context
	 * @param language Language code want to change to, E.g 'en_US"
	 * @param listner listener that will be used as a callback when download completes
	 */
	public static void setLanguageAndUpdateContentsInBackground(@NonNull final Context c, @NonNull final String language, @NonNull final OnChangeLanguageListner listner) {
		// Read before the argument checks, which also makes sure the cached default is loaded.
		String currentLanguage = SLocale.getLanguage(c);
		if ((language == null) || (language.length() <= 0)) {
			if (listner != null) {
				listner.onChangeLanguageAndUpdateContentsComplete(false, SRequest.Error.unKnownErrorRespnse());
				SLog.e(TAG, "language can't be null or empty");
			}
		} else if (Utility.isConnectedToInternet(c) == false) {
			if (listner != null) {	
				listner.onChangeLanguageAndUpdateContentsComplete(false, SRequest.Error.noInternetConnection());
			}
		} else if (currentLanguage.equals(language)) {
			if (listner != null) {	
				startFetchingContentsInBackground(c, false, listner);
			}
		} else {
			// Each entry keyed by a service type name is set to null before the language is
			// stored; GetActiveRewards is cleared here even though it is not in the fetch list.
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveCampaigns.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveRewards.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetActiveEventCampaigns.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetLocations.name(), null);
			
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetCategories.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetMerchants.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetConfigurations.name(), null);
			SClientManager.getInstance().getContentHandler(c).updateConfigration(SServiceHandler.ServiceType.GetAddressMetaData.name(), null);
			
			// Stored before the fetch starts, so getLanguage returns the new value from this point
			// on.
			SClientManager.getInstance().getContentHandler(c).updateConfigration(LANGUAGE_CONFIG_KEY, language);
			SClientManager.getInstance().getContentHandler(c).flushCache();
			// all=true makes each request clear its own type's configuration entry again before it
			// updates.
			startFetchingContentsInBackground(c, true, listner);
		}
	}
	
	/**
	 * Seven types are always requested, so the empty-list shortcut in start is never taken here
	 * and the listener is called from the main-thread handler once all seven requests finish.
	 */
	private static void startFetchingContentsInBackground(Context c, boolean all, @NonNull final OnChangeLanguageListner listner) {
		ArrayList<ServiceType> serviceTypes = new ArrayList<ServiceType>();
		serviceTypes.add(ServiceType.GetActiveCampaigns);
		serviceTypes.add(ServiceType.GetActiveEventCampaigns);
		serviceTypes.add(ServiceType.GetLocations);
		serviceTypes.add(ServiceType.GetCategories);
		serviceTypes.add(ServiceType.GetMerchants);
		serviceTypes.add(ServiceType.GetConfigurations);
		serviceTypes.add(ServiceType.GetAddressMetaData);	
		FetchService.fetchInBackground(c, serviceTypes, all, new FetchService.CompletionCallback() {
			@Override
			public void done(Exception e) {
				// Any failure, whatever its cause, is reported as the unknown-error response.
				listner.onChangeLanguageAndUpdateContentsComplete(e == null, e == null ? null : SRequest.Error.unKnownErrorRespnse());
			}
		});
		
	}
		
	/**
	 * Each fetchInBackground call builds its own instance; start shuts the executor down after
	 * submitting, so an instance handles exactly one batch of requests.
	 */
	static class FetchService {
		private enum  ExecutorType {
			CONCURRENT,
			SINGLE
		}
		private FetchService(ExecutorType type, CompletionCallback callback) {
			if (type == ExecutorType.SINGLE) {
				executor = Executors.newSingleThreadExecutor();
			}
			else {
				// Pool size is the processor count plus one, for example 5 threads on a 4-core
				// device.
				executor = Executors.newFixedThreadPool(CORE_POOL_SIZE);
			}
			this.callback = callback;
		}
		
		/**
		 * Runs the synchronous update that matches its service type; a type with no branch leaves
		 * status false and so counts as a failure.
		 */
		private class FetchRequest implements Callable<Boolean> {
			FetchRequest(Context c, ServiceType type, boolean all) {
				serviceType = type;
				context = c;
				fetchAll = all;
			}
			ServiceType serviceType;
			boolean fetchAll = false;
			Context context;
			@Override
			public Boolean call() throws Exception {
				Boolean status = false;
				try {
					// Both campaign types go through the same update and, with fetchAll, both
					// entries are cleared, so asking for either one refreshes both.
					if (serviceType == ServiceType.GetActiveRewards || serviceType == ServiceType.GetActiveCampaigns) {
						if (fetchAll) {
							resetLasySyncTime(context, ServiceType.GetActiveCampaigns);
							resetLasySyncTime(context, ServiceType.GetActiveRewards);
						}
						status = SClientManager.getInstance().updateCampaignsSynchronusly(context);	
					}
					else if (serviceType == ServiceType.GetActiveFeaturedCampaigns) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetActiveFeaturedCampaigns);
						status = SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(context);
					}
					else if (serviceType == ServiceType.GetActiveEventCampaigns) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetActiveEventCampaigns);
						status = SClientManager.getInstance().updateEventCampaignsSynchronusly(context);   
					}
					else if (serviceType == ServiceType.GetLocations) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetLocations);
						status = SClientManager.getInstance().updateLocationsSynchronusly(context); 
					}
					else if (serviceType == ServiceType.GetMerchants) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetMerchants);
						status = SClientManager.getInstance().updateMerchantsSynchronusly(context); 
					}
					else if (serviceType == ServiceType.GetCategories) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetCategories);
						status = SClientManager.getInstance().updateCategoriesSynchronusly(context); 
					}
					else if (serviceType == ServiceType.GetAddressMetaData) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetAddressMetaData);
						status = SClientManager.getInstance().updateAddressMatadaSynchronusly(context); 
					}
					else if (serviceType == ServiceType.GetConfigurations) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetConfigurations);
						status = SClientManager.getInstance().updateServerConfigrations(context); 
					}
					else if (serviceType == ServiceType.GetCoupons) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetCoupons);
						status = SClientManager.getInstance().updateCouponsSynchronusly(context); 
					} else if (serviceType == ServiceType.GetWalletTransactions) {
						if (fetchAll)
							resetLasySyncTime(context, ServiceType.GetWalletTransactions);
						status = SClientManager.getInstance().updateUserWalletTransactionsSynchronusly(context);
					}
					
				} finally {
					// Runs even when an update throws, so every request is counted and the batch
					// always completes; a thrown update leaves status false and marks the batch as
					// failed.
					taskCompleted(status);  // inform the thread status
				}
				// The Boolean result is not used; success is reported only through taskCompleted.
				return null;
			}
			
		}
		
	    /**
	     * Keyed by type, so a type listed twice produces a single request.
	     */
	    private HashMap<ServiceType, FetchRequest> requests;
	    private AtomicInteger requestsCompleted;
	    /**
	     * Read and written only inside the synchronized taskCompleted, apart from resetCounter,
	     * which runs before any task is submitted.
	     */
	    private boolean allSucceeded = true;
	    private CompletionCallback callback;
	    ExecutorService executor;
	    
	    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	    /**
	     * Shared by all instances and created lazily by getHandler.
	     */
	    private static SHandler sHandler;

	    public interface CompletionCallback {
	        void done(Exception e);
	    }
		
		/**
		 * Bound to the main looper, so completion callbacks run on the UI thread; msg.what selects
		 * success or failure and msg.obj carries the callback.
		 */
		private static class SHandler extends Handler {
		    static final int MESSAGE_SUCCESS = 1;
		    static final int MESSAGE_FAILURE = 0;
		    
			public SHandler() {
				super(Looper.getMainLooper());
			}
			
			@Override
			public void handleMessage(Message msg) {
					if (msg.obj != null) {
						CompletionCallback callback = (CompletionCallback)msg.obj;
						if (msg.what == MESSAGE_SUCCESS)  // fetch success
							callback.done(null);
						else {  // fetch failed
							callback.done(new Exception("Error Updating content"));
						}
						 
					}
			}
		}
		
		/**
		 * Locks on the class so that concurrent first calls create only one handler.
		 */
		private static Handler getHandler() {
			synchronized (FetchService.class) {
				if (sHandler == null) {
					sHandler = new SHandler();
				}
				return sHandler;
			}
		 }
		
		/**
		 * Null types are skipped; for a duplicate type the first request and its fetchAll value
		 * are kept.
		 */
		private void addRequest(Context c, ServiceType type, boolean fetchAll) {
			if (type != null) {
				if (requests == null) {
	        	   requests = new HashMap<ServiceType, FetchRequest>();
	        	}
	        	if (!requests.containsKey(type)) {
	        		requests.put(type, new FetchRequest(c, type, fetchAll));
	        	}
			}
		}
		
		private void resetCounter() {
			requestsCompleted = new AtomicInteger(0);
			allSucceeded = true;
		}
		
		private synchronized void taskCompleted(boolean success) {
			// The counter is atomic because tasks finish on pool threads. The message is sent when
			// the count reaches the request total, reporting failure if any task failed.
			if (!success) {
				allSucceeded = false;
			}
			// With 7 requests, the seventh call sends the message; callback and requests are then
			// cleared so the batch is reported once.
			if (requestsCompleted.incrementAndGet() >= requests.size()) {  // all requests completed
				Message message = getHandler().obtainMessage(allSucceeded?SHandler.MESSAGE_SUCCESS: SHandler.MESSAGE_FAILURE, callback);
		        message.sendToTarget();
		        callback = null;
		        requests = null;
			}
		}
		
		/**
		 * The parameter is used only when there are no requests, and in that case the callback
		 * runs synchronously on the caller's thread rather than through the handler.
		 */
		private void start(CompletionCallback callback) { 
			if (requests == null || requests.size() == 0) { // nothing to execute
				if ( callback != null) {
					callback.done(null); // inform that all requests completed (none were requested)
				}
			} else {
				// Reset before any submit, so tasks that finish early count from zero.
				resetCounter();
				Iterator it = requests.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<ServiceType, FetchRequest> pair = (Map.Entry)it.next();
			        FetchRequest request = pair.getValue();
			        executor.submit(request); 
			    }
				// shutdown lets the submitted tasks finish but rejects new ones.
				executor.shutdown();
			}
		}
		
		 /**
		  * A null list throws; an empty list, or one holding only nulls, completes at once with a
		  * null exception.
		  */
		 public static void fetchInBackground(final Context c, @NonNull final ArrayList<ServiceType> objectTypes, boolean all,  CompletionCallback completionCallback) {
		        if (objectTypes == null) {
		            throw new NullPointerException("'objectType' can't be null");
		        }
		        FetchService service = new FetchService(ExecutorType.CONCURRENT, completionCallback); 
		        for (ServiceType type: objectTypes) {
		        	service.addRequest(c, type, all);
		        }
		        service.start(completionCallback);
		    }
		 
		 static void fetchInBackground(final Context c, @NonNull final ServiceType objectType, boolean all,  CompletionCallback completionCallback) {
		        if (objectType == null) {
		            throw new NullPointerException("'objectType' can't be null");
		        }
		        // Same flow as the list variant for a single type; a null type throws instead of
		        // being skipped.
		        FetchService service = new FetchService(ExecutorType.CONCURRENT, completionCallback); // or single
		        service.addRequest(c, objectType, all);
		        service.start(completionCallback);
		    }
		 
		 /**
		  * Sets the type's configuration entry to null; a null context or type does nothing.
		  */
		 private void resetLasySyncTime(Context c, ServiceType type) {
				if (c != null && type != null) {
					SClientManager.getInstance().getContentHandler(c).updateConfigration(type.name(), null);
				}
		}

		 
	}
}
