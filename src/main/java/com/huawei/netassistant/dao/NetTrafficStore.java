/*
 * Holds the content URIs for the traffic provider's tables, one nested class per table, all under
 * the same authority. Each getter parses a fixed string into a Uri, which the DAO classes use as
 * the target of their queries, inserts, updates and deletes.
 */
package com.huawei.netassistant.dao;

import android.net.Uri;

public final class NetTrafficStore {

    public static final class GprsTraffic {
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/gprstraffic");
        }
    }

    public static final class UidTraffic {
        /**
         * UidTrafficDao adds group and limit query parameters to this base URI when it builds its
         * top-ten monthly list.
         */
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/uidtraffic");
        }
    }

    public static final class Carriers {
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/carriers");
        }
    }

    public static final class TrafficAdjust {
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/trafficadjust");
        }
    }

    public static final class Settings {
        /**
         * SettingsDao keeps name/value rows here and writes booleans as the strings 0 or 1.
         */
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/settings");
        }
    }

    public static final class LastTraffic {
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/lasttraffic");
        }
    }

    public static final class DailyTraffic {
        public static Uri getContentUri() {
            return Uri.parse("content://com.huawei.netassistant/dailytraffic");
        }
    }
}
