package com.raltatia.datacollection;

import static com.raltatia.datacollection.CollectionRoutinesService.RoutineMethod.START_STANDARD_DATA_COLLECTION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.raltatia.datacollection.config.ConfigValues;
import com.raltatia.datacollection.config.ConfigurationManager;
import com.raltatia.datacollection.config.ConfigurationManager.ServerInfo;
import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.StreamUtils;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState.DeviceInfoKey;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.StandInServer;

public class ConfigTest extends NdcTestBase {
    private static final String SERVED = "{\"content\": {\"config\": {\"speedtest\": {\"ping_timeout\": 1234, \"test_config\": {}}, \"background\": {}}}}";

    private static ConfigurationManager newManager() throws Exception {
        resetConfiguration();
        return ConfigurationManager.getInstance();
    }

    private static List<String> names(List<ServerInfo> servers) {
        return servers.stream().map(ServerInfo::getName).collect(Collectors.toList());
    }

    private static String servers(String prefix, int count) {
        return IntStream.range(0, count).mapToObj(i -> "{\"name\": \"" + prefix + i + "\"}").collect(Collectors.joining(", ", "[", "]"));
    }

    private void download() throws Exception {
        start(START_STANDARD_DATA_COLLECTION);
        awaitDownload();
    }

    @Test
    public void bundledConfigIsTheFallback() throws Exception {
        app.openFileOutput("default_config.json", 0).close();
        final ConfigurationManager config = newManager();

        assertEquals(ConfigurationManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD, config.getServerSelectionMethod());
        assertEquals(java.util.Arrays.asList("latency-1", "download-1"), names(config.getLatencyServers()));
        assertEquals("https://upload1.example/", config.getPrimaryEndpoint());
        assertEquals(15000, config.getConfigValues().getCorePeriodStandard());
        assertEquals(90, config.getConfigValues().getSelectionLatencyThreshold(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals(50, config.getConfigValues().getSelectionLatencyThreshold(TelephonyManager.NETWORK_TYPE_LTE));
    }

    @Test
    public void downloadedConfigComesFirstWithDefaultsForMissingKeys() throws Exception {
        saveConfig("\"ping_timeout\": 1500", "\"server_selection_method\": \"nearest\", \"server_selection_latency_threshold_2gp\": 400,"
                + " \"server_selection_latency_threshold_4g\": 40, \"latency_servers\": " + servers("l", 8)
                + ", \"download_servers\": " + servers("d", 2), "\"core_enabled\": false, \"core_delay_fastest\": \"7\"");
        ConfigurationManager config = newManager();
        final ConfigValues values = config.getConfigValues();

        assertEquals(1500, values.getPingTimeout());
        assertEquals(2, values.getUploadThreads());
        assertFalse(values.isCoreEnabled());
        assertEquals(7, values.getCoreDelayFastest());
        assertEquals(400, values.getSelectionLatencyThreshold(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(40, values.getSelectionLatencyThreshold(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(ConfigurationManager.ServerSelectionMethod.UNKNOWN, config.getServerSelectionMethod());
        assertEquals(7, config.getLatencyServers().size());
        assertEquals("http://cdn.example", config.getPrimaryEndpoint());

        saveConfig("", "\"server_selection_method\": \"MAX_LATENCY_THRESHOLD\", \"latency_servers\": " + servers("l", 8)
                + ", \"download_servers\": " + servers("d", 2), "");
        config = newManager();
        assertEquals(java.util.Arrays.asList("l0", "l1", "l2", "d0", "d1"), names(config.getLatencyServers()));
    }

    @Test
    public void startDownloadsTheConfigWithClientHeadersAndDeviceParameters() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(SERVED).setBodyDelay(2, TimeUnit.SECONDS));
            server.start();
            ApplicationContextHolder.httpClient = StandInServer.clientTo(server.getPort());
            Locale.setDefault(Locale.GERMANY);
            final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
            shadowOf(telephony).setNetworkOperator("23410");
            shadowOf(telephony).setSimOperator("23415");
            grantLocation();
            sendFix(51.507351, 10.5);

            Robolectric.buildService(CollectionRoutinesService.class).create().startCommand(0, 1);
            assertEquals(0, AppPreferences.getConfigDownloadTime());
            awaitDownload();

            final RecordedRequest request = server.takeRequest();
            assertEquals("ndc-android-sdk", request.getHeader("X-CLIENT-ID"));
            assertNotNull(request.getHeader("X-CLIENT-SECRET"));
            final HttpUrl url = request.getRequestUrl();
            assertEquals("/config/back/", url.encodedPath());
            assertEquals("23410", url.queryParameter("networkId"));
            assertEquals("23415", url.queryParameter("networkSimId"));
            assertEquals(CollectionState.get(DeviceInfoKey.DEVICE_ID), url.queryParameter("device_id"));
            assertEquals(CollectionState.get(DeviceInfoKey.MODEL), url.queryParameter("model"));
            assertEquals(CollectionState.get(DeviceInfoKey.DEVICE_ID_TIME), url.queryParameter("device_id_time"));
            assertEquals("51.5074", url.queryParameter("lat"));
            assertEquals("10.5", url.queryParameter("lng"));
            assertEquals(SERVED, StreamUtils.readToString(app.openFileInput("default_config.json")));
            assertEquals(1234, newManager().getConfigValues().getPingTimeout());
        }
    }

    @Test
    public void downloadRunsOnceADayAndFailuresKeepTheBundledConfig() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setBody(SERVED));
            server.enqueue(new MockResponse().setBody(SERVED));
            server.start();
            ApplicationContextHolder.httpClient = StandInServer.clientTo(server.getPort());

            download();
            assertEquals(3000, newManager().getConfigValues().getPingTimeout());
            download();
            download();
            assertEquals(2, server.getRequestCount());

            AppPreferences.setConfigDownloadTime(System.currentTimeMillis() - 86400001L);
            download();
            assertEquals(3, server.getRequestCount());
        }
    }
}
