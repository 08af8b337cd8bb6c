/*
 * Reads and writes collection settings and device information through AppPreferences: device info
 * is stored under the enum names, and the collection level under the run speed preference.
 */
package com.raltatia.datacollection.measurements.deviceinfo;

import android.content.Context;

import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.Permissions;

/**
 * The saved collection level, whether collection may run, and the device information that
 * DataCollectionInitialiser stores.
 */
public class CollectionState {

    public enum DeviceInfoKey {
        DEVICE_ID,
        MODEL,
        DEVICE_ID_TIME;

        /**
         * The enum name is the preference key, so renaming a constant loses the value stored under
         * the old name.
         */
        public String getKey() {
            return name();
        }
    }

    /**
     * Returns an empty string for a value that was never stored.
     */
    public static String get(DeviceInfoKey key) {
        return AppPreferences.getString(key.getKey());
    }

    /**
     * Level and run speed are one stored value, so setting the level changes what getRunSpeed
     * returns.
     */
    public static void setCollectionLevel(int level) {
        AppPreferences.setRunSpeed(level);
    }

    public static int getCollectionLevel() {
        return AppPreferences.getRunSpeed();
    }

    /**
     * Collection runs only while a location permission is granted.
     */
    public static boolean isCollectionEnabled(Context context) {
        return Permissions.hasLocationPermission();
    }
}
