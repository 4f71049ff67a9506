// Stand-in for Firebase Cloud Messaging, which can't be had here: the service base class
// whose onMessageReceived the app overrides. No push service calls it; a run delivers a
// push by building a RemoteMessage and calling onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The app overrides this.
    }
}
