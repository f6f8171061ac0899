/*
 * Reads the hardware address of the wlan0 interface in one of two ways: by walking the network
 * interfaces, or by reading its sysfs address file. The two methods are independent and report
 * failure differently.
 */
package com.belvivan.Util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacAddressUtil {

    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue; // Skip non-WLAN0 interfaces
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                Log.e("Get MAC address", "getMacAddr: " + res1.toString());

                // Each byte becomes two upper-case hex digits and a colon. For bytes 0x0A and 0xFF
                // this builds "0A:FF:", drops the trailing colon, then turns colons into dashes,
                // giving "0A-FF".
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString().replace(":", "-");
            }
        } catch (Exception ex) {
            Log.e("TAG", "getMacAddr: ", ex);
        }
        // Reached when no interface is named wlan0 or the lookup throws. An interface with no
        // hardware address returns an empty string instead.
        return null;
    }



    public static String getMacAddressFromFile() {
        String macAddress = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            // Only the first line is returned, in the file's own format; the result is null if the
            // file cannot be opened or read.
            macAddress = reader.readLine();
            reader.close();
        } catch (IOException e) {
            Log.e("MacAddressUtil", "Error reading MAC address", e);
        }

        return macAddress;
    }
}
