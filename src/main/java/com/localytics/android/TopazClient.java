package com.localytics.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state is static. The session is created later on the main thread, so calls made before it
 * exists are queued on the main looper and run after it is created.
 */
public abstract class TopazClient
{
    private static LocalyticsSession session;
    private static SessionUploadScheduler scheduler;
    private static TopazTotalTimePlayedTracker timePlayedTracker;
    private static Context appContext;
    /**
     * A single worker thread runs forced uploads one at a time, in submission order.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);
    // Handler that allows to queue runnables to be run on the UI thread, so that they
    // are run after the session has been created.
    private static final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * These defaults apply when init receives null for either value.
     */
    private static int eventCountThreshold = 30;
    private static long periodicUploadInterval = 30L;

    // Proxy to add runnables on the UI thread queue.
    private static void addToUiThreadQueue(Runnable runnable){
        // The main looper runs posts in FIFO order, so anything queued after init's post runs
        // after the session exists. Holding the class lock keeps each runnable from interleaving
        // with synchronized static methods.
        uiThreadHandler.post(() -> {
                    synchronized(TopazClient.class){
                        runnable.run();
                    }
                }
        );
    }

    /**
     * Initialize the Localytics session directly.
     *
     * @param context          Context used to setup the client.
     * @param appKey           The application key.
     * @param useSSL           The SSL setting.
     * @param eventCountThreshold     Number of tagged events that triggers an upload; if null, the current value is kept.
     * @param periodicUploadInterval Interval, in seconds, between periodic uploads; if null, the current value is kept.
     */
    public static void init(Context context, boolean isSingleActivityApp, SupportedPlatforms supportedPlatform, final boolean useSSL, String appKey,
                            Integer eventCountThreshold, Long periodicUploadInterval){
        // session is assigned only inside the runnable posted below, not during this call.
        if (session != null || scheduler != null) {
            // We are already initialized
            return;
        }

        if (eventCountThreshold != null) TopazClient.eventCountThreshold = eventCountThreshold;
        if (periodicUploadInterval != null) TopazClient.periodicUploadInterval = periodicUploadInterval;

        // Keeping the application context rather than the caller's avoids holding an activity in a
        // static field.
        appContext = context.getApplicationContext();

        TopazInfoRetriever.init(appContext);
        // Reads the fields, so values given here or set earlier through the setters are used.
        scheduler = SessionUploadScheduler.createInstance(TopazClient.eventCountThreshold, TopazClient.periodicUploadInterval);
        initializeTopazTotalTimePlayedTracker(context);
        // The session is built on the main thread. open() runs after session is assigned, so it
        // opens directly instead of queueing again.
        addToUiThreadQueue(() -> {
            session = new LocalyticsSession(appContext, appKey, supportedPlatform, useSSL);
            session.setIsSingleActivityApp(isSingleActivityApp);
            TopazClient.open();
        });
    }

    private synchronized static void initializeTopazTotalTimePlayedTracker(final Context context) {
        if (timePlayedTracker == null) {
            timePlayedTracker = new TopazTotalTimePlayedTracker(context);
        }
    }

    /**
     * Returns whether the Topaz client has already been initialized through a call to the init(...) method.
     */
    public static boolean isInitialized(){
        // Returns false until the runnable posted by init has run, even after init has returned.
        return (session != null);
    }

    /**
     * Open the current session.
     */
    public static void open(){
        TopazClient.open(null);
    }

    /**
     * Open the current session.
     */
    public static void open(List flowEvents){
        // With no session yet, the call is deferred to the main-thread queue. The inner null check
        // covers a queued run when init never created a session.
        if (session == null){
            addToUiThreadQueue(() -> {
                if (session != null) session.open(flowEvents);
            });
        } else {
            session.open(flowEvents);
        }

        // Timers start right away, not deferred. These fields are only set by init.
        if (null != timePlayedTracker) timePlayedTracker.startTimer();
        if (null != scheduler) scheduler.startTimer();
    }

    /**
     * Close the current session.
     */
    public static void close(){
        TopazClient.close(null);
    }

    /**
     * Close the current session.
     */
    public static void close(List flowEvents){
        if (session == null){
            addToUiThreadQueue(() -> {
                if (session != null) session.close(flowEvents);
            });
        } else {
            session.close(flowEvents);
        }

        // Timers stop right away, even when the session close itself is deferred.
        if (null != timePlayedTracker) timePlayedTracker.stopTimer();
        if (null != scheduler) scheduler.stopTimer();
    }

    /**
     * Tag an event.
     *
     * @param event The event to tag.
     */
    public static void tagEvent(String event){
        TopazClient.tagEvent(event, null);
    }

    /**
     * Tag an event.
     *
     * @param event The event to tag.
     * @param attributes The attributes to include with the event
     */
    public static void tagEvent(String event, Map attributes){
        TopazClient.tagEvent(event, attributes, null);
    }

    /**
     * Tag an event.
     *
     * @param event The event to tag.
     * @param attributes The attributes to include with the event
     * @param flowEvents The list of flows to tag the event on.
     */
    public static void tagEvent(String event, Map attributes, List flowEvents){
        TopazClient.tagEvent(event, attributes, flowEvents, 0);
    }

    /**
     * Tag an event.
     *
     * @param event The event to tag.
     * @param attributes The attributes to include with the event.
     * @param flowEvents The list of flows to tag the event on.
     * @param customerValueIncrease Customer value of an event.
     */
    public static void tagEvent(String event, Map attributes, List flowEvents, long customerValueIncrease){
        if (session == null){
            addToUiThreadQueue(() -> {
                if (session != null) session.tagEvent(event, attributes, flowEvents, customerValueIncrease);
            });
        } else {
            session.tagEvent(event, attributes, flowEvents, customerValueIncrease);
        }

        // Counted immediately, even when the tag itself is deferred; before init there is no scheduler.
        if (null != scheduler) scheduler.trackTagEvent();
    }

    /**
     * Log a screen. Pass in a string that describes the screen name such as
     * "Main Screen" or "Profile Details"
     *
     * @param screen The screen you wish to log.
     */
    public static void tagScreen(String screen){
        if (session == null){
            addToUiThreadQueue(() -> {
                if (session != null) session.tagScreen(screen);
            });
        } else {
            session.tagScreen(screen);
        }

        if (null != scheduler) scheduler.trackTagEvent();
    }

    /**
     * Tag a custom identifier and value pair.
     *
     * @param id    Custom dimension identifier
     * @param value Custom dimension value
     */
    public static void setValueForIdentifier(String id, String value){
        if (session == null) {
            addToUiThreadQueue(() -> {
                if (session != null) session.setCustomerData(id, value);
            });
        } else {
            session.setCustomerData(id, value);
        }
    }

    private static SessionHeaderCreator sessionHeaderCreator;
    /**
     * @return The stored SessionHeaderCreator.
     */
    public static SessionHeaderCreator getSessionHeaderCreator(){
        return sessionHeaderCreator;
    }

    /**
     * Stores the given SessionHeaderCreator.
     * @param sessionHeaderCreator SessionHeaderCreator to store.
     */
    public static void setSessionHeaderCreator(SessionHeaderCreator sessionHeaderCreator){
        TopazClient.sessionHeaderCreator = sessionHeaderCreator;
    }

    /**
     * Force an events record upload. Call this method to upload all the events and data accumulated
     * until now.
     */
    public static void triggerAllEventsUpload(){
        // session is read on the worker thread when the task runs, not when this method is called.
        executorService.execute(() -> {
            if(null != session){
                session.triggerUploadMessage();
            }
        });
        // The null check lets this run before init has created the scheduler.
        if (null != scheduler){
            scheduler.trackUploadEvent();
        }
    }

    /**
     * Updates the events threshold size.
     */
    public static void eventCountThreshold(int eventCountThreshold) {
        TopazClient.eventCountThreshold = eventCountThreshold;
        // The stored value is used by a later init when no scheduler exists yet.
        if (scheduler != null) scheduler.eventCountThreshold(eventCountThreshold);
    }

    /**
     * Updates the periodic upload interval.
     */
    public static void periodicUploadInterval(long internalIntervalSeconds) {
        TopazClient.periodicUploadInterval = internalIntervalSeconds;
        if (scheduler != null) scheduler.periodicUploadInterval(internalIntervalSeconds);
    }

    /**
     * @return event count for upload.
     */
    public static int eventCountThreshold() {
        return eventCountThreshold;
    }

    /**
     * @return periodic upload interval in seconds.
     */
    public static long periodicUploadInterval() {
        return periodicUploadInterval;
    }
}
