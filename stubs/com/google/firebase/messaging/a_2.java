// Plain stand-in for Firebase's FirebaseMessaging (obfuscated name a_2): no push service.
package com.google.firebase.messaging;

public class a_2 {
    private static final a_2 instance = new a_2();

    /** getInstance */
    public static a_2 a() {
        return instance;
    }

    /** subscribeToTopic */
    public void a(String topic) {
    }
}
