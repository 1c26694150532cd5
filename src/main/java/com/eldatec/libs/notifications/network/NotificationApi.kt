/*
 * Sends push-service requests through a Retrofit client whose base URL comes from a system
 * property, with a staging or production default chosen by testingMode. A Basic Authorization
 * value is built once in init and sent with both requests. registerToken gathers device and
 * analytics details into a NotificationToken and reports whether the server accepted it, while
 * sendPush starts its request in the background and returns at once.
 */
package com.eldatec.libs.notifications.network

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Credentials
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationApi(testingMode : Boolean) {
    private val notificationService: NotificationService
    private val credentials: String

    init {
        // Retrofit requires a base URL ending in a slash, so an overriding property value must end
        // in one too.
        val baseUrl = if (testingMode) System.getProperty("battletanks.push.staging.url", "https://push-api-staging.example/")
            else System.getProperty("battletanks.push.url", "https://push-api.example/")
        notificationService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NotificationService::class.java)

        // The user name is shared, while the password depends on testingMode.
        credentials = Credentials.basic(
            Cipher.decrypt("beHkziKiiyjkFUAfpWIlDA=="),
            if (testingMode) Cipher.decrypt("g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF") else Cipher.decrypt("zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po"))
    }

    /**
     * Returns true only for a 2xx response; IOException from the call is not caught and reaches
     * the caller.
     */
    suspend fun registerToken(firebaseToken: String?, appId: String?, segments: List<String>?, packageName : String?, context: Context) : Boolean {
        val appVersion = DeviceInfoRetriever.getAppVersionCode(context)
        val requestSegments = segments.orEmpty()
        val languageCode = DeviceInfoRetriever.getLanguageCode()
        val regionCode = DeviceInfoRetriever.getRegionCode()
        val timeZone = DeviceInfoRetriever.getRegionTimezone()
        val firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context)
        // A missing advertising ID is sent as an empty string, and null segments as an empty list.
        val advertisingId = AnalyticsInfoRetriever.getAdvertisingId(context) ?: ""

        val notificationToken = NotificationToken(firebaseToken, appVersion, appId, requestSegments, languageCode, regionCode, timeZone, firstInstallId, advertisingId)

        return notificationService.registerToken(packageName, credentials, notificationToken).isSuccessful
    }

    fun sendPush(userId: String, messageName: String, messageParams: Map<String, String>, gcmAppName: String) {
        val notification = PushRequest(PushNotification(PushMessage(messageName, messageParams)))

        // Unconfined starts the request on the calling thread until it first suspends, after which
        // sendPush has already returned.
        CoroutineScope(Dispatchers.Unconfined).launch {
            try {
                // The response status is not checked.
                notificationService.sendPush(gcmAppName, userId, credentials, notification)
            } catch (e: IOException) {
                // The push is sent once and a failed request is dropped.
            }
        }
    }
}
