/*
 * Shares one application context and one lazily built OkHttpClient across the SDK through static
 * fields. getHttpClient creates the client on its first call unless one was already assigned.
 */
package com.raltatia.datacollection;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * Holds the application context and the HTTP client that the SDK shares. Both are static, so a host
 * or a test run may replace the client, e.g. to reach a local server.
 */
public class ApplicationContextHolder {
    public static Context context;

    public static OkHttpClient httpClient;

    /**
     * Synchronized so two threads calling at once do not each create a client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }
}
