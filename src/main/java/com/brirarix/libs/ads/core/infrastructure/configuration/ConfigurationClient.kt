/*
 * Fetches configuration for the given string query options, delivered once through an RxJava
 * Single as either a result or an error.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import io.reactivex.Single

interface ConfigurationClient {
    fun getConfiguration(queryOptions: Map<String, String>): Single<ConfigurationResponseWrapper>
}
