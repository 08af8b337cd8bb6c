/*
 * Reads the config file saved by ConfigDownloader from app-private storage and returns its text.
 * It returns null when there is no context, the file is absent, it reports under 10 bytes or
 * reading fails; ConfigurationManager then uses the bundled default.
 */
package com.raltatia.datacollection.config;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.device.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

class FileConfigReader {
    public String read() {
        final String TAG = "ConfigDownloadedFileReader";

        Logger.info(TAG, "[getConfigFromDownloadedFile]");

        if (ApplicationContextHolder.context == null) {
            return null;
        }

        InputStream inputStream = null;
        boolean configNotAvailable = false;

        try {
            inputStream = ApplicationContextHolder.context.openFileInput("default_config.json");
            // A file reporting under 10 bytes available counts as no config, and is closed here.
            if (inputStream != null && inputStream.available() < 10) {
                Logger.info(TAG, "Downloaded config too small, fall back to default");
                configNotAvailable = true;
                inputStream.close();
            }

        } catch (IOException e) {
            // openFileInput throws FileNotFoundException, an IOException, when nothing has been
            // downloaded yet.
            Logger.info(TAG, e, "No file downloaded from remote config, fall back to default");
            configNotAvailable = true;

        } catch (Exception e) {
            Logger.info(TAG, e, "Unknown error reading remote config, fall back to default");
            configNotAvailable = true;
        }


        if (!configNotAvailable) {
            try {
                // Reached only with the stream opened above, which is still open here.
                return StreamUtils.readToString(inputStream);

            } catch (IOException e) {
                Logger.info(TAG, e);
            }
        }

        return null;
    }
}
