/*
 * Returns fixed client id and secret constants compiled into the SDK, the same on every device and
 * every call.
 */
package com.raltatia.datacollection.auth;

/**
 * The credentials bundled with the SDK.
 */
public class DefaultCredentials implements ApiCredentials {
    private static final String CLIENT_ID = "ndc-android-sdk";
    private static final String CLIENT_SECRET = "ndc-android-sdk-secret";

    @Override
    public String getClientId() {
        return CLIENT_ID;
    }

    @Override
    public String getClientSecret() {
        return CLIENT_SECRET;
    }
}
