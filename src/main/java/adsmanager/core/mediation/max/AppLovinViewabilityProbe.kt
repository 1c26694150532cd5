/*
 * Reads a banner's viewability flags by reflection. It takes the field typed MaxAdViewImpl from
 * the view, then looks for that object's extraParameters map and returns its viewability_flags
 * entry as a Long.
 */
package adsmanager.core.mediation.max

import java.lang.reflect.Field

object AppLovinViewabilityProbe {

    const val VIEWABILITY_FLAGS_KEY = "viewability_flags"

    /**
     * Returns -1 for a null view, a missing impl or map, or a non-numeric entry. For example, an
     * Integer 3 comes back as 3L.
     */
    fun readBannerViewabilityFlags(applovinAdView: Any?): Long {
        if (applovinAdView == null) return -1L

        // runCatching turns reflection errors raised by resolveImpl into -1.
        val impl = runCatching { resolveImpl(applovinAdView) }.getOrNull() ?: return -1L
        val params = paramsMap(impl) ?: return -1L

        return (params[VIEWABILITY_FLAGS_KEY] as? Number)?.toLong() ?: -1L
    }

    // Finds the MaxAdViewImpl instance held by the ad view through reflection.
    private fun resolveImpl(applovinAdView: Any): Any? =
        applovinAdView::class.java.declaredFields
            .firstOrNull { it.type.simpleName == "MaxAdViewImpl" }
            ?.also { it.isAccessible = true }
            ?.get(applovinAdView)

    // Walks up the class hierarchy looking for the "extraParameters" map.
    private fun paramsMap(impl: Any): Map<*, *>? {
        var cls: Class<*>? = impl.javaClass
        // The search stops before Object. Any error other than a missing field ends it with null.
        while (cls != null && cls != Any::class.java) {
            try {
                val field = cls.getDeclaredField("extraParameters").apply { isAccessible = true }
                return field.get(impl) as? Map<*, *>
            } catch (_: NoSuchFieldException) {
                cls = cls.superclass
            } catch (_: Throwable) {
                return null
            }
        }
        return null
    }
}
