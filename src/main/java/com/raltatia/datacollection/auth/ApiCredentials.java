/*
 * Lets another source of the SDK's client identity replace DefaultCredentials.
 */
package com.raltatia.datacollection.auth;

/**
 * The client id and secret sent as headers with the config request.
 */
public interface ApiCredentials {
    String getClientId();

    String getClientSecret();
}
