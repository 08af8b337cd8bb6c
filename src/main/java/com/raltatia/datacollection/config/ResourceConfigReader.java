/*
 * Reads the default configuration bundled in the app as a raw resource, logs it and returns it as
 * a string; ConfigurationManager uses it when no downloaded config is usable.
 */
package com.raltatia.datacollection.config;

import com.raltatia.datacollection.AppResources;
import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.device.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

class ResourceConfigReader implements ConfigReader {
    /**
     * Set from AppResources when the reader is created; read() loads only this one resource.
     */
    private int resourceId = AppResources.RawResources.default_config;

    @Override
    public String read() {
        final String TAG = "ConfigFileReaderAar";

        Logger.info(TAG, "defaultConfig resource id: ", resourceId);

        String configuration = readFromResources(resourceId);

        Logger.info(TAG, "==========>>>> Default config content starts <<<<==========");
        Logger.info(TAG, configuration);
        Logger.info(TAG, "==========>>>> Default config content ends   <<<<==========");

        return configuration;
    }

    /**
     * Returns null when the application context is not set or StreamUtils throws IOException;
     * otherwise it returns the whole resource text.
     */
    private String readFromResources(int resourceID) {
        String configuration = null;

        if (ApplicationContextHolder.context == null) {
            Logger.info("ConfigFileReaderAar", "getConfigFromResources -> RaltaTiaNdcSdk.context is NULL");

        } else {
            final InputStream inputStream = ApplicationContextHolder.context.getResources().openRawResource(resourceID);

            if (inputStream != null) {
                try {
                    return StreamUtils.readToString(inputStream);

                } catch (IOException e) {
                    Logger.info("ConfigFileReaderAar", e, "Error While reading configuration from resources");
                }
            }
            Logger.info("ConfigFileReaderAar", "getConfigFromResources -> returning NULL");
        }

        return configuration;
    }
}
