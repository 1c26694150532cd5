/*
 * Holds an ordered list of banner waterfall definitions whose ad type is always BANNER and which
 * is never a fallback.
 */
package com.brirarix.libs.ads.core.domain

class BannerWaterfall(
        val name: String,
        override val trackingId: String?,
        override val definitions: List<WaterfallDefinition>
) : Waterfall {
    /**
     * Because size and isEmpty are vals, they are read once at construction and do not follow
     * later changes to the list.
     */
    override val size: Int = definitions.size
    override val isEmpty = definitions.isEmpty()
    override val adType: AdType = AdType.BANNER
    override val isFallback: Boolean = false

    /**
     * Returns -1 when the definition is not in the list.
     */
    override fun indexOf(waterfallDefinition: WaterfallDefinition): Int = definitions.indexOf(waterfallDefinition)
}
