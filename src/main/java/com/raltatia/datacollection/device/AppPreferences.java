/*
 * Static getters and setters over one private SharedPreferences file, "oscontribution", reached
 * through ApplicationContextHolder's context, which must be set before any call. Each value lives
 * under its own key, and reads fall back to a fixed default when the key is absent. Most writes
 * use apply(), which queues the disk write and returns at once. The config-download time,
 * first-use and SDK-initialised setters use commit() instead and return whether the write
 * succeeded. Doubles such as coordinates and altitude are stored as their raw long bits because
 * SharedPreferences has no double type.
 */
package com.raltatia.datacollection.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.schedules.monitors.SignificantChangeMonitor.LatLng;

public class AppPreferences
{
    public static void setDeviceShuttingDown(boolean isDeviceShuttingDown) {
        getPrefs().edit().putBoolean("is_device_shutting_down", isDeviceShuttingDown).apply();
    }

    /**
     * Reads false until setDeviceShuttingDown stores true.
     */
    public static boolean isDeviceShuttingDown() {
        return getPrefs().getBoolean("is_device_shutting_down", false);
    }


    public static boolean isDataCollectionEnabled() {
        return getPrefs().getBoolean("pref_data_collection_enabled", false);
    }

    public static void setDataCollectionEnabled(boolean isDataCollectionEnabled) {
        getPrefs().edit().putBoolean("pref_data_collection_enabled", isDataCollectionEnabled).apply();
    }

    public static void setString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    /**
     * A key that was never written reads as the empty string.
     */
    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }


    /**
     * 0 means no time is recorded; resetSignificantChangeTime writes that same 0.
     */
    public static long getSignificantChangeLastTime() {
        return getPrefs().getLong("pref_significant_change_last_time", 0L);
    }

    public static void setSignificantChangeLastTime(long currentTime) {
        getPrefs().edit().putLong("pref_significant_change_last_time", currentTime).apply();
    }

    public static void resetSignificantChangeTime() {
        setSignificantChangeLastTime(0);
    }


    /**
     * Each coordinate is decoded from its stored long bits; with nothing stored both read 0L,
     * whose bits decode to 0.0, giving the point 0.0, 0.0.
     */
    public static LatLng getSignificantChangeLocation() {
        double lat = Double.longBitsToDouble(getPrefs().getLong("pref_significant_change_last_lat", 0L));
        double lng = Double.longBitsToDouble(getPrefs().getLong("pref_significant_change_last_lng", 0L));
        return new LatLng(lat, lng);
    }

    /**
     * Both coordinates go through one editor and one apply(), so they are saved together.
     */
    public static void setSignificantChangeLocation(@NonNull LatLng latLng) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_significant_change_last_lat", Double.doubleToLongBits(latLng.latitude));
        editor.putLong("pref_significant_change_last_lng", Double.doubleToLongBits(latLng.longitude));
        editor.apply();
    }

    @Nullable
    public static String getLastWifiConnection() {
        return getPrefs().getString("pref_last_wifi_connection", "");
    }

    public static void setLastWifiConnection(String connection) {
        getPrefs().edit().putString("pref_last_wifi_connection", connection).apply();
    }


    public static Long getLastWifiScanResultsTime() {
        return getPrefs().getLong("pref_last_wifi_scan_results_time", 0L);
    }

    public static void setLastWifiScanResultsTime(long currentTime) {
        getPrefs().edit().putLong("pref_last_wifi_scan_results_time", currentTime).apply();
    }

    public static void setDeviceIdTime(String time) {
        getPrefs().edit().putString("DEVICE_ID_TIME", time).apply();
    }

    @Nullable
    public static String getAutoExport() {
        // "autoExport" may be stored as a String or as a boolean, so it is read as either.
        Object autoExport = getPrefs().getAll().get("autoExport");
        // A stored boolean true becomes the text "true", which isAutoExportEnabled parses back; a
        // missing key gives null.
        return autoExport == null ? null : String.valueOf(autoExport);
    }

    public static String getFcmId() {
        return getPrefs().getString("fcmId", "");
    }


    public static void setRunSpeed(int speed) {
        getPrefs().edit().putInt("runSpeed", speed).apply();
    }

    public static int getRunSpeed() {
        // Falls back to 2 when no speed was ever saved.
        return getPrefs().getInt("runSpeed", 2);
    }

    public static void setRandomTwelveHourOffset(int jitter) {
        getPrefs().edit().putInt("pref_random_12_hour_offset", jitter).apply();
    }

    public static int getRandomTwelveHourOffset() {
        // The default is 13 hours in milliseconds: 13 * 3600000 = 46,800,000.
        return getPrefs().getInt("pref_random_12_hour_offset", 13 * 3600000);
    }


    public static int getSendingPreference() {
        return getPrefs().getInt("sendingPreference", 2);
    }

    /**
     * Rebuilds a Location from the keys saveLastLocation writes. With nothing saved, every number
     * reads 0, the provider reads "saved", satellites read -1 and the mock flag reads false.
     */
    public static Location getLastLocation() {
        Location loc = new Location("saved");
        SharedPreferences pref = getPrefs();
        loc.setAccuracy(pref.getFloat("LOC_ACCURACY", 0));
        loc.setAltitude(Double.longBitsToDouble(pref.getLong("ALTITUDE", 0L)));
        loc.setSpeed(pref.getFloat("LOC_SPEED", 0));
        loc.setBearing(pref.getFloat("LOC_BEARING", 0));
        loc.setLongitude(Double.longBitsToDouble(pref.getLong("LONGITUDE", 0)));
        loc.setLatitude(Double.longBitsToDouble(pref.getLong("LATITUDE", 0)));
        loc.setProvider(pref.getString("LOC_PROVIDER", "saved"));
        loc.setTime(pref.getLong("LOC_TIME", 0));
        int sat = pref.getInt("LOC_SAT", -1);
        boolean isFromMockProvider = pref.getBoolean("LOC_MOCKING_ENABLED", false);
        // The satellite count is put in the extras under "satellites", the same key
        // saveLastLocation reads it from.
        Bundle b = new Bundle(2);
        b.putInt("satellites", sat);
        b.putBoolean("isFromMockProvider", isFromMockProvider);
        loc.setExtras(b);
        return loc;
    }

    /**
     * A null location is only logged, so the previously saved location stays in place.
     */
    public static void saveLastLocation(Location loc, Boolean isLocationMockingEnabled) {
        if (loc == null) {
            Logger.warn("PreferenceManager", "Attempt to write Invalid Location, Abort");
            return;
        }
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("LOC_ACCURACY", loc.getAccuracy());
        editor.putLong("ALTITUDE", Double.doubleToLongBits(loc.getAltitude()));
        editor.putFloat("LOC_SPEED", loc.getSpeed());
        editor.putFloat("LOC_BEARING", loc.getBearing());
        editor.putLong("LONGITUDE", Double.doubleToLongBits(loc.getLongitude()));
        editor.putLong("LATITUDE", Double.doubleToLongBits(loc.getLatitude()));
        editor.putString("LOC_PROVIDER", loc.getProvider());
        editor.putLong("LOC_TIME", loc.getTime());
        // A location with no extras, or extras without a satellites entry, is saved with -1.
        editor.putInt("LOC_SAT", loc.getExtras() != null ? loc.getExtras().getInt("satellites", -1) : -1);
        // isLocationMockingEnabled is unboxed here, so it must not be null or a
        // NullPointerException is thrown.
        editor.putBoolean("LOC_MOCKING_ENABLED", isLocationMockingEnabled);
        editor.apply();
    }

    public static Boolean isAutoExportEnabled() {
        // parseBoolean gives true only for "true" in any case, so null or any other stored text
        // means disabled.
        return Boolean.parseBoolean(getAutoExport());
    }

    public static long getConfigDownloadTime() {
        return getPrefs().getLong("config_download_time", 0L);
    }

    public static boolean setConfigDownloadTime(long currentTime) {
        // commit() writes synchronously and reports success, unlike the apply() setters above.
        return getPrefs().edit().putLong("config_download_time", currentTime).commit();
    }

    private static SharedPreferences getPrefs() {
        return ApplicationContextHolder.context.getSharedPreferences("oscontribution", Context.MODE_PRIVATE);
    }


    public static Boolean isNdcFirstUse() {
        // Reads true until setNdcFirstUse stores false.
        return getPrefs().getBoolean("ndc_first_use", true);
    }
    public static boolean setNdcFirstUse(boolean isNdcFirstUse) {
        return getPrefs().edit().putBoolean("ndc_first_use", isNdcFirstUse).commit();
    }

    public static boolean setSdkInitialised(boolean isInitialised) {
        return getPrefs().edit().putBoolean("is_sdk_initialised", isInitialised).commit();
    }


}
