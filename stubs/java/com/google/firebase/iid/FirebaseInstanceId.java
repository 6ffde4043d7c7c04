/*
 * Stand-in for Firebase Instance ID (FirebaseInstanceId): the real SDK gets its token from the
 * Firebase cloud service, which can't be reached here. The token is made here: a random value,
 * kept for the life of the process (the app gives this class no Context to store it in).
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Hands out this app instance's push token.
 */
public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        token = UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** An already completed task: a listener added to it runs at once. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
