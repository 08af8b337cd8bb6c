/*
 * A typed view of the settings that drive pinging, speed tests and schedule timing, so tasks read
 * numbers instead of parsing config text.
 */
package com.raltatia.datacollection.config;

/**
 * The config values the SDK reads, each with the default that SdkConfiguration gives when the key
 * is missing.
 */
public interface ConfigValues {
    /**
     * Takes a network type, so the latency threshold can differ between networks.
     */
    int getSelectionLatencyThreshold(int networkType);

    int getPingTimeout();

    int getDownloadThreads();

    int getUploadThreads();

    /**
     * Bg and Fg pairs give separate durations; SpeedTask reads only the Bg ones.
     */
    int getDownloadDurationBg();

    int getDownloadDurationFg();

    int getUploadDurationBg();

    int getUploadDurationFg();

    /**
     * SpeedTask applies these as connect, read and write timeouts in milliseconds.
     */
    int getDownloadTimeout();

    int getUploadTimeout();

    /**
     * SpeedTask sends this many HEAD requests to each latency server and keeps the fastest.
     */
    int getNumPings();

    int getPingWaitTime();

    int getPingMaxDuration();

    int getTargetDtDeltaInterval();

    int getCoreDelayFastest();

    int getCorePeriodFastest();

    int getCoreDelayFaster();

    int getCorePeriodFaster();

    int getCoreDelayStandard();

    int getCorePeriodStandard();

    int getSpeedCellDelay();

    int getSpeedCellPeriod();

    int getSpeedWifiDelay();

    int getSpeedWifiPeriod();

    boolean isCoreEnabled();

    boolean isSpeedCellEnabled();

    boolean isSpeedWifiEnabled();

    int getMetaId();
}
