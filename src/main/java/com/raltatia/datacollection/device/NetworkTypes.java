/*
 * Turns TelephonyManager network and phone type codes into readable labels and coarse categories.
 * The two name methods return a label, or the code itself as text when it is not listed.
 * getNetworkGeneration and getNetworkClass each sort network types into their own enum and fall
 * back to UNKNOWN. The two group several types differently, so a caller must use the one matching
 * the enum it stores.
 */
package com.raltatia.datacollection.device;

import android.telephony.TelephonyManager;

public class NetworkTypes {

    public enum RadioType {
        WCDMA,
        CDMA,
        GSM,
        UNKNOWN,
        LTE
    }

    /**
     * Separates the enhanced steps 2G+ and 3G+ from the plain generations.
     */
    public enum NetworkGeneration {
        UNKNOWN,
        TWO_G,    // 2G
        TWO_G_P,  // 2G+ - EDGE
        THREE_G,  // 3G
        THREE_G_P,// 3G+
        FOUR_G    // 4G
    }

    /**
     * Mixes service states with generations, but getNetworkClass only ever returns TWO_G, THREE_G,
     * THREE_POINT5_G, FOUR_G, IWLAN or UNKNOWN.
     */
    public enum NetworkClass {
        OUT_OF_SERVICE,
        EMERGENCY_CALLS_ONLY,
        CELL_RADIO_OFF,
        UNKNOWN,
        TWO_G,
        THREE_G,
        FOUR_G,
        THREE_POINT5_G,
        IWLAN // internet over wifi lan a.k.a. wifi calling
    }

    public enum DataLevel {
        OUT_OF_SERVICE,
        TWO_G,
        THREE_G,
        FOUR_G
    }

    /**
     * A code with no case comes back as its decimal text; for example, 99 returns "99".
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO B";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
        }
        return "" + type;
    }

    public static String getPhoneTypeName(int type) {
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "None";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
        }
        return "" + type;
    }

    /**
     * Maps a network type to a coarse network generation, for use in comparison tables.
     *
     * @param nwType Service Type as defined by {@code telephonyManager}
     */
    public static NetworkGeneration getNetworkGeneration(int nwType) {
        // EVDO B, eHRPD and all HSPA variants count as 3G+, and EDGE alone counts as 2G+. Types
        // with no case here, such as GSM, TD SCDMA and IWLAN, fall to UNKNOWN.
        switch (nwType) {
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkGeneration.THREE_G_P;

            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkGeneration.FOUR_G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkGeneration.TWO_G_P;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:

            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkGeneration.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkGeneration.THREE_G;
        }
        return NetworkGeneration.UNKNOWN;
    }

    /**
     * Unlike getNetworkGeneration, EVDO B, eHRPD and HSDPA/HSUPA/HSPA are plain THREE_G, only
     * HSPAP is THREE_POINT5_G, EDGE is TWO_G, and IWLAN has its own class. GSM and TD SCDMA still
     * give UNKNOWN.
     */
    public static NetworkClass getNetworkClass(int nwType) {
        switch (nwType) {
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkClass.THREE_G;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkClass.THREE_POINT5_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkClass.FOUR_G;
            // EDGE has its own case but gives the same TWO_G as the group below it.
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkClass.TWO_G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkClass.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // data-only EVDO - rev. 0
                return NetworkClass.THREE_G;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkClass.IWLAN;
        }
        return NetworkClass.UNKNOWN;
    }
}
