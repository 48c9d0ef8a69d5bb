/*
 * STAND-IN for com.crashlytics.android.Crashlytics of the Fabric Crashlytics SDK, which no
 * registry serves. Plain stand-in: the kit IMplusApp hands to Fabric.with; it sends no crash
 * reports.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
