/*
 * STAND-IN for io.fabric.sdk.android.Kit of the Fabric SDK (Crashlytics), which no registry
 * serves: the base of the kits handed to Fabric.with. Plain stand-in: a kit does nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
