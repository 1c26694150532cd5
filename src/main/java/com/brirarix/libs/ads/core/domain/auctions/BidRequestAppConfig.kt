/*
 * Groups the publisher, application and SDK identifiers that BidRequestAuction carries as its
 * appConfig.
 */
package com.brirarix.libs.ads.core.domain.auctions

data class BidRequestAppConfig(
        val publisherId: String,
        val applicationId: String,
        val sdkProvider: String,
        val sdkVersion: String
)
