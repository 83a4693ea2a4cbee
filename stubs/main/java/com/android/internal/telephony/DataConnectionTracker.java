/*
 * Stand-in for the platform's com.android.internal.telephony.DataConnectionTracker, which SDK 35
 * no longer has. It declares no getDataOnServiceEnabled, so MobileDataApiUtil.checkEclairDataApi
 * answers false, as on a platform without that vendor API.
 */
package com.android.internal.telephony;

public abstract class DataConnectionTracker {
}
