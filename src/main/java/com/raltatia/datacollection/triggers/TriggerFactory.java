package com.raltatia.datacollection.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.schedules.ScheduleTrigger;
import com.raltatia.datacollection.schedules.monitors.SignificantChangeMonitor;

public class TriggerFactory {

    public static ScheduleTrigger create(ScheduleTrigger.TriggerType type) {
        switch (type) {
            case SCREEN_ON:
                return new BroadcastTrigger(type, Intent.ACTION_SCREEN_ON);
            case SCREEN_OFF:
                return new BroadcastTrigger(type, Intent.ACTION_SCREEN_OFF);
            case POWER_CONNECTED:
                return new BroadcastTrigger(type, Intent.ACTION_POWER_CONNECTED);
            case CALL_STARTED:
            case CALL_ENDED:
                return new BroadcastTrigger(type, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            case WIFI_CONNECTED:
            case WIFI_DISCONNECTED:
                return new BroadcastTrigger(type, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            case DEVICE_BOOT:
                return new BootTrigger(type);
            default:
                return new LocationTrigger(type);
        }
    }

    /**
     * Fires once when started: the service is started at boot.
     */
    private static class BootTrigger extends ScheduleTrigger {
        BootTrigger(TriggerType type) {
            super(type);
        }

        @Override
        public void start(Runnable listener) {
            listener.run();
        }

        @Override
        public void stop() {
        }
    }

    private static class BroadcastTrigger extends ScheduleTrigger {
        private final String action;
        private Context context;
        private BroadcastReceiver receiver;

        BroadcastTrigger(TriggerType type, String action) {
            super(type);
            this.action = action;
        }

        @Override
        public void start(final Runnable listener) {
            context = ApplicationContextHolder.context;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (matches(intent)) {
                        listener.run();
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(action));
        }

        @Override
        public void stop() {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        }

        private boolean matches(Intent intent) {
            switch (getType()) {
                case CALL_STARTED:
                    return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                case CALL_ENDED:
                    return TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                case WIFI_CONNECTED:
                    return wifiState(intent) == NetworkInfo.State.CONNECTED;
                case WIFI_DISCONNECTED:
                    return wifiState(intent) == NetworkInfo.State.DISCONNECTED;
                default:
                    return true;
            }
        }

        private static NetworkInfo.State wifiState(Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            return info == null ? null : info.getState();
        }
    }

    /**
     * Listens to the fixes that reach the passive provider. HAS_RECENT_LOCATION fires on each fix,
     * SIGNIFICANT_LOCATION_AND_TIME_CHANGE on those that SignificantChangeMonitor finds significant.
     */
    private static class LocationTrigger extends ScheduleTrigger implements LocationListener {
        private Runnable listener;
        private LocationManager locationManager;

        LocationTrigger(TriggerType type) {
            super(type);
        }

        @Override
        public void start(Runnable listener) {
            this.listener = listener;
            locationManager = (LocationManager) ApplicationContextHolder.context.getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                Logger.info("TriggerFactory", e, "No location permission, ", getType(), " will not fire");
            }
        }

        @Override
        public void stop() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (getType() == TriggerType.HAS_RECENT_LOCATION || SignificantChangeMonitor.isSignificantChange(location)) {
                listener.run();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
