/*
 * Shared Robolectric fixture for the data-collection tests. Before each test it points
 * ApplicationContextHolder at this test's application, clears the SIM managers, reinitialises
 * RoutineSetup and forgets the cached ConfigurationManager. After each test it stops every routine
 * in ROUTINES and drops the HTTP client. Subclasses write a config file with saveConfig and start
 * CollectionRoutinesService with start. They then drive it with broadcasts, location fixes and
 * clock advances, each ending in idle so that queued looper work has run before rows reads the
 * database back.
 */
package com.raltatia.datacollection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.raltatia.datacollection.config.ConfigurationManager;
import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.SimManagers;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public abstract class NdcTestBase {
    /**
     * Every routine name the service can start. Teardown stops routines only by these names, and
     * ServiceTest's assertRunning checks exactly this list, so a routine missing here is neither
     * stopped after a test nor checked.
     */
    static final String[] ROUTINES = {"screen_session", "calls", "power_session", "cells", "in_call", "wifi", "speeds", "speeds_wifi", "daily"};

    Application app;

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApplicationContextHolder.context = app;
        SimManagers.clearManagers();
        RoutineSetup.init();
        resetConfiguration();
    }

    /**
     * Drops the process-wide ConfigurationManager, so that the next one reads the config anew.
     */
    static void resetConfiguration() throws Exception {
        // Reflection sets the private static field named instance to null; if that field is
        // renamed, every test fails here with NoSuchFieldException.
        final Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopRoutines() {
        for (String name : ROUTINES) {
            RoutineManager.stopRoutine(name);
        }
        // A client set during a test is cleared so that it does not carry over into the next test.
        ApplicationContextHolder.httpClient = null;
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Saves a config as downloaded just now; each part is the inside of its JSON object. */
    void saveConfig(String speedtest, String testConfig, String background) throws Exception {
        // The comma is added only when speedtest is not empty, so the JSON stays valid. Example:
        // saveConfig("", "", "\"core_enabled\": false") writes {"content": {"config":
        // {"speedtest": {"test_config": {}}, "background": {"core_enabled": false}}}}.
        final String json = "{\"content\": {\"config\": {\"speedtest\": {" + speedtest + (speedtest.isEmpty() ? "" : ", ")
                + "\"test_config\": {" + testConfig + "}}, \"background\": {" + background + "}}}}";
        try (OutputStream out = app.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        AppPreferences.setConfigDownloadTime(System.currentTimeMillis());
    }

    void start(CollectionRoutinesService.RoutineMethod method) {
        final Intent intent = new Intent(app, CollectionRoutinesService.class);
        intent.putExtra("collection_routine_method", method);
        // The method enum travels as a serializable extra under collection_routine_method;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(CollectionRoutinesService.class, intent).create().startCommand(0, 1);
        idle();
    }

    static void idle() {
        // The main looper is drained first because its work may post onto the routine looper,
        // which is drained second. Anything the second drain posts back to the main looper stays
        // queued until the next idle.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RoutineSetup.getLooper()).idle();
    }

    static void awaitDownload() throws Exception {
        // A no-op task on AsyncTask's serial executor runs only after every task queued before it,
        // so get returns once earlier downloads have finished. It blocks with no timeout if one of
        // them never ends.
        final FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
    }

    static void advance(long millis) {
        // Moves Robolectric's clock so that delayed messages become due, then idles so that they
        // run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        idle();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    void sendFix(double latitude, double longitude) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes to whatever listeners are registered with the shadow LocationManager, so it
        // reaches only routines that are already listening.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    static List<ContentValues> rows(DatabaseWrapper.Table table, String routine) {
        final List<ContentValues> rows = new ArrayList<>();
        // Returns only rows of the given routine, in insert order by _id. A routine with no rows
        // gives an empty list, and the cursor is closed even if reading fails.
        try (Cursor cursor = DatabaseWrapper.get().getDatabase().query(table.getName(), null, "routine = ?", new String[]{routine}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                final ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
