/*
 * Parses the config JSON into four sections and answers typed lookups with built-in defaults.
 * parseConfig takes the top-level content object, content.config.speedtest, the test_config inside
 * it, and content.config.background, and turns any missing section into an empty object, so every
 * getter on that section falls back to its default. The sections are static fields, so a load
 * through any instance replaces the values every instance reads. The server-list and
 * selection-method methods throw JSONException for ConfigurationManager to handle.
 */
package com.raltatia.datacollection.config;

import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.device.NetworkTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SdkConfiguration implements ConfigValues {

    // region Variables
    private static JSONObject speedTestConfig = new JSONObject();
    private static JSONObject backgroundConfig = new JSONObject();

    private static JSONObject testConfig = new JSONObject();
    private static JSONObject content = new JSONObject();
    // endregion

    // region Constructor
    SdkConfiguration() {}

    /**
     * Text that is not valid JSON fails in parseConfig before any section is assigned, so the
     * sections keep their earlier values; these start as empty objects and so give every default.
     */
    void load(String configuration) {
        try {
            parseConfig(configuration);

        } catch (JSONException e) {
            final String TAG = "SdkConfiguration";
            Logger.info(TAG, e, "Error while reading Configuration Json");

        }
    }
    // endregion

    // region Json reading
    private static int readInt(JSONObject jsonObject, String key, int defaultValue) {
        final String TAG = "SdkConfiguration";

        int value = defaultValue;

        // Example: {"ping_timeout": 2500} gives 2500, while a missing key or a value getInt cannot
        // convert is logged and gives the default, such as 3000.
        try {
            // try to get the value from config. if not available, leave the default
            value = jsonObject.getInt(key);
            Logger.info(TAG, "Value for [" + key + "] is " + value);

        } catch (Exception e) {
            Logger.info(TAG, e, "Json was not available for ", key);

        }

        return value;
    }

    /**
     * Same pattern as readInt: any exception from getBoolean, such as one for a missing key, keeps
     * the default.
     */
    private static boolean readBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
        boolean value = defaultValue;
        final String TAG = "SdkConfiguration";

        try {
            // try to get the value from config. if not available, leave the default
            value = jsonObject.getBoolean(key);
            Logger.info(TAG, "Value for [" + key + "] is " + value);

        } catch (Exception e) {
            Logger.info(TAG, e, "Json was not available for ", key);

        }

        return value;
    }

    private void parseConfig(String config) throws JSONException {
        // new JSONObject throws JSONException for malformed text, and load catches it.
        JSONObject json = new JSONObject(config);

        //region Content
        // Retrieve content
        try {
            // Missing or non-object content becomes an empty object, so the config lookups below
            // fail and reset their sections too.
            content = json.getJSONObject("content");

        } catch (Exception e) {
            Logger.info("SdkConfiguration", e);
            content = new JSONObject();
        }
        // endregion

        //region SpeedTestConfig
        try {
            // test_config sits inside speedtest. If "speedtest" is missing, both are reset.
            speedTestConfig = content.getJSONObject("config").getJSONObject("speedtest");
            // Nested, so a speedtest section without test_config keeps its speedtest values and
            // only testConfig is emptied.
            try {
                testConfig = speedTestConfig.getJSONObject("test_config");
            } catch (Exception e) {
                Logger.info("SdkConfiguration", e);
                testConfig = new JSONObject();
            }
        } catch (Exception e) {
            Logger.info("SdkConfiguration", e);
            speedTestConfig = new JSONObject();
            testConfig = new JSONObject();
        }
        // endregion

        //region BackgroundConfig
        try {
            // Read apart from speedtest, so either section can be present without the other.
            backgroundConfig = content.getJSONObject("config").getJSONObject("background");
        } catch (Exception e) {
            Logger.info("SdkConfiguration", e);
            backgroundConfig = new JSONObject();
        }
        // endregion
    }
    // endregion

    // region Configuration Values Access Methods
    @Override public int getSelectionLatencyThreshold(int networkType) {
        // Stays 90 for any generation that has no case in this switch.
        int selectionThreshold = 90;

        NetworkTypes.NetworkGeneration networkGeneration = NetworkTypes.getNetworkGeneration(networkType);
        // Each generation reads its own test_config key with its own default; e.g. FOUR_G with no
        // server_selection_latency_threshold_4g key gives 50, and THREE_G_P gives 80.
        switch (networkGeneration) {
            case UNKNOWN:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold", 90);
                break;

            case TWO_G:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold_2g", 415);
                break;

            case TWO_G_P:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold_2gp", 415);
                break;

            case THREE_G:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold_3g", 95);
                break;

            case THREE_G_P:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold_3gp", 80);
                break;

            case FOUR_G:
                selectionThreshold = TestConfig.readInt("server_selection_latency_threshold_4g", 50);
                break;
        }

        return selectionThreshold;
    }

    // region SpeedTestConfig
    // Latency
    @Override
    public int getPingTimeout() {
        // Speed test getters search only the speedtest section itself, not its nested test_config.
        return SpeedTestConfig.readInt("ping_timeout", 3000);
    }

    // Download
    @Override
    public int getDownloadThreads() {
        return SpeedTestConfig.readInt("download_threads", 4);
    }

    @Override
    public int getUploadThreads() {
        return SpeedTestConfig.readInt("upload_threads", 2);
    }

    @Override
    public int getDownloadDurationBg() {
        return SpeedTestConfig.readInt("download_duration_bg", 5000);
    }

    @Override
    public int getDownloadDurationFg() {
        return SpeedTestConfig.readInt("download_duration_fg", 10000);
    }

    @Override
    public int getUploadDurationBg() {
        return SpeedTestConfig.readInt("upload_duration_bg", 5000);
    }

    @Override
    public int getUploadDurationFg() {
        return SpeedTestConfig.readInt("upload_duration_fg", 10000);
    }

    @Override
    public int getDownloadTimeout() {
        return SpeedTestConfig.readInt("download_timeout", 5000);
    }

    @Override
    public int getUploadTimeout() {
        return SpeedTestConfig.readInt("upload_timeout", 5000);
    }

    // Pings
    @Override
    public int getNumPings() {
        return SpeedTestConfig.readInt("num_pings", 5);
    }

    @Override
    public int getPingWaitTime() {
        return SpeedTestConfig.readInt("ping_wait_time", 50);
    }

    @Override
    public int getPingMaxDuration() {
        return SpeedTestConfig.readInt("ping_max_duration", 10000);
    }

    // endregion

    // region BackgroundConfig
    @Override public int getTargetDtDeltaInterval() {
        // Background getters read only the background section; a missing key returns the default
        // written in the call.
        return BackgroundConfig.readInt("target_dt_delta_interval", 400);
    }

    @Override public int getCoreDelayFastest() {
        return BackgroundConfig.readInt("core_delay_fastest", 1000);
    }

    @Override public int getCorePeriodFastest() {
        return BackgroundConfig.readInt("core_period_fastest", 3000);
    }

    @Override public int getCoreDelayFaster() {
        return BackgroundConfig.readInt("core_delay_faster", 1000);
    }

    @Override public int getCorePeriodFaster() {
        return BackgroundConfig.readInt("core_period_faster", 7500);
    }

    @Override public int getCoreDelayStandard() {
        return BackgroundConfig.readInt("core_delay_standard", 1000);

    }

    @Override public int getCorePeriodStandard() {
        return BackgroundConfig.readInt("core_period_standard", 15000);
    }

    @Override public int getSpeedCellDelay() {
        return BackgroundConfig.readInt("speed_cell_delay", 86400000);
    }

    @Override public int getSpeedCellPeriod() {
        return BackgroundConfig.readInt("speed_cell_period", 432000000);
    }

    @Override public int getSpeedWifiDelay() {
        return BackgroundConfig.readInt("speed_wifi_delay", 432000000);
    }

    @Override public int getSpeedWifiPeriod() {
        return BackgroundConfig.readInt("speed_wifi_period", 432000000);
    }

    @Override public boolean isCoreEnabled() {
        // The switches default to true, so an absent background section leaves them on.
        return BackgroundConfig.readBoolean("core_enabled", true);
    }

    @Override public boolean isSpeedCellEnabled() {
        return BackgroundConfig.readBoolean("speed_cell_enabled", true);
    }

    @Override public boolean isSpeedWifiEnabled() {
        return BackgroundConfig.readBoolean("speed_wifi_enabled", true);
    }
    //endregion

    // region Test Config Methods
    public JSONArray getLatencyServers() throws JSONException {
        // These throw JSONException when the key is missing or has the wrong type;
        // ConfigurationManager catches it and uses an empty list or a fallback.
        return testConfig.getJSONArray("latency_servers");
    }

    public JSONArray getDownloadServers() throws JSONException {
        return testConfig.getJSONArray("download_servers");
    }

    public String getServerSelectionMethod() throws JSONException {
        // Returns the raw string; ConfigurationManager uppercases it to match its enum.
        return testConfig.getString("server_selection_method");
    }

    public JSONArray getUploadServers() throws JSONException {
        return testConfig.getJSONArray("upload_servers");
    }
    // endregion

    @Override public int getMetaId() {
        // Read from the top-level content object, not from config, giving 6969 when absent.
        return ContentConfig.readInt("metaId", 6969);
    }
    // endregion

    // region Json Access classes
    private static class ContentConfig {
        /**
         * Each helper binds one static section to the shared readInt, so getters pass only a key
         * and a default; the field is read at call time, so a later load is seen at once.
         */
        private static int readInt(String key, int defaultValue) {
            return SdkConfiguration.readInt(content, key, defaultValue);
        }
    }

    private static class TestConfig {
        /**
         * testConfig is the object nested in speedtest, so these keys live under
         * speedtest.test_config.
         */
        private static int readInt(String key, int defaultValue) {
            return SdkConfiguration.readInt(testConfig, key, defaultValue);
        }
    }

    private static class SpeedTestConfig {
        private static int readInt(String key, int defaultValue) {
            return SdkConfiguration.readInt(speedTestConfig, key, defaultValue);
        }
    }

    private static class BackgroundConfig {
        private static int readInt(String key, int defaultValue) {
            return SdkConfiguration.readInt(backgroundConfig, key, defaultValue);
        }

        private static boolean readBoolean(String key, boolean defaultValue) {
            return SdkConfiguration.readBoolean(backgroundConfig, key, defaultValue);
        }
    }
    // endregion
}
