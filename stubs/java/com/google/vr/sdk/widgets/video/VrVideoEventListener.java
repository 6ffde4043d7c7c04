/*
 * Stand-in for the Google VR SDK widgets (VrVideoEventListener): the real widget plays video with
 * its own native VR renderer, which is not served here and can't run on these machines.
 */
package com.google.vr.sdk.widgets.video;

/**
 * Receives a VrVideoView's events. The stand-in view reports a successful load; it plays no video,
 * so it never reaches the end of one.
 */
public class VrVideoEventListener {

    /** The video loaded. */
    public void onLoadSuccess() {
    }

    /** The video played to its end. */
    public void onCompletion() {
    }
}
