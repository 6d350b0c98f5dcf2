package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device control API, which no registry serves.
 * The emulator has no backlight, so a light request is accepted and does nothing.
 */
public class DeviceControl {
    /**
     * Both arguments are ignored; the real API sets that light's brightness.
     */
    public static void setLights(int num, int level) {
    }
}
