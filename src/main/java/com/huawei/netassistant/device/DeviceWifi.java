/*
 * Wi-Fi device whose traffic is matched by the three interface-name prefixes registered below.
 */
package com.huawei.netassistant.device;

public class DeviceWifi extends Device {
    public DeviceWifi() {
        super(DeviceType.WIFI);

        addDevice("eth0");
        addDevice("tiwlan0");
        addDevice("wlan0");
    }
}
