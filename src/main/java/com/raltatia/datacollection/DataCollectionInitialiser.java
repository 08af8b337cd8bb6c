/*
 * Stores the application context for the SDK and, on the first initialise only, saves a random
 * device id, the device model and the time of saving to preferences. The first call is recognised
 * by an empty stored device id, so clearing preferences leads to a new id and a new time on the
 * next call.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.os.Build;

import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState.DeviceInfoKey;

import java.util.UUID;

/**
 * Stores the device information that the config request sends. It is written once: later calls
 * keep the id, model and time already saved.
 */
public class DataCollectionInitialiser {
    public static final DataCollectionInitialiser instance = new DataCollectionInitialiser();

    public void initialise(Context context) {
        // The application context, not the one passed in, goes into the static field, so an
        // Activity is never the object kept there.
        ApplicationContextHolder.context = context.getApplicationContext();

        // CollectionState.get returns an empty string for a value never stored, so this branch
        // runs once per preference store.
        if (CollectionState.get(DeviceInfoKey.DEVICE_ID).isEmpty()) {
            AppPreferences.setString(DeviceInfoKey.DEVICE_ID.getKey(), UUID.randomUUID().toString());
            AppPreferences.setString(DeviceInfoKey.MODEL.getKey(), Build.MODEL);
            AppPreferences.setDeviceIdTime(String.valueOf(System.currentTimeMillis()));
        }
    }
}
