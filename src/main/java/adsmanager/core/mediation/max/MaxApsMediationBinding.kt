package adsmanager.core.mediation.max

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.aps.ApsNetwork
import adsmanager.core.mediation.aps.IApsMediationBinding

/** APS bids under MAX go to MAX. */
internal class MaxApsMediationBinding : IApsMediationBinding {
    override val mediation = MediationId.MAX
    override val apsNetwork = ApsNetwork.MAX
}
