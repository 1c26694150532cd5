/*
 * Show-ad policies, a show result that is either success or a rejection carrying a
 * DisplayFailedReason, and a copy-on-write store of policies.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason

import java.util.concurrent.CopyOnWriteArrayList

interface AdPolicy

sealed class ShowAdPolicyResult

class ShowAdPolicySuccess : ShowAdPolicyResult() {
    override fun toString() = "success"
}

data class ShowAdPolicyReject(val displayFailedReason: DisplayFailedReason) : ShowAdPolicyResult()

class AdPoliciesRepository(policies: List<AdPolicy>) {
    /**
     * Copied from the given list; add skips a policy already present by equals, and policies()
     * returns this live list.
     */
    private val policies = CopyOnWriteArrayList(policies)

    fun add(policy: AdPolicy) {
        policies.addIfAbsent(policy)
    }

    fun policies(): List<AdPolicy> = policies
}
