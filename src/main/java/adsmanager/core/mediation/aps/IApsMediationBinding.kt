package adsmanager.core.mediation.aps

import adsmanager.core.configuration.MediationId

/** Says to which network APS bids go under one mediation; found through ServiceLoader. */
interface IApsMediationBinding {
    val mediation: MediationId
    val apsNetwork: ApsNetwork
}
