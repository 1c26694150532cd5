/*
 * Tracks ad activity for the current session and builds a SessionInfo snapshot on request. Two
 * insertion-ordered maps keyed by AdType hold each type's show count with its last show time, and
 * its last view-request timestamp. saveShowForAdType and updateLastViewRequestForAdType write
 * these maps. get() passes both maps to SessionInfo along with AnalyticsInfoRetriever values, the
 * current user type and the custom user ID.
 */
package com.brirarix.libs.ads.core

import android.content.Context
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.session.LastViewRequest
import com.brirarix.libs.ads.core.domain.session.SessionInfo
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.ShownInformation
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import java.util.LinkedHashMap

class Session(
    private val context: Context,
    private val timer: Timer,
    private var userTypeProvider: UserTypeProvider,
    private var customUserId: String?
) : SessionService {

    /**
     * withDefault only changes getValue; indexing with [] still returns null for a missing AdType,
     * so saveShowForAdType supplies its own starting value.
     */
    private val showsForInformation: MutableMap<AdType, ShownInformation> =
        LinkedHashMap<AdType, ShownInformation>().withDefault { ShownInformation(it, 0, 0L) }
    private val lastViewRequestByAdType: MutableMap<AdType, LastViewRequest> =
        LinkedHashMap<AdType, LastViewRequest>().withDefault { LastViewRequest(it, 0L) }

    override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
        this.userTypeProvider = userTypeProvider
    }

    override fun updateCustomUserId(customUserId: String?) {
        this.customUserId = customUserId
    }

    override fun get(): SessionInfo =
        SessionInfo(
            AnalyticsInfoRetriever.getFirstInstallId(context),
            AnalyticsInfoRetriever.getActivationDate(context),
            Integer.parseInt(AnalyticsInfoRetriever.getDaysActive(context) ?: "0"),
            AnalyticsInfoRetriever.isFirstRun(context),
            "X-X-X-X",
            AnalyticsInfoRetriever.getSessionCount(context).toInt(),
            userTypeProvider.get(),
            showsForInformation, lastViewRequestByAdType, customUserId
        )

    /**
     * Replaces the entry rather than changing it: a type already shown twice gets shows 3 and the
     * timer's current time, and a first show gets shows 1.
     */
    override fun saveShowForAdType(adType: AdType) {
        val information = showsForInformation[adType] ?: ShownInformation(adType, 0, 0L)
        showsForInformation[adType] =
            ShownInformation(adType, information.shows + 1, timer.currentTimeMillis())
    }

    /**
     * A later call overwrites the stored value even when its timeStamp is older.
     */
    override fun updateLastViewRequestForAdType(adType: AdType, timeStamp: Long) {
        lastViewRequestByAdType[adType] = LastViewRequest(adType, timeStamp)
    }
}
