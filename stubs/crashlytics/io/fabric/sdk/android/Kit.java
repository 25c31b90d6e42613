// Stand-in for Fabric's io.fabric.sdk.android.Kit (crash reporting service SDK): the type of the
// kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * A service module that Fabric.with installs.
 */
public abstract class Kit {
}
