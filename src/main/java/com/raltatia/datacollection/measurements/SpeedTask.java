/*
 * Runs a speed test: pings every latency server, picks the download server with the lowest
 * latency, times a download from it and an upload to the primary endpoint, and stores the results
 * beside the usual measurement in the speeds table. Each phase uses a copy of the shared HTTP
 * client with its own timeout, and every network failure is caught and logged, so run itself does
 * not throw for an unreachable server.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.config.ConfigValues;
import com.raltatia.datacollection.config.ConfigurationManager;
import com.raltatia.datacollection.config.ConfigurationManager.ServerInfo;
import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.DatabaseWrapper.Column;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.device.SqlUtils;
import com.raltatia.datacollection.routines.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Pings the latency servers, downloads from the download server with the lowest latency and
 * uploads to the primary endpoint, each for the configured background duration, and stores a row
 * with the server, its latency and both throughputs in kbit/s. A server that does not answer is
 * skipped; when no download server answers, the row's status says so and holds no figures.
 */
public class SpeedTask implements Task {
    private static final String TAG = "SpeedTask";
    /**
     * Size in bytes of both the download read buffer and each upload write, so the upload count
     * grows in steps of 8192.
     */
    private static final int CHUNK = 8192;

    @Override
    public void run(String routineName) {
        final ConfigurationManager config = ConfigurationManager.getInstance();
        final ConfigValues values = config.getConfigValues();
        // Starts from measure, so a speeds row holds the same time, network and location columns
        // as an event row.
        final ContentValues row = EventTask.measure();

        // Endpoint to best ping in ms, only for servers that answered at least once.
        final Map<String, Long> latencies = new HashMap<>();
        // newBuilder shares the connection pool of the shared client, so later pings to the same
        // host may reuse a connection.
        final OkHttpClient pingClient = withTimeout(values.getPingTimeout());
        for (ServerInfo server : config.getLatencyServers()) {
            final Long latency = ping(pingClient, server.getEndpoint(), values.getNumPings());
            if (latency != null) {
                latencies.put(server.getEndpoint(), latency);
            }
        }

        // Download servers are matched to pings by endpoint, so one not also listed as a latency
        // server is never chosen; the strict comparison keeps the earlier server on a tie. E.g.
        // latencies {a: 40, b: 25} with download servers [a, b, c] picks b, and c is skipped.
        ServerInfo nearest = null;
        for (ServerInfo server : config.getDownloadServers()) {
            final Long latency = latencies.get(server.getEndpoint());
            if (latency != null && (nearest == null || latency < latencies.get(nearest.getEndpoint()))) {
                nearest = server;
            }
        }

        // The row still gets its time, network and location columns, but no server or speed
        // figures.
        if (nearest == null) {
            SqlUtils.putValue(row, Column.STATUS.getName(), "no server answered");
        } else {
            SqlUtils.putValue(row, Column.SERVER.getName(), nearest.getName());
            SqlUtils.putValue(row, Column.LATENCY_MS.getName(), latencies.get(nearest.getEndpoint()));
            // Either figure is null when that transfer fails; status is set to ok whenever a
            // server was chosen.
            SqlUtils.putValue(row, Column.DOWNLOAD_KBPS.getName(),
                    download(withTimeout(values.getDownloadTimeout()), nearest.getEndpoint(), values.getDownloadDurationBg()));
            SqlUtils.putValue(row, Column.UPLOAD_KBPS.getName(),
                    upload(withTimeout(values.getUploadTimeout()), config.getPrimaryEndpoint(), values.getUploadDurationBg()));
            SqlUtils.putValue(row, Column.STATUS.getName(), "ok");
        }
        DatabaseWrapper.get().insert(DatabaseWrapper.Table.SPEEDS, routineName, row);
    }

    /**
     * Copies the shared client with one timeout for connecting, reading and writing; the shared
     * client itself is unchanged.
     */
    private static OkHttpClient withTimeout(int timeoutMillis) {
        return ApplicationContextHolder.getHttpClient().newBuilder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * @return the lowest round trip of count HEAD requests in ms, or null when none succeeded.
     */
    private static Long ping(OkHttpClient client, String endpoint, int count) {
        Long best = null;
        for (int i = 0; i < count; i++) {
            // Times the whole call, connection setup included, so keeping the minimum of count
            // tries leaves out a slow first connect.
            final long begin = System.nanoTime();
            try (Response response = client.newCall(new Request.Builder().url(endpoint).head().build()).execute()) {
                final long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
                // Unsuccessful status codes are timed but not kept; an exception is logged and the
                // loop goes on, and a count of zero or less returns null.
                if (response.isSuccessful() && (best == null || millis < best)) {
                    best = millis;
                }
            } catch (Exception e) {
                Logger.info(TAG, e, "No answer from ", endpoint);
            }
        }
        return best;
    }

    /**
     * Reads the body until it ends or the duration has passed; null when the download failed.
     */
    private static Double download(OkHttpClient client, String endpoint, int durationMillis) {
        final long begin = System.nanoTime();
        long bytes = 0;
        // begin is taken before the call, so connection and header time count in the duration and
        // lower the rate.
        try (Response response = client.newCall(new Request.Builder().url(endpoint).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            final InputStream body = response.body().byteStream();
            final byte[] buffer = new byte[CHUNK];
            int read;
            // The time check comes first, so no read starts after the duration has passed; a read
            // already blocked ends only with data or the read timeout. Closing the response in
            // try-with-resources drops the rest of the body.
            while (!hasPassed(begin, durationMillis) && (read = body.read(buffer)) != -1) {
                bytes += read;
            }
        } catch (Exception e) {
            Logger.info(TAG, e, "Download failed from ", endpoint);
            return null;
        }
        // The divisor is measured here, after the response is closed, so closing time also counts.
        return kbps(bytes, begin);
    }

    /**
     * Sends data until the duration has passed; null when the upload failed.
     */
    private static Double upload(OkHttpClient client, String endpoint, final int durationMillis) {
        final long begin = System.nanoTime();
        // An array, so the anonymous body can add to a count that upload reads after the call.
        final long[] bytes = {0};
        final RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final byte[] chunk = new byte[CHUNK];
                // Writes zero-filled chunks until the duration has passed; the count includes
                // bytes handed to the sink that may still be buffered, not only bytes the server
                // received.
                while (!hasPassed(begin, durationMillis)) {
                    sink.write(chunk);
                    bytes[0] += CHUNK;
                }
            }
        };
        // execute returns after the body is written and the server answers, so the time used in
        // kbps includes waiting for the response.
        try (Response response = client.newCall(new Request.Builder().url(endpoint).post(body).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
        } catch (Exception e) {
            Logger.info(TAG, e, "Upload failed to ", endpoint);
            return null;
        }
        return kbps(bytes[0], begin);
    }

    private static boolean hasPassed(long beginNanos, int durationMillis) {
        // nanoTime is monotonic, so a change of the wall clock does not shorten or stretch a
        // duration.
        return System.nanoTime() - beginNanos >= TimeUnit.MILLISECONDS.toNanos(durationMillis);
    }

    /**
     * E.g. 1,250,000 bytes in 1 s (1e9 ns) gives 1,250,000 × 8 × 1e6 / 1e9 = 10,000 kbit/s; max(1,
     * …) keeps the divisor above zero.
     */
    private static double kbps(long bytes, long beginNanos) {
        // bits per millisecond are kbit/s
        return bytes * 8 * 1e6 / Math.max(1, System.nanoTime() - beginNanos);
    }
}
