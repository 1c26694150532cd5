package com.eldatec.libs.notifications.network

/** Body of a push to a user: {"notification": {"message": {"name", "params"}}}. */
data class PushRequest(val notification: PushNotification)

data class PushNotification(val message: PushMessage)

data class PushMessage(val name: String, val params: Map<String, String>)
