/*
 * Keeps the consent status recorded for each regulation in memory, in a concurrent map so that
 * calls from several threads can mix.
 */
package com.brirarix.libs.ads.core.domain.regulations

import java.util.concurrent.ConcurrentHashMap

interface RegulationsConsentStatusRepository {
    fun putAll(statuses: Map<Regulation, Boolean>)
    fun put(regulation: Regulation, status: Boolean)
    fun get(regulation: Regulation): Boolean?
}

class RegulationsConsentStatusRepositoryImplementation : RegulationsConsentStatusRepository {
    private val statuses = ConcurrentHashMap<Regulation, Boolean>()

    /**
     * Entries in the given map overwrite the ones already stored for the same regulation; all
     * other entries are kept.
     */
    override fun putAll(statuses: Map<Regulation, Boolean>) = this.statuses.putAll(statuses)

    override fun put(regulation: Regulation, status: Boolean) {
        statuses[regulation] = status
    }

    /**
     * Gives null for a regulation with no recorded status, which is different from a recorded
     * false.
     */
    override fun get(regulation: Regulation): Boolean? = statuses[regulation]
}
