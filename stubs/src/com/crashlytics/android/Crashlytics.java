/*
 * Stand-in for Crashlytics, which is not served here. It reports nothing.
 */
package com.crashlytics.android;

/**
 * Has no members, unlike the Fabric Crashlytics kit, which offers static log and logException.
 */
public class Crashlytics {
}
