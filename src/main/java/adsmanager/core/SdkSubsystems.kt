package adsmanager.core

import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.mediation.IMediationController

/**
 * Single point for wrapping the core SDK subsystems.
 *
 * Each subsystem is currently returned unchanged.
 */
internal object SdkSubsystems {

    /**
     * Both overloads return the argument itself, so wrapping adds no layer and no state.
     */
    fun wrap(real: IConfigurationManager): IConfigurationManager = real

    fun wrap(real: IMediationController): IMediationController = real
}
