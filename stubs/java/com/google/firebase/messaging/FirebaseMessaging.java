// Stand-in for Firebase (com.google.firebase): no Firebase service; ids are made on this device and events only go to logcat.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The push registration token; with no push service it is made here, once per process. */
    public Task<String> getToken() {
        // Already complete, unlike Firebase, whose task finishes after contacting its servers.
        return Tasks.forResult(token);
    }
}
