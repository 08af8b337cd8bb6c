package com.raltatia.datacollection.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.ApplicationContextHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Caches one TelephonyManager per distinct active subscription. The default manager is always
 * first.
 */
public class SimManagers {

    // Sets of return values for getManagers. Will only contain one TelephonyManager on SDKs below 24
    // or single sim devices. Contains as many AcitveSubscriptions as SDK will return otherwise.
    private static List<TelephonyManager> sims = null;

    /**
     * Rebuilds the cache when it is null or empty, so clearManagers forces a reload on the next
     * call. The default manager is added before any early return, so the list is never empty.
     */
    private static synchronized List<TelephonyManager> loadManagers() {
        if (sims == null || sims.isEmpty()) {
            sims = new CopyOnWriteArrayList<>();
            TelephonyManager defaultSim = (TelephonyManager) ApplicationContextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);
            sims.add(defaultSim);
            if (ContextCompat.checkSelfPermission(ApplicationContextHolder.context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without READ_PHONE_STATE only the default manager is returned.
                return sims;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // N == SDK24
                return sims;
            }

            SubscriptionManager subscriptionManager = (SubscriptionManager) ApplicationContextHolder.context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // With zero or one active subscription the default manager is enough.
            if (subscriptionManager.getActiveSubscriptionInfoCount() < 2) {
                return sims;
            }

            // The set drops duplicate subscription IDs before managers are created.
            Set<Integer> subscriptionIds = new HashSet<>();
            List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfos == null) {
                return sims;
            }

            for (SubscriptionInfo info : subscriptionInfos) {
                int id = info.getSubscriptionId();
                subscriptionIds.add(id);
            }
            String defaultSubscriberId = defaultSim.getSubscriberId();
            for (Integer subscriptionId : subscriptionIds) {
                TelephonyManager manager = defaultSim.createForSubscriptionId(subscriptionId);
                // Skips managers whose subscriber ID matches the default one. A null ID on either
                // side counts as different, so that manager is added.
                if (!sims.contains(manager) && subscriberIdsDiffer(defaultSubscriberId, manager.getSubscriberId())) {
                    sims.add(manager);
                }
            }
        }
        return sims;
    }

    public static synchronized List<TelephonyManager> getManagers() {
        // Returns a copy, so callers can modify it without affecting the cache.
        return new ArrayList<>(loadManagers());
    }

    public static synchronized void clearManagers() {
        if (sims != null) {
            sims.clear();
        }
    }

    /**
     * Returns true when either ID is null.
     */
    private static boolean subscriberIdsDiffer(String defaultId, String defaultIdForSubscription) {
        return defaultId == null || defaultIdForSubscription == null
                || !defaultId.equals(defaultIdForSubscription);
    }

    /**
     * Checks whether a subscription is for a corresponding sim. If it isn't, there's no accessible
     * simSerialNumber or there's not access to any serial number at all then it returns false.
     *
     * @return true if it's the requested subscription for the sim
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean matchesSubscription(TelephonyManager manager, SubscriptionInfo subsInfo) {
        try {
            String simSerial = manager.getSimSerialNumber();
            String subSerial = subsInfo.getIccId();
            // Matches the SIM serial against the subscription's ICCID. A null serial from the
            // manager throws inside the try and is reported as no match.
            return simSerial.equals(subSerial);
        } catch (NullPointerException | SecurityException e) {
            // accessible serial number was not found
            return false;
        }
    }

    /**
     * Finds the SubscriptionInfo for a manager if one exists, otherwise returns null.
     * @return the SubscriptionInfo for a manager or null
     */
    @Nullable
    public static SubscriptionInfo findSubscription(TelephonyManager manager) {
        // Looked up before the permission check. It is only used once the permission is granted.
        SubscriptionManager subscriptionManager = (SubscriptionManager) ApplicationContextHolder.context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        // ignore permissions
        if (ContextCompat.checkSelfPermission(ApplicationContextHolder.context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // ignore outdated sdk
        if (subscriptionManager == null) {
            return null;
        }
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfos == null) {
            return null;
        }
        // Returns the first subscription in list order whose ICCID matches the manager's SIM
        // serial.
        for (SubscriptionInfo info : subscriptionInfos) {
            boolean found = matchesSubscription(manager, info);
            if (found) {
                return info;
            }
        }
        // couldn't find subscription
        return null;
    }
}
