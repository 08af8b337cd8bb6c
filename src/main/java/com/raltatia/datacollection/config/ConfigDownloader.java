package com.raltatia.datacollection.config;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import b.r;
import b.x;
import b.z;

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

/**
 * Fetches the remote config and writes it to the private file that FileConfigReader reads. It runs
 * at most once a day, unless the file is missing.
 */
public class ConfigDownloader extends AsyncTask<Void, Boolean, Void> {
    private Context context;
    private ApiCredentials credentials;
    private NetworkIdentity networkIdentity;

    public ConfigDownloader(Context context, ApiCredentials credentials, NetworkIdentity networkIdentity) {
        this.context = context;
        this.credentials = credentials;
        this.networkIdentity = networkIdentity;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // One log line covers both early exits: there is no context, or the file exists and was
        // downloaded less than a day ago.
        if (context == null || !isDownloadNeeded()) {
            Logger.info("ConfigDownloader", "Context is NULL, Or Configuration already exist, abort");
            return null;
        }

        try {
            // MODE_PRIVATE replaces any existing file as soon as it is opened. An unsuccessful
            // response therefore leaves an empty file, which the reader treats as too small.
            FileOutputStream outputStream = context.openFileOutput("default_config.json", Context.MODE_PRIVATE);
            r requestUrl = buildRequest();
            x request = new x.a_2()
                    .a(requestUrl)
                    .b("X-CLIENT-ID", credentials.getClientId())
                    .b("X-CLIENT-SECRET", credentials.getClientSecret())
                    .b("Accept", "application/json; version=1.0")
                    .a()
                    .b();

            final z response = ApplicationContextHolder.getHttpClient().a(request).a();

            final int responseCode = response.b();
            Logger.info("ConfigDownloader", "[Download Finished ]: response Code: " + responseCode);

            byte[] contentAsString = response.g().bytes();

            if (response.c()) {
                outputStream.write(contentAsString);

            } else {
                Logger.warn("ConfigDownloader", "Download Config failed with response:  " + responseCode);

            }
            outputStream.close();
            // The time is recorded whether or not the response succeeded. Because the file now
            // exists, isDownloadNeeded stays false until a day has passed.
            saveDownloadTime();

            Logger.info("ConfigDownloader", "Saved remote config successfully");

        } catch (Exception ex) {
            Logger.info("ConfigDownloader", ex);
        }

        return null;
    }

    /**
     * 86400000 ms is 24 h. A download is needed when the stored time plus 24 h is before now, or
     * when the file is absent.
     */
    private boolean isDownloadNeeded() {
        final long currentTime = System.currentTimeMillis();
        // Download again once a day has passed since the last download
        boolean intervalPassed = (AppPreferences.getConfigDownloadTime() + 86400000L) < currentTime;

        // This path must name the same file that openFileOutput and openFileInput use, since those
        // files live in getFilesDir().
        File configFile = new File(context.getFilesDir().getAbsolutePath() + "/default_config.json");

        return intervalPassed || !configFile.exists();
    }

    private void saveDownloadTime() {
        long currentTime = System.currentTimeMillis();
        AppPreferences.setConfigDownloadTime(currentTime);
    }

    /**
     * The device values are sent under their DeviceInfoKey keys in lower case. Location is added
     * only when a last fix exists.
     */
    r buildRequest() {
        final r.a_2 builder = r.e("https://api.example/config/back/")
                .n()
                .a("networkId", networkIdentity.getNetworkId(context))
                .a("networkSimId", networkIdentity.getNetworkSimId(context))
                .a(DeviceInfoKey.DEVICE_ID.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.DEVICE_ID))
                .a(DeviceInfoKey.MODEL.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.MODEL))
                .a(DeviceInfoKey.DEVICE_ID_TIME.getKey().toLowerCase(), CollectionState.get(DeviceInfoKey.DEVICE_ID_TIME))
        ;

        final Location lastLocation = LocationProvider.getLastLocation();
        if (lastLocation != null) {
            // Rounds to at most 4 decimals and drops trailing zeros, e.g. 51.507351 -> "51.5074"
            // and 10.5 -> "10.5". The separator follows the default locale.
            final DecimalFormat df = new DecimalFormat("#.####");
            builder.a("lat", df.format(lastLocation.getLatitude()))
                    .a("lng", df.format(lastLocation.getLongitude()));
        } else {
            Logger.info("ConfigDownloader", "Cannot get the last location to include it in Config request. Proceeding without location.");
        }

        return builder.c();
    }
}
