/*
 * Mobile-data device whose traffic is matched by the five interface-name prefixes registered
 * below.
 */
package com.huawei.netassistant.device;

public class DeviceGprs extends Device {
    public DeviceGprs() {
        super(DeviceType.GPRS);

        addDevice("rmnet0");
        addDevice("rmnet1");
        addDevice("rmnet2");
        addDevice("ppp0");
        addDevice("pdp0");
    }
}
