/*
 * Watches beacon regions through the AltBeacon library and turns region entries into local
 * notifications, under capping rules, along with analytics tracking. enable stores the context and
 * calls restart, which builds the scanner and starts an asynchronous config fetch. loadConfigs
 * then registers the configured regions with a RegionBootstrap that reports back to this object. A
 * state report updates the per-region MonitorState, and each real flip goes to analyseStateChange.
 * On entry, performAction fetches configs and may enqueue the region. The Consumer thread then
 * runs processActionTask under the shared mutex. That task applies system and per-action capping
 * through ActionState, shows a notification and records the alert. Both state classes keep one
 * cached instance per key in a static map, and sync persists it to its own SharedPreferences file.
 */
package com.mimelor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SBeaconConfigs.CappingRules;
import com.mimelor.SBeaconConfigs.SAction;
import com.mimelor.SBeaconConfigs.SActionType;
import com.mimelor.device.DeviceUtility;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;
import com.mimelor.receiver.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Singleton that the beacon library calls back through BootstrapNotifier; getApplicationContext
 * dereferences mContext, so enable must have run before any region callback can arrive.
 */
public class SBeaconHandler implements BootstrapNotifier {
    private static final String TAG = "SBeaconHandler";

    /**
     * Category passed to every analytics call made through track; package-visible so other classes
     * in the package can report under the same category.
     */
    static final String TRACK_CATEGORY = "BEACONS";
    /**
     * track starts its extra server-tracking thread only when the action equals this string and a
     * non-null value is supplied, which only the shown-alert path does.
     */
    private static final String TRACK_ACTION_TYPE_ALERT = "ALERT";

    /**
     * Set once in enable and read by nearly every method; restart, callbacks and the consumer all
     * assume it is non-null.
     */
    private Context mContext;
    /**
     * Null until restart creates it and null again after disable; the asynchronous config
     * callbacks test it so a reply arriving after disable does nothing.
     */
    private BeaconManager mBeaconManager;
    /**
     * Created by the first loadConfigs that has a non-null region list; while it is non-null,
     * restart does not request configs again.
     */
    private RegionBootstrap mRegionBootstrap;
    /**
     * Bounded to 100 pending regions; created lazily in restart and handed to mConsumer, which is
     * its only reader.
     */
    private BlockingQueue<Region> mActionQueue;
    private Consumer mConsumer;

    /**
     * Last values pushed to the manager; setBackgroundScanPeriod compares fresh values with these
     * to decide whether the scanner needs updateScanPeriods.
     */
    private long mBackgroundScanPeriod;
    private long mBackgroundBetweenScanPeriod;

    /**
     * Wall-clock milliseconds of the latest enter or exit callback; zero means none since the
     * process started, which skips the recent-activity backoff.
     */
    private long mLastSeenBeaconTime;

    // Singleton instance of SBeaconHandler
    private static SBeaconHandler instance = new SBeaconHandler();
    /**
     * Lock shared by the consumer worker and performOutdoorTaskForRegionIdentifier, so only one
     * alert decision runs at a time and ActionState counters are read and bumped without
     * interleaving.
     */
    private final Object mutex = new Object();

    /**
     * Returns the eagerly built instance, so every caller shares the same fields and queue.
     */
    public static SBeaconHandler getInstance() {
        return instance;
    }

    // private Constructor
    private SBeaconHandler() {
    }

    /**
     * Single-worker queue processor: enqueue starts a thread when none is alive, and run drains
     * the queue, then clears queueThread and ends. This inner mutex pairs run's empty check with
     * enqueue's alive check, so a region added just as the worker quits still gets a new thread.
     */
    private class Consumer implements Runnable {

        BlockingQueue<Region> queue;
        Thread queueThread;
        final Object mutex = new Object();

        Consumer(BlockingQueue<Region> q) { queue = q; }

        /**
         * Holds the consumer's own mutex, which is a different lock from the outer class's mutex.
         * Queued beacon tasks themselves run under the outer mutex, so they never overlap outdoor tasks.
         */
        public void enqueue(@NonNull Region region) {
            try {
                // put waits while 100 regions are already pending, outside mutex, which the worker
                // needs to drain the queue. Any exception here is dropped, and the region is lost.
                queue.put(region);
            }
            catch(Exception e) { return; }
            // Taking the inner lock after the put means either the current worker, which tests
            // emptiness under the same lock, will still see this region, or queueThread is already
            // null and a new worker starts.
            synchronized (mutex) {
                try {
                    if (SLog.available(Log.DEBUG))
                        SLog.d(TAG, "Adding to queue: region " + region.getUniqueId());

                    // A worker that has cleared queueThread, or has died, causes a new Thread
                    // wrapping this same Runnable to be started.
                    if (queueThread == null || !queueThread.isAlive()) {
                        queueThread = new Thread(this);
                        queueThread.start();
                        if (SLog.available(Log.DEBUG))
                            SLog.d(TAG, "Starting new thread for queue");
                    }
                }
                catch(Exception e) {}
            }
        }

        /**
         * Drains the queue one region at a time until it finds it empty, then exits; a later
         * enqueue starts another thread.
         */
        public void run() {
            if (SLog.available(Log.DEBUG)) SLog.d(TAG, "Start processing queue");

            while(true) {
                // Testing emptiness and clearing queueThread in one locked step keeps enqueue from
                // seeing a live thread that is about to exit without the new region.
                synchronized (mutex) {
                    if (queue.isEmpty()) {
                        queueThread = null;
                        break;
                    }
                }
                try {
                    // Only this worker removes items and the queue was just non-empty, so take
                    // returns at once rather than blocking.
                    Region region = queue.take();
        
                    if (SLog.available(Log.DEBUG))
                        SLog.d(TAG, "Currently processing region " + region.getUniqueId());
                        
                    // Runs under the outer mutex so it cannot overlap an outdoor task that is
                    // reading or updating the same ActionState.
                    synchronized (SBeaconHandler.this.mutex) {
                        processActionTask(region);
                    }
                }
                catch (Exception e) {
                    // A failing region is logged and skipped; the loop goes on with the remaining
                    // regions.
                    SLog.e(TAG, "Action consumer: exception processing action");
                }
            }

            if (SLog.available(Log.DEBUG)) SLog.d(TAG, "Finished processing queue");
        }
    }


    // BEACON HANDLING
    private long backgroundScanPeriod(boolean energySaverEnabled) {
        // Returns 1100 ms whatever the flag is, so only the between-scan period varies.
        long scanPeriod = 1100; // Default is 1100
        return scanPeriod;
    }

    /**
     * Picks the pause between background scans. With energy saver off it is always 5 s. With it
     * on, recent beacon activity picks a short pause first, and otherwise the night hours stretch
     * it.
     */
    private long backgroundBetweenScanPeriod(boolean energySaverEnabled) {
        long betweenScanPeriod = 5 * 1000;
        
        if(energySaverEnabled) {
            // Backoff by time since the last enter or exit: under 10 min keeps 5 s, under 20 min
            // gives 60 000 ms, under 35 min gives 600 000 ms. For example, 15 min since the last
            // sighting yields a 1-minute pause. Past 35 min, or with no sighting yet, control
            // falls to the hour check.
            if (mLastSeenBeaconTime != 0) {
                if (System.currentTimeMillis() - mLastSeenBeaconTime < 10 * 60 * 1000) { // 10 mins
                    return betweenScanPeriod;
                } else if(System.currentTimeMillis() - mLastSeenBeaconTime < 20 * 60 * 1000) { // 20 mins
                    return 1 * 60 * 1000;
                } else if(System.currentTimeMillis() - mLastSeenBeaconTime < 35 * 60 * 1000) { // 35 mins
                    return 10 * 60 * 1000;
                } 
            }

            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);

            // Between 00:00 and 07:59 local time the pause becomes 7 200 000 ms; at 14:00 with no
            // recent beacon it stays at 5 s.
            int currentHourIn24Format = calendar.get(Calendar.HOUR_OF_DAY); // 0 - 23
            if (currentHourIn24Format >= 0 && currentHourIn24Format <= 7) {
                betweenScanPeriod = 2 * 60 * 60 * 1000; // 2 Hours
            }
        }

        return betweenScanPeriod;
    }

    /**
     * Entry point: keeps the given context for all later calls, then starts scanning and the
     * scheduling alarms.
     */
    public void enable(Context context) {
        SLog.d(TAG, "Initializing SBeaconHandler");

        mContext = context;

        try {
            // Probes for the beacon library class; if it is absent, the method returns after
            // storing the context, with no scanner and no alarms.
            Class.forName("org.altbeacon.beacon.BeaconManager");
        }
        catch (ClassNotFoundException exception) {
            SLog.e(TAG, "Exception: SBeaconHandler unable to initialize, org.altbeacon.beacon.BeaconManager Class defination not found");
            return;
        }

        // restart runs first so scanning can begin; scheduleAlarms only reads the cached config,
        // so nothing is scheduled when no config has been cached yet.
        restart();
        scheduleAlarms(context);
    }

    /**
     * Can be called repeatedly, for example from alarms. Each component is built only when its
     * field is null, so repeat calls only recheck the start gate and refresh the scan periods.
     */
    public void restart() {
        // Check if configed, available and allowed
        if (!SBeaconConfigs.shouldStartBLEScanning(mContext)) {
            SLog.d(TAG, "BLE Scanning id Disabled");
            disable();
            return;
        }

        if (mBeaconManager == null) {
            // init scanner
            mBeaconManager = BeaconManager.getInstanceForApplication(mContext);
            // The parser layout and exit period are applied only when this field was null, so a
            // second restart does not add the parser again to the same field's manager.
            mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            BeaconManager.setRegionExitPeriod(SBeaconConfigs.getBeaconRegionExitPeriod(mContext));
        }

        // Precondition for setBackgroundScanPeriod: mBeaconManager is non-null here, guaranteed by
        // the block above.
        setBackgroundScanPeriod();

        if (mActionQueue == null)
            mActionQueue = new ArrayBlockingQueue<Region>(100);

        if (mConsumer == null)
            mConsumer = new Consumer(mActionQueue);

        // Monitoring only starts once configs arrive; the callback rechecks mBeaconManager because
        // disable may have run while the fetch was pending.
        if (mRegionBootstrap == null) {
            // flag callback and begin watching beacons
            SBeaconConfigs.getBeaconConfigs(mContext, new SBeaconConfigs.Callback() {
                @Override
                public void done(SBeaconConfigs config) {
                    if (mBeaconManager != null) {
                        loadConfigs(config);
                    }
                }
            });
        }
    }

    /**
     * Computes both background periods, always pushes them to the manager, and returns true if
     * either differs from the stored value. The first call after process start always returns
     * true, because the stored fields begin at zero. Callers must ensure mBeaconManager is
     * non-null.
     */
    public boolean setBackgroundScanPeriod() {
        long backgroundPeriod = backgroundScanPeriod(SBeaconConfigs.isEnergySaverEnabled(mContext));
        mBeaconManager.setBackgroundScanPeriod(backgroundPeriod);
        boolean update = (backgroundPeriod != mBackgroundScanPeriod);
        mBackgroundScanPeriod = backgroundPeriod;

        long betweenScanPeriod = backgroundBetweenScanPeriod(SBeaconConfigs.isEnergySaverEnabled(mContext));
        mBeaconManager.setBackgroundBetweenScanPeriod(betweenScanPeriod);
        update |= (betweenScanPeriod != mBackgroundBetweenScanPeriod);
        mBackgroundBetweenScanPeriod = betweenScanPeriod;

        if(update) {
            SLog.d(TAG, "Background scan period = " + backgroundPeriod);
            SLog.d(TAG, "Background between scan = " + betweenScanPeriod);
        }

        return update;
    }

    /**
     * Refreshes the periods. The running scanner is asked to apply them only when
     * setBackgroundScanPeriod reports a change, and a failure there is logged rather than thrown.
     */
    public void energySaver() {
        if (mBeaconManager != null) {
            boolean update = setBackgroundScanPeriod();

            if (update) {
                try {
                    mBeaconManager.updateScanPeriods();
                } catch (Exception e) {
                    SLog.e(TAG, "Exception updating scan periods", e);
                }
            }
        }
    }

    /**
     * Stops region monitoring and drops both references; a later restart rebuilds them and fetches
     * configs again.
     */
    public void disable() {
        if (mRegionBootstrap != null) {
            mRegionBootstrap.disable();
            mRegionBootstrap = null;
        }
        if (mBeaconManager != null)
            mBeaconManager = null;
    }

    /**
     * On first use, builds the RegionBootstrap with the configured regions, which starts
     * monitoring with this object as notifier. Later calls add the config's regions to the
     * existing bootstrap. If the list is null on first use, the bootstrap stays null and restart
     * will request configs again next time.
     */
    private void loadConfigs(SBeaconConfigs configs) {
        if (configs == null) {
            SLog.d(TAG, "BeaconConfigs null");
            return;
        }

        SLog.d(TAG, "loadConfigs");

        if (mRegionBootstrap != null) {

            ArrayList<Region> regions = configs.getMonitoringRegions();
            if (regions != null) {
                for(Region region: regions) {
                    mRegionBootstrap.addRegion(region);
                }
            }
        }
        else {

            ArrayList<Region> regions = configs.getMonitoringRegions();

            if (regions != null)
                mRegionBootstrap = new RegionBootstrap(this, regions);
        }


        // Background mode and the scan periods are reapplied after each config load; this
        // dereferences mBeaconManager, which both callers check first.
        mBeaconManager.setBackgroundMode(true);
        setBackgroundScanPeriod();
    }

    @Override
    public void didEnterRegion(Region region) {
        // Entry and exit only refresh the sighting time used by the scan backoff; alerts are
        // driven from didDetermineStateForRegion.
        SLog.d(TAG, "didEnterRegion " + region.getUniqueId());

        mLastSeenBeaconTime = System.currentTimeMillis();
    }

    @Override
    public void didExitRegion(Region region) {
        SLog.d(TAG, "didExitRegion " + region.getUniqueId());
        mLastSeenBeaconTime = System.currentTimeMillis();
    }

    /**
     * Any state other than INSIDE counts as outside; distance is passed as 0 because monitoring
     * gives none.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        updateState(region, i == MonitorNotifier.INSIDE, 0);
    }

    @Override
    public Context getApplicationContext() {
        // Depends on mContext, so enable must precede the bootstrap's first call.
        return mContext.getApplicationContext();
    }

    /**
     * Manages in region state
     */
    private boolean updateState(Region region, boolean isInside, float distance) {
        // Returns true only when the stored inside flag actually flips, so repeated reports of the
        // same state trigger no actions or tracking.
        boolean insideStateChanged = false;
        MonitorState monitorState = MonitorState.monitorState(mContext, region);

        insideStateChanged = monitorState.markInside(isInside);

        if (insideStateChanged) {
            if (isInside) {
                if (SLog.available(Log.DEBUG))
                    SLog.d(TAG, "Inside: region " + region.getUniqueId());
            } else {
                if (SLog.available(Log.DEBUG))
                    SLog.d(TAG, "Outside: region " + region.getUniqueId());
            }
            analyseStateChange(region, isInside, distance);
        }
        // Writes the region state only when markInside changed something; otherwise this is a
        // no-op.
        monitorState.sync(mContext);

        return insideStateChanged;
    }

    /**
     * Called only on a flip. Entry may trigger an alert and is tracked as DID_ENTER; exit is only
     * tracked as DID_EXIT.
     */
    private void analyseStateChange(Region region, boolean isInside, float distance) {
        // Handle actions

        if (isInside) {

            // Alert handling starts first and runs asynchronously through the config callback and
            // the queue, so it does not wait for the config reload below.
            performAction(region);

            // For a region-level beacon the configs are fetched again and passed to loadConfigs,
            // which adds their monitoring regions to the running bootstrap.
            if (isRegionBeacon(region)) {
                // Region Beacons
                // Load and update configs
                SBeaconConfigs.getBeaconConfigs(mContext, new SBeaconConfigs.Callback() {
                    @Override
                    public void done(SBeaconConfigs config) {
                        if (mBeaconManager != null) {
                            loadConfigs(config);
                        }
                    }
                });
            }
            else if (isZoneBeacon(region)) {
                // Zone Beacon
            }
            else if (isStandaloneBeacon(region)) {
                // Standalone ranging
            }

            // The label is the region's unique id and the value is null, so track sends analytics
            // only and starts no server-tracking thread.
            track(mContext, "DID_ENTER", region.getUniqueId(), null);
        }
        else {
            if (isRegionBeacon(region)) {
                // Region Beacons
            }
            else if (isZoneBeacon(region)) {
                // Zone Beacon
            }
            else if (isStandaloneBeacon(region)) {
                // Standalone ranging
            }

            track(mContext, "DID_EXIT", region.getUniqueId(), null);
        }
    }

    /**
     * Decides asynchronously whether the region should be queued. Only configs of version 2 with a
     * valid first action that has a type pass. A signed-in user with indoor alerts turned off is
     * tracked instead, while signed-out users are always queued. The worker later re-reads the
     * cached config and walks every action for the region.
     */
    private void performAction(Region region) {
        // Load and update configs
        SBeaconConfigs.getBeaconConfigs(mContext, new SBeaconConfigs.Callback() {
            @Override
            public void done(SBeaconConfigs config) {
                if ((mBeaconManager != null) && (config != null)) {
                    if (config.getVersion() != 2) return;

                    SAction action = config.getFirstValidAction(region);

                    if ((action == null) || (action.getType() == null))
                        return;

                    // User is signed in and preference is disabled
                    if (SClientManager.getInstance().isSignedIn(mContext)
                            && !SClientManager.getInstance().isPreferenceEnable(mContext, SUser.Preference.INDOOR_ALERTS)) {
                        track(mContext, "INDOOR_ALERTS_PREFERENCE_DISABLED", null, null);
                    }
                    else {
                        mConsumer.enqueue(region);
                    }
                }
            }
        });
    }

    /**
     * Outdoor counterpart of processActionTask. It reads a JSON map from the server defaults, from
     * location key to a list of actions. It tries the actions for this location, or failing that
     * the "general" list, stopping at the first one that shows an alert. It holds the shared mutex
     * throughout.
     */
    public void performOutdoorTaskForRegionIdentifier(@NonNull String regionIdentifier, @NonNull Integer locationId) {

        // Serialises outdoor tasks with each other and with beacon queue tasks.
        synchronized (mutex) {

            try {
                String actionDataJSON = SClientManager.getInstance()
                        .getServerDefault(mContext, "MEMBERSHIP_ALERT_CONFIGS");

                // A missing or empty server default ends the task before any parsing.
                if (actionDataJSON == null || actionDataJSON.length() == 0) {
                    SLog.d(TAG, "MFA - Membership Alert Config missing");
                    return;
                }

                HashMap<String, ArrayList<SAction>> actionLocationMap = null;

                try {
                    // Creat data for actions
                    actionLocationMap = new Gson().fromJson(actionDataJSON, new TypeToken<HashMap<String, ArrayList<SAction>>>() {
                    }.getType());
                } catch (Exception e) {
                    // A parse failure leaves the map null, which is then logged as a missing
                    // config.
                    SLog.e(TAG, "MFA - Config json parsing exception");
                }


                if (actionLocationMap == null) {
                    SLog.d(TAG, "MFA - Membership Alert Config missing");
                } else {
                    // Try location specific actions else try general action
                    ArrayList<SAction> actions = actionLocationMap.get("" + locationId);
                    if (actions == null)
                        actions = actionLocationMap.get("general");

                    if (actions == null) {
                        SLog.d(TAG, "MFA - General Actions / Location Actions are not available");
                    }

                    if (actions != null) {
                        for (SAction action : actions) {
                            // Only actions valid at the current time are tried, in list order;
                            // capping and content checks happen inside performAction.
                            if (action.isValidForNow()) {
                                if (performAction(action, regionIdentifier))
                                    break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception performing outdoor action", e);
            }
        }
    }

    /**
     * Runs on the consumer thread under the shared mutex. The system-wide cap is checked before
     * any single action, and then the region's actions are tried in order until one shows an
     * alert. If no config is cached, the dereference below throws and the catch logs it, so
     * nothing is shown.
     */
    private void processActionTask(Region region) {
        try {
            SBeaconConfigs beaconsConfig = SBeaconConfigs.getCashedBeaconConfig(mContext);

            // Global capping check
            if (!systemCappingCheck(mContext, beaconsConfig)) {
                track(mContext, "CAPPING_FAIL", "SYSTEM", null);
                return;
            }

            ArrayList<SAction> actions = beaconsConfig.getActions(region);

            if (actions != null) {
                for (SAction action : actions) {

                    if (action.isValidForNow()) {
                        if (performAction(action, region.getUniqueId()))
                            break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception performing beacon action", e);
        }
    }

    /**
     * Returns true only when a notification was shown, which tells both callers to stop trying
     * further actions. Capping is checked before any content sync, so a capped action triggers no
     * network updates. The type then selects how the message and its content are built.
     */
    private boolean performAction(@NonNull SAction action, @NonNull String regionIdentifer) throws Exception {
        boolean alertShown = false;

        // Actions with a missing type or a non-positive id are skipped without tracking, and the
        // caller moves on to the next action.
        if ((action == null) || (action.getType() == null) || (action.getId() <= 0))
            return false;

        // Capping checks
        if (!shouldFireAlert(mContext, regionIdentifer, action, null, null)) {
            track(mContext, "CAPPING_FAIL", regionIdentifer, null);
            return false;
        }

        SActionType actionType = action.getType();

        switch (actionType) {
            // Shows the action's own localized message; with no message, or a null format, nothing
            // is shown and false lets the next action be tried.
            case WELCOME:
            case GENERAL_ANNOUNCEMENT: {
                String messageFormat = null;
                if (action.getMessage() != null)
                    messageFormat = action.getMessage().getLocalizedMessageFormat(mContext, true);

                // Notify
                if (messageFormat != null) {
                    Bundle extras = null;
                    if (action.getInfo() != null)
                        extras = action.getInfo().getBundle();

                    showNotification(mContext, messageFormat, extras);

                    alertShown = true;
                }
                break;
            }

            // Looks up the campaign named by the "cid" info value. If it is missing locally and a
            // sync is allowed, campaigns are refreshed synchronously and looked up once more.
            // showCampaignNotification returns false when it is still null.
            case CAMPAIGN:
            case REWARD: {
                // C
                Integer campaignId = null;

                if (action.getInfo() != null)
                    campaignId = action.getInfo().getInteger("cid", null);

                SCampaign campaign = null;

                if (campaignId != null) {
                    campaign = SClientManager.getInstance().getCampaignById(mContext, campaignId);

                    if ((campaign == null) && !action.isUpdateContentNotRequired()) {
                        // Sync campaign and try again
                        SClientManager.getInstance().updateCampaignsSynchronusly(mContext);
                        campaign = SClientManager.getInstance().getCampaignById(mContext, campaignId);
                    }
                }

                alertShown = showCampaignNotification(action, campaign);
                break;
            }

            // Same lookup, sync and retry pattern as campaigns, using the "eid" info value and the
            // event campaign store.
            case EVENT: {
                // E
                Integer eventCampaignId = null;

                if (action.getInfo() != null)
                    eventCampaignId = action.getInfo().getInteger("eid", null);

                SEvent event = null;

                if (eventCampaignId != null) {
                    event = SClientManager.getInstance().getEventCampaignById(mContext, eventCampaignId);

                    if ((event == null) && !action.isUpdateContentNotRequired()) {
                        // Sync campaign and try again
                        SClientManager.getInstance().updateEventCampaignsSynchronusly(mContext);
                        event = SClientManager.getInstance().getEventCampaignById(mContext, eventCampaignId);
                    }
                }

                alertShown = showEventNotification(action, event);
                break;
            }

            // Builds a summary of available campaigns and events for the "lid" location. The
            // location may be null, in which case the null is passed straight to both queries.
            // Both stores are synced first unless the action says no update is needed.
            case CAMPAIGNS_AND_EVENTS_STATUS: {
                // L
                Integer locationId = null;

                if (action.getInfo() != null)
                    locationId = action.getInfo().getInteger("lid", null);

                if (!action.isUpdateContentNotRequired()) {
                    SClientManager.getInstance().updateCampaignsSynchronusly(mContext);
                    SClientManager.getInstance().updateEventCampaignsSynchronusly(mContext);
                }

                // Get campaign and Event campaign status and notify alert
                ArrayList<SCampaign> campaigns = SClientManager.getInstance()
                        .getCampaignsWith(mContext, SCampaign.Type.CAMPAIGN, null, null, null, locationId, null, null, true);

                ArrayList<SEvent> events = SClientManager.getInstance()
                        .getEventCampaigns(mContext, locationId);

                // Summary message by number of campaigns (C - one, Cs - several) and events (E - one, Es - several)
                // C, 0 - There is x campaign available for you...
                // Cs, 0 - There are x campaigns available for you...
                // C, E / C, Es - There is x campaign and y event(s) available for you...
                // Cs, E / Cs, Es - There are x campaigns and y event(s) available for you...
                // 0, E - There is x event available for you...
                // 0, Es - There are x events available for you...

                String descriptionConfigKey = null;
                String descriptionDefaultMessage = null;

                // The server key and fallback text are chosen by singular or plural counts. For
                // example, 3 campaigns and 1 event select CAMPNS_EVENT_STATUS_ALERT_MSG with the
                // "There are ... campaigns and ... event" fallback. With no campaigns and no
                // events, both stay null.
                if (campaigns.size() > 0) {
                    if (campaigns.size() == 1) {
                        if (events.size() <= 0) {
                            // There is ***campaigns_count*** campaign available for you...
                            descriptionConfigKey = "CAMPN_STATUS_ALERT_MSG";
                        } else if (events.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** event available for you.
                            descriptionConfigKey = "CAMPN_EVENT_STATUS_ALERT_MSG";
                        } else {
                            // There is ***campaigns_count*** campaign and ***events_count*** events available for you.
                            descriptionConfigKey = "CAMPN_EVENTS_STATUS_ALERT_MSG";
                        }

                        if (events.size() <= 0) {
                            // There is ***campaigns_count*** campaign available for you.
                            descriptionDefaultMessage = "There is ***campaigns_count*** campaign available for you.";
                        } else if (events.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** event available for you.
                            descriptionDefaultMessage = "There is ***campaigns_count*** campaign and ***events_count*** event available for you.";
                        } else {
                            // There is ***campaigns_count*** campaign and ***events_count*** events available for you.
                            descriptionDefaultMessage = "There is ***campaigns_count*** campaign and ***events_count*** events available for you.";
                        }
                    } else { // Cs
                        if (events.size() <= 0) {
                            // There are ***campaigns_count*** campaigns available for you...
                            descriptionConfigKey = "CAMPNS_STATUS_ALERT_MSG";
                        } else if (events.size() == 1) {
                            // There are ***campaigns_count*** campaigns and ***events_count*** event available for you.
                            descriptionConfigKey = "CAMPNS_EVENT_STATUS_ALERT_MSG";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** events available for you.
                            descriptionConfigKey = "CAMPNS_EVENTS_STATUS_ALERT_MSG";
                        }

                        if (events.size() <= 0) {
                            // There are ***campaigns_count*** campaigns available for you...
                            descriptionDefaultMessage = "There are ***campaigns_count*** campaigns available for you.";
                        } else if (events.size() == 1) {
                            // There are ***campaigns_count*** campaigns and ***events_count*** event available for you.
                            descriptionDefaultMessage = "There are ***campaigns_count*** campaigns and ***events_count*** event available for you.";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** events available for you.
                            descriptionDefaultMessage = "There are ***campaigns_count*** campaigns and ***events_count*** events available for you.";
                        }
                    }
                } else if (events.size() > 0) {
                    if (events.size() == 1) {
                        if (campaigns.size() <= 0) {
                            // There is ***events_count*** event available for you.
                            descriptionConfigKey = "EVENT_STATUS_ALERT_MSG";
                        } else if (campaigns.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** event available for you.
                            descriptionConfigKey = "CAMPN_EVENT_STATUS_ALERT_MSG";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** event available for you.
                            descriptionConfigKey = "CAMPNS_EVENT_STATUS_ALERT_MSG";
                        }

                        if (campaigns.size() <= 0) {
                            // There is ***events_count*** event available for you...
                            descriptionDefaultMessage = "There is ***events_count*** event available for you.";
                        } else if (campaigns.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** event available for you.
                            descriptionDefaultMessage = "There is ***campaigns_count*** campaign and ***events_count*** event available for you.";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** event available for you.
                            descriptionDefaultMessage = "There are ***campaigns_count*** campaigns and ***events_count*** event available for you.";
                        }
                    } else { // Es
                        if (campaigns.size() <= 0) {
                            // There are ***events_count*** events available for you...
                            descriptionConfigKey = "EVENTS_STATUS_ALERT_MSG";
                        } else if (campaigns.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** events available for you.
                            descriptionConfigKey = "CAMPN_EVENTS_STATUS_ALERT_MSG";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** events available for you.
                            descriptionConfigKey = "CAMPNS_EVENTS_STATUS_ALERT_MSG";
                        }

                        if (campaigns.size() <= 0) {
                            // There are ***events_count*** events available for you...
                            descriptionDefaultMessage = "There are ***events_count*** events available for you.";
                        } else if (campaigns.size() == 1) {
                            // There is ***campaigns_count*** campaign and ***events_count*** events available for you.
                            descriptionDefaultMessage = "There is ***campaigns_count*** campaign and ***events_count*** events available for you.";
                        } else {
                            // There are ***campaigns_count*** campaigns and ***events_count*** events available for you.
                            descriptionDefaultMessage = "There are ***campaigns_count*** campaigns and ***events_count*** events available for you.";
                        }
                    }
                }

                // The counts become replacement values, and a server-provided format under the
                // chosen key takes precedence over the fallback text.
                HashMap<String, Object> replacements = SMessageFormatter
                        .getCampaignAndEventStatusReplacements(mContext, campaigns.size(), events.size());
                String summaryMessageFormat = SClientManager.getInstance()
                        .getServerDefault(mContext, descriptionConfigKey, descriptionDefaultMessage);
                String summaryMessage = SMessageFormatter.formatMessage(summaryMessageFormat, replacements);

                // A notification is shown only when the formatted summary is non-empty.
                if ((summaryMessage != null) && (summaryMessage.length() > 0)) {
                    // When the action has its own non-empty message, the summary is inserted where
                    // that message has the ***campaigns_events_summary*** placeholder; otherwise
                    // the bare summary is shown.
                    if (action.getMessage() != null) {
                        String messageFormat = action.getMessage().getLocalizedMessageFormat(mContext, null, false);

                        if ((messageFormat != null) && (messageFormat.length() > 0)) {
                            HashMap<String, Object> messageReplacements = new HashMap<String, Object>(1);
                            messageReplacements.put("***campaigns_events_summary***", summaryMessage);

                            summaryMessage = SMessageFormatter.formatMessage(messageFormat, messageReplacements);
                        }
                    }

                    // Notify
                    if (summaryMessage != null) {
                        Bundle extras = null;
                        if (action.getInfo() != null)
                            extras = action.getInfo().getBundle();

                        showNotification(mContext, summaryMessage, extras);

                        alertShown = true;
                    }
                }

                break;
            }

            // The membership preference blocks the alert only when the user is signed in, the
            // action asks for the check, and the preference is off; a blocked case returns false
            // without tracking.
            case MEMBERSHIP_DETAILS: {
                if (SClientManager.getInstance().isSignedIn(mContext)
                        && action.checkMembershipAlertPreferenceEnabled
                        && !SClientManager.getInstance().isPreferenceEnable(mContext, SUser.Preference.MEMBERSHIP_ALERT)) {
                    SLog.d(TAG, "Membership Alerts Preference disabled");
                } else {
                    // User details and wallet transactions are refreshed synchronously so the
                    // formatted membership message reflects current values.
                    if (!action.isUpdateContentNotRequired()) {
                        // Update user details and wallet transactions
                        SClientManager.getInstance().requestUpdateUserDetailsSync(mContext);
                        SClientManager.getInstance().updateUserWalletTransactionsSynchronusly(mContext);
                    }

                    String message = SMessageFormatter.formatMembershipMessage(mContext, action, regionIdentifer);

                    // Notify
                    if (message != null) {
                        Bundle extras = null;
                        if (action.getInfo() != null)
                            extras = action.getInfo().getBundle();

                        showNotification(mContext, message, extras);

                        alertShown = true;
                    }
                    break;
                }
                break;
            }

            // Uses the "mid" info value as an outlet id; null or zero skips the case. The
            // location's featured campaign is preferred only if it is featured for this outlet and
            // its campaign exists; otherwise the preferred campaign for the location and outlet is
            // used.
            case OUTLET: {
                Integer outletId = null;
                if (action.getInfo() != null)
                    outletId = action.getInfo().getInteger("mid", null);

                if ((outletId != null) && (outletId != 0)) {
                    if (!action.isUpdateContentNotRequired()) {
                        // Update Campaigns and Event campaigns
                        SClientManager.getInstance().updateCampaignsSynchronusly(mContext);
                        SClientManager.getInstance().updateEventCampaignsSynchronusly(mContext);
                    }

                    SOutlet outlet = SClientManager.getInstance().getOutletById(mContext, outletId);

                    if (outlet != null) {
                        SCampaign campaign = null;
                        SFeaturedCampaign featuredCampaignOut = null;

                        // featured Campaign first
                        SFeaturedCampaign featuredCampaign = SClientManager.getInstance()
                                .getPrefferedFeaturedCampaign(mContext, outlet.getLocationId());

                        if ((featuredCampaign != null) && featuredCampaign.isFeaturedForOutlet(outletId)) {
                            campaign = SClientManager.getInstance()
                                    .getCampaignById(mContext, featuredCampaign.getCampaignId());

                            if (campaign != null)
                                featuredCampaignOut = featuredCampaign;
                        }

                        if (campaign == null) {
                            campaign = SClientManager.getInstance()
                                    .getPrefferedCampaign(mContext, null, outlet.getLocationId(), outlet.getId());
                        }

                        if (campaign != null) {
                            alertShown = showCampaignNotification(action, campaign);
                            // Cap counts are bumped only after a notification was shown, and the
                            // featured count only when the featured campaign was the one used.
                            if (alertShown) {
                                // increment featured campaign capping count
                                if (featuredCampaignOut != null)
                                    SClientManager.getInstance().incrementFeaturedCampaignCapCount(mContext, featuredCampaignOut.getId());

                                // Increments
                                SClientManager.getInstance().incrementCampaignCapCount(mContext, campaign.getId());
                            }
                        }
                    }
                }
                break;
            }

            // Needs both a non-zero "mid" merchant id and a non-zero "lid" location id. A featured
            // campaign is accepted only when its campaign's merchant id equals merchantId,
            // compared by value through Integer.equals.
            case MERCHANT: {
                Integer merchantId = null, locationId = null;
                if (action.getInfo() != null)
                    merchantId = action.getInfo().getInteger("mid", null);

                if (action.getInfo() != null)
                    locationId = action.getInfo().getInteger("lid", null);

                if ((merchantId != null) && (merchantId != 0) && (locationId != null) && (locationId != 0)) {
                    if (!action.isUpdateContentNotRequired()) {
                        // Update Campaigns and Event campaigns
                        SClientManager.getInstance().updateCampaignsSynchronusly(mContext);
                        SClientManager.getInstance().updateEventCampaignsSynchronusly(mContext);
                    }

                    SMerchant merchant = SClientManager.getInstance().getMerchantById(mContext, merchantId);
                    SLocation location = SClientManager.getInstance().getLocationById(mContext, locationId);

                    if ((merchant != null) && (location != null)) {
                        SCampaign campaign = null;
                        SFeaturedCampaign featuredCampaignOut = null;

                        // featured Campaign first
                        SFeaturedCampaign featuredCampaign = SClientManager.getInstance()
                                .getPrefferedFeaturedCampaign(mContext, locationId);

                        if (featuredCampaign != null) {
                            SCampaign aCampaign = SClientManager.getInstance()
                                    .getCampaignById(mContext, featuredCampaign.getCampaignId());

                            if ((aCampaign != null) && (aCampaign != null) &&
                                    (aCampaign.getMerchantId() != null) && aCampaign.getMerchantId().equals(merchantId))
                                campaign = aCampaign;

                            if (campaign != null)
                                featuredCampaignOut = featuredCampaign;
                        }

                        // Falls back to the preferred campaign for this merchant and location when
                        // no matching featured campaign exists.
                        if (campaign == null) {
                            campaign = SClientManager.getInstance()
                                    .getPrefferedCampaign(mContext, merchantId, locationId, null);
                        }

                        if (campaign != null) {
                            alertShown = showCampaignNotification(action, campaign);
                            if (alertShown) {
                                // increment featured campaign capping count
                                if (featuredCampaignOut != null) {
                                    // increment featured campaign capping count
                                    SClientManager.getInstance().incrementFeaturedCampaignCapCount(mContext, featuredCampaignOut.getId());
                                }

                                // Increments
                                SClientManager.getInstance().incrementCampaignCapCount(mContext, campaign.getId());
                            }
                        }
                    }
                }
                break;
            }

            default:
                break;
        }

        // After a shown alert, the per-action counters are bumped, which also bumps the system
        // state. The alert is then tracked with the action id as its value, and that value starts
        // server tracking.
        if (alertShown) {
            // Returns the cached instance that the capping checks just read, so the counters
            // updated here are the ones the next check sees.
            ActionState actionState = ActionState.actionState(mContext, action.getId());

            // Increments
            actionState.incrementNumberOfAlertsShownToday(mContext, regionIdentifer);

            actionState.sync(mContext);
            track(mContext, "ALERT", regionIdentifer, (long) action.getId());

            return true;
        }

        return false;
    }

    /**
     * Per-action entry: reads the action's capping rules and delegates; null rules mean no
     * capping, so the alert may fire.
     */
    private static boolean shouldFireAlert(Context context, @NonNull String regionIdentifer, @NonNull SAction action, ActionState actionState, MonitorState monitorState) {
        // nill checks
        if (action.getId() <= 0)
            return false;

        CappingRules cappingRules = action.getCappingRules(context);
        return shouldFireAlert(context, regionIdentifer, action.getId(), cappingRules, actionState, monitorState);
    }

    /**
     * Each position in the rules list has a fixed meaning, and the value -1 skips it. Positions 0
     * to 7 cover the indoor opt-out, sign-in, membership, minimum seconds, daily limit, lifetime
     * limit, visits between alerts and the weekly limit. Higher positions are ignored. The first
     * failing rule returns false, and the ActionState and MonitorState are loaded lazily only when
     * a rule needs them.
     */
    private static boolean shouldFireAlert(
            Context context, @NonNull String regionIdentifer,
            @NonNull Integer actionnId, CappingRules cappingRules,
            ActionState actionState, MonitorState monitorState) {
        // Nil check
        if (cappingRules == null) {
            // If nill, no capping. Fire alert
            return true;
        }

        // Check for all validate attributes in the caping rules
        boolean isSignedIn = SClientManager.getInstance().isSignedIn(context);
        boolean isMember = SClientManager.getInstance().isMemeber(context);

        for (int i = 0; i < cappingRules.size(); i++) {
            int capping = cappingRules.get(i);

            if (capping == -1) {
                // -1 means rule is irrelavent
                continue;
            }
            switch (i) {
                case 0: { // Should recieve indoor alerts today
                    // Any positive value enforces the user's opt-out for the rest of the day set
                    // by setNoMoreIndoorMessagesToday.
                    if ((capping > 0) && !canShowIndoorMessagesToday(context)) {
                        SLog.d(TAG, "CAPPING FAIL User has opted-out");
                        return false;
                    }
                    break;
                }
                case 1: { // Should be signed in
                    if ((capping > 0) && !isSignedIn) {
                        SLog.d(TAG, "CAPPING FAIL Not signed in");
                        return false;
                    }
                    break;
                }
                case 2: { // Should be a member
                    // Membership is enforced only for signed-in users; a signed-out user passes
                    // this rule even when it is set.
                    if ((capping > 0) && isSignedIn && !isMember) {
                        SLog.d(TAG, "CAPPING FAIL Not a member");
                        return false;
                    }
                    break;
                }
                case 3: { // Minimum time in seconds between two successive alerts
                    // Example: capping 300 requires 300 000 ms. An alert 200 s ago gives 200 000,
                    // so the rule fails. With no previous alert, the difference equals the current
                    // epoch time and passes.
                    if (capping > 0) {
                        if (actionState == null) {
                            actionState = ActionState.actionState(context, actionnId);
                        }

                        long diffTime = actionState.timeDifferenceBetweenLastAlertAndNow();
                        long requiredDiffTime = capping * 1000;

                        if (diffTime < requiredDiffTime) {
                            if (SLog.available(Log.DEBUG))
                                SLog.d(TAG, String.format("CAPPING FAIL timeDiff = %d  - requiredDiff = %d",
                                        diffTime, requiredDiffTime));
                            return false;
                        }

                        // Pass
                        if (SLog.available(Log.DEBUG))
                            SLog.d(TAG, String.format("CAPPING PASS timeDiff = %d  : requiredDiff = %d",
                                    diffTime, requiredDiffTime));
                    }
                    break;
                }
                case 4: { // Maximum number of alerts/day
                    // Unlike the other rules, a daily limit of zero or below, other than -1,
                    // blocks the alert outright.
                    if (capping <= 0) {
                        // If the allowed number per day is 0, don't display
                        SLog.d(TAG, "CAPPING FAIL Allowed alerts per day = 0");

                        return false;
                    }

                    if (actionState == null) {
                        actionState = ActionState.actionState(context, actionnId);
                    }

                    // Reading the count resets it to zero on a new day. For example, with capping
                    // 3 and 3 alerts already today the rule fails, while yesterday's count of 3
                    // reads as 0 and passes.
                    int alertsCount = actionState.getAlertsCountToday();
                    int allowedAlertsPerDay = capping;

                    if (alertsCount >= allowedAlertsPerDay) {
                        if (SLog.available(Log.DEBUG))
                            SLog.d(TAG, String.format("CAPPING FAIL alerts shown today = %d, Allowed alerts per day = %d",
                                    alertsCount, allowedAlertsPerDay));

                        return false;
                    }

                    break;
                }
                case 5: { // Maximum number of alerts/life
                    // A lifetime limit of zero or below, other than -1, blocks the alert outright;
                    // otherwise the total ever shown must stay under the cap.
                    if (capping <= 0) {
                        // If the allowed number during life time is 0, don't display
                        SLog.d(TAG, "CAPPING FAIL Allowed alerts during life time = 0");

                        return false;
                    }

                    if (actionState == null) {
                        actionState = ActionState.actionState(context, actionnId);
                    }

                    int alertsCount = actionState.getAlertsCount();
                    int allowedAlertsCount = capping;

                    if (alertsCount >= allowedAlertsCount) {
                        if (SLog.available(Log.DEBUG))
                            SLog.d(TAG, String.format("CAPPING FAIL alerts shown during life time = %d, Allowed alerts during life time = %d",
                                    alertsCount, allowedAlertsCount));

                        return false;
                    }

                    break;
                }
                case 6: { // Minimum number of visits between two alerts
                    if (capping > 0) {
                        if (actionState == null) {
                            actionState = ActionState.actionState(context, actionnId);
                        }

                        if (monitorState == null) {
                            monitorState = MonitorState.monitorState(context, regionIdentifer);
                        }

                        // The visits recorded at the last alert are compared with the region's
                        // current visits. For example, 12 now and 10 then with capping 3 gives a
                        // difference of 2, so the rule fails.
                        int visitsCount = actionState.getLastKnownVisits();
                        int visits = monitorState.getVisits();

                        int diff = visits - visitsCount;
                        int requiredDiff = capping;

                        if (diff < requiredDiff) {
                            if (SLog.available(Log.DEBUG))
                                SLog.d(TAG, String.format("CAPPING FAIL visits from last alert =%d , required visits from last alert = %d",
                                        diff, requiredDiff));

                            return false;
                        }
                    }
                    break;
                }
                case 7: { // Maximum of one alert per week
                    if (capping > 0) {
                        if (actionState == null) {
                            actionState = ActionState.actionState(context, actionnId);
                        }

                        // Compares WEEK_OF_YEAR numbers within the last seven days.
                        if (actionState.isAlertShownThisWeek()) {
                            SLog.d(TAG, "CAPPING FAIL Alert fired for this week alrealy");
                            return false;
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }


        return true;
    }

    /**
     * Applies the config's system-wide rules against the shared system ActionState, whose id is
     * Integer.MAX_VALUE. Null rules mean no system capping, so the check passes.
     */
    private static boolean systemCappingCheck(Context context, @NonNull SBeaconConfigs beaconsConfig) {
        CappingRules cappingRules = beaconsConfig.getSystemCappingRules(context);
        if (cappingRules == null)  // If nill, no capping. Fire alert
            return true;

        ActionState actionState = ActionState.defaultSystemActionState(context);

        return shouldFireAlert(context, ActionState.SYSTEM_REGION_IDENTIFIER, actionState.actionId, cappingRules, actionState, null);
    }

    /**
     * Records the current time as the opt-out moment; canShowIndoorMessagesToday treats it as
     * active for the rest of that calendar day.
     */
    public static void setNoMoreIndoorMessagesToday(Context context) {
        context = context.getApplicationContext();
        SharedPreferences broadcastStatus = context.getSharedPreferences(
                "I_M_U_F_K", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = broadcastStatus.edit();

        Date todayDate = new Date();

        editor.putLong("I_M_U_F_K", todayDate.getTime());
        editor.apply();
    }

    /**
     * True when no opt-out time is stored. Otherwise it compares day, month and year in the
     * default time zone, so an opt-out at 09:00 blocks until local midnight.
     */
    private static boolean canShowIndoorMessagesToday(Context context) {
        boolean canShow = true;
        context = context.getApplicationContext();
        SharedPreferences broadcastStatus = context.getSharedPreferences(
                "I_M_U_F_K", Context.MODE_PRIVATE);
        long noMoreIndoorMessages = broadcastStatus.getLong("I_M_U_F_K", 0);

        if (noMoreIndoorMessages > 0) {
            Date lastReceivedAlertDate = new Date(noMoreIndoorMessages);
            Date todayDate = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastReceivedAlertDate);
            int alertsDay = calendar.get(Calendar.DAY_OF_MONTH);
            int alertsMonth = calendar.get(Calendar.MONTH);
            int alertsYear = calendar.get(Calendar.YEAR);

            calendar = Calendar.getInstance();
            calendar.setTime(todayDate);
            int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
            int todayMonth = calendar.get(Calendar.MONTH);
            int todayYear = calendar.get(Calendar.YEAR);

            // Opted out today, no more indoor messages until tomorrow
            canShow = !((alertsDay == todayDay) && (alertsMonth == todayMonth) && (alertsYear == todayYear));
        }

        return canShow;
    }

    // Notification
    private boolean showEventNotification(SAction action, SEvent event) {
        // Returns false only for a null event. The notification extras get "id" and type "ec",
        // which replace any same-named keys copied from the action's info bundle.
        boolean alertShown = false;

        if (event != null) {
            HashMap<String, Object> replacements = SMessageFormatter.getEventReplacements(mContext, event);
            // Uses the action's message when it has one, otherwise the EVENT_ALERT_MSG server
            // default, falling back to the given event and organiser template.
            String messageFormat = SMessageFormatter.formatMessage(mContext, action,
                    "EVENT_ALERT_MSG",
                    "***event_name*** at ***organiser_name***", replacements);

            Bundle extras = null;
            if (action.getInfo() != null)
                extras = action.getInfo().getBundle();

            if (extras == null)
                extras = new Bundle(2);

            extras.putString("id", "" + event.getId());
            extras.putString("type", "ec");

            showNotification(mContext, messageFormat, extras);
            alertShown = true;
        }
        return alertShown;
    }

    private boolean showCampaignNotification(SAction action, SCampaign campaign) {
        // Mirrors showEventNotification for campaigns: it returns false only for a null campaign
        // and tags the extras with the campaign id and type "c".
        boolean alertShown = false;

        if (campaign != null) {
            HashMap<String, Object> replacements = SMessageFormatter.getCampaignReplacements(mContext, campaign, null);
            String messageFormat = SMessageFormatter.formatMessage(mContext, action,
                    "CAMPAIGN_ALERT_MSG",
                    "***campaign_name*** at ***merchant_name***", replacements);

            Bundle extras = null;
            if (action.getInfo() != null)
                extras = action.getInfo().getBundle();

            if (extras == null)
                extras = new Bundle(2);

            extras.putString("id", "" + campaign.getId());
            extras.putString("type", "c");

            showNotification(mContext, messageFormat, extras);
            alertShown = true;
        }
        return alertShown;
    }

    private void showNotification(Context context, String message, Bundle extras) {
        // Every notification in this class goes through this single call.
        DeviceUtility.showNotification(context, message, extras);
    }

    /**
     * Every call reports to analytics. Only ALERT calls with a value also start a background
     * thread, which reports the action id to the server when the device is online. Connection
     * failures are logged there and never reach the caller.
     */
    private void track(@NonNull final Context context, @NonNull String action, @NonNull String label, final Long value) {
        SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, TRACK_CATEGORY, action, label, value);

        // Server tracking
        if ((action != null) && (value != null)) {
            if (action.equals(TRACK_ACTION_TYPE_ALERT)) {

                // Send analytics event
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Utility.isConnectedToInternet(mContext)) {
                                SClientManager.getInstance().requestTrackActivity(mContext,
                                        SClientManager.TrackActionType.INDOOR_ALERT_SENT,
                                        SClientManager.TrackObjectType.INDOOR_MESSAGE,
                                        value.intValue());
                            }
                        } catch (NoInternetConnectionException ex) {
                            SLog.e(TAG, "No Internet Connection Exception", ex);
                        } catch (Exception e) {
                            SLog.e(TAG, "Exception", e);
                        }
                    }
                });
                th.start();
            }
        }
    }



    private boolean isRegionBeacon(@NonNull Region region) {
        // A region with only the first identifier is a region beacon, one with two is a zone, and
        // one with all three is standalone; a region whose first identifier is null matches none
        // of them.
        return ((region.getId1() != null) && region.getId2() == null && region.getId3() == null);
    }

    private boolean isZoneBeacon(@NonNull Region region) {
        return ((region.getId1() != null) && region.getId2() != null && region.getId3() == null);
    }

    private boolean isStandaloneBeacon(@NonNull Region region) {
        return ((region.getId1() != null) && region.getId2() != null && region.getId3() != null);
    }

    public static void scheduleReStartBeaconService(Context context) {
        // Delegates restart scheduling to the alarm receiver.
        AlarmReceiver.scheduleReStartBeaconService(context);
    }

    @TargetApi(17)
    public void verifyBluetooth(Context c) {
        // Shows a plain dialog only when the manager reports Bluetooth unavailable. Any exception,
        // including one from a null manager before enable or after disable, is caught and no
        // dialog appears.
        try {
            if (!mBeaconManager.checkAvailability()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle("Bluetooth not enabled");
                builder.setMessage("Please enable bluetooth in settings.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    
    // Alarm Mnager, BLE

    private static void scheduleAlarms(Context context) {
        // Schedules only from an already cached config, so before the first config is cached no
        // alarms are set.
        SBeaconConfigs configs = SBeaconConfigs.getCashedBeaconConfig(context);
        if (configs != null) {
            scheduleBLEStartAlarm(context, configs.getScanningStartHour());
            scheduleBLEEndAlarm(context, configs.getScanningEndHour());
            scheduleRepeatingBLECheckAlarm(context);
        }
    }

    /**
     * Sets an inexact repeating broadcast every 15 minutes on the elapsed-realtime clock, which
     * does not wake the device. The first trigger is 15 minutes after boot, so on a device up
     * longer than that it fires soon after scheduling.
     */
    private static void scheduleRepeatingBLECheckAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);

            Bundle parms = new Bundle(1);
            parms.putString("ALARM_TYPE_KEY", "ALARM_TYPE_BLE_SERVICE_REPEATING");
            alarmIntent.putExtras(parms);
            // Request codes 30, 31 and 32 keep the three alarms distinct. Reusing a code with
            // FLAG_UPDATE_CURRENT updates the existing PendingIntent, so calling enable again
            // replaces an alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 30, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Check
            long alarmCheckTime = (1000 * 60 * 15); // Every 15 minutes
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, alarmCheckTime, alarmCheckTime, pendingIntent);
        } catch (Exception ex) {
            SLog.e(TAG, "Exception scheduling repeating BLE alarm");
        }
    }

    /**
     * Schedules a daily wake-up broadcast at half past the configured start hour. A negative hour
     * is turned into an exception that is only logged, so no alarm is set.
     */
    private static void scheduleBLEStartAlarm(Context context, int startHour) {
        try {
            if (startHour < 0)
                throw new Exception("scanning start hour is <= 0");

            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);

            Bundle parms = new Bundle(1);
            parms.putString("ALARM_TYPE_KEY", "ALARM_TYPE_BLE_SERVICE_START_HOUR");
            alarmIntent.putExtras(parms);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 31, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set the alarm for half past the start hour
            Calendar calendar = Calendar.getInstance();
            // Only the hour and minute are set, so seconds and milliseconds keep the current
            // time's values.
            calendar.set(Calendar.HOUR_OF_DAY, startHour);
            calendar.set(Calendar.MINUTE, 30);

            // Move to next if past
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (SLog.available(Log.DEBUG)) {
                Date zeroTimeDate = new Date(calendar.getTimeInMillis());
                SLog.d(TAG, "schedule BLE Start Alarm time " + zeroTimeDate.toString());
            }

            // With setInexactRepeating(), you have to use one of the AlarmManager interval
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception ex) {
            SLog.e(TAG, "Exception scheduling repeating BLE alarm");
        }
    }

    /**
     * Same scheduling as the start alarm, but at half past the end hour and with its own request
     * code and alarm type.
     */
    private static void scheduleBLEEndAlarm(Context context, int endHour) {
        try {
            if (endHour < 0)
                throw new Exception("scanning end hour is <= 0");

            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);

            Bundle parms = new Bundle(1);
            parms.putString("ALARM_TYPE_KEY", "ALARM_TYPE_BLE_SERVICE_END_HOUR");
            alarmIntent.putExtras(parms);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 32, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set the alarm for half past the end hour
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            calendar.set(Calendar.MINUTE, 30);

            // Move to next if past
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            if (SLog.available(Log.DEBUG)) {
                Date zeroTimeDate = new Date(calendar.getTimeInMillis());
                SLog.d(TAG, "schedule BLE End Alarm time " + zeroTimeDate.toString());
            }

            // With setInexactRepeating(), you have to use one of the AlarmManager interval
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);

        } catch (Exception ex) {
            SLog.e(TAG, "Exception scheduling repeating BLE alarm");
        }
    }

    /**
     * Manages the alert state of an Action
     */
    static class ActionState {

        /**
         * Region identifier passed for the system state, so visit lookups for it use a
         * MonitorState under this name.
         */
        static final String SYSTEM_REGION_IDENTIFIER = "SYSTEM_REGION_IDENTIFIER";
        /**
         * Id of the shared system state that every action's alert also increments.
         */
        static final Integer SYSTEM_ACTION_ID = Integer.MAX_VALUE;

        static final String ACTION_DEFAULT_KEY_FORMAT = "S_ACTION_STATE_%d";

        static final String LAST_ALERT_TIME_KEY = "_l_ats_date";
        static final String NO_OF_ALERTS_KEY = "_ats";
        static final String NO_OF_ALERTS_TODAY_KEY = "_ats_t";
        static final String LAST_KNOWN_VISITS_KEY = "_l_kn_visits";

        // Map for storing states against the key ACTION_DEFAULT_KEY_FORMAT
        private static Map<String, ActionState> s_actionStateMap = new HashMap<String, ActionState>();

        private Integer actionId;
        private boolean modified;
        /**
         * Set once at construction; the system instance does not forward its increments again,
         * which stops the recursion after one level.
         */
        private final boolean isDefaultSystemActionState;

        private int alertsCount;
        private int alertsCountToday;

        private long lastAlertTime;
        private int lastAlertDay;
        private int lastAlertMonth;
        private int lastAlertYear;

        private int lastKnownVisits;

        /**
         * Look-up-or-create under a class lock, so concurrent callers get the same instance; the
         * system flag is fixed by whichever call creates the entry first.
         */
        private static synchronized ActionState _actionState(@NonNull Context context, @NonNull Integer actionId, boolean isDefaultSystemActionState) {
            if (context == null)
                throw new NullPointerException("Action State: context can't be null");

            if (actionId == null)
                throw new NullPointerException("Action State: actionId can't be null");

            String key = String.format(ACTION_DEFAULT_KEY_FORMAT, actionId);

            ActionState actionState = s_actionStateMap.get(key);

            if (actionState == null) {
                actionState = new ActionState(context, actionId, isDefaultSystemActionState);
                s_actionStateMap.put(key, actionState);
            }

            return actionState;
        }

        static ActionState defaultSystemActionState(@NonNull Context context) {
            return _actionState(context, SYSTEM_ACTION_ID, true);
        }

        static ActionState actionState(@NonNull Context context, @NonNull Integer actionId) {
            return _actionState(context, actionId, false);
        }

        static ActionState actionState(@NonNull Context context, @NonNull SAction action) {
            if (action == null)
                throw new NullPointerException("Action State: action can't be null");

            return actionState(context, action.getId());
        }

        public Integer getActionId() {
            return actionId;
        }

        /**
         * When the last alert was not today, the count is reset to 0 and marked modified, so the
         * reset is persisted at the next sync.
         */
        public int getAlertsCountToday() {
            if (!isAlertShownToday()) {
                alertsCountToday = 0;
                modified = true;
            }

            return alertsCountToday;
        }

        public int getAlertsCount() {
            return alertsCount;
        }

        public int getLastKnownVisits() {
            return lastKnownVisits;
        }

        /**
         * Loads the persisted counters. A zero last-alert time leaves day, month and year at 0;
         * since year 0 never matches the current year, isAlertShownToday is false.
         */
        private ActionState(@NonNull Context context, @NonNull Integer actionId, boolean isDefaultSystemActionState) {
            if (context == null)
                throw new NullPointerException("Action State: context can't be null");

            if (actionId == null)
                throw new NullPointerException("Action State: actionId can't be null");

            SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                    String.format(ACTION_DEFAULT_KEY_FORMAT, actionId), Context.MODE_PRIVATE);

            // Initialize the state from the Shared Preferences
            this.actionId = actionId;
            this.alertsCount = settings.getInt(NO_OF_ALERTS_KEY, 0);
            this.alertsCountToday = settings.getInt(NO_OF_ALERTS_TODAY_KEY, 0);
            this.lastAlertTime = settings.getLong(LAST_ALERT_TIME_KEY, 0);

            if (this.lastAlertTime != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(this.lastAlertTime);

                this.lastAlertDay = calendar.get(Calendar.DAY_OF_MONTH);
                this.lastAlertMonth = calendar.get(Calendar.MONTH);
                this.lastAlertYear = calendar.get(Calendar.YEAR);
            } else {
                this.lastAlertYear = 0;
                this.lastAlertMonth = 0;
                this.lastAlertDay = 0;
            }

            this.lastKnownVisits = settings.getInt(LAST_KNOWN_VISITS_KEY, 0);

            this.modified = false;
            this.isDefaultSystemActionState = isDefaultSystemActionState;
        }

        /**
         * Writes all four values only when something changed and clears the flag. apply commits
         * asynchronously, while the in-memory instance already holds the new values.
         */
        private void saveToPreferences(@NonNull Context context) {
            if (!modified) {
                return;
            }

            if (context == null)
                throw new NullPointerException("Action State: context can't be null");

            context = context.getApplicationContext();
            SharedPreferences settings = context.getSharedPreferences(
                    String.format(ACTION_DEFAULT_KEY_FORMAT, actionId), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt(NO_OF_ALERTS_KEY, alertsCount);
            editor.putInt(NO_OF_ALERTS_TODAY_KEY, alertsCountToday);
            editor.putLong(LAST_ALERT_TIME_KEY, lastAlertTime);
            editor.putInt(LAST_KNOWN_VISITS_KEY, lastKnownVisits);
            editor.apply();

            modified = false;
        }

        void sync(@NonNull Context context) {
            saveToPreferences(context);
        }

        /**
         * Example: with the last alert yesterday and 4 alerts that day, today's count restarts at
         * 0 and becomes 1, and the lifetime count also rises by one. The region's current visit
         * count is stored for the visits rule, and the system state is bumped and synced too.
         */
        void incrementNumberOfAlertsShownToday(@NonNull Context context, @NonNull String regionIdentifer) {

            //---------  UPDATING STATE FOR ACTION -------

            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);

            int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentYear = calendar.get(Calendar.YEAR);

            if ((currentDayOfMonth != lastAlertDay) || (currentMonth != lastAlertMonth) || (currentYear != lastAlertYear)) {
                // This is the first alert today
                this.alertsCountToday = 0;
            }

            // Update number of alerts
            this.alertsCountToday++;

            // Update number of alerts
            this.alertsCount++;

            // Update last alert time
            this.lastAlertTime = currentDate.getTime();
            this.lastAlertDay = currentDayOfMonth;
            this.lastAlertMonth = currentMonth;
            this.lastAlertYear = currentYear;

            // Update last knowen visits
            MonitorState monitorState = MonitorState.monitorState(context, regionIdentifer);
            lastKnownVisits = monitorState.getVisits();

            // Modifed flag
            this.modified = true;

            // Every action alert also counts towards the system action state
            if (!isDefaultSystemActionState) {
                defaultSystemActionState(context).incrementNumberOfAlertsShownToday(context, SYSTEM_REGION_IDENTIFIER);
            }

            sync(context);
        }

        /**
         * True when the last alert falls on today's calendar date in the default time zone.
         */
        boolean isAlertShownToday() {
            boolean shownToday = false;

            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);

            int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int currentMonth = calendar.get(Calendar.MONTH);
            int currentYear = calendar.get(Calendar.YEAR);

            shownToday = (currentDayOfMonth == lastAlertDay) && (currentMonth == lastAlertMonth)
                    && (currentYear == lastAlertYear);

            return shownToday;
        }

        /**
         * Requires both the same WEEK_OF_YEAR and less than seven days elapsed, so week 10 of last
         * year does not match week 10 of this year. Week numbering follows the default locale's
         * Calendar.
         */
        boolean isAlertShownThisWeek() {
            boolean shownThisWeek = false;

            if (lastAlertTime != 0) {
                // this is to assure we have the last known time of alert else false

                Date currentDate = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate);

                int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);

                Date lastAlertDate = new Date(lastAlertTime);
                calendar.setTime(lastAlertDate);

                int lastAlertWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                shownThisWeek = (lastAlertWeek == currentWeek)
                        && (currentDate.getTime() - lastAlertTime < 7L * 24 * 60 * 60 * 1000);
            }

            return shownThisWeek;
        }

        /**
         * Milliseconds since the last alert; with no alert recorded it equals the current epoch
         * time, which passes any time-gap rule.
         */
        long timeDifferenceBetweenLastAlertAndNow() {
            // get the difference between current time and last alert time in milliseconds
            Date currentDate = new Date();
            long timeDifference = currentDate.getTime() - lastAlertTime;

            return timeDifference;
        }
    }

    /**
     * Manages the monitoring state of a beacon region
     */
    static class MonitorState {

        static final String MONITOR_DEFAULT_KEY_FORMAT = "S_MONITOR_STATE_%s";

        static final String IS_INSIDE_KEY = "_inside";
        static final String VISITS_KEY = "_visits";
        static final String LAST_SEEN_TIME = "_sinterval";

        /**
         * Entries closer together than this, in milliseconds, do not count as a new visit.
         */
        static final long MINIMUM_TIME_BETWEEN_VISITS = 20000; // 20 Secs

        // Map for storing states against the region identifier
        private static Map<String, MonitorState> s_monitorStateMap = new HashMap<String, MonitorState>();

        private String regionIdentifier;
        private boolean isInside;
        private int visits;
        private long lastSeenTime;
        private boolean modified;

        /**
         * Look-up-or-create under a class lock; the first call for an identifier loads its
         * persisted values.
         */
        private static synchronized MonitorState _monitorState(@NonNull Context context, @NonNull String regionIdentifier) {
            if (context == null)
                throw new NullPointerException("Monitor State: context can't be null");

            if (regionIdentifier == null)
                throw new NullPointerException("Monitor State: regionIdentifier can't be null");

            MonitorState monitorState = s_monitorStateMap.get(regionIdentifier);
            if (monitorState == null) {
                monitorState = new MonitorState(context, regionIdentifier);
                s_monitorStateMap.put(regionIdentifier, monitorState);
            }

            return monitorState;
        }

        static MonitorState monitorState(@NonNull Context context, @NonNull String regionIdentifier) {
            return _monitorState(context, regionIdentifier);
        }

        static MonitorState monitorState(@NonNull Context context, @NonNull Region region) {
            return monitorState(context, region.getUniqueId());
        }


        public String getRegionIdentifier() {
            return regionIdentifier;
        }

        public boolean isInside() {
            return isInside;
        }

        public int getVisits() {
            return visits;
        }

        public long getLastSeenTime() {
            return lastSeenTime;
        }

        /**
         * Loads the persisted state; a region never seen before starts outside, with zero visits
         * and a zero last-seen time.
         */
        private MonitorState(@NonNull Context context, @NonNull String regionIdentifier) {
            // Nil check
            if (context == null)
                throw new NullPointerException("Monitor State: context can't be null");

            if (regionIdentifier == null)
                throw new NullPointerException("Monitor State: regionIdentifier can't be null");


            SharedPreferences settings = context.getApplicationContext().getSharedPreferences(
                    String.format(MONITOR_DEFAULT_KEY_FORMAT, regionIdentifier), Context.MODE_PRIVATE);

            // Initialize the state from the Shared Preferences
            this.regionIdentifier = regionIdentifier;
            this.isInside = settings.getBoolean(IS_INSIDE_KEY, false);
            this.visits = settings.getInt(VISITS_KEY, 0);
            this.lastSeenTime = settings.getLong(LAST_SEEN_TIME, 0);

            this.modified = false;
        }

        private void saveToPreferences(@NonNull Context context) {
            if (!modified) {
                return;
            }

            // Nil check
            if (context == null)
                throw new NullPointerException("Monitor State: context can't be null");

            context = context.getApplicationContext();
            SharedPreferences settings = context.getSharedPreferences(
                    String.format(MONITOR_DEFAULT_KEY_FORMAT, regionIdentifier), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putBoolean(IS_INSIDE_KEY, isInside);
            editor.putInt(VISITS_KEY, visits);
            editor.putLong(LAST_SEEN_TIME, lastSeenTime);
            editor.apply();

            modified = false;
        }

        void sync(@NonNull Context context) {
            saveToPreferences(context);
        }

        /**
         * Returns true only on a flip. lastSeenTime changes only on entry, so the 20-second gap is
         * measured between entries, not from the last exit. For example, entries at 12:00:00 and
         * 12:00:15 give 15 000 ms, so no visit is added. An exit only flips the flag and marks the
         * state modified.
         */
        boolean markInside(boolean inside) {
            boolean insideStateChanged = false;

            // Only if in-side value is different from current
            if (isInside != inside) {
                insideStateChanged = true;
                isInside = inside;

                if (inside) {
                    // Increment visits count
                    Date date = new Date();
                    long currentTime = date.getTime();
                    long timeDiff = currentTime - lastSeenTime;
                    if (timeDiff > MINIMUM_TIME_BETWEEN_VISITS)
                        visits++;

                    lastSeenTime = currentTime;
                }

                modified = true;
            }

            return insideStateChanged;
        }

    }

}
