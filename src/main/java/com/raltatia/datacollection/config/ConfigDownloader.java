/*
 * Fetches the remote JSON configuration and stores it as default_config.json in app-private
 * storage, where FileConfigReader later reads it. As an AsyncTask, doInBackground runs off the
 * main thread. It first asks isDownloadNeeded, then sends a GET built by buildRequestUrl with
 * client id and secret headers. It writes the body only when the status is successful. The
 * download time saved in AppPreferences and the file's presence together decide whether a later
 * run downloads again.
 */
package com.raltatia.datacollection.config;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.auth.ApiCredentials;
import com.raltatia.datacollection.measurements.location.LocationProvider;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState.DeviceInfoKey;
import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ConfigDownloader extends AsyncTask<Void, Boolean, Void> {
    private Context context;
    private ApiCredentials credentials;
    private NetworkIdentity networkIdentity;

    /**
     * Keeps the three collaborators for the background run; a null context makes doInBackground
     * return at once without touching the network.
     */
    public ConfigDownloader(Context context, ApiCredentials credentials, NetworkIdentity networkIdentity) {
        this.context = context;
        this.credentials = credentials;
        this.networkIdentity = networkIdentity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The null check must come first: isDownloadNeeded calls context.getFilesDir(), so the
        // short-circuit keeps a null context from failing there.
        if (context == null || !isDownloadNeeded()) {
            Logger.info("ConfigDownloader", "Context is NULL, Or Configuration already exist, abort");
            return null;
        }

        try {
            HttpUrl requestUrl = buildRequestUrl();
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .addHeader("X-CLIENT-ID", credentials.getClientId())
                    .addHeader("X-CLIENT-SECRET", credentials.getClientSecret())
                    .addHeader("Accept", "application/json; version=1.0")
                    .get()
                    .build();

            // execute() blocks until the response arrives, which is workable only because
            // doInBackground runs on a worker thread; network errors throw and land in the catch
            // below.
            final Response response = ApplicationContextHolder.getHttpClient().newCall(request).execute();

            final int responseCode = response.code();
            Logger.info("ConfigDownloader", "[Download Finished ]: response Code: " + responseCode);

            // The body is read in full before the status check, so an error response's body is
            // read too and then dropped.
            byte[] content = response.body().bytes();

            if (response.isSuccessful()) {
                // MODE_PRIVATE replaces any existing file, so it is opened only for a good body.
                try (FileOutputStream outputStream = context.openFileOutput("default_config.json", Context.MODE_PRIVATE)) {
                    outputStream.write(content);
                }
                // Only a saved config records the time, so a failure is retried at the next start.
                saveDownloadTime();

                Logger.info("ConfigDownloader", "Saved remote config successfully");

            } else {
                Logger.warn("ConfigDownloader", "Download Config failed with response:  " + responseCode);

            }

        } catch (Exception ex) {
            // Any failure, whether in the request, the body read or the file write, is only
            // logged; no download time is saved, so the older timestamp still governs the next
            // check.
            Logger.info("ConfigDownloader", ex);
        }

        return null;
    }

    /**
     * A download is needed when the stored time plus a day is before now, or when the file is
     * absent.
     */
    private boolean isDownloadNeeded() {
        // Example: after a download stored at time T, a run at T plus 23 hours does nothing while
        // the file exists, but a run at T plus 25 hours downloads; a missing file forces a
        // download whatever the time.
        final long currentTime = System.currentTimeMillis();
        // Download again once a day has passed since the last download
        boolean intervalPassed = (AppPreferences.getConfigDownloadTime() + DateUtils.DAY_IN_MILLIS) < currentTime;

        // openFileOutput writes into getFilesDir, so this path points at the same file
        // doInBackground saves.
        File configFile = new File(context.getFilesDir().getAbsolutePath() + "/default_config.json");

        return intervalPassed || !configFile.exists();
    }

    private void saveDownloadTime() {
        long currentTime = System.currentTimeMillis();
        AppPreferences.setConfigDownloadTime(currentTime);
    }

    /**
     * Sends the network and SIM operator ids, the device id, model and device id time under
     * lowercase forms of their DeviceInfoKey keys, and adds lat and lng only when a last location
     * exists.
     */
    HttpUrl buildRequestUrl() {
        final HttpUrl.Builder builder = HttpUrl.get("https://api.example/config/back/")
                .newBuilder()
                .addQueryParameter("networkId", networkIdentity.getNetworkId(context))
                .addQueryParameter("networkSimId", networkIdentity.getNetworkSimId(context))
                .addQueryParameter(DeviceInfoKey.DEVICE_ID.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.DEVICE_ID))
                .addQueryParameter(DeviceInfoKey.MODEL.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.MODEL))
                .addQueryParameter(DeviceInfoKey.DEVICE_ID_TIME.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.DEVICE_ID_TIME))
        ;

        final Location lastLocation = LocationProvider.getLastLocation();
        if (lastLocation != null) {
            // Rounds to at most 4 decimals and drops trailing zeros, e.g. 51.507351 -> "51.5074"
            // and 10.5 -> "10.5". The separator is a dot whatever the default locale.
            final DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
            builder.addQueryParameter("lat", df.format(lastLocation.getLatitude()))
                    .addQueryParameter("lng", df.format(lastLocation.getLongitude()));
        } else {
            Logger.info("ConfigDownloader", "Cannot get the last location to include it in Config request. Proceeding without location.");
        }

        return builder.build();
    }
}
