/*
 * Finds the most recent last-known location across all location providers without requesting
 * updates, so it uses no extra power but may return an old fix.
 */
package com.raltatia.datacollection.measurements.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.device.Permissions;

public class LocationProvider {
    /**
     * @return the newest last-known fix of all providers, or null without a fix or a location
     * permission.
     */
    public static Location getLastLocation() {
        // Checked first, so getSystemService is never called without a context and no provider is
        // queried without permission.
        if (ApplicationContextHolder.context == null || !Permissions.hasLocationPermission()) {
            return null;
        }
        LocationManager locationManager = (LocationManager) ApplicationContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Compares fix times only, e.g. a network fix with time 5000 wins over a GPS fix
                // with time 4000 even when the GPS fix is more accurate.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Logger.info("LocationProvider", e);
        }
        return newest;
    }
}
