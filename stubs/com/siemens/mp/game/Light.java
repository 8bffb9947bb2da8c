/*
 * Stand-in for the Siemens phone's backlight (a device), which no registry serves: it only says
 * that the light is on.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("Light: backlight on");
    }
}
