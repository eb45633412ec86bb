/*
 * Stand-in for the phone maker's com.nokia.mid.ui.DeviceControl, which no registry serves: the
 * emulated phone has no backlight to set, so the call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
