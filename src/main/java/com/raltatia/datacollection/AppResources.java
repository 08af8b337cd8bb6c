/*
 * Gives SDK code one constant for the raw resource id of the bundled default config.
 */
package com.raltatia.datacollection;

/**
 * Resource ids that the SDK reads, taken from the R class that aapt generates.
 */
public class AppResources {
    public static class RawResources {
        public static final int default_config = R.raw.default_config;
    }
}
