// Stand-in for the phone's backlight (a device): no backlight exists here, so it keeps the last
// request where a user or a test can read it.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lastLights = -1;
    public static int lastLevel = -1;

    public static void setLights(int num, int level) {
        lastLights = num;
        lastLevel = level;
    }
}
