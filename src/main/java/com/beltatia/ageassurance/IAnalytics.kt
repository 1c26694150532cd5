package com.beltatia.ageassurance

/** Where the age assurance events go. */
interface IAnalytics {
    fun sendEvent(name: String, params: Map<String, String?>)
}
