/*
 * Builds a measurement of now, the time, the operator and network type from the first SIM manager
 * and the newest last-known location, and writes it to the events table. measure is package-level,
 * so LocationTrigger, SessionTask and SpeedTask start from the same values and then add or replace
 * columns.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.DatabaseWrapper.Column;
import com.raltatia.datacollection.device.NetworkTypes;
import com.raltatia.datacollection.device.Permissions;
import com.raltatia.datacollection.device.SimManagers;
import com.raltatia.datacollection.device.SqlUtils;
import com.raltatia.datacollection.measurements.location.LocationProvider;
import com.raltatia.datacollection.routines.Task;

/**
 * Stores one event row a run: the time, the default SIM's network and the last location.
 */
public class EventTask implements Task {

    @Override
    public void run(String routineName) {
        // Each call writes one row, tagged by DatabaseWrapper.insert with the routine name.
        DatabaseWrapper.get().insert(DatabaseWrapper.Table.EVENTS, routineName, measure());
    }

    /**
     * Measures now. The network type needs the phone state permission and is "unknown" without
     * it; the location columns are empty without a last location.
     */
    static ContentValues measure() {
        final ContentValues values = new ContentValues();
        final TelephonyManager sim = SimManagers.getManagers().get(0);
        // The permission is checked before the call because getNetworkType needs it; NetworkTypes
        // turns the int into the text stored.
        final int networkType = Permissions.hasPhoneStatePermission() ? sim.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        final Location location = LocationProvider.getLastLocation();

        SqlUtils.putValue(values, Column.TIME.getName(), System.currentTimeMillis());
        SqlUtils.putValue(values, Column.NETWORK_OPERATOR.getName(), sim.getNetworkOperator());
        SqlUtils.putValue(values, Column.NETWORK_TYPE.getName(), NetworkTypes.getNetworkTypeName(networkType));
        // Both coordinates come from the same Location object, so latitude and longitude always
        // belong to one fix.
        SqlUtils.putValue(values, Column.LATITUDE.getName(), location == null ? null : location.getLatitude());
        SqlUtils.putValue(values, Column.LONGITUDE.getName(), location == null ? null : location.getLongitude());
        return values;
    }
}
