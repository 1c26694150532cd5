/*
 * Interstitial form of the simulated full-screen adapter: it only sets the ad type, so no reward
 * callback is sent on dismiss.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig

import kotlinx.coroutines.CoroutineScope

internal class HeadlessInterstitialAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    scope: CoroutineScope
) : HeadlessFullScreenAdAdapter(adUnitConfig, AdType.INTERSTITIAL, config, scope)
