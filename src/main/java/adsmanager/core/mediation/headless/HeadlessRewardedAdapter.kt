/*
 * Makes the rewarded test ad a HeadlessFullScreenAdAdapter fixed to AdType.REWARDED, passing its
 * arguments straight through.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig

import kotlinx.coroutines.CoroutineScope

class HeadlessRewardedAdapter(
    adUnitConfig: AdUnitConfig,
    config: WildAdUnitConfig,
    scope: CoroutineScope
) : HeadlessFullScreenAdAdapter(adUnitConfig, AdType.REWARDED, config, scope)
