/*
 * Builds the hotspot device from the interfaces that are tethered at construction time, and the
 * list is read only once, here. If the hotspot is off or the list is null, no names are registered
 * and isContainIface never matches.
 */
package com.huawei.netassistant.device;

import android.text.TextUtils;

import com.huawei.netassistant.NetAssistantApp;

import java.util.ArrayList;

public class DeviceWifiAp extends Device {
    public DeviceWifiAp() {
        super(DeviceType.WIFIAP);

        if (NetAssistantApp.isWifiApEnabled()) {
            ArrayList<String> tethers = NetAssistantApp.getActiveTetherList();
            if (tethers != null) {
                String device;
                for (int i = 0, length = tethers.size(); i < length; i++) {
                    device = tethers.get(i);
                    if (!TextUtils.isEmpty(device)) {
                        // Names starting with usb, in any letter case, are skipped.
                        if (!device.toLowerCase().startsWith("usb")) {
                            addDevice(device);
                        }
                    }
                }
            }
        }
    }
}
