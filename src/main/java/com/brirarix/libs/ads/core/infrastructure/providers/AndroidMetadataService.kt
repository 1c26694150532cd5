/*
 * Reads the ad provider list from the app's manifest meta-data, where it is stored as
 * Base64-encoded UTF-8 JSON, and falls back to the built-in PROVIDERS_JSON when the key is absent;
 * Gson then maps the JSON onto ProvidersResource.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import com.google.gson.Gson

class AndroidMetadataService(private val context: Context) : MetadataService {

    override fun getProvidersDescription(): List<ProviderDescription> {
        val packageName = context.packageName

        val packageManager = context.packageManager
        val appInfo = packageManager.getApplicationInfo(
            packageName, PackageManager.GET_META_DATA
        )
        val bundle = appInfo.metaData
        // metaData is null when the manifest declares no meta-data at all, so the safe call also
        // leads to the fallback list.
        val providersBase64 = bundle?.getString("com.brirarix.libs.ads.providers")

        val providersRaw = if (providersBase64 != null) {
            val providersBytes = Base64.decode(providersBase64, Base64.DEFAULT)
            String(providersBytes, Charsets.UTF_8)
        } else {
            PROVIDERS_JSON
        }

        return Gson().fromJson(
            providersRaw, ProvidersResource::class.java
        ).providers

    }

}
