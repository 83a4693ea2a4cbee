/*
 * Collects cumulative per-interface traffic counters from the kernel's network device table into
 * one Device object each for the mobile, Wi-Fi and Wi-Fi hotspot interfaces. Each line of the
 * table is offered to the devices in list order, and the first device whose interface matches
 * takes that line's counter fields. Afterwards the hotspot's byte counts are subtracted from the
 * Wi-Fi counts. Read and open failures are only logged, so callers still get all three devices
 * with whatever counters were set before the failure.
 */
package com.huawei.netassistant.util;

import android.util.Log;

import com.huawei.netassistant.device.Device;
import com.huawei.netassistant.device.DeviceGprs;
import com.huawei.netassistant.device.DeviceWifi;
import com.huawei.netassistant.device.DeviceWifiAp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DataCollectUtil {

    /**
     * The returned list always holds exactly three devices in the order mobile, Wi-Fi, hotspot,
     * even if the file could not be read.
     */
    public static ArrayList<Device> readNetTraffic() {
        ArrayList<Device> deviceList = new ArrayList<Device>();
        // Gprs
        deviceList.add(new DeviceGprs());
        // Wifi
        DeviceWifi deviceWifi = new DeviceWifi();
        // WifiAP
        DeviceWifiAp deviceWifiAp = new DeviceWifiAp();
        deviceList.add(deviceWifi);
        deviceList.add(deviceWifiAp);
        try {
            // This per-process view lists one interface per line as the name, a colon, then
            // whitespace-separated receive and transmit counters.
            final String netDevFile = "/proc/self/net/dev";
            FileReader fstream = new FileReader(netDevFile);
            BufferedReader in = new BufferedReader(fstream, 500);
            String inputLine;
            String[] segs;
            Device device;
            try {
                while ((inputLine = in.readLine()) != null) {
                    // Splitting on the colon separates the interface name (segs[0]) from the
                    // counter columns (segs[1]).
                    segs = inputLine.trim().split(":");
                    for (int index = 0; index < deviceList.size(); index++) {
                        device = deviceList.get(index);
                        // Matching uses the raw line, and the break means a line shared by two
                        // devices' patterns is given only to the earlier device in the list.
                        if (device.isContainIface(inputLine)) {
                            if (segs.length > 0) {
                                // Splitting on a single space keeps empty strings wherever the
                                // kernel pads with several spaces, so the array positions depend
                                // on that padding.
                                String[] netdata = segs[1].trim().split(" ");
                                device.setNetDevTraffic(netdata);
                            }
                            // line belongs to this device, go to next line
                            break;
                        }
                    }
                }
                // Both closes sit inside the try, so they are skipped if readLine throws.
                in.close();
                fstream.close();
            } catch (IOException e) {
                Log.e("DataCollectUtil", "IOException: " + e.toString());
            }
        } catch (FileNotFoundException e) {
            Log.e("DataCollectUtil",
                    "FileNotFoundException " + e.toString());
        }

        // exclude WifiAP traffic from wifi traffic
        deviceWifi.setRxBytes(deviceWifi.getRxBytes() - deviceWifiAp.getRxBytes());
        // Example: Wi-Fi received 5000 bytes and the hotspot 2000, so Wi-Fi is reported as 3000.
        deviceWifi.setTxBytes(deviceWifi.getTxBytes() - deviceWifiAp.getTxBytes());
        
        return deviceList;
    }
}
