package com.beltatia.platform.core.applicationevents

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The ApplicationEvents class is responsible to track the Activity and Application lifecycle events.
 * There are two usages:
 *
 * 1) Register to the static events like Launch, Foreground, Background and Terminate. Useful for non-Activity bound classes
 *    to know when the App lifecycle methods are called (eg: App comes to foreground).
 *    > See: [ApplicationEvents.register]
 *
 * 2) Register to Activity events to know the state of each activity.
 *    > See: [ApplicationEvents.register]
 *
 */
object ApplicationEvents : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    // Copy-on-write lists so observers can be added or removed while the lists are being iterated.
    private val launchedObservers = CopyOnWriteArrayList<ActivityEventObserver>()
    private val foregroundObservers = CopyOnWriteArrayList<ActivityEventObserver>()
    private val backgroundObservers = CopyOnWriteArrayList<ActivityEventObserver>()
    private val terminateObservers = CopyOnWriteArrayList<ActivityEventObserver>()
    private val lowMemoryObservers = CopyOnWriteArrayList<MemoryEventObserver>()

    private val applicationEventsObservers = CopyOnWriteArrayList<IApplicationEventsObserver>()

    /**
     * Memory pressure levels passed to the low memory observers.
     */
    const val TRIM_MEMORY_UI_HIDDEN = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
    /**
     * These match the ComponentCallbacks2 levels of the same names, so onTrimMemory values need no
     * mapping.
     */
    const val TRIM_MEMORY_BACKGROUND = ComponentCallbacks2.TRIM_MEMORY_BACKGROUND

    /**
     * A CopyOnWriteArrayList iterator walks a snapshot. An observer added or removed during
     * dispatch takes effect from the next event.
     */
    private fun <T> iterate(collection: Collection<T>, function: T.() -> Unit) {
        for (element in collection) element.function()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // For every event, the per-type lambdas run before the interface observers.
        iterate(launchedObservers) { this(activity) }
        iterate(applicationEventsObservers) { onActivityCreated() }
    }

    override fun onActivityStarted(activity: Activity) {
        // Not used.
    }

    override fun onActivityResumed(activity: Activity) {
        iterate(foregroundObservers) { this(activity) }
        iterate(applicationEventsObservers) { onActivityResumed() }
    }

    override fun onActivityPaused(activity: Activity) {
        // Not used.
    }

    override fun onActivityStopped(activity: Activity) {
        // Fires for each stopped activity. Moving between two activities of the app also counts as
        // going to the background.
        iterate(backgroundObservers) { this(activity) }
        iterate(applicationEventsObservers) { onActivityStopped() }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Fires for each destroyed activity, including one torn down for recreation, not only at
        // app exit.
        iterate(terminateObservers) { this(activity) }
        iterate(applicationEventsObservers) { onActivityDestroyed() }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not used.
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Not used.
    }

    override fun onTrimMemory(level: Int) {
        // Any level the system sends is forwarded as is, so observers may see levels other than
        // the two constants.
        handleMemoryEvent(level)
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        // Reports the background level so memory observers see one scale for both callbacks.
        handleMemoryEvent(TRIM_MEMORY_BACKGROUND)
    }

    private fun handleMemoryEvent(level: Int) {
        iterate(lowMemoryObservers) { this(level) }
        iterate(applicationEventsObservers) { onMemoryEvent(level) }
    }

    /**
     * Register an event based observer and keep it to track lifecycle events not related to a specific activity.
     * For example: the App just Launched, the App just went to the background, etc.
     *
     * Remember to register as early as possible in the application lifecycle (i.e. first thing at the main activity onCreate end), as the events could be
     * called even before you reached the activity lifecycle methods.
     *
     * For Activity specific events, check the alternate register().
     *
     * @param[observer] A lambda to be called
     * @param[eventType] The event type to be notified
     */
    fun register(observer: ActivityEventObserver, eventType: EventType) {
        when (eventType) {
            EventType.LAUNCHED -> launchedObservers.add(observer)
            EventType.FOREGROUND -> foregroundObservers.add(observer)
            EventType.BACKGROUND -> backgroundObservers.add(observer)
            EventType.TERMINATE -> terminateObservers.add(observer)
            // Memory observers take an Int level rather than an Activity, so they live in their
            // own list.
            EventType.LOW_MEMORY -> throw IllegalArgumentException("Use registerLowMemory for LOW_MEMORY events")
        }
    }

    /**
     * Register an event based observer and keep it to track memory pressure events.
     *
     * Remember to register as early as possible in the application lifecycle (i.e. first thing at the main activity onCreate end), as the events could be
     * called even before you reached the activity lifecycle methods.
     *
     * For Activity specific events, check the alternate register().
     *
     * @param[observer] A lambda to be called with the level (See [TRIM_MEMORY_UI_HIDDEN] and [TRIM_MEMORY_BACKGROUND])
     */
    fun registerLowMemory(observer: MemoryEventObserver) {
        lowMemoryObservers.add(observer)
    }

    /**
     * Register an interface observer and keep it to track lifecycle events related to a specific activity.
     *
     * Remember to register as early as possible in the application lifecycle (i.e. first thing at the main activity onCreate end), as the events could be
     * called even before you reached the activity lifecycle methods.
     *
     * @param[activity] The activity owner where the registration took place.
     * @param[applicationEventsObserver] The observer interface to receive the events notifications.
     */
    @JvmStatic
    fun register(
        activity: Activity,
        applicationEventsObserver: IApplicationEventsObserver
    ) {
        // The activity is not stored. The observer gets events from every activity. Adding the
        // same observer twice makes it run twice.
        applicationEventsObservers.add(applicationEventsObserver)
    }

    /**
     * Unregister the interface implementation that was being listening to an Activity.
     * Remember to call it once you're finished with it.
     *
     * @param[activity] the owner activity where the registration took place.
     * @param[lifecycleObserver] The observer to unregister
     */
    @JvmStatic
    fun unregister(
        activity: Activity,
        lifecycleObserver: IApplicationEventsObserver
    ) {
        // Removes only the first occurrence of an observer registered more than once.
        applicationEventsObservers.remove(lifecycleObserver)
    }

    /**
     * Will start listening for the application lifecycle events once this is called.
     * You may call this method as your main activity onCreate (i.e. as soon as possible); the given
     * instance is not kept.
     *
     * @param[activity] The activity whose application is tracked
     */
    @JvmStatic
    fun initialize(activity: Activity) {
        // Only the application is kept, not the activity. The cast assumes applicationContext is
        // an Application.
        val application = activity.applicationContext as Application
        val appEvents = this@ApplicationEvents

        // Unregistering first makes repeat calls idempotent. Without it, each call would add the
        // callbacks again and every event would be delivered several times.
        application.unregisterComponentCallbacks(appEvents)
        application.registerComponentCallbacks(appEvents)

        application.unregisterActivityLifecycleCallbacks(appEvents)
        application.registerActivityLifecycleCallbacks(appEvents)
    }

    /**
     * Stops listening for the application lifecycle and memory events.
     */
    @JvmStatic
    fun destroy(activity: Activity) {
        val application = activity.applicationContext as Application
        val appEvents = this@ApplicationEvents

        // Observer lists are kept, so a later initialize resumes delivery to them.
        application.unregisterActivityLifecycleCallbacks(appEvents)
        application.unregisterComponentCallbacks(appEvents)
    }

    enum class EventType {
        LAUNCHED,
        FOREGROUND,
        BACKGROUND,
        TERMINATE,
        LOW_MEMORY
    }
}

typealias ActivityEventObserver = (Activity) -> Unit
typealias MemoryEventObserver = (Int) -> Unit
