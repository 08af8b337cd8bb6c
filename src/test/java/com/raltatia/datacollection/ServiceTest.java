/*
 * Checks how CollectionRoutinesService turns each RoutineMethod into a collection level, the
 * enabled preference and a set of running routines whose intervals come from the config.
 * LEVEL_INTERVALS gives every delay and period a distinct value, so each assertion shows which
 * config pair a schedule was read from. cells and in_call take the core pair of the current level;
 * the speed routines take their own pairs. Across the tests the levels are 0 off, 1 slower, 2
 * standard, 3 faster and 4 fastest.
 */
package com.raltatia.datacollection;

import static com.raltatia.datacollection.CollectionRoutinesService.RoutineMethod.*;
import static com.raltatia.datacollection.schedules.ScheduleTrigger.TriggerType.HAS_RECENT_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState.DeviceInfoKey;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.utils.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceTest extends NdcTestBase {
    private static final String LEVEL_INTERVALS = "\"core_delay_standard\": 11, \"core_period_standard\": 12, \"core_delay_faster\": 21,"
            + " \"core_period_faster\": 22, \"core_delay_fastest\": 31, \"core_period_fastest\": 32,"
            + " \"speed_cell_delay\": 41, \"speed_cell_period\": 42, \"speed_wifi_delay\": 51, \"speed_wifi_period\": 52";

    private static IntervalSchedule schedule(String routine) {
        // Throws NullPointerException when the routine is not registered, and ClassCastException
        // when its schedule is not an IntervalSchedule.
        return (IntervalSchedule) RoutineManager.getRoutine(routine).getSchedule();
    }

    private static void assertIntervals(String routine, long min, long max) {
        assertEquals(min, schedule(routine).getMinInterval());
        assertEquals(max, schedule(routine).getMaxInterval());
    }

    private static void assertRunning(String... names) {
        for (String name : ROUTINES) {
            final Routine routine = RoutineManager.getRoutine(name);
            // Each name must be running exactly when it is listed; a routine that is absent counts
            // as not running, and a failure message names the routine.
            assertEquals(name, java.util.Arrays.asList(names).contains(name), routine != null && routine.isStarted());
        }
    }

    @Test
    public void standardAndFastestConfigureAndStartEveryRoutine() throws Exception {
        grantLocation();
        saveConfig("", "", LEVEL_INTERVALS);
        // Collection is disabled beforehand so that the test shows starting turns it back on.
        AppPreferences.setDataCollectionEnabled(false);

        CollectionRoutinesService.start(app, true);
        // Robolectric records the start instead of running it, so the queued intent is taken and
        // run by hand.
        Robolectric.buildService(CollectionRoutinesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();

        assertEquals(2, CollectionState.getCollectionLevel());
        assertTrue(AppPreferences.isDataCollectionEnabled());
        assertRunning(ROUTINES);
        assertIntervals("cells", 11, 12);
        assertIntervals("in_call", 11, 12);
        assertIntervals("speeds", 41, 42);
        assertIntervals("speeds_wifi", 51, 52);
        assertTrue(schedule("speeds").getTriggerTypes().contains(HAS_RECENT_LOCATION));
        // The daily routine is anchored at the start of today with a period of 86400000 ms, which
        // is 24 h.
        assertEquals(TimeUtils.startOfDayMillis(System.currentTimeMillis()), schedule("daily").getStartTime());
        assertEquals(86400000L, schedule("daily").getMaxInterval());

        // Fastest on a running service raises the level to 4 and moves cells to the fastest pair,
        // 31 and 32.
        start(START_FASTEST_DATA_COLLECTION);
        assertEquals(4, CollectionState.getCollectionLevel());
        assertIntervals("cells", 31, 32);
    }

    @Test
    public void configFlagsLeaveRoutinesOut() throws Exception {
        grantLocation();
        saveConfig("", "", "\"core_enabled\": false");
        start(START_STANDARD_DATA_COLLECTION);
        assertRunning("speeds", "speeds_wifi", "daily");
        // With core_enabled false, all core routines are left out, and speeds also loses its
        // HAS_RECENT_LOCATION trigger.
        assertFalse(schedule("speeds").getTriggerTypes().contains(HAS_RECENT_LOCATION));

        saveConfig("", "", "\"speed_cell_enabled\": false, \"speed_wifi_enabled\": false");
        // A new config takes effect only after the cached ConfigurationManager is dropped and the
        // running routines are stopped.
        resetConfiguration();
        stopRoutines();
        start(START_STANDARD_DATA_COLLECTION);
        assertRunning("screen_session", "calls", "power_session", "cells", "in_call", "wifi", "daily");
    }

    @Test
    public void slowerAndTurnOffStopEveryRoutine() throws Exception {
        grantLocation();
        start(START_STANDARD_DATA_COLLECTION);

        start(START_SLOWER_DATA_COLLECTION);
        assertEquals(1, CollectionState.getCollectionLevel());
        assertTrue(AppPreferences.isDataCollectionEnabled());
        // Slower sets level 1 and stops every routine, yet collection stays enabled.
        assertRunning();

        start(START_STANDARD_DATA_COLLECTION);
        start(TURN_OFF_DATA_COLLECTION);
        assertEquals(0, CollectionState.getCollectionLevel());
        assertFalse(AppPreferences.isDataCollectionEnabled());
        assertRunning();
    }

    @Test
    public void savedPrefStartsTheSavedLevel() throws Exception {
        grantLocation();
        saveConfig("", "", LEVEL_INTERVALS);
        CollectionState.setCollectionLevel(3);
        start(START_DATA_COLLECTION_USING_SAVED_PREF);
        assertEquals(3, CollectionState.getCollectionLevel());
        // Saved level 3 is kept as it is and gives the faster pair, 21 and 22.
        assertIntervals("cells", 21, 22);

        stopRoutines();
        CollectionState.setCollectionLevel(0);
        start(START_DATA_COLLECTION_USING_SAVED_PREF);
        // Saved level 0 starts nothing, yet enabled still ends up true.
        assertRunning();
        assertTrue(AppPreferences.isDataCollectionEnabled());
    }

    @Test
    public void withoutLocationPermissionEveryRoutineStops() {
        grantLocation();
        start(START_STANDARD_DATA_COLLECTION);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Location is denied before this start, so the level changes to 4 but no routine runs.
        start(START_FASTEST_DATA_COLLECTION);
        assertEquals(4, CollectionState.getCollectionLevel());
        assertRunning();
    }

    @Test
    public void startingAgainReplacesRoutines() {
        grantLocation();
        start(START_STANDARD_DATA_COLLECTION);
        start(START_STANDARD_DATA_COLLECTION);

        send(new Intent(Intent.ACTION_SCREEN_ON));
        // The second start replaces the routines instead of adding to them, so one screen on gives
        // exactly one event row.
        assertEquals(1, rows(DatabaseWrapper.Table.EVENTS, "screen_session").size());
    }

    @Test
    public void firstUseInitialisesOnce() {
        // No location grant is needed: slower starts no routines, but first-use setup still writes
        // the device id and its time, clears the first-use flag and sets is_sdk_initialised.
        start(START_SLOWER_DATA_COLLECTION);
        final String deviceId = CollectionState.get(DeviceInfoKey.DEVICE_ID);
        assertFalse(deviceId.isEmpty());
        assertFalse(CollectionState.get(DeviceInfoKey.DEVICE_ID_TIME).isEmpty());
        assertFalse(AppPreferences.isNdcFirstUse());
        assertTrue(app.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getBoolean("is_sdk_initialised", false));

        start(START_SLOWER_DATA_COLLECTION);
        // A second start keeps the device id written by the first.
        assertEquals(deviceId, CollectionState.get(DeviceInfoKey.DEVICE_ID));
    }
}
