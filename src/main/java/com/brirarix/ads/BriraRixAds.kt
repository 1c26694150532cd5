/*
 * Exposes a process-wide ad facade: companion calls create one BriraRixAds on first use and
 * forward show, stop, listener, consent and policy calls to the BriraRixAdsSdk that the instance
 * builds. Settings given to the companion are kept in companion fields, so values set before or
 * during startup are replayed once the sdk's initialize callback runs. Building the instance wires
 * a Retrofit/OkHttp configuration client, a SharedPreferences fallback, a session, device info and
 * analytics into an AdsBuilder. Launcher intent extras can switch device info and the
 * configuration app id into a test mode. Most companion calls only log a warning until an instance
 * exists.
 */
package com.brirarix.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent

import com.brirarix.libs.ads.core.DefaultUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.delivery.AdsBuilder
import com.brirarix.libs.ads.core.delivery.BriraRixAdsSdk
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.configuration.BriraRixConfiguration
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.analytics.BriraRixAnalytics
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigLocalDiskFallback
import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigurationRequestBuilder
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationAPI
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationClient
import com.brirarix.libs.ads.core.infrastructure.configuration.HTTPConfigurationClient
import com.brirarix.libs.ads.core.infrastructure.configuration.HTTPConfigurationService
import com.brirarix.libs.ads.core.infrastructure.configuration.IntervalConfigurationReloader
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.time.MonotonicTimer
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.AndroidDeviceInfoServiceWrapper
import com.beltatia.platform.services.analytics.AnalyticsManager

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Properties initialize in declaration order, and several are read during construction, so
 * briraRixAdsSdk (built from the others) is declared last. The constructor must receive an
 * Activity, because getAnalytics casts the context to one.
 */
@SuppressLint("CheckResult")
class BriraRixAds private constructor(private val context: Context) {

    /**
     * Only one startup runs per instance: the two flags turn repeated or overlapping calls into
     * log messages. Stored listeners are handed over before the sdk starts, while consent flags
     * and policies are applied in its completion callback, and only after that are initialized set
     * and onInitialized run.
     */
    internal fun initialize(onInitialized: Runnable? = null) {
        if (initializing.get()) {
            instanceLogger.info("BriraRix SDK is still being initialized")
            return
        } else if (initialized.get()) {
            instanceLogger.info("BriraRix SDK already initialized")
            return
        }

        // Set before the sdk call so a second call arriving meanwhile returns early; both flags
        // are cleared only by stopInternal.
        initializing.set(true)

        _bannerListener?.let { briraRixAdsSdk.addBannerListener(it) }
        _interstitialListener?.let { briraRixAdsSdk.addInterstitialListener(it) }
        _rewardedListener?.let { briraRixAdsSdk.addRewardedListener(it) }

        briraRixAdsSdk.initialize (
            Runnable {
                // Replays the companion's stored values, so settings made before initialization,
                // when the instance-level setters only logged a warning, still reach the sdk.
                briraRixAdsSdk.setHasGDPRConsent(_hasGdprConsent)
                briraRixAdsSdk.setIsApplicationChildDirected(_isApplicationChildDirected)
                briraRixAdsSdk.setUserCantGiveGDPRConsent(_userCantGiveGDPRConsent)
                // The companion list is not emptied by stopInternal, so after a stop and a new
                // initialize the same policies are added again.
                for (policy in _policies) {
                    briraRixAdsSdk.addAdPolicy(policy)
                }

                // Set only after the replay, so setters called before this point reach the sdk
                // through the stored values above rather than directly.
                initialized.set(true)

                onInitialized?.run()
            }
        )
    }

    //region Managing Show Ads

    internal fun showInterstitial(tag: String = "undefined") {
        // Companion.runIfInitialized only checks that an instance exists, so this forwards to the
        // sdk even before the initialize callback has set the initialized flag.
        Companion.runIfInitialized {
            briraRixAdsSdk.showInterstitial(tag)
        }
    }

    /**
     * Same instance-only check as showInterstitial.
     */
    internal fun showRewarded(tag: String = "undefined") {
        Companion.runIfInitialized {
            briraRixAdsSdk.showRewarded(tag)
        }
    }

    /**
     * When the companion has no tag it passes only bannerContainer by name, so the "undefined"
     * default applies.
     */
    internal fun showBanner(
        tag: String = "undefined",
        bannerContainer: BannerContainer) {

        Companion.runIfInitialized {
            briraRixAdsSdk.showBanner(tag, bannerContainer)
        }
    }

    /**
     * Mirrors showBanner for the same container and tag.
     */
    internal fun stopBanner(
        tag: String = "undefined",
        bannerContainer: BannerContainer) {

        Companion.runIfInitialized {
            briraRixAdsSdk.stopBanner(tag, bannerContainer)
        }
    }

    /**
     * Stops the sdk and clears both flags, leaving the instance, its sdk and all companion
     * settings in place, so a later initialize reuses them and replays stored listeners, consent
     * values and policies.
     */
    internal fun stopInternal() {
        Companion.runIfInitialized {
            briraRixAdsSdk.stop()
            disposables.clear()

            initializing.set(false)
            initialized.set(false)
        }
    }

    //endregion

    internal fun updateUserTypeProviderInternal(userTypeProvider: UserTypeProvider) {
        // Not gated on the initialized flag; the companion calls this as soon as an instance
        // exists.
        briraRixAdsSdk.updateUserTypeProvider(userTypeProvider)
    }

    internal fun updateCustomUserIdInternal(customUserId: String) {
        briraRixAdsSdk.updateCustomUserId(customUserId)
    }

    /**
     * Goes straight to the sdk with no initialized check; the companion returns false instead when
     * there is no instance.
     */
    private fun isRewardedReadyToShowInternal(tag: String = "undefined"): Boolean {
        return briraRixAdsSdk.isRewardedReadyToShow(tag)
    }

    private fun isInterstitialReadyToShowInternal(tag: String = "undefined"): Boolean {
        return briraRixAdsSdk.isInterstitialReadyToShow(tag)
    }

    /**
     * Uses the instance-level runIfInitialized, which needs the initialized flag; an earlier call
     * only logs, and the value the companion stored is applied in the initialize callback.
     */
    internal fun setHasGDPRConsentInternal(status: Boolean) {
        runIfInitialized(Runnable { briraRixAdsSdk.setHasGDPRConsent(status) })
    }

    internal fun setUserCantGiveGDPRConsentInternal(status: Boolean) {
        runIfInitialized(Runnable { briraRixAdsSdk.setUserCantGiveGDPRConsent(status) })
    }

    internal fun setIsApplicationChildDirectedInternal(status: Boolean) {
        runIfInitialized(Runnable { briraRixAdsSdk.setIsApplicationChildDirected(status) })
    }

    /**
     * Passed to the sdk whenever an instance exists, initialized or not; initialize also adds the
     * listener stored in the companion.
     */
    internal fun addBannerListenerInternal(listener: BannerEventListener) {
        briraRixAdsSdk.addBannerListener(listener)
    }

    internal fun addInterstitialListenerInternal(listener: InterstitialEventListener) {
        briraRixAdsSdk.addInterstitialListener(listener)
    }

    fun addRewardedListenerInternal(listener: RewardedEventListener) {
        briraRixAdsSdk.addRewardedListener(listener)
    }

    /**
     * Adds only when initialized; before that the companion's list carries the policy into the
     * initialize callback.
     */
    internal fun addAdPolicyInternal(policy: AdPolicy) {
        if (initialized.get()) {
            briraRixAdsSdk.addAdPolicy(policy)
        }
    }

    private fun addAnalyticsInternal(analytics: Analytics) {
        briraRixAdsSdk.addAnalytics(analytics)
    }

    /**
     * The bus lives in the companion, so this is the same stream the companion getter returns.
     */
    fun getDomainEventsObservableInternal(): Observable<DomainEvent> {
        return eventBus.asObservable()
    }

    /**
     * Takes a Runnable, so calls written with Runnable { } resolve here and need the initialized
     * flag, while plain lambdas passed via Companion. reach the companion version, which only
     * checks for an instance.
     */
    private fun runIfInitialized(action: Runnable) {
        if (!initialized.get()) {
            instanceLogger.warning("BriraRix SDK must be initialized. Make you sure to call BriraRixAds.initialize() ")
        } else {
            action.run()
        }
    }

    //region Initialization

    private val instanceLogger = Logger(this, LoggingPackage.CONTROLLER)

    /**
     * Read early because deviceInfoService and createConfigurationService, both reached during
     * construction, choose between test and production mode from it.
     */
    private val extras: Extras = getAllExtras()

    /**
     * Analytics and the SharedPreferences file always use BriraRixConfiguration's application id,
     * even in test mode.
     */
    private fun getAdsBuilder(): AdsBuilder {
        val appId = BriraRixConfiguration.getApplicationId(this.context)
        val configurationService = this.configurationService
        // A failed Activity cast here throws out of the constructor before instance is assigned,
        // so the companion initialize logs the error and instance stays null.
        val topazAnalytics = getAnalytics(context, appId)

        // The repository is companion-level, so this analytics sits alongside any added through
        // addAnalytics, before or after construction.
        analyticsRepository.add(topazAnalytics)

        // The interval reloader is built around the same configurationService the builder
        // receives.
        return AdsBuilder(
            configurationService,
            sessionService,
            fallbackConfigurationService,
            eventBus,
            timer,
            true,
            false,
            context,
            deviceInfoService,
            analyticsRepository,
            topazAnalytics)
            .configurationReloader(IntervalConfigurationReloader(configurationService))
    }

    private fun getAnalytics(context: Context, appId: String): BriraRixAnalytics {
        // The manager is set up with the resolved app id and the shown flag, then wrapped together
        // with the Activity.
        val analytics = AnalyticsManager
            .init(context as Activity)
            .withTopazAppId(appId)
            .withTopaz(true)
            .finishInit()

        return BriraRixAnalytics(context as Activity, analytics)
    }

    private val disposables = CompositeDisposable()
    private val timer: Timer = MonotonicTimer

    /**
     * Built at construction from the companion's _userTypeProvider and _customUserId, so values
     * set before the first companion call are captured here; later changes go through
     * updateUserTypeProvider and updateCustomUserId.
     */
    private val sessionService: Session = Session(context, timer, _userTypeProvider, _customUserId)

    private var initializing = AtomicBoolean(false)
    private var initialized = AtomicBoolean(false)

    /**
     * Lazy, so it is first built inside createConfigurationService during construction, when
     * extras and instanceLogger, declared earlier, are already set. In test mode the wrapper
     * receives the override map of gaid, publisherId and bundleId and no LocationService.
     */
    private val deviceInfoService: DeviceInfoService by lazy {
        val reachabilityService = ReachabilityService(context)

        if (extras.inTestMode()) {
            instanceLogger.debug("Running In test mode", extras.overrideParams())
            AndroidDeviceInfoServiceWrapper(context, reachabilityService, extras.overrideParams())
        } else {
            instanceLogger.debug("Running In production mode")
            AndroidDeviceInfoService(context, LocationService(), reachabilityService)
        }
    }

    private val sharedPreferences =
        context.getSharedPreferences(
            BriraRixConfiguration.getApplicationId(context),
            Context.MODE_PRIVATE)
    /**
     * Backs the local fallback configuration handed to AdsBuilder.
     */
    private val fallbackConfigurationService = AdsConfigLocalDiskFallback(sharedPreferences)

    //region Configuration Service

    private val configurationClient: ConfigurationClient = createConfigurationClient()
    /**
     * Must follow configurationClient: createConfigurationService reads this.configurationClient,
     * which would still be null if the two were swapped.
     */
    private val configurationService: HTTPConfigurationService = createConfigurationService()

    private fun createConfigurationClient(): ConfigurationClient {
        return HTTPConfigurationClient(createConfigurationApi())
    }

    private fun createConfigurationApi(): ConfigurationAPI {
        // The base URL comes from a JVM system property, falling back to the built-in default;
        // Gson converts bodies and the RxJava2 adapter lets ConfigurationAPI return reactive
        // types.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("battletanks.brirarix.adsconfig.url", "https://ads-config.example:443"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(createHTTPClient())
            .build()
            .create(ConfigurationAPI::class.java)
    }

    private fun createHTTPClient(): OkHttpClient {
        // Connect, read and write share one timeout from Constants, in milliseconds.
        return OkHttpClient.Builder()
            .connectTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .writeTimeout(Constants.DEFAULT_HTTP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun createConfigurationService(): HTTPConfigurationService {
        val client = this.configurationClient
        // In test mode the launcher's APP_ID extra replaces the configured app id; inTestMode has
        // already checked it is non-null, so the !! does not throw.
        val appId =
            if (extras.inTestMode()) extras.appId!!
            else BriraRixConfiguration.getApplicationId(context)
        val requestBuilder =
            AdsConfigurationRequestBuilder(
                appId,
                "brirarix",
                deviceInfoService,
                sessionService
            )
        // The companion bus that getDomainEventsObservable exposes.
        val eventBus = Companion.eventBus
        val timer = this.timer

        return HTTPConfigurationService(client, requestBuilder, eventBus, timer)
    }

    /**
     * Built once per instance; stopInternal stops it but never replaces it, so a later initialize
     * reuses this object.
     */
    private val briraRixAdsSdk: BriraRixAdsSdk = getAdsBuilder().build()

    //endregion

    //endregion

    //region Helpers

    data class Extras(val gaid: String?, val appId: String?, val publisherId: String?) {
        // Test mode needs all three launcher extras. Example: GAID and APP_ID present but
        // PUBLISHER_ID absent gives inTestMode false, an empty override map and production device
        // info.
        fun overrideParams(): Map<String, String> {
            return if (!inTestMode()) {
                emptyMap()
            } else {
                // Both !! operators rely on the inTestMode check just made.
                mapOf("gaid" to gaid!!, "publisherId" to publisherId!!, "bundleId" to "doesnotmatter")
            }
        }
        fun inTestMode(): Boolean {
            return gaid != null && appId != null && publisherId != null
        }
    }

    private fun getAllExtras(): Extras {
        val gaid = getExtra("GAID", context)
        val appId = getExtra("APP_ID", context)
        val publisherId = getExtra("PUBLISHER_ID", context)
        return Extras(gaid, appId, publisherId)
    }

    /**
     * Reads a string extra only when the context is an Activity started by the launcher intent
     * (ACTION_MAIN with CATEGORY_LAUNCHER); any other context or action, or missing extras, yields
     * null, which keeps the instance in production mode.
     */
    private fun getExtra(key: String = "GAID", context: Context): String? {
        var value: String? = null

        if (context is Activity) {
            context.intent.let {
                if (Intent.ACTION_MAIN == it.action &&
                    it.categories?.contains(Intent.CATEGORY_LAUNCHER) == true) {


                    it.extras?.let {
                        value = it.getString(key)
                    }
                }
            }
        }

        return value
    }

    //endregion

    companion object {

        private val logger = Logger(this, LoggingPackage.CONTROLLER)

        /**
         * Holds the context passed on first use for the life of the process; the lint warning
         * about a static context is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: BriraRixAds? = null

        /**
         * Later calls return the existing instance and ignore their context argument.
         */
        private fun getInstance(context: Context): BriraRixAds {
            return instance ?: createInstance(context)
        }

        private fun createInstance(context: Context): BriraRixAds {
            // If the constructor throws, this assignment never happens and instance stays null, so
            // the next call tries construction again.
            instance = BriraRixAds(context)
            return instance!!
        }

        @JvmStatic
        fun initialize(context: Context, onInitialized: Runnable? = null) {
            // Catches Throwable, so construction or startup failures, such as a context that is
            // not an Activity, are logged rather than thrown to the caller.
            try {
                getInstance(context).initialize(onInitialized)
            } catch (error: Throwable) {
                logger.error("Initialization Error", mapOf("error" to error.localizedMessage), error)
            }
        }

        @JvmStatic
        fun showInterstitial(context: Context, tag: String? = null) {
            // runIfInitialized has already checked that an instance exists, so getInstance below
            // never constructs one and its context argument has no effect.
            runIfInitialized {
                // A null tag calls the overload without a tag so the instance's "undefined"
                // default is used.
                if (tag == null) {
                    getInstance(context).showInterstitial()
                } else {
                    getInstance(context).showInterstitial(tag)
                }
            }
        }

        @JvmStatic
        fun showRewarded(context: Context, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).showRewarded()
                } else {
                    getInstance(context).showRewarded(tag)
                }
            }
        }

        @JvmStatic
        fun showBanner(context: Context, bannerContainer: BannerContainer, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).showBanner(bannerContainer = bannerContainer)
                } else {
                    getInstance(context).showBanner(tag = tag, bannerContainer = bannerContainer)
                }
            }
        }

        @JvmStatic
        fun addAnalytics(analytics: Analytics) {
            // Works before any instance exists; this is the repository the instance hands to
            // AdsBuilder.
            analyticsRepository.add(analytics)
        }

        @JvmStatic
        fun addAdPolicy(policy: AdPolicy) {
            // Stored so that initialize replays it. If the instance is initialized, the policy is
            // also added right away.
            _policies.add(policy)

            runIfInitialized {
                instance?.addAdPolicyInternal(policy)
            }
        }

        @JvmStatic
        fun addBannerListener(bannerEventListener: BannerEventListener) {
            // Only one listener per kind is kept; a new call replaces the stored one, which
            // initialize later hands to the sdk.
            _bannerListener = bannerEventListener

            runIfInitialized {
                instance?.addBannerListenerInternal(_bannerListener!!)
            }
        }

        @JvmStatic
        fun addRewardedListener(rewardedEventListener: RewardedEventListener) {
            _rewardedListener = rewardedEventListener

            runIfInitialized {
                instance?.addRewardedListenerInternal(_rewardedListener!!)
            }
        }

        @JvmStatic
        fun addInterstitialListener(interstitialEventListener: InterstitialEventListener) {
            _interstitialListener = interstitialEventListener

            runIfInitialized {
                instance?.addInterstitialListenerInternal(_interstitialListener!!)
            }
        }

        @JvmStatic
        fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
            // Stored first so an instance built later passes it to its Session; with an existing
            // instance it goes straight to the sdk.
            _userTypeProvider = userTypeProvider

            runIfInitialized {
                instance?.updateUserTypeProviderInternal(_userTypeProvider)
            }
        }

        @JvmStatic
        fun updateCustomUserId(customUserId: String) {
            _customUserId = customUserId

            runIfInitialized {
                instance?.updateCustomUserIdInternal(_customUserId)
            }
        }

        /**
         * Returns false when no instance exists; otherwise asks the sdk without checking the
         * initialized flag.
         */
        @JvmStatic
        fun isInterstitialReadyToShow(tag: String? = null): Boolean {
            return if (tag == null) {
                instance?.isInterstitialReadyToShowInternal() ?: false
            } else {
                instance?.isInterstitialReadyToShowInternal(tag) ?: false
            }
        }

        @JvmStatic
        fun stopBanner(context: Context, bannerContainer: BannerContainer, tag: String? = null) {
            runIfInitialized {
                if (tag == null) {
                    getInstance(context).stopBanner(bannerContainer = bannerContainer)
                } else {
                    getInstance(context).stopBanner(tag = tag, bannerContainer = bannerContainer)
                }
            }
        }

        @JvmStatic
        fun isRewardedReadyToShow(tag: String? = null): Boolean {
            return if (tag == null) {
                instance?.isRewardedReadyToShowInternal() ?: false
            } else {
                instance?.isRewardedReadyToShowInternal(tag) ?: false
            }
        }

        @JvmStatic
        fun setHasGDPRConsent(status: Boolean) {
            // Stored before forwarding, so if the instance is not yet initialized the inner check
            // only logs and the initialize callback applies this value later.
            _hasGdprConsent = status

            runIfInitialized {
                instance?.setHasGDPRConsentInternal(_hasGdprConsent)
            }
        }

        @JvmStatic
        fun setUserCantGiveGDPRConsent(status: Boolean) {
            _userCantGiveGDPRConsent = status

            runIfInitialized {
                instance?.setUserCantGiveGDPRConsentInternal(_userCantGiveGDPRConsent)
            }
        }

        @JvmStatic
        fun setIsApplicationChildDirected(status: Boolean) {
            _isApplicationChildDirected = status

            runIfInitialized {
                instance?.setIsApplicationChildDirectedInternal(_isApplicationChildDirected)
            }
        }

        /**
         * Usable before initialize: the bus is created lazily on first access and shared with the
         * instance.
         */
        @JvmStatic
        fun getDomainEventsObservable(): Observable<DomainEvent> {
            return eventBus.asObservable()
        }

        @JvmStatic
        fun stop() {
            // Only logs when no instance exists; stopInternal runs its work through the same
            // instance check.
            runIfInitialized {
                instance?.stopInternal()
            }
        }

        /**
         * Unlike the instance method, this tests only that an instance exists, not whether
         * initialize finished.
         */
        private fun runIfInitialized(action: () -> Unit) {
            if (instance == null) {
                logger.warning("BriraRix SDK must be initialized. Make you sure to call BriraRixAds.initialize(context) ")
            } else {
                action.invoke()
            }
        }

        /**
         * Companion-level, so analytics added before the instance exists are kept and reach the
         * sdk builder.
         */
        private val analyticsRepository = AnalyticsRepository()
        private val eventBus: EventBus by lazy { EventBus() }

        // Settings
        internal var _hasGdprConsent: Boolean = false
        /**
         * Defaults used until a setter is called; each setter writes its field before forwarding,
         * and initialize replays the consent and child-directed values into the sdk.
         */
        internal var _isApplicationChildDirected: Boolean = false
        internal var _userCantGiveGDPRConsent: Boolean = false
        /**
         * Read when the Session is constructed and again when updateUserTypeProvider forwards a
         * new one.
         */
        internal var _userTypeProvider: UserTypeProvider = DefaultUserTypeProvider()
        internal var _customUserId: String = ""
        /**
         * Appended to by each addAdPolicy call and not cleared by stop.
         */
        internal var _policies: MutableList<AdPolicy> = mutableListOf()
        /**
         * One slot per listener kind, null until the matching add call.
         */
        internal var _bannerListener: BannerEventListener? = null
        internal var _interstitialListener: InterstitialEventListener? = null
        internal var _rewardedListener: RewardedEventListener? = null
    }
}
