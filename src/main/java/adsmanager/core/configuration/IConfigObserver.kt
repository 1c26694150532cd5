package adsmanager.core.configuration

/** Told of each new configuration. */
interface IConfigObserver {
    fun onConfigurationChanged(newConfig: WildAdsConfig)
}
