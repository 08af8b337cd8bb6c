package com.raltatia.datacollection.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.raltatia.datacollection.ApplicationContextHolder;

/**
 * Turns a manifest receiver of this app on or off by its runtime class. The setting persists in
 * the package manager.
 */
public class ReceiverToggle {
    /**
     * Disables the specified class' receiver.
     *
     * @param receiver instance of the ReceiverClass class - pass 'this' from within the Receiver class
     */
    public static void disableReceiver(BroadcastReceiver receiver) {
        ComponentName componentName = new ComponentName(ApplicationContextHolder.context, receiver.getClass());
        // DONT_KILL_APP keeps the app process running after the state change.
        ApplicationContextHolder.context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Enables the specified class' receiver.
     *
     * @param receiver instance of the ReceiverClass class - pass 'this' from within the Receiver class
     */
    public static void enableReceiver(BroadcastReceiver receiver) {
        ComponentName componentName = new ComponentName(ApplicationContextHolder.context, receiver.getClass());
        ApplicationContextHolder.context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
