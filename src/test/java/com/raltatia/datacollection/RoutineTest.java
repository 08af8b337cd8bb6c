/*
 * Runs routines end to end under Robolectric. Each test either starts collection at the standard
 * level or registers its own counting routine. It then sends broadcasts, location fixes or clock
 * advances and checks the rows written per routine in the EVENTS, SESSIONS, SPEEDS and LOCATIONS
 * tables. The schedule tests count task runs in runs instead of reading the database.
 */
package com.raltatia.datacollection;

import static com.raltatia.datacollection.CollectionRoutinesService.RoutineMethod.START_STANDARD_DATA_COLLECTION;
import static com.raltatia.datacollection.device.DatabaseWrapper.Table.*;
import static com.raltatia.datacollection.schedules.ScheduleTrigger.TriggerType.DEVICE_BOOT;
import static com.raltatia.datacollection.schedules.ScheduleTrigger.TriggerType.SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.routines.RoutineBuilder;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.schedules.ScheduleTrigger;
import com.raltatia.datacollection.triggers.TriggerFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RoutineTest extends NdcTestBase {
    private final AtomicInteger runs = new AtomicInteger();

    private void startStandard() throws Exception {
        grantLocation();
        // Both speed delays are 0, so the two speed routines run as soon as the service starts;
        // wifiChangesFireTheSpeedRoutines counts on one SPEEDS row each before any wifi change.
        saveConfig("", "", "\"speed_cell_delay\": 0, \"speed_wifi_delay\": 0");
        start(START_STANDARD_DATA_COLLECTION);
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private void sendWifi(NetworkInfo.State state) {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    private void addCountingRoutine(IntervalSchedule schedule) {
        // The routine is named daily, one of ROUTINES, so the base teardown removes it. Its task
        // only increments runs, and SCREEN_OFF is its stop trigger.
        RoutineManager.addRoutine(RoutineBuilder.builder().withName("daily").withRunCount(1)
                .withTask(routine -> runs.incrementAndGet(), schedule)
                .withStopTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.SCREEN_OFF)).build());
        RoutineManager.startAll();
        idle();
    }

    @Test
    public void screenOnRunsEventAndSessionUntilScreenOff() throws Exception {
        startStandard();
        sendFix(48.1, 11.5);
        final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("00101");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        final long before = System.currentTimeMillis();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        final List<ContentValues> events = rows(EVENTS, "screen_session");
        assertEquals(1, events.size());
        assertEquals("00101", events.get(0).getAsString("network_operator"));
        // The test expects "unknown" here although LTE is set, because READ_PHONE_STATE is not yet
        // granted. After the grant below, the session end reads LTE.
        assertEquals("unknown", events.get(0).getAsString("network_type"));
        assertEquals(48.1, events.get(0).getAsDouble("latitude"), 1e-9);
        assertEquals(11.5, events.get(0).getAsDouble("longitude"), 1e-9);
        // The event time must fall between the clock read before the broadcast and the clock after
        // it.
        assertTrue(events.get(0).getAsLong("time") >= before && events.get(0).getAsLong("time") <= System.currentTimeMillis());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setNetworkOperator("00102");
        // After 15 s with the screen still on, no cells session row exists; the session is stored
        // only when it closes.
        advance(15000);
        assertTrue(rows(SESSIONS, "cells").isEmpty());

        send(new Intent(Intent.ACTION_SCREEN_OFF));
        final List<ContentValues> sessions = rows(SESSIONS, "cells");
        assertEquals(1, sessions.size());
        // The start values were taken before the operator changed to 00102; the end values were
        // taken after it and after the permission grant.
        assertEquals("00101", sessions.get(0).getAsString("network_operator_start"));
        assertEquals("00102", sessions.get(0).getAsString("network_operator_end"));
        assertEquals("LTE", sessions.get(0).getAsString("network_type_end"));

        advance(15000);
        // A second screen off with no screen on in between must not store another session.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, rows(SESSIONS, "cells").size());
    }

    @Test
    public void callAndPowerTriggersRunTheirRoutines() throws Exception {
        startStandard();
        // Off-hook writes one calls event and opens an in_call session. That session is stored
        // only when the state returns to idle, and idle adds no second calls event.
        send(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(1, rows(EVENTS, "calls").size());
        assertTrue(rows(SESSIONS, "in_call").isEmpty());

        send(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(1, rows(SESSIONS, "in_call").size());
        assertEquals(1, rows(EVENTS, "calls").size());

        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, rows(EVENTS, "power_session").size());
    }

    @Test
    public void wifiChangesFireTheSpeedRoutines() throws Exception {
        startStandard();
        assertEquals(1, rows(SPEEDS, "speeds").size());
        assertEquals(1, rows(SPEEDS, "speeds_wifi").size());

        // Connected reruns only speeds_wifi (1 to 2 rows); disconnected then reruns only speeds (1
        // to 2 rows).
        sendWifi(NetworkInfo.State.CONNECTED);
        assertEquals(1, rows(SPEEDS, "speeds").size());
        assertEquals(2, rows(SPEEDS, "speeds_wifi").size());

        sendWifi(NetworkInfo.State.DISCONNECTED);
        assertEquals(2, rows(SPEEDS, "speeds").size());
        assertEquals(2, rows(SPEEDS, "speeds_wifi").size());
    }

    @Test
    public void significantLocationChangeIsRecorded() throws Exception {
        startStandard();
        // The first fix counts as a significant change: one row under routine wifi, with the same
        // latitude and time mirrored in AppPreferences.
        sendFix(51.5, -0.1);
        final List<ContentValues> changes = rows(LOCATIONS, "wifi");
        assertEquals(1, changes.size());
        assertEquals(51.5, changes.get(0).getAsDouble("latitude"), 1e-9);
        assertEquals(51.5, AppPreferences.getSignificantChangeLocation().latitude, 1e-9);
        assertEquals(changes.get(0).getAsLong("time").longValue(), AppPreferences.getSignificantChangeLastTime());

        // The last change is moved an hour back, but 51.5001 is about 11 m north of 51.5, so no
        // row is added: the distance is too small.
        AppPreferences.setSignificantChangeLastTime(System.currentTimeMillis() - 3600000);
        sendFix(51.5001, -0.1);
        assertEquals(1, rows(LOCATIONS, "wifi").size());

        // 52.5 is about 111 km away, but the last change is set only a minute back, so there is
        // still no row: the change is too recent.
        AppPreferences.setSignificantChangeLastTime(System.currentTimeMillis() - 60000);
        sendFix(52.5, -0.1);
        assertEquals(1, rows(LOCATIONS, "wifi").size());

        // The same far fix with the last change an hour back passes both checks and adds the
        // second row.
        AppPreferences.setSignificantChangeLastTime(System.currentTimeMillis() - 3600000);
        sendFix(52.5, -0.1);
        assertEquals(2, rows(LOCATIONS, "wifi").size());
    }

    @Test
    public void intervalScheduleKeepsItsIntervalsUntilStopped() {
        // With 1000 and 5000, the test expects a screen on 999 ms after a run to be ignored and
        // one at 1000 ms to run. It also expects a run on its own after 5000 ms without a trigger.
        addCountingRoutine(new IntervalSchedule(SCREEN_ON, 1000, 5000));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, runs.get());

        advance(999);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(1, runs.get());

        advance(1);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(2, runs.get());

        advance(5000);
        assertEquals(3, runs.get());

        // Screen off stops the routine, so 20 s pass with no run.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(20000);
        assertEquals(3, runs.get());

        // Stopping an unknown name leaves daily alone, and a later screen on still runs it.
        // Stopping daily removes it altogether, so getRoutine gives null and nothing runs again.
        RoutineManager.stopRoutine("no_such_routine");
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(4, runs.get());
        RoutineManager.stopRoutine("daily");
        advance(5000);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(4, runs.get());
        assertNull(RoutineManager.getRoutine("daily"));
    }

    @Test
    public void anchoredIntervalScheduleRunsAtTheNextStep() {
        final long now = System.currentTimeMillis();
        // DEVICE_BOOT is never sent, so runs come only from the clock. With steps at now-25000
        // plus multiples of 10000, the next step is now+5000: nothing at +3000, one run at +5000,
        // another at +15000.
        addCountingRoutine(new IntervalSchedule(DEVICE_BOOT, now - 25000, 10000));
        assertEquals(0, runs.get());

        advance(3000);
        assertEquals(0, runs.get());
        advance(2000);
        assertEquals(1, runs.get());
        advance(10000);
        assertEquals(2, runs.get());
    }
}
