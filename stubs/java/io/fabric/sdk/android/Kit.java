/*
 * Stand-in for the Fabric SDK (Kit): the real kits talk to the Fabric services, which can't be
 * reached here.
 */
package io.fabric.sdk.android;

/**
 * A kit Fabric starts.
 */
public abstract class Kit {
}
