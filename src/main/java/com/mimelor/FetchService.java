/*
 * Runs a batch of server-to-local-store update jobs on a thread pool and reports one combined
 * result on the main thread. A static fetchInBackground builds an instance, adds one FetchRequest
 * per distinct service type, then start submits them all and shuts the executor down. Each
 * request, whether it succeeds or fails, calls taskCompleted, which ANDs its result into a shared
 * flag and counts completions. When the count reaches the number of requests, it posts a message
 * carrying the callback to a lazily created main-looper handler. That handler calls done with null
 * or an exception, while an empty batch calls done directly on the caller's thread.
 */
package com.mimelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetch data from server and update local db
 */
class FetchService {
    /**
     * Receives null when every request reported success, otherwise a generic exception.
     */
    public interface CompletionCallback {
        void done(Exception e);
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * One more thread than available processors, so four cores give a pool of five concurrent
     * requests.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private Object object = new Object();
    /**
     * Keyed by service type so a type given twice produces one request; its size is the completion
     * target used by taskCompleted.
     */
    private HashMap<SServiceHandler.ServiceType,FetchRequest> requests;
    private CompletionCallback callback;
    /**
     * Counts finished requests; replaced by resetCounter before any task is submitted so workers
     * never touch a stale counter.
     */
    private AtomicInteger requestsCompleted;
    private boolean allSucceeded = true;
    private static SHandler sHandler;
    ExecutorService executor;

    private enum  ExecutorType {
        CONCURRENT, SINGLE;
    }

    /**
     * SINGLE runs requests one after another on one worker, while CONCURRENT uses the fixed pool;
     * both entry points pass CONCURRENT.
     */
    private FetchService(ExecutorType type,CompletionCallback callback) {
        if (type == ExecutorType.SINGLE) {
            executor = Executors.newSingleThreadExecutor();
        } else {
            executor = Executors.newFixedThreadPool(CORE_POOL_SIZE);
        }

        this.callback = callback;
    }

    /**
     * Null types are ignored and the map is created on first use.
     */
    private void addRequest(Context c,SServiceHandler.ServiceType serviceType) {
        if (serviceType != null) {
            if (requests == null) {
                requests = new HashMap<>();
            }
            if (!requests.containsKey(serviceType)){
                FetchRequest request = new FetchRequest(c,serviceType);
                requests.put(serviceType, request);
            }
        }
    }

    private void resetCounter() {
        requestsCompleted = new AtomicInteger(0);
        allSucceeded = true;
    }

    /**
     * Synchronized so the flag update and the completion check happen together across workers;
     * with three requests where the second fails, the flag turns false and stays false, and the
     * third completion (count 3 >= size 3) posts MESSAGE_FAILURE.
     */
    private synchronized void taskCompleted(boolean success) {
        allSucceeded &= success;
        int value = requestsCompleted.incrementAndGet();
        if (value >= requests.size()) {
            //All finished
            Message m = getHandler().obtainMessage(allSucceeded?SHandler.MESSAGE_SUCCESS:SHandler.MESSAGE_FAILURE, callback);
            m.sendToTarget();
            // The message already holds the callback, so these references are released once the
            // result is posted.
            callback = null;
            requests = null;
        }
    }

    private class FetchRequest implements Callable<Boolean> {

        Context context;

        FetchRequest(Context c, SServiceHandler.ServiceType serviceType) {
            this.serviceType = serviceType;
            this.context = c;
        }
        SServiceHandler.ServiceType serviceType;

        @Override
        public Boolean call() throws Exception {
            // Stays false for a type no branch matches or when an update throws, so both cases
            // count as failures; a thrown exception still ends up in the unread Future.
            Boolean success = false;
            try {
                if (serviceType == SServiceHandler.ServiceType.GetActiveRewards || serviceType == SServiceHandler.ServiceType.GetActiveCampaigns) {
                    success = SClientManager.getInstance().updateCampaignsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetActiveFeaturedCampaigns) {
                    success = SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetActiveEventCampaigns) {
                    success = SClientManager.getInstance().updateEventCampaignsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetLocations) {
                    success = SClientManager.getInstance().updateLocationsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetMerchants) {
                    success = SClientManager.getInstance().updateMerchantsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetCategories) {
                    success = SClientManager.getInstance().updateCategoriesSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetAddressMetaData) {
                    success = SClientManager.getInstance().updateAddressMatadaSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetConfigurations) {
                    success = SClientManager.getInstance().updateServerConfigrations(context);
                }  else if (serviceType == SServiceHandler.ServiceType.GetCoupons) {
                    success = SClientManager.getInstance().updateCouponsSynchronusly(context);
                } else if (serviceType == SServiceHandler.ServiceType.GetWalletTransactions) {
                    success = SClientManager.getInstance().updateUserWalletTransactionsSynchronusly(context);
                }
            }finally {
                //We must notify on error also
                taskCompleted(success);
            }
            // The result travels through taskCompleted, not the Future value.
            return null;
        }
    }

    private void start(CompletionCallback completionCallback) {
        // With nothing to fetch, done is called synchronously on the calling thread instead of
        // through the handler.
        if (requests == null || requests.size() == 0) {
            if (completionCallback != null) {
                completionCallback.done(null);
            }
            return;
        }
        resetCounter();

        Iterator it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            FetchRequest r = (FetchRequest)pair.getValue();
            executor.submit(r);
        }

        boolean success = true;
        // Already submitted requests still run, but the executor accepts no new work, so each
        // instance handles exactly one batch.
        executor.shutdown();
    }

    /**
     * A null list throws, and null entries inside it are skipped by addRequest; a null handler
     * means the final message carries no callback and is ignored.
     */
    public static void fetchInBackground(Context c, @NonNull ArrayList<SServiceHandler.ServiceType> objectType, CompletionCallback handler) {
        if (objectType == null) {
            throw new NullPointerException("'objectType' can't be null");
        }
        else {
            FetchService task = new FetchService(ExecutorType.CONCURRENT,handler);
            for (SServiceHandler.ServiceType type : objectType) {
                task.addRequest(c,type);
            }
            task.start(handler);
        }
    }

    /**
     * Single-type form of the batch fetch, built the same way with one request.
     */
    static void fetchInBackground(Context c, @NonNull SServiceHandler.ServiceType objectType, CompletionCallback handler) {
        if (objectType == null) {
            throw new NullPointerException("'objectType' can't be null");
        }
        else {
            FetchService task = new FetchService(ExecutorType.CONCURRENT,handler);
            task.addRequest(c,objectType);
            task.start(handler);
        }
    }

    private static class SHandler extends Handler {
        static final int MESSAGE_SUCCESS = 1;
        static final int MESSAGE_FAILURE = 0;

        public SHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages without a callback, from a null handler, are dropped.
            if (msg.obj != null) {
                CompletionCallback callback = (CompletionCallback) msg.obj;
                if (msg.what == MESSAGE_SUCCESS) {
                    callback.done(null);
                } else {
                    callback.done(new Exception("Error Updating content"));
                }
            }
        }
    }

    /**
     * Created under the class lock so workers finishing at once share a single main-looper
     * handler.
     */
    private static Handler getHandler() {
        synchronized(FetchService.class) {
            if (sHandler == null) {
                sHandler = new SHandler();
            }
            return sHandler;
        }
    }
}
