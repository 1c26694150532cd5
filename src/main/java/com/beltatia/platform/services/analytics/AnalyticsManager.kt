/*
 * Collects analytics events, fans them out to registered providers (a TopazAnalytics instance when
 * enabled) and keeps a process-wide singleton built through the nested Builder. Events pass
 * through filterInvalidParams and the listener callbacks, then reach sendEventInternal. That
 * method applies the event modifiers and forwards to every provider, but only while a session is
 * open. While no session is open, events are serialized to JSON and appended to one
 * SharedPreferences string, then replayed by startSession once sessionStarted is set. Header
 * modifiers are stored separately and only applied when createHeader is called.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

/**
 * The constructor is private, so instances come only from Builder.finishInit, which also stores
 * the result in instance.
 */
class AnalyticsManager private constructor(
    useTopaz: Boolean,
    singleActivity: Boolean,
    platform: SupportedPlatforms,
    override val isDebug: Boolean,
    activity: Activity,
    internal val topazAppId: String,
    accountId: String,
    isReinstall: Boolean,
    sessionCloseListener: OnSessionCloseListener,
    val topazIdentification: TopazIdentification,
) : IAnalyticsManager {
    internal val applicationContext: Context = activity.applicationContext
    private val listeners = mutableSetOf<AnalyticsListener>()
    /**
     * Lazy, so the preferences file is opened on first use; the same file holds the pending-event
     * queue and one boolean flag per event name used by sendEventOnce.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    }

    internal val eventModifiers = mutableSetOf<AnalyticsEventModifier>()
    internal val headerModifiers = mutableSetOf<AnalyticsHeaderModifier>()
    /**
     * Only assigned when useTopaz is true; triggerAllEventsUpload checks isInitialized before
     * touching it.
     */
    private lateinit var topazAnalytics: TopazAnalytics

    /**
     * Written only inside the synchronized startSession/endSession pair, but read without
     * synchronization by isSessionOpen.
     */
    private var sessionStarted = false

    /**
     * The order of this list is the order in which providers receive each call; with useTopaz
     * false it stays empty, so events still reach listeners but no provider.
     */
    internal val analyticsProviders = mutableListOf<AnalyticsProvider>()

    init {
        // Both identifier keys get the same accountId, which stays at the builder's default unless
        // withAccountId got a non-blank value. Sets iterate in insertion order, so these two run
        // before any builder-supplied header modifier.
        addHeaderModifier(ANALYTICS_PLAYER_ID_IDENTIFIER_KEY, accountId)

        // Added regardless of the useTopaz config
        addHeaderModifier(ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY, accountId)

        if (useTopaz)
            topazAnalytics =
                TopazAnalytics(
                    singleActivity = singleActivity,
                    platform = platform,
                    debug = isDebug,
                    topazAppId = topazAppId,
                    isReinstall = isReinstall,
                    sessionCloseListener = sessionCloseListener,
                    topazIdentification = topazIdentification,
                )
                    .also { analyticsProviders += it }
    }

    /**
     * Reads the queued events and removes the key before parsing, so each stored event is replayed
     * at most once and any entry that fails to parse is lost rather than retried.
     */
    private fun getPendingEvents(): List<Event> {
        val preference = sharedPrefs.getString(PREF_PENDING_EVENTS, null)

        sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply()

        // An empty stored string would otherwise split into one empty element; a missing key falls
        // through the null chain to orEmpty.
        if (preference?.isEmpty() == true) return emptyList()

        // Example: "{A}<#!E!#>{B}" splits into two JSON strings, each parsed into an Event.
        return preference
            ?.split(EVENT_SEPARATOR)
            ?.map {
                try {
                    GsonProvider.gsonInstance.fromJson(it, Event::class.java)
                } catch (e: Exception) {
                    Logger.warn(this, "Failed to deserialize pending event; event dropped", e)
                    // In debug builds the parse failure propagates out of startSession instead of
                    // being skipped.
                    if (isDebug) throw e
                    null
                }
            }
            ?.filterNotNull()
            .orEmpty()
    }

    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=$sessionStarted")
        if (sessionStarted) {
            return
        }
        // Set before flushing so the replayed events see an open session and are sent instead of
        // being queued again.
        sessionStarted = true
        for (analytic in analyticsProviders) {
            analytic.startSession(context)
        }
        for (listener in listeners) {
            listener.onSessionStarted()
        }
        // Runs inside the synchronized block, after providers and listeners have been told the
        // session started.
        flushPendingEvents()
    }

    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=$sessionStarted")
        // Repeated end calls are ignored, as are repeated start calls above, so providers see
        // strictly alternating start and end.
        if (!sessionStarted) {
            return
        }
        sessionStarted = false
        for (analytic in analyticsProviders) {
            analytic.endSession(context)
        }

        for (listener in listeners) {
            listener.onSessionEnded()
        }
    }

    override fun updateInstance() {
        Logger.log(this, "Updating analytics providers instances")
        for (analytic in analyticsProviders) {
            analytic.updateInstance()
        }
    }

    override fun getFIU(): String = topazIdentification.firstInstallId

    override fun sendEvent(name: String) {
        sendEvent(name, mapOf<String, String>())
    }

    override fun sendEvent(
        name: String,
        params: Map<String, String>,
    ) {
        val newParams = filterInvalidParams(params, name)
        for (listener in listeners) {
            listener.onEventPosted(name, newParams, false)
        }

        // Listeners are told before the session check, so they hear about queued events too, and
        // again when those are replayed on flush.
        sendEventInternal(name, newParams)
    }

    override fun triggerAllEventsUpload() {
        if (::topazAnalytics.isInitialized) topazAnalytics.triggerAllEventsUpload()
    }

    override fun sendEventOnce(
        name: String,
        params: Map<String, String>,
    ): Boolean {
        // The flag key is the event name itself, stored in the same preferences as the pending
        // queue; once true, later calls return false and do nothing.
        if (sharedPrefs.getBoolean(name, false)) {
            return false
        }

        val newParams = filterInvalidParams(params, name)

        for (listener in listeners) {
            listener.onEventPosted(name, newParams, true)
        }

        // The flag is written only when the event is actually sent; a queued unique event is
        // stored with unique=true and comes back through this method on flush, which sets the flag
        // then.
        if (isSessionOpen()) {
            sendEventInternal(name, newParams)
            sharedPrefs.edit().putBoolean(name, true).apply()
        } else {
            addPendingEvent(name, newParams, unique = true)
        }

        return true
    }

    private fun sendEventInternal(
        name: String,
        params: Map<String, String>,
    ) {
        // Example: sendEvent("x") before startSession lands here and is queued with unique=false;
        // after startSession it is sent with the extra marker parameter added by addPendingEvent.
        if (!isSessionOpen()) {
            addPendingEvent(name, params, unique = false)
            return
        }

        // A failure in any modifier or provider stops the loop, so providers later in the list
        // miss the event.
        try {
            val newParams = callEventModifiers(name, params)
            for (analytic in analyticsProviders) {
                analytic.sendEvent(name, newParams)
            }
            Logger.log(this, "Event %s - Params: %s", name, newParams)
        } catch (e: Exception) {
            Logger.warn(this, "Failed to send event '$name'; event dropped", e)
            if (isDebug) throw e
        }
    }

    private fun filterInvalidParams(
        params: Map<String, String>,
        name: String,
    ): Map<String, String> {
        if (validateParams(params)) {
            return params
        }

        // Rebuilds the map keeping only entries with a non-empty key and value; for example
        // {"a":"1","b":""} becomes {"a":"1"} with one warning logged for b. The result is a
        // HashMap, so the caller's order is not kept.
        val newParams = HashMap<String, String>()
        for (key in params.keys) {
            val value = params[key]
            if (key.isEmpty() || value.isNullOrEmpty()) {
                Logger.warn(
                    params,
                    "Send event '" + name + "' - Removing invalid attribute: '" + key + "'='" + value + "'",
                )
            } else {
                newParams[key] = value
            }
        }
        return newParams
    }

    // Every path returns false, so filterInvalidParams always rebuilds the map
    private fun validateParams(params: Map<String, String>): Boolean {
        for (key in params.keys) {
            if (key.isEmpty()) return false

            val value = params[key]
            if (value.isNullOrEmpty()) return false
        }
        return false
    }

    private fun callEventModifiers(
        name: String,
        params: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        // Copied so modifiers can edit freely without touching the caller's map; each modifier
        // sees the edits of those before it.
        val mutableParams = params.toMutableMap()
        for (modifier in eventModifiers) {
            modifier.editParameters(name, mutableParams)
        }
        return mutableParams
    }

    override fun trackScreen(screenName: String) {
        try {
            for (analytic in analyticsProviders) {
                analytic.trackScreen(screenName)
            }
            Logger.log(this, "Track screen %s", screenName)
        } catch (e: IllegalStateException) {
            Logger.warn(this, "Failed to track screen '$screenName'", e)
            if (isDebug) throw e
        }
    }

    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")
        // Reached only from startSession with sessionStarted already true, so each event goes
        // through the normal public path once more.
        getPendingEvents().forEach {
            if (it.unique) {
                sendEventOnce(it.name, it.params)
            } else {
                sendEvent(it.name, it.params)
            }
        }
    }

    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    override fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /**
     * Each call wraps the pair in a new anonymous modifier, so repeated calls with the same key
     * add separate modifiers and the one added last wins in createHeader. A null key makes
     * requireNotNull throw, which is logged and only rethrown in debug.
     */
    override fun addHeaderModifier(
        key: String?,
        value: String,
    ) {
        try {
            requireNotNull(key) { "key cannot be null" }
            val newHeaderModifier =
                object : AnalyticsHeaderModifier {
                    override fun editHeader(header: MutableMap<String, String>) {
                        header[key] = value
                    }
                }
            headerModifiers.add(newHeaderModifier)
            Logger.log(this, "Add header modifier %s:%s", key, value)
        } catch (e: Exception) {
            Logger.warn(this, "Could not add header modifier $key:$value", e)
            if (isDebug) throw e
        }
    }

    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    /**
     * Builds a fresh map on every call by running the header modifiers in insertion order.
     */
    fun createHeader(): Map<String, String> {
        val header: MutableMap<String, String> = HashMap()
        if (headerModifiers.isNotEmpty()) {
            try {
                for (modifier in headerModifiers) {
                    modifier.editHeader(header)
                }
            } catch (e: Exception) {
                // A throwing modifier ends the loop, so modifiers after it are skipped and,
                // outside debug, the partial header is still returned.
                Logger.warn(this, "Failed to apply header modifiers; event header may be incomplete", e)
                if (isDebug) throw e
            }
        }
        return header
    }

    override fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    private fun isSessionOpen(): Boolean = sessionStarted

    private fun addPendingEvent(
        name: String,
        params: Map<String, String>,
        unique: Boolean,
    ) {
        Logger.log(
            this,
            "Event '%s' will be sent when a session is started - Params: %s",
            name,
            params,
        )
        // The marker is added with map plus, which overrides any caller value for that key.
        val newParams = params + mapOf("event_sent_on_closed_session" to "true")
        val event = Event(name, newParams, unique)

        val newEvent = GsonProvider.gsonInstance.toJson(event)

        val preference = sharedPrefs.getString(PREF_PENDING_EVENTS, null) ?: ""

        // Appends to the stored string, so existing "{A}" plus new "{B}" gives "{A}<#!E!#>{B}";
        // apply writes asynchronously.
        val value = if (preference.isEmpty()) newEvent else preference + EVENT_SEPARATOR + newEvent

        sharedPrefs.edit()
            .putString(PREF_PENDING_EVENTS, value)
            .apply()
    }

    companion object {
        /**
         * Set by every finishInit call, so a second build replaces the previous manager.
         */
        @JvmField
        var instance: AnalyticsManager? = null

        private var tracker: AnalyticsLifecycleTracker? = null
        const val SHARED_PREFERENCE_TAG = "Analytics"
        const val ANALYTICS_PLAYER_ID_IDENTIFIER_KEY = "TFGPlayerId"

        const val ANALYTICS_ACCOUNT_ID_IDENTIFIER_KEY = "WLSAccountId"
        private const val EVENT_SEPARATOR = "<#!E!#>"
        private const val PREF_PENDING_EVENTS = "pending_events"

        /**
         * Throws until finishInit has run at least once.
         */
        @JvmStatic
        fun getInstance(): AnalyticsManager =
            instance ?: throw IllegalArgumentException("You must call init() first")

        @JvmStatic
        fun init(activity: Activity) = Builder(activity)
    }

    /**
     * Collects configuration through chained calls; nothing is created until finishInit.
     */
    class Builder(private val activity: Activity) {
        private var useTopaz = false
        private var singleActivity = false
        private var isDebug = false
        private val eventModifiers = mutableSetOf<AnalyticsEventModifier>()
        private val headerModifiers = mutableSetOf<AnalyticsHeaderModifier>()
        private var platform: SupportedPlatforms = SupportedPlatforms.GOOGLE
        private val uiThreadHandler = Handler(activity.mainLooper)
        private var topazAppId = ""
        private var accountId = ""
        private var firstInstallId = ""
        private var firstInstallDateString = ""
        private var firstInstallVersionName = ""
        private var firstInstallVersionCode = ""
        private var currentInstallId = ""
        private var isReinstall = false
        private var lastAccessDate = ""
        private var sessionCloseListener: OnSessionCloseListener =
            OnSessionCloseListener.createDefaultSessionCloseListener()

        fun withTopaz(singleActivity: Boolean): Builder {
            useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        fun withTopazAppId(topazAppId: String?): Builder {
            // Null or blank input keeps the previous value.
            if (!topazAppId.isNullOrBlank()) this.topazAppId = topazAppId
            return this
        }

        fun withAccountId(accountId: String): Builder {
            // Blank input is ignored the same way.
            if (!accountId.isBlank()) this.accountId = accountId
            return this
        }

        fun withFirstInstallInfo(
            firstInstallId: String,
            firstInstallDate: String,
            firstInstallVersionName: String,
            firstInstallVersionCode: String,
        ): Builder {
            this.firstInstallId = firstInstallId
            this.firstInstallDateString = firstInstallDate
            this.firstInstallVersionName = firstInstallVersionName
            this.firstInstallVersionCode = firstInstallVersionCode
            return this
        }

        fun withCurrentInstallInfo(currentInstallId: String): Builder {
            this.currentInstallId = currentInstallId
            return this
        }

        fun withReinstallFlag(isReinstall: Boolean): Builder {
            this.isReinstall = isReinstall
            return this
        }

        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers += modifier
            return this
        }

        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers += modifier
            return this
        }

        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        fun withSessionCloseListener(sessionCloseListener: OnSessionCloseListener): Builder {
            this.sessionCloseListener = sessionCloseListener
            return this
        }

        fun finishInit(): IAnalyticsManager {
            // Called before the identification object and the manager are built.
            LegacyTopazInfoRetriever.init(activity.applicationContext)

            val topazIdentification =
                TopazIdentification(
                    firstInstallDateString,
                    firstInstallId,
                    currentInstallId,
                )

            // The constructor adds the two id header modifiers first; builder-supplied modifiers
            // are added after construction in the apply block.
            return AnalyticsManager(
                useTopaz = useTopaz,
                singleActivity = singleActivity,
                platform = platform,
                isDebug = isDebug,
                activity = activity,
                topazAppId = topazAppId,
                accountId = accountId,
                isReinstall = isReinstall,
                sessionCloseListener = sessionCloseListener,
                topazIdentification,
            ).apply {
                // Tracker registration is posted to the main looper, so it happens after
                // finishInit returns, not during it.
                trackAppLifecycle(this, activity)
                this@Builder.eventModifiers.forEach { addEventModifier(it) }
                this@Builder.headerModifiers.forEach { addHeaderModifier(it) }
                instance = this
            }
        }

        private fun trackAppLifecycle(
            manager: AnalyticsManager,
            activity: Activity,
        ) {
            uiThreadHandler.post {
                val applicationContext = activity.applicationContext
                // Unregisters the tracker left by an earlier build, so only the latest manager
                // receives lifecycle callbacks.
                tracker?.unregister()
                tracker = AnalyticsLifecycleTracker(manager, applicationContext).also { it.register() }
            }
        }
    }
}
