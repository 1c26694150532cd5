/*
 * Defines the errors the ad layer reports, each subclass fixing a message and a string code that
 * callers read through errorCode(). Load failures can also carry waterfall parameters and a
 * mediation code for reporting. isConnectionError() splits these errors by code.
 */
package adsmanager.core.api

open class AdError(
    message: String,
    val code: String,
    val waterfallParams: Map<String, String> = emptyMap(),
    val mediationCode: String? = null
) : Exception(message) {

    fun errorCode(): String = code

    /**
     * Only the "mediationNoFill" code yields false, so every other code returns true, including
     * rule codes such as breaksIntervalRule or dailyLimitReached.
     */
    fun isConnectionError(): Boolean = code != "mediationNoFill"

    class AdNotReady : AdError("Ad is not ready", "adNotReady")
    /**
     * Unlike the other subclasses that take a message, this one keeps the message as its own
     * property, errorMessage.
     */
    class AdPresentationFailed(val errorMessage: String) : AdError(errorMessage, "adPresentationFailed")
    class AlreadyShowingAd : AdError("Ad already being shown", "alreadyShowingAd")
    class BreaksFirstSessionRule : AdError("User is in first session", "breaksFirstSessionRule")
    class BreaksIntervalRule : AdError("Showed another ad too recently", "breaksIntervalRule")
    class BreaksPayingUserRule : AdError("Is paying user", "breaksPayingUserRule")
    class ConfigNotReady : AdError("Remote Config not loaded", "configNotReady")
    class DailyLimitReached : AdError("Daily limit reached for placement", "dailyLimitReached")
    class DisabledPlacement : AdError("Placement is disabled", "disabledPlacement")
    class FailedToInitializeMediation(errorMessage: String) : AdError(errorMessage, "failedToInitializeMediation")
    class FailedToInitializeSDK(errorMessage: String) : AdError(errorMessage, "failedToInitializeSDK")
    /**
     * FailedToLoad and MediationNoFill are the only subclasses that pass waterfallParams and
     * mediationCode up; every other subclass gets an empty map and a null mediation code.
     */
    class FailedToLoad(errorMessage: String, waterfallParams: Map<String, String> = emptyMap(), mediationCode: String? = null) : AdError(errorMessage, "failedToLoad", waterfallParams, mediationCode)
    class IncompatibleConfig(errorMessage: String) : AdError(errorMessage, "incompatibleConfig")
    class LoadCanceled : AdError("Load canceled", "loadCanceled")
    class MediationNoFill(waterfallParams: Map<String, String> = emptyMap(), mediationCode: String? = null) : AdError("No fill for the ad unit", "mediationNoFill", waterfallParams, mediationCode)
    /**
     * The named mediation provider has no adapter on the runtime classpath.
     */
    class MediationNotAvailable(mediation: String) : AdError(
        "No mediation adapter on classpath for '$mediation'. Add the matching mediation module to the build.",
        "mediationNotAvailable"
    )
    class MediationNotInitialized : AdError("Mediation not initialized", "mediationNotInitialized")
    class MemoryLimitReached : AdError("Memory limit reached", "memoryLimitReached")
    class NotEnoughTimeInBackground : AdError("Not enough time in background", "notEnoughTimeInBackground")
    class OpportunityFailed(reason: String) : AdError(reason, "opportunityFailed")
}
