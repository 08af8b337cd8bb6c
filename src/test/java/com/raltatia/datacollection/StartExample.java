/*
 * Routes all HTTP to a local StandInServer, then starts the service twice, once with false and
 * once with true. It waits after each start for the queued download to finish, turns the screen on
 * and off once, and prints every table.
 */
package com.raltatia.datacollection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.raltatia.datacollection.device.DatabaseWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The start command, not part of the test run: mvn -B test -Dtest=StartExample. Under Robolectric
 * it does the host's part against the local stand-in server and prints the rows the tasks stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        final StandInServer server = new StandInServer();
        ApplicationContextHolder.httpClient = StandInServer.clientTo(server.getPort());
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        for (boolean standard : new boolean[]{false, true}) {
            CollectionRoutinesService.start(app, standard);
            Robolectric.buildService(CollectionRoutinesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // The next pass starts only after the download queued by this start has finished on
            // AsyncTask's serial executor.
            NdcTestBase.awaitDownload();
        }
        // Drains the loopers once after both starts, so that routines started by the service are
        // running before the broadcasts.
        NdcTestBase.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        NdcTestBase.idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        NdcTestBase.idle();

        for (DatabaseWrapper.Table table : DatabaseWrapper.Table.values()) {
            // Unlike NdcTestBase.rows, no routine filter is applied: every row of every table is
            // printed in _id order.
            try (Cursor rows = DatabaseWrapper.get().getDatabase().query(table.getName(), null, null, null, null, null, "_id")) {
                System.out.println(table.getName() + ": " + DatabaseUtils.dumpCursorToString(rows));
            }
        }
        server.stop();
    }
}
