/*
 * Registers with Firebase Cloud Messaging by subscribing to the "event" topic and requesting the
 * instance token, whose value is discarded; neither happens until initialize is called.
 */
package com.selnenix.free.todisk.gcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class FcmSetup {

    private Context context;

    public FcmSetup(Context context) {
        this.context = context;
    }

    public void initialize() {
        FirebaseMessaging.getInstance().subscribeToTopic("event");
        FirebaseInstanceId.getInstance().getToken();
    }
}
