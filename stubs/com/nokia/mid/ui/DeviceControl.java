// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Written from its callers in src/main/java. The vibrator is a device, so this only reports it.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        // Only prints; Nokia's call runs the vibrator and rejects out-of-range values.
        System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
    }
}
