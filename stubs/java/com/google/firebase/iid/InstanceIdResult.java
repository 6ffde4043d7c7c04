/*
 * Stand-in for Firebase Instance ID (InstanceIdResult): the real SDK gets its token from the
 * Firebase cloud service, which can't be reached here.
 */
package com.google.firebase.iid;

/**
 * What FirebaseInstanceId.getInstanceId completes with.
 */
public final class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /** The push token of this app instance. */
    public String getToken() {
        return token;
    }
}
