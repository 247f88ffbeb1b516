// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a received push message,
// with its data payload and its optional notification block.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {

    class Notification(
        val title: String? = null,
        val body: String? = null,
        val icon: String? = null
    )
}
