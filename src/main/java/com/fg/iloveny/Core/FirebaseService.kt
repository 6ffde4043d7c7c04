/*
 * Receives token refreshes and incoming messages from Firebase Messaging and hands each to the
 * object from getInstance, which InitInstance must have set first.
 */
package com.fg.iloveny.Core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getInstance().OnNewToken(token)
    }


    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        getInstance().OnMessageReceived(this, message)
    }
}
