package com.soltelio.goodtaste.com.spinneys.Services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the push token and messages from Firebase Cloud Messaging. A new token is stored
 * (ah_firebase/regId and MyPrefsFile/FCMTOKEN) and announced as registrationComplete; a message is
 * announced as pushNotification with its text under "message".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Stored in both files so that readers of either find the token. apply writes in the
        // background.
        getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", token).apply();
        getSharedPreferences(Login_Activity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("FCMTOKEN", token).apply();
        // A local broadcast: only receivers registered with LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A notification payload's body wins. A data-only message uses its "message" key, which
        // may be absent, giving null.
        String message = remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message");
        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
