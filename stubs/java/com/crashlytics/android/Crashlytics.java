/*
 * Stand-in for Crashlytics (Crashlytics): the real kit sends crash reports to its service, which
 * can't be reached here. Fabric logs that the kit was started.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit.
 */
public class Crashlytics extends Kit {
}
