package com.raltatia.datacollection.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.ApplicationContextHolder;

public class Permissions {

    /**
     * @return whether you have either coarse or fine location permissions, not whether location is turned on.
     */
    public static boolean hasLocationPermission() {
        // True if either fine or coarse location is granted.
        return (ContextCompat.checkSelfPermission(ApplicationContextHolder.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ApplicationContextHolder.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * @return whether or not you have permission to access the location information
     */
    public static boolean canAccessLocation() {
        return hasLocationPermission();
    }

    /**
     * @return whether a location permission is granted
     */
    public static boolean canUseLocation() {
        return hasLocationPermission();
    }

    /**
     * Checks READ_PHONE_STATE, the same permission SimManagers needs for multi-SIM lookups.
     */
    public static boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(ApplicationContextHolder.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
