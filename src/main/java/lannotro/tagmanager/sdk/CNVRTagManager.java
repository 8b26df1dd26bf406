package lannotro.tagmanager.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;

import lannotro.tagmanager.sdk.batchqueue.Dispatchable;
import lannotro.tagmanager.sdk.batchqueue.EventClient;
import lannotro.tagmanager.sdk.batchqueue.EventManager;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.event.DeviceInfoBuilder;
import lannotro.tagmanager.sdk.event.SyncEventDeviceInfoBuilder;
import lannotro.tagmanager.sdk.exception.SiteIdNotProvidedException;
import lannotro.tagmanager.sdk.intent.RequestFailureIntent;
import lannotro.tagmanager.sdk.request.OneShotRetryPolicy;
import lannotro.tagmanager.sdk.request.SyncEventSpiceRequest;
import lannotro.tagmanager.sdk.scheduler.alarm.AbstractAlarmScheduler;
import lannotro.tagmanager.sdk.scheduler.alarm.SyncEventAlarmScheduler;
import lannotro.tagmanager.sdk.util.android.ConnectivityInfo;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.GooglePlayServicesTask;
import lannotro.tagmanager.sdk.util.android.PermissionChecker;
import lannotro.tagmanager.sdk.util.concurrent.BackgroundTask;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tag Manager library. Use this class to send events to Tag Manager server.
 * 
 */
public final class CNVRTagManager extends BroadcastReceiver {
        /** Maps broadcast actions to the handlers that take them. */
        private final HashMap<String, BroadcastReceiverAction> RECEIVER_ACTIONS = new HashMap<String, BroadcastReceiverAction>();
        
        /** Executes the event requests on the tag service. */
	private SpiceManager spiceManager;
	
	private Context appContext;
	
	/**
	 * handle for CNVRTagManager
	 */
	static private volatile CNVRTagManager singleton;
	static private Object singletonLock = new Object();
	
        /** Consumer listeners for requests and responses. */
	private ResponseListener responseListener;
	private RequestListener requestListener;
	
	private ReentrantLock lock = new ReentrantLock(true);
	
    private AbstractAlarmScheduler scheduler;
    
    private volatile long earliestTime = -1;
    
    private Dispatchable eventDispatcher;
        

        /**
         * 
         * @param context
         */
        private CNVRTagManager(Context context) {
                this.appContext = context.getApplicationContext();
                
                //
                // Setup UI handler and Android specific wrappers needed.
                //
                UiThreadHandler.initialize();
                
                SdkPreferences.initialize(appContext);
                
	        this.spiceManager = new SpiceManager(CNVRTagService.class);
	        
                RECEIVER_ACTIONS.put(TagConstants.Intent.REQUEST_FAILURE, new FireRequestFailure());
                RECEIVER_ACTIONS.put(TagConstants.Intent.REQUEST_SUCCESS, new FireRequestSuccess());            
                RECEIVER_ACTIONS.put(TagConstants.Intent.RESPONSE_ACTION_PERFORM, new FireResponsePerform());
                
                scheduler = new SyncEventAlarmScheduler(appContext);
                eventDispatcher = new SyncEventDispatcher(this);
        }  
        
        
        
        /**
         * Create a Tag Manager object following singleton pattern.
         * @param context
         */
        static public void initialize(Context context) {		
                
        	if (singleton != null)
        	{
        		return;
        	}
        	
        	synchronized (singletonLock) {
	        	if (singleton == null)
	        	{
	                        IntentFilter intentFilter = new IntentFilter();
	                        intentFilter.addAction(TagConstants.Intent.REQUEST_FAILURE);
	                        intentFilter.addAction(TagConstants.Intent.REQUEST_SUCCESS);
	                        intentFilter.addAction(TagConstants.Intent.RESPONSE_ACTION_PERFORM);
	
	                        singleton = new CNVRTagManager(context.getApplicationContext());
	                        
	                        // Register to listen for Tag Manager broadcast events.
	                        registerNotExported(context.getApplicationContext(), singleton, intentFilter);
	                        
	                        // Register to listen for connectivity changes.
	                        IntentFilter networkIntentFilter = new IntentFilter();
	                        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	                        context.getApplicationContext().registerReceiver(
	                        		singleton.networkReceiver, 
	                        		networkIntentFilter);
	                        
	                        // Register to listen for alarm signals.
	                        IntentFilter alarmIntentFilter = new IntentFilter();
	                        alarmIntentFilter.addAction(TagConstants.Intent.ALARM_SCHEDULER_RECEIVER);
	                        registerNotExported(context.getApplicationContext(),
	                        		singleton.alarmReceiver, 
	                        		alarmIntentFilter);
	                        
	                        // Load google advertising id as soon as possible.  It may be slow.
	                        updateGooglePlayServices();
	                        
	        		if (!singleton.spiceManager.isStarted())
	        		{
	        			singleton.spiceManager.start(singleton.appContext);
	        		}
	        		
	                        // Dispatch events that may already be queued from earlier runs.
	        				BackgroundTask task = new BackgroundTask()
	                        {
		        				@Override
		                        protected void doWork() {
		        					singleton.eventDispatcher.dispatch();
		        				}
	                        };
	                        task.run();
		        }
        	}
        }
        
        /**
         * Register a receiver for the SDK's own broadcasts (the alarm's too, sent on this app's
         * behalf). From Android 13 on it is not exported, so other apps can't reach it.
         */
        static private void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                        context.registerReceiver(receiver, filter);
                }
        }
        
        /**
         * Stop the CNVRTagManager service cleanly (this does not need to be called but 
         * can be called on library close for completeness).
         */
        static public void stopQuietly() {
        	if (singleton.spiceManager.isStarted()) {
        		singleton.spiceManager.shouldStop();
        	}
        }
        
        /**
         * Persist the site id. 
         */
        static public void setSiteId(String siteId) {
                SdkPreferences.persistSiteId(siteId);
        }
        
        /**
         * Return the current site id. 
         */
        static public String getSiteId() {
                return SdkPreferences.getSiteId();
        }

        /**
         * 
         * @return the Tag Manager singleton
         */
        static public CNVRTagManager getSdk() {
                return singleton;
        }

        /**
         * 
         * @param event
         */
        public final void fireEvent(CNVRTagSyncEvent event) {
                checkRequirement();                
                processEvent(event);
        }
        
        /**
         * Fire the event once the install referrer is known, waiting up to
         * 10 seconds for it.
         * 
         * @param event
         */
        public final void fireEventWithGoogleInstallReferrer(final CNVRTagSyncEvent event) {
                String referrer = SdkPreferences.getInstallReferrer();
                if(referrer != null){
                        fireEvent(event);
                } else {
                        // Each event waits on a thread of its own, so none is dropped.
                        Thread threadForGoogleInstallReferrer = new Thread() {
                                @Override
                                public void run() {
                                        String referrer = SdkPreferences.getInstallReferrer();
                                        long t = System.currentTimeMillis();
                                        try {
                                                while ((referrer == null) && ((System.currentTimeMillis()-t) < 10000)) {
                                                        try {Thread.sleep(250);} catch (Exception ex) {/* do nothing */}
                                                        referrer = SdkPreferences.getInstallReferrer();
                                                }
                                        } finally {
                                                fireEvent(event);
                                        }
                                }
                        };
                        threadForGoogleInstallReferrer.start();
                }
        }
        
        private GooglePlayServicesTask.Listener googlePlayServicesListener = new GooglePlayServicesTask.Listener() {
        	@Override
        	public void onGooglePlayServicesResult(int resultCode) {
        		// Wake up the thread in processEvent that waits for
        		// google play services. 
        		synchronized(this) {
        			this.notify();
        		}
        	}
        };
        
        /**
         * Create a batch event.
         * 
         * @param event
         */
        private void processEvent(final CNVRTagSyncEvent event) {
            BackgroundTask task = new BackgroundTask()
            {
                @Override
                protected void doWork() {
                	
                	// Determine the advertising id if not present.  Wait up to 10 seconds
                	// for it to load.
                	String adid = SdkPreferences.getAdvertisingId();
                	if (adid == null) {
	                	try {
	                		// Started while holding the listener, so its notify can't come before the wait.
	                		synchronized (googlePlayServicesListener) {
	                			updateGooglePlayServices (googlePlayServicesListener);
	                			googlePlayServicesListener.wait(10000);
	                		}
                		} catch (InterruptedException iex) { /* ignore */ }
	                }
                	
	                // 
	                // Step 1: Determine if event is qualify and when it should fire.
	                //
	                final EventPriority status = determineEventPriority(event);
	                
	                // 
	                // Step 2: Determine the priority to decide if it is going to RequestQueue
	                //         or AlarmManager.  Add the event to batch queue and dispatch
	                //         if there is no limit on the qualified event list.
	                //
	                switch (status) {
	                case MUST_GO_NOW:
	                        // Put the event into batch queue.
	                        addEventJsonToBatchQueue(event);
	                        
	                        // Send out a request immediately.
	        		   	    eventDispatcher.dispatch();
	                        break;
	                case WILL_GO:
	                        // Put the event into batch queue.
	                        addEventJsonToBatchQueue(event);
	                        
	                        tryScheduleAlarmTask();
	                        break;
	                case NEVER:
	                        // Just ignore the event and do nothing.  The event was not
	                        // qualified.
	                        break;
	                default:
	                        break;
	                }      
                }
            };
            task.run();
        }
        
        public void tryScheduleAlarmTask() {
                // Determine the earliest time allowed for an alarm
                // scheduler.
                EventClient eventClient = 
                        SyncEventController.getController(this.appContext);
                Calendar now = Calendar.getInstance();
                long triggerAtMillis = now.getTimeInMillis() + eventClient.getBatchInterval();
                this.lock.lock();
                try {
                	if ((this.earliestTime == -1)
                	 || (triggerAtMillis < this.earliestTime)) {
	                    // Let's save the future fire time and schedule
	                    // an alarm task to fire.
	                    this.earliestTime = triggerAtMillis;
	                    scheduler.schedule (this.appContext, triggerAtMillis);
                	}
                } finally {
                	this.lock.unlock();
                }
        }
        
        /**
         * Determine when the event is firing (never, immediately, or in the future).
         * @param event
         * @return the priority of the event
         */
        private EventPriority determineEventPriority(CNVRTagSyncEvent event) {
                EventClient eventClient = 
                        SyncEventController.getController(this.appContext);
                
                this.lock.lock();
                try {
                	// First, check if qualified event list is already updated.
                	if (!eventClient.hasQualifiedEventListAvailable()
                			|| eventClient.isQualifiedEventListExpired()) {
	                        return EventPriority.MUST_GO_NOW;
	                }
	                
	                if (eventClient.isEventQualified(event)) {
	                        // Everything is good and the event is qualified.
	                        if (eventClient.isIgnoreBatch(event)) {
	                                // The event must go out immediately.
	                                return EventPriority.MUST_GO_NOW;
	                        }
	                        else {
	                                // The event will go out in a future batch.
	                                return EventPriority.WILL_GO;
	                        }
	                } else {
	                	// The event is NOT qualified.
	                	return EventPriority.NEVER;
	                }
                } finally {
                	this.lock.unlock();
                }
        }
    
   
   
    /**
     * 
     * @param event
     */
    private void addEventJsonToBatchQueue(CNVRTagSyncEvent event) {
            try {
                    EventManager eventManager = 
                            SyncEventController.getController(this.appContext);
                    
                    // Add deviceInfo to the event as well.
                    String eventJson = EVENT_BUILDER.build (this.appContext, event);
                
                    JsonEvent batchEvent = new JsonEvent (eventJson);
                    eventManager.addEvent(batchEvent);
            }
            catch (Exception e)
            {
                Logger.e("addEventJsonToBatchQueue failed: "+e.getMessage());
            }
    }

        /**
     * Throw exception if any requirement is not satisfied.
     */
    private void checkRequirement() {
            checkAllRequiredPermission();
            checkAndSetIfSiteIdProvided();
    }
    
    /**
     * Check if permissions is all set.
     */
    private void checkAllRequiredPermission() {
            PermissionChecker permChecker = PermissionChecker.getPermissionChecker(this.appContext);
            permChecker.checkIfNotThrow(PermissionChecker.DevicePermission.ACCESS_NETWORK_STATE);
            permChecker.checkIfNotThrow(PermissionChecker.DevicePermission.ACCESS_WIFI_STATE);
            permChecker.checkIfNotThrow(PermissionChecker.DevicePermission.INTERNET);
    }
    
        /**
     * Check if site id is available. If it is, persist it.
     */
    private void checkAndSetIfSiteIdProvided() {
            String siteId = null;
            try {
                        DeviceInfoManager deviceInfoManager = DeviceInfoManager.getDeviceInfoManager (this.appContext);
                    siteId = Integer.toString((Integer)deviceInfoManager.getMetaData(TagConstants.SITE_ID_META_DATA_KEY));                      
            } catch (Exception e) {
                if (SdkPreferences.getSiteId() == null)
                // throw exception only when site id is not persisted. 
                throw new SiteIdNotProvidedException();
            }
            if (siteId != null) {
                SdkPreferences.persistSiteId(siteId);
            }
    }
    
    /**
     * 
     * @return string of the current version.
     */
    public final String getVersion() {
            return TagConstants.SDK_BUILD;
    }
    
        @Override
        public void onReceive(Context context, Intent intent) {
                BroadcastReceiverAction action = RECEIVER_ACTIONS.get(intent.getAction());
            action.take(intent);
        }
        
        /**
         * Using this method, consumer can create a new responseListener to set the listener.
         * 
         * @param responseListener
         */
        public void setResponseListener(ResponseListener responseListener) {
                this.responseListener = responseListener;
        }
        
        public void removeResponseListener() {
                this.responseListener = null;
        }
        
        /**
         * Using this method, consumer can create a new requestListener to set the listener.
         * 
         * @param requestListener
         */
        public void setRequestListener(RequestListener requestListener) {
                this.requestListener = requestListener;
        }
        
        public void removeRequestListener() {
                this.requestListener = null;
        }
        
        /**
     * Interface to allow consumer register a response listener.
     */
    public interface ResponseListener {
            void onActionPerformed(String actionName);
    }
    
    /**
     * Interface to allow consumer register a request listener.
     */
    public interface RequestListener {
            void onSucceeded();
            void onFailed(TagErrorCode errorCode);
    }
    
    private class FireRequestFailure implements BroadcastReceiverAction {

        @Override
        public void take(Intent intent) {
            TagErrorCode errorCode = (TagErrorCode)intent.getSerializableExtra(
                    "errorCode");
            
            if (requestListener != null) {
                    requestListener.onFailed(errorCode);
            }
        }
    }

    private class FireRequestSuccess implements BroadcastReceiverAction {

        @Override
        public void take(Intent intent) {
            if (requestListener != null) {
                    requestListener.onSucceeded();
            }
            
            BackgroundTask task = new BackgroundTask()
            {
                @Override
                protected void doWork() {
                	
                        EventClient eventController = SyncEventController.getController (appContext);
        		   
                    // Check if there are more events to be dispatched.
                    if (eventController.hasAnyPendingEvent()) {
                    		// The dispatcher's lock keeps events from being sent
                    		// in parallel.
                    		eventDispatcher.dispatch();
                    }
                }
            };
            task.run();
        }
    }
    
    private class FireResponsePerform implements BroadcastReceiverAction {

        @Override
        public void take(Intent intent) {
            Bundle bundle = intent.getExtras();
            String actionName = bundle.getString("actionName");
            if (responseListener != null)
            responseListener.onActionPerformed(actionName);
        }
    }
    
    public enum EventPriority {
            MUST_GO_NOW, // sent as soon as possible
            WILL_GO,
            NEVER; // ignore
    }
    
    private static final DeviceInfoBuilder EVENT_BUILDER =
            new SyncEventDeviceInfoBuilder();
        
        private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                        boolean connected = ConnectivityInfo.isConnected(context);
                        if (!connected) {
                        	appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.NO_NETWORK));
                        }
                }
        };
        
        private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                        BackgroundTask task = new BackgroundTask() {
                                @Override
                                protected void doWork() {
                                    // Dispatch events to the Tag Manager server.
                                    eventDispatcher.dispatch();
                                }
                        };
                        
                        task.run();
                }
        };

        
        private static class SyncEventDispatcher implements Dispatchable {
                private CNVRTagManager tagManager;
                
                public SyncEventDispatcher(CNVRTagManager tagManager) {
                        this.tagManager = tagManager;
                }

                private static final long LOCK_TIMEOUT = 2;
                
            @Override            
            public void dispatch() {
        			try {
        				if (tagManager.lock.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
        					try {
            	                SyncEventController eventController = 
            	                        SyncEventController.getController (tagManager.appContext);
            	        		if (eventController.hasAnyPendingEvent()) {
            	                    tagManager.earliestTime = -1;
            	                    SyncEventSpiceRequest request = new SyncEventSpiceRequest (tagManager.appContext);
            	                    request.setRetryPolicy(new OneShotRetryPolicy());
            	                    SyncEventSpiceRequest.Listener requestListener = new SyncEventSpiceRequest.Listener(tagManager.appContext);
            	                    singleton.spiceManager.execute(request, requestListener);
            	        		}
        		        	} finally {
        		        		tagManager.lock.unlock();
        		        	}
        	        	}
        			} catch (InterruptedException ex) {
        				Logger.e("dispatch() was interrupted.");
        				Thread.currentThread().interrupt();
        			}
            }
        }
        
        /**
         * Update the google play services information.
         */
        static public void updateGooglePlayServices() {
        	updateGooglePlayServices (null);
        }
        
        static public void updateGooglePlayServices(GooglePlayServicesTask.Listener googlePlayTaskListener) {
            Thread googlePlayServicesThread = new Thread(new GooglePlayServicesTask (singleton.appContext, googlePlayTaskListener));
            googlePlayServicesThread.start();
        }

        interface BroadcastReceiverAction {
            void take(Intent intent);
        }
}
