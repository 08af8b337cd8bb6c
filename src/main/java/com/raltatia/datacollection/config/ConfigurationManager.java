/*
 * Holds the process-wide SDK configuration. On first use it reads the downloaded file through
 * FileConfigReader, falls back to the bundled resource through the given ConfigReader, and hands
 * the text to SdkConfiguration for parsing. Callers then read settings through getConfigValues,
 * and server lists built as ServerInfo objects from the test_config arrays. Parsing happens only
 * in the constructor, which getInstance runs once, so a file downloaded afterwards is not picked
 * up by this instance.
 */
package com.raltatia.datacollection.config;

import com.raltatia.datacollection.auth.ApiCredentials;
import com.raltatia.datacollection.auth.DefaultCredentials;
import com.raltatia.datacollection.device.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {

    // region Enum ServerSelectionMethod
    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }
    // endregion

    private final SdkConfiguration configValues;
    private ApiCredentials credentialsStore;
    private final NetworkIdentity networkIdentity;
    private ConfigReader fallbackReader;
    private ServerSelectionMethod serverSelectionMethodOverride = null;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ConfigurationManager instance;

    // region Constructor
    private ConfigurationManager(ConfigReader configReader) {
        fallbackReader = configReader;
        networkIdentity = new NetworkIdentityImpl();
        credentialsStore = new DefaultCredentials();
        configValues = new SdkConfiguration();

        loadConfig();
    }

    private void loadConfig() {
        FileConfigReader fileConfigReader = new FileConfigReader();
        String configuration = fileConfigReader.read();

        Logger.info("ConfigurationManager", "==========>>>> Downloaded config content starts <<<<==========");
        Logger.info("ConfigurationManager", configuration);
        Logger.info("ConfigurationManager", "==========>>>> Downloaded config content ends   <<<<==========");

        // An absent or empty download, including one FileConfigReader rejects for reporting under
        // 10 bytes, falls back to the bundled default.
        if (configuration == null || configuration.isEmpty()) {
            configuration = fallbackReader.read();
        }

        configValues.load(configuration);
    }
    // endregion

    // region Getters
    public String getClientId() {
        return credentialsStore.getClientId();
    }

    public String getClientSecret() {
        return credentialsStore.getClientSecret();
    }

    public ConfigValues getConfigValues() {
        return configValues;
    }

    public String getPrimaryEndpoint() {
        String endpoint;

        try {
            JSONArray uploadServers = configValues.getUploadServers();
            // Only the first upload server is used. A missing or empty array throws JSONException
            // and gives the fallback endpoint, but a first entry without an endpoint key returns
            // null, because ServerInfo swallows that error.
            ServerInfo serverInfo = new ServerInfo(uploadServers.getJSONObject(0));  // Getting First Server
            endpoint = serverInfo.getEndpoint();

        } catch (JSONException | NullPointerException e) {
            Logger.info("ConfigurationManager", e);
            endpoint = "http://cdn.example";
        }

        return endpoint;
    }

    /**
     * Example: with MAX_LATENCY_THRESHOLD, 2 download servers and 6 latency servers, min(6, 5 - 2)
     * takes 3 latency servers and both download servers are appended, giving 5. With any other
     * method the count is 0, so up to 5 latency servers are taken and the download servers are
     * still appended.
     */
    public List<ServerInfo> getLatencyServers() {
        List<ServerInfo> finalServerList = new ArrayList<>();

        int downloadServersCount = 0;
        ServerSelectionMethod serverSelectionMethod = getServerSelectionMethod();

        if (serverSelectionMethod == ServerSelectionMethod.MAX_LATENCY_THRESHOLD) {
            downloadServersCount = getDownloadServers().size();
        }

        // We want to have 5 servers overall
        try {
            // If latency_servers is missing, the exception also skips the download-server loop, so
            // the result is empty.
            JSONArray latencyServers = configValues.getLatencyServers();

            // With more than 5 download servers the second argument is negative, so no latency
            // servers are added and the list holds only the download servers.
            int latencyServersCount = Math.min(latencyServers.length(), 5 - downloadServersCount);
            for (int i = 0; i < latencyServersCount; i++) {
                ServerInfo serverInfo = new ServerInfo(latencyServers.getJSONObject(i));
                finalServerList.add(serverInfo);
            }

            // Adding download servers as latency servers as well
            for (ServerInfo downloadServerInfo : getDownloadServers()) {
                finalServerList.add(downloadServerInfo);
            }

        } catch (JSONException | NullPointerException e) {
            Logger.info("ConfigurationManager", e);
        }

        return finalServerList;
    }

    public List<ServerInfo> getDownloadServers() {
        List<ServerInfo> finalServerList = new ArrayList<>();

        try {
            JSONArray downloadServers = configValues.getDownloadServers();
            // A missing download_servers array gives an empty list, and an element that is not an
            // object stops the loop, keeping the entries already added.
            for (int i = 0; i < downloadServers.length(); i++) {
                ServerInfo serverInfo = new ServerInfo(downloadServers.getJSONObject(i));
                finalServerList.add(serverInfo);
            }
        } catch (JSONException e) {
            Logger.info("ConfigurationManager", e);
        }

        return finalServerList;
    }


    public ServerSelectionMethod getServerSelectionMethod() {
         ServerSelectionMethod serverSelectionMethod;
        if (serverSelectionMethodOverride != null) {
            return serverSelectionMethodOverride;
        }

        serverSelectionMethod = ServerSelectionMethod.UNKNOWN;
        try {
            // The configured string is uppercased before matching, so "max_latency_threshold"
            // gives MAX_LATENCY_THRESHOLD; a missing key or an unknown name leaves UNKNOWN.
            serverSelectionMethod = ServerSelectionMethod.valueOf(configValues.getServerSelectionMethod().toUpperCase());
        } catch (IllegalArgumentException | JSONException e) {
            Logger.info("ConfigurationManager", e, "Unknown server selection method");
        }

        return serverSelectionMethod;
    }
    // endregion

    // region Singleton and Factory Method
    public static ConfigurationManager getInstance() {
        if (instance == null) {
            synchronized (ConfigurationManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    instance = new ConfigurationManager(new ResourceConfigReader());
                }
            }
        }

        return instance;
    }
    // endregion

    // region Server
    public static class ServerInfo {
        private String name;
        private String endpoint;

        /**
         * Parse errors are only logged, so a missing name or endpoint leaves that field null
         * instead of failing the caller's loop.
         */
        ServerInfo(JSONObject jsonObject) {
            try {
                name = jsonObject.getString("name");
                endpoint = jsonObject.getString("endpoint");
            } catch (JSONException | NullPointerException e) {
                Logger.info("ConfigurationManager", e);
            }
        }

        public String getEndpoint() {
            return endpoint;
        }

        public String getName() {
            return name;
        }
    }
    // endregion
}
