package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (Fabric is not served): a service Fabric.with starts.
 */
public abstract class Kit {
}
