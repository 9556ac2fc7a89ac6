package com.selnenix.free.todisk.gcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FcmSetup {

    private Context context;

    public FcmSetup(Context context) {
        this.context = context;
    }

    public void initialize() {
        com.google.firebase.messaging.a_2.a().a("event");
        FirebaseInstanceId.a().d();
    }
}
