/*
 * Reports platform facts from android.os.Build: whether the running SDK level is at least
 * Honeycomb or Ice Cream Sandwich, and whether the device model is the Kindle Fire.
 */
package com.brilavex.utils;

import android.os.Build;

public class CompatibilityManager
{
    public static final String KINDLE_FIRE_MODEL = "Kindle Fire";

    public static int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isHoneycomb()
    {
        return getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwich()
    {
        return getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isKindleFire()
    {
        // The match is exact and case-sensitive, so any variant model string returns false.
        return Build.MODEL.equals(KINDLE_FIRE_MODEL);
    }

}
