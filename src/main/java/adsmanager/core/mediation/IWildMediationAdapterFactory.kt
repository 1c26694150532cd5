package adsmanager.core.mediation

import adsmanager.core.configuration.MediationId

/** Builds the adapter of one mediation SDK; found through ServiceLoader. */
interface IWildMediationAdapterFactory {
    val id: MediationId
    fun create(deps: MediationAdapterDeps): IWildMediationAdapter
}
