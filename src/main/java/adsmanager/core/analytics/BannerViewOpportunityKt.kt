/*
 * Gives elapsed milliseconds since an opportunity's creation; Java calls it on
 * BannerViewOpportunityKt.
 */
@file:JvmName("BannerViewOpportunityKt")

package adsmanager.core.analytics

fun BannerViewOpportunity.millisecondsSinceStart(): Long {
    return System.currentTimeMillis() - timestamp
}
