/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is stored through PushManager.
 * Each data message with at least one key is shown as a notification through NotificationHelper,
 * using its title, body, optional url and nid; a missing title or body becomes an empty string.
 */
package com.example.util

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PawPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Save refreshed token
        PushManager.saveToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        if (data.isEmpty()) {
            // Ignore empty payloads
            return
        }

        val title = data["title"] ?: ""
        val body = data["body"] ?: ""
        val url = data["url"]
        val nid = data["nid"] ?: ""

        // With a nid, the id comes from NotificationHelper.idFor, the same call the fallback pull
        // uses. Without one it is millis % 100000, a value from 0 to 99999.
        val notificationId = if (nid.isNotBlank()) {
            NotificationHelper.idFor(nid)
        } else {
            (System.currentTimeMillis() % 100000).toInt()
        }

        // Show the notification
        NotificationHelper.showNotification(
            applicationContext,
            notificationId,
            title,
            body,
            url
        )
    }
}
