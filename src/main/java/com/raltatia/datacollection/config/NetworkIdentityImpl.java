package com.raltatia.datacollection.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.device.Logger;

/**
 * Each code is looked up once per instance. Only null triggers a new lookup, so an empty result,
 * e.g. from before network registration, stays cached.
 */
public class NetworkIdentityImpl implements NetworkIdentity {
    private String networkId;
    private String networkSimId;

    @Override
    public String getNetworkId(Context context) {
        if (networkId == null) {
            networkId = resolveNetworkId(context);
        }

        return  networkId;
    }

    @Override
    public String getNetworkSimId(Context context) {
        if (networkSimId == null) {
            networkSimId = resolveNetworkSimId(context);
        }

        return  networkSimId;
    }

    /**
     * Returns the numeric name (MCC+MNC) of current registered
     * operator, which is also a mobile country code (MCC) = 3 digits and
     * mobile network code (MNC) = 2 - 3 digits
     */
    private String resolveNetworkId(Context context) {
        // Stays empty when the context or TelephonyManager is unavailable. An empty string is
        // cached, so the lookup is not retried.
        String networkOperator = "";

        if (context == null) {
            Logger.info("NetworkConfigImpl", "resolveNetworkId() called with Invalid Context");
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                networkOperator = telephonyManager.getNetworkOperator();
            }
        }

        return networkOperator;
    }

    /**
     * Returns the MCC+MNC (mobile country code + mobile network code) of the provider of the SIM,
     * 5 or 6 decimal digits.
     */
    private String resolveNetworkSimId(Context context) {
        // Stays empty when the context or TelephonyManager is unavailable. An empty string is
        // cached, so the lookup is not retried.
        String simOperator = "";

        if (context == null) {
            Logger.info("NetworkConfigImpl", "resolveNetworkSimId() called with Invalid Context");
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            }
        }

        return simOperator;
    }
}
