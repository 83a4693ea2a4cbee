/*
 * Stand-in for the kernel's per-uid byte counters behind TrafficStats.getUidRxBytes and
 * getUidTxBytes, which Robolectric's own shadow answers with -1 (unsupported) for every uid.
 * A test sets a uid's counters with set(); unset uids answer -1. Registered by the tests that
 * need it.
 */
package com.huawei.netassistant.host;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(TrafficStats.class)
public class ShadowUidTrafficStats {
    private static final Map<Integer, long[]> sCounters = new HashMap<>();

    /**
     * Sets the received and sent byte counters of a uid.
     */
    public static void set(int uid, long rx, long tx) {
        // These values stay fixed until set again or reset, unlike the kernel counters, which grow
        // with traffic.
        sCounters.put(uid, new long[] {rx, tx});
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return sCounters.containsKey(uid) ? sCounters.get(uid)[0] : -1;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return sCounters.containsKey(uid) ? sCounters.get(uid)[1] : -1;
    }

    @Resetter
    public static void reset() {
        sCounters.clear();
    }
}
