/*
 * Resolves a player's age range through the Play Age Signals API and uses that result, remote
 * configuration and geo-location to decide whether the advertising identifier is swapped.
 * requestAgeSignals clears the stored state, starts background fetches of configuration and
 * location, and queries age signals. Its success and failure listeners both store the outcome and
 * then call evaluateLimitAdIdTracking. That method sets the adIdSwapper on an IO coroutine and
 * only afterwards, on the main thread, sends the analytics result and invokes the caller's
 * callback. The public age properties expose the stored fields only while resolutionStatus is
 * RESOLVED.
 */
package com.beltatia.ageassurance

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.net.toUri
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collaborators are taken as interfaces so they can be replaced. The secondary constructors build
 * the default geo-location and configuration clients from playerId and environment.
 */
class AgeAssuranceManager internal constructor(
    private val ageSignalsManagerProvider: IAgeSignalsManagerProvider,
    private val geoLocationClient: IGeoLocationClient,
    private val configurationManager: IConfigurationManager,
    analytics: IAnalytics?,
) : IAgeAssuranceManager {

    /**
     * Public entry point that builds every default collaborator. If environment is omitted it is
     * DEVELOPMENT.
     */
    constructor(
        playerId: String,
        environment: PlatformEnvironment = PlatformEnvironment.DEVELOPMENT,
        analytics: IAnalytics? = null
    ) : this(
        DefaultAgeSignalsManagerProvider(),
        GeoLocationClient(),
        ConfigurationManager(playerId, environment),
        analytics
    )

    // Uses the given age signals provider with the default geo-location and configuration clients.
    internal constructor(
        playerId: String,
        environment: PlatformEnvironment = PlatformEnvironment.DEVELOPMENT,
        ageSignalsManagerProvider: IAgeSignalsManagerProvider,
        analytics: IAnalytics? = null,
    ) : this(ageSignalsManagerProvider, GeoLocationClient(), ConfigurationManager(playerId, environment), analytics)

    /**
     * Built only when an analytics sink is supplied. Otherwise every onRequested and onResult call
     * is skipped through the safe call.
     */
    private val analytics: AgeAssuranceAnalytics? = analytics?.let { AgeAssuranceAnalytics(it) }

    private val TAG = "AgeAssuranceManager"

    private val ADULT_MINIMUM_AGE = 18
    private val CAN_SEE_BEHAVIORAL_ADS_MINIMUM_AGE = 13

    /**
     * All three public values are gated on resolutionStatus. After a failure they return null,
     * even though the failure path stores UNKNOWN in storedVerificationStatus.
     */
    override val ageLower: Int?
        get() = if (resolutionStatus != ResolutionStatus.RESOLVED) null else storedAgeLower

    override val ageUpper: Int?
        get() = if (resolutionStatus != ResolutionStatus.RESOLVED) null else storedAgeUpper

    override val verificationStatus: AgeVerificationStatus?
        get() = if (resolutionStatus != ResolutionStatus.RESOLVED) null else storedVerificationStatus

    /**
     * Reset at the start of each request and written from the Task listeners. The setter is
     * internal, so code outside the module can only read it.
     */
    override var resolutionStatus: ResolutionStatus = ResolutionStatus.PENDING
        internal set

    private var storedAgeLower: Int? = null
    private var storedAgeUpper: Int? = null
    private var storedVerificationStatus: AgeVerificationStatus? = null
    /**
     * Every swap decision in evaluateLimitAdIdTracking goes through this instance, and
     * isLimitingAdIdentifier reads its current state.
     */
    internal var adIdSwapper: AdIdSwapper = defaultAdIdSwapper

    override val isChild: Boolean
        get() = isChild(ADULT_MINIMUM_AGE)

    /**
     * An unresolved result or an UNKNOWN status is never counted as a child. Otherwise the lower
     * bound decides: with lower 13, upper 15 and minimumAge 18 the result is true, but with
     * minimumAge 13 it is false.
     */
    private fun isChild(minimumAge: Int = ADULT_MINIMUM_AGE): Boolean {
        val verificationStatus = verificationStatus
        return when {
            resolutionStatus != ResolutionStatus.RESOLVED -> false
            verificationStatus == null || verificationStatus == AgeVerificationStatus.UNKNOWN -> false
            else -> {
                val lower = ageLower
                val upper = ageUpper
                when {
                    lower == null && upper == null -> false
                    // Only an upper bound is present, so the user counts as a child whatever that
                    // bound is.
                    lower == null -> true
                    else -> lower < minimumAge
                }
            }
        }
    }

    override val isLimitingAdIdentifier: Boolean
        get() = adIdSwapper.isIdentifierSwapEnabled

    override fun requestAgeSignals(
        context: Context,
        onSuccess: ((Int?, Int?, AgeVerificationStatus) -> Unit)?,
        onFailure: ((AgeSignalsError, Boolean) -> Unit)?
    ) {
        // Clears the previous result first, so the getters return null while this request is
        // pending and no stale values can mix with the new ones.
        resolutionStatus = ResolutionStatus.PENDING
        storedAgeLower = null
        storedAgeUpper = null
        storedVerificationStatus = null

        // Fire-and-forget warm-up of the caches that sendResultEvent and evaluateLimitAdIdTracking
        // read. Failures are only logged, and evaluateLimitAdIdTracking fetches again if a cache
        // is still empty.
        CoroutineScope(Dispatchers.IO).launch {
            try { configurationManager.fetchConfiguration() }
            catch (e: ConfigurationException) { Log.e(TAG, "Configuration fetch failed during init: ${e.message}") }
        }
        CoroutineScope(Dispatchers.IO).launch {
            try { geoLocationClient.fetchGeoLocation() }
            catch (e: GeoLocationException) { Log.e(TAG, "Geo-location fetch failed during init: ${e.message}") }
        }

        val ageSignalsManager = ageSignalsManagerProvider.create(context)

        analytics?.onRequested()

        ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build())
            .addOnSuccessListener { ageSignalsResult ->
                resolutionStatus = ResolutionStatus.RESOLVED
                storedAgeLower = ageSignalsResult.ageLower()
                storedAgeUpper = ageSignalsResult.ageUpper()
                storedVerificationStatus = AgeVerificationStatus.fromInt(ageSignalsResult.userStatus())
                Log.d(TAG, "status: $storedVerificationStatus, age lower: $storedAgeLower, age upper: $storedAgeUpper")

                // The values are copied before the asynchronous evaluation. onSuccess therefore
                // receives this request's values even if a later request resets the stored fields
                // in the meantime.
                val resultAgeLower = storedAgeLower
                val resultAgeUpper = storedAgeUpper
                val resultVerificationStatus = storedVerificationStatus!!
                evaluateLimitAdIdTracking {
                    sendResultEvent(isSuccess = true)
                    onSuccess?.invoke(resultAgeLower, resultAgeUpper, resultVerificationStatus)
                }
            }
            .addOnFailureListener { exception ->
                resolutionStatus = ResolutionStatus.FAILED
                storedVerificationStatus = AgeVerificationStatus.UNKNOWN

                // Known API error codes map to AgeSignalsError entries that carry retryable and
                // availability flags. Any other exception becomes UNKNOWN_ERROR.
                val error = if (exception is AgeSignalsException) {
                    val ageSignalsError = AgeSignalsError.fromCode(exception.errorCode)
                    Log.e(TAG, "Age Signals API error: ${ageSignalsError.description} (code: ${exception.errorCode}, retryable: ${ageSignalsError.isRetryable})")
                    ageSignalsError
                } else {
                    Log.e(TAG, "Failed to get age signal: ${exception.message}")
                    AgeSignalsError.UNKNOWN_ERROR
                }

                evaluateLimitAdIdTracking {
                    // Availability errors are reported as verification not available. Every other
                    // error still counts as available in the analytics event.
                    sendResultEvent(isSuccess = !error.isAvailabilityError, error = error)
                    onFailure?.invoke(error, error.isRetryable)
                }
            }
    }

    /**
     * Reads the stored fields and cached config and location at send time, not the snapshot taken
     * in the success listener.
     */
    private fun sendResultEvent(isSuccess: Boolean, error: AgeSignalsError? = null) {
        analytics?.onResult(
            isAgeVerificationAvailable = isSuccess,
            ageLower = storedAgeLower,
            ageUpper = storedAgeUpper,
            status = storedVerificationStatus,
            isChild = isChild,
            resolutionStatus = resolutionStatus,
            isLimitingAdIdentifier = isLimitingAdIdentifier,
            config = configurationManager.cachedConfig,
            response = geoLocationClient.cachedGeoLocation,
            error = error
        )
    }

    /**
     * Decisions are checked in order: no config disables the swap, forceAdIdSwap enables it, and
     * no location disables it. Next, skipAgeCheck together with an allowlisted region enables it.
     * Otherwise the swap is enabled only for an under-13 user in an allowlisted region. The
     * callback runs on Main only after the swapper has been updated.
     */
    internal fun evaluateLimitAdIdTracking(callback: (() -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            val config: AgeAssuranceConfig? = configurationManager.cachedConfig
                ?: try { configurationManager.fetchConfiguration() }
                catch (e: ConfigurationException) { Log.e(TAG, "Configuration fetch failed: ${e.message}"); null }
            if (config == null) {
                adIdSwapper.disableIdentifierSwap()
                withContext(Dispatchers.Main) { callback?.invoke() }
                return@launch
            }

            if (config.forceAdIdSwap) {
                adIdSwapper.enableIdentifierSwap()
                withContext(Dispatchers.Main) { callback?.invoke() }
                return@launch
            }

            val geoLocation = geoLocationClient.cachedGeoLocation
                ?: try { geoLocationClient.fetchGeoLocation() }
                catch (e: GeoLocationException) { Log.e(TAG, "Geo-location fetch failed: ${e.message}"); null }
            if (geoLocation == null) {
                adIdSwapper.disableIdentifierSwap()
                withContext(Dispatchers.Main) { callback?.invoke() }
                return@launch
            }

            if (config.skipAgeCheck && isInAllowlistedRegion(geoLocation, config.regionAllowlist)) {
                adIdSwapper.enableIdentifierSwap()
                withContext(Dispatchers.Main) { callback?.invoke() }
                return@launch
            }

            // Uses 13 instead of 18 as the threshold. For example, lower 10 in an allowlisted
            // region enables the swap, while lower 13 disables it.
            if (isChild(CAN_SEE_BEHAVIORAL_ADS_MINIMUM_AGE) && isInAllowlistedRegion(geoLocation, config.regionAllowlist)) {
                adIdSwapper.enableIdentifierSwap()
            } else {
                adIdSwapper.disableIdentifierSwap()
            }
            withContext(Dispatchers.Main) { callback?.invoke() }
        }
    }

    /**
     * The country must match exactly, and a null or empty region matches the whole country. For
     * example, a Region with country "US" and region "CA" matches only regionCode "CA". A null
     * response never matches.
     */
    private fun isInAllowlistedRegion(response: GeoLocationResponse?, regionAllowlist: List<Region>): Boolean =
        response != null && regionAllowlist.any { region ->
            region.country == response.countryCode &&
                (region.region.isNullOrEmpty() || region.region == response.regionCode)
        }

    /**
     * Only the configuration client is updated. The cached config is not cleared here.
     */
    override fun setPlayerId(playerId: String) {
        configurationManager.setPlayerId(playerId)
    }

    /**
     * Launches the named package if it is installed; otherwise it opens that package's store
     * listing through a market URI.
     */
    override fun openSettings(context: Context) {
        val packageName = "com.google.android.apps.kids.familylink"
        var intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            Log.d(TAG, "manager.getLaunchIntentForPackage returned null intent, opening Play Store")
            val uri = "market://details?id=$packageName".toUri()
            intent = Intent(Intent.ACTION_VIEW, uri)
        }
        // NEW_TASK is needed because the given context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
