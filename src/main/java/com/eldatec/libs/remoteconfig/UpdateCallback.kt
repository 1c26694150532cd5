package com.eldatec.libs.remoteconfig

import org.json.JSONException
import org.json.JSONObject

/**
 * Takes part in each update: adds request params and may reject the downloaded config.
 */
abstract class UpdateCallback {

    @Throws(JSONException::class)
    open fun shouldAcceptConfig(data: JSONObject): Boolean = true

    open fun retrieveAdditionalParams(): Map<String, String> = emptyMap()
}
