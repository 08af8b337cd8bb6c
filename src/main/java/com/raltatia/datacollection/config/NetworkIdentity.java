/*
 * Supplies the network and SIM operator ids sent with config requests.
 */
package com.raltatia.datacollection.config;

import android.content.Context;

public interface NetworkIdentity {
    String getNetworkId(Context context);
    String getNetworkSimId(Context context);
}
