package com.raltatia.datacollection.schedules.monitors;

import android.location.Location;

import com.raltatia.datacollection.device.AppPreferences;

/**
 * Tells whether a location fix is a significant change: far enough from, and late enough after,
 * the last significant change that AppPreferences keeps.
 */
public class SignificantChangeMonitor {
    static final float MIN_DISTANCE_METERS = 500;
    static final long MIN_INTERVAL_MILLIS = 10 * 60 * 1000;

    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * A significant fix is recorded as the new last significant change.
     */
    public static boolean isSignificantChange(Location location) {
        final long now = System.currentTimeMillis();
        final LatLng last = AppPreferences.getSignificantChangeLocation();
        final float[] distance = new float[1];
        Location.distanceBetween(last.latitude, last.longitude, location.getLatitude(), location.getLongitude(), distance);

        if (distance[0] < MIN_DISTANCE_METERS || now - AppPreferences.getSignificantChangeLastTime() < MIN_INTERVAL_MILLIS) {
            return false;
        }
        AppPreferences.setSignificantChangeLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        AppPreferences.setSignificantChangeLastTime(now);
        return true;
    }
}
