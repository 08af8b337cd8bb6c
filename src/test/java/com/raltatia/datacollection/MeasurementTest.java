package com.raltatia.datacollection;

import static com.raltatia.datacollection.CollectionRoutinesService.RoutineMethod.START_STANDARD_DATA_COLLECTION;
import static com.raltatia.datacollection.device.DatabaseWrapper.Table.EVENTS;
import static com.raltatia.datacollection.device.DatabaseWrapper.Table.SPEEDS;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.utils.TimeUtils;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class MeasurementTest extends NdcTestBase {

    private static String server(String name, String endpoint) {
        return "{\"name\": \"" + name + "\", \"endpoint\": \"" + endpoint + "\"}";
    }

    private static String closedEndpoint() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private void startSpeedsOnly(String testConfig) throws Exception {
        grantLocation();
        saveConfig("\"num_pings\": 2, \"ping_timeout\": 2000, \"download_duration_bg\": 2000, \"upload_duration_bg\": 200",
                testConfig, "\"core_enabled\": false, \"speed_wifi_enabled\": false");
        start(START_STANDARD_DATA_COLLECTION);
    }

    @Test
    public void speedTaskUsesTheNearestAnsweringServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.setBodyLimit(0);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return request.getMethod().equals("GET") ? new MockResponse().setBody(new Buffer().write(new byte[256 * 1024])) : new MockResponse();
                }
            });
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            final String unreachable = closedEndpoint();
            startSpeedsOnly("\"latency_servers\": [" + server("closed", unreachable) + "],"
                    + "\"download_servers\": [" + server("unreachable", unreachable) + ", " + server("mock", server.url("/download").toString()) + "],"
                    + "\"upload_servers\": [" + server("upload", server.url("/upload").toString()) + "]");

            final List<ContentValues> speeds = rows(SPEEDS, "speeds");
            assertEquals(1, speeds.size());
            final ContentValues row = speeds.get(0);
            assertEquals("ok", row.getAsString("status"));
            assertEquals("mock", row.getAsString("server"));
            assertTrue(row.getAsLong("latency_ms") >= 0);
            assertTrue(row.getAsDouble("download_kbps") > 0);
            assertTrue(row.getAsDouble("upload_kbps") > 0);
            assertEquals(4, server.getRequestCount());
            for (String line : new String[]{"HEAD /download", "HEAD /download", "GET /download", "POST /upload"}) {
                assertTrue(server.takeRequest().getRequestLine().startsWith(line));
            }
        }
    }

    @Test
    public void speedTaskWithNoAnsweringServerSaysSo() throws Exception {
        final String unreachable = closedEndpoint();
        startSpeedsOnly("\"latency_servers\": [], \"download_servers\": [" + server("unreachable", unreachable) + "]");

        final ContentValues row = rows(SPEEDS, "speeds").get(0);
        assertEquals("no server answered", row.getAsString("status"));
        assertNull(row.get("latency_ms"));
        assertNull(row.get("download_kbps"));
    }

    @Test
    public void dailyTaskPrunesToTheNewestRowsAtMidnight() throws Exception {
        final SQLiteDatabase db = DatabaseWrapper.get().getDatabase();
        db.beginTransaction();
        final SQLiteStatement insert = db.compileStatement("insert into events (routine) values (?)");
        for (int i = 0; i < 50001; i++) {
            insert.bindString(1, "old");
            insert.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        grantLocation();
        start(START_STANDARD_DATA_COLLECTION);

        final long now = System.currentTimeMillis();
        final long untilMidnight = TimeUtils.startOfDayMillis(now) + 86400000L - now;
        advance(untilMidnight - 60000);
        assertEquals(50001, rows(EVENTS, "old").size());

        advance(120000);
        final List<ContentValues> kept = rows(EVENTS, "old");
        assertEquals(25000, kept.size());
        assertEquals(50001L, kept.get(kept.size() - 1).getAsLong("_id").longValue());
    }
}
