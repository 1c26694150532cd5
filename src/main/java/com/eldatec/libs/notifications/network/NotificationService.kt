/*
 * Declares the two push-service POST endpoints; Retrofit fills the path segments, sends
 * credentials as the Authorization header and serialises the body as JSON.
 */
package com.eldatec.libs.notifications.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface NotificationService {
    /**
     * The packageName argument fills the gcmAppName path segment.
     */
    @POST("apps/{gcmAppName}/notifiers/gcm/device")
    suspend fun registerToken(@Path("gcmAppName") packageName: String?, @Header("Authorization") credentials: String, @Body notificationToken: NotificationToken): Response<Unit>

    @POST("apps/{gcmAppName}/users/{userId}/notifications")
    suspend fun sendPush(@Path("gcmAppName") gcmAppName: String, @Path("userId") userId: String, @Header("Authorization") credentials: String, @Body pushRequest: PushRequest): Response<Unit>
}
