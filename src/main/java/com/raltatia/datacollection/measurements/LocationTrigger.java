/*
 * Writes a locations row for a significant location change: measure supplies the operator and
 * network type of now, then time, latitude and longitude are replaced by the values that
 * preferences hold for the change. The change must be saved to AppPreferences before the routine
 * runs this task.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.DatabaseWrapper.Column;
import com.raltatia.datacollection.routines.Task;
import com.raltatia.datacollection.schedules.monitors.SignificantChangeMonitor.LatLng;

/**
 * Stores the significant location change that fired its routine, as SignificantChangeMonitor
 * recorded it, with the network measured now.
 */
public class LocationTrigger implements Task {

    @Override
    public void run(String routineName) {
        final ContentValues values = EventTask.measure();
        final LatLng change = AppPreferences.getSignificantChangeLocation();
        // Replaces the current time from measure, so the row records when the change happened, not
        // when the task ran.
        values.put(Column.TIME.getName(), AppPreferences.getSignificantChangeLastTime());
        values.put(Column.LATITUDE.getName(), change.latitude);
        values.put(Column.LONGITUDE.getName(), change.longitude);
        DatabaseWrapper.get().insert(DatabaseWrapper.Table.LOCATIONS, routineName, values);
    }
}
