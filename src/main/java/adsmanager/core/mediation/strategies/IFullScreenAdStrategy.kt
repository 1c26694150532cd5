/*
 * Contract for a full-screen ad strategy: evaluateStrategy decides on an ad and its revenue for an
 * opportunity, isSuccessfulState tells whether that decision can be shown, and show presents it,
 * reporting the display result, reward and close through the passed callbacks.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.configuration.WildAdsConfig

import android.app.Activity

internal interface IFullScreenAdStrategy {

    //Properties
    val NAME : AdStrategy
    val revenue : Double

    //Setup
    fun onConfigurationChanged(newConfig: WildAdsConfig)

    /**
     * State getters
     */
    fun isSuccessfulState(): Boolean

    //Methods
    fun evaluateStrategy(adOpportunity: AdOpportunityParams)
    fun show(
        determinePresentingActivity: () -> Activity?,
        adOpportunity: AdOpportunityParams,
        onAdRewarded: ((AdOpportunityData) -> Unit)?,
        onAdClosed: ((AdOpportunityData) -> Unit)?,
        onAdDisplayed: (AdError?,AdOpportunityParams) -> Unit
    )
}
