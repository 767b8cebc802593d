// Stand-in for Firebase Cloud Messaging, which no registry here serves and whose server can't be
// reached. Only the members the app calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE=new FirebaseMessaging();
    // The server that issues real tokens is out of reach, so the token is made here, once per process.
    private final String token=UUID.randomUUID().toString();
    public static FirebaseMessaging getInstance(){return INSTANCE;}
    /**
     * Never fails here, unlike Firebase's getToken.
     */
    public Task<String> getToken(){return new Task<>(token);}
}
