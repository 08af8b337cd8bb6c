package com.raltatia.datacollection;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Process;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.config.NetworkIdentityImpl;
import com.raltatia.datacollection.device.*;
import com.raltatia.datacollection.device.NetworkTypes.NetworkClass;
import com.raltatia.datacollection.device.NetworkTypes.NetworkGeneration;
import com.raltatia.datacollection.network.DefaultProcessor;
import com.raltatia.datacollection.schedules.monitors.SignificantChangeMonitor.LatLng;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.ResponseBody;

public class DeviceTest extends NdcTestBase {

    enum Col implements ColumnDefinition {
        RSSI(Integer.class), SPEED(Double.class), NAME(String.class);
        final Class type;

        Col(Class type) {
            this.type = type;
        }

        public String getName() {
            return name().toLowerCase();
        }

        public Class getType() {
            return type;
        }

        public int getVersion() {
            return ordinal() + 1;
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Test
    public void appPreferencesKeepLocationsAndSignificantChanges() {
        final Location location = new Location("gps");
        location.setLatitude(-33.8688);
        location.setTime(42);
        final Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        location.setExtras(extras);
        AppPreferences.saveLastLocation(location, true);
        final Location saved = AppPreferences.getLastLocation();
        assertEquals(-33.8688, saved.getLatitude(), 0);
        assertEquals(42, saved.getTime());
        assertEquals(9, saved.getExtras().getInt("satellites"));
        assertTrue(saved.getExtras().getBoolean("isFromMockProvider"));

        AppPreferences.setSignificantChangeLocation(new LatLng(1.25, -2.5));
        assertEquals(-2.5, AppPreferences.getSignificantChangeLocation().longitude, 0);
        AppPreferences.setSignificantChangeLastTime(77);
        AppPreferences.setConfigDownloadTime(88);
        AppPreferences.resetSignificantChangeTime();
        assertEquals(0, AppPreferences.getSignificantChangeLastTime());
        assertEquals(88, AppPreferences.getConfigDownloadTime());

        app.getSharedPreferences("oscontribution", 0).edit().putBoolean("autoExport", true).commit();
        assertEquals("true", AppPreferences.getAutoExport());
        assertTrue(AppPreferences.isAutoExportEnabled());
    }

    @Test
    public void sqlUtilsBuildColumnsUpgradesAndValues() {
        assertEquals("rssi_start INTEGER,rssi_end INTEGER,speed_start REAL,speed_end REAL,name_start TEXT,name_end TEXT",
                SqlUtils.buildColumnList(Col.values(), SqlUtils.SuffixMode.ADD_SESSION_SUFFIXES));
        assertEquals(Arrays.asList("alter table t add column speed_start REAL", "alter table t add column speed_end REAL"),
                SqlUtils.buildAlterStatements(1, 2, "t", Col.values(), SqlUtils.SuffixMode.ADD_SESSION_SUFFIXES));
        assertEquals(Arrays.asList("alter table t add column speed REAL", "alter table t add column name TEXT"),
                SqlUtils.buildAlterStatements(1, 3, "t", Col.values(), SqlUtils.SuffixMode.NO_SESSION_SUFFIXES));

        final ContentValues values = new ContentValues();
        SqlUtils.putValue(values, "a", null);
        SqlUtils.putValue(values, "b", 2.5f);
        SqlUtils.putValue(values, "c", Col.RSSI);
        assertEquals("", values.get("a"));
        assertEquals(2.5f, values.get("b"));
        assertEquals("RSSI", values.get("c"));
    }

    @Test
    public void networkTypesSplitGenerationsAndClasses() {
        assertEquals("LTE", NetworkTypes.getNetworkTypeName(NETWORK_TYPE_LTE));
        assertEquals("99", NetworkTypes.getNetworkTypeName(99));
        assertEquals(NetworkGeneration.TWO_G_P, NetworkTypes.getNetworkGeneration(NETWORK_TYPE_EDGE));
        assertEquals(NetworkClass.TWO_G, NetworkTypes.getNetworkClass(NETWORK_TYPE_EDGE));
        assertEquals(NetworkGeneration.UNKNOWN, NetworkTypes.getNetworkGeneration(NETWORK_TYPE_IWLAN));
        assertEquals(NetworkClass.IWLAN, NetworkTypes.getNetworkClass(NETWORK_TYPE_IWLAN));
    }

    @Test
    public void permissionsFollowTheGrants() {
        assertFalse(Permissions.canUseLocation());
        assertFalse(Permissions.hasPhoneStatePermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        assertTrue(Permissions.canAccessLocation());
        assertTrue(Permissions.hasPhoneStatePermission());
    }

    @Test
    public void receiverToggleSwitchesTheComponent() {
        final ComponentName component = new ComponentName(app, Receiver.class);
        ReceiverToggle.disableReceiver(new Receiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(component));
        ReceiverToggle.enableReceiver(new Receiver());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(component));
    }

    @Test
    public void simManagersAddOtherSubscriptionsWithPermission() {
        final TelephonyManager main = app.getSystemService(TelephonyManager.class);
        final TelephonyManager second = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(main).setSubscriberId("main");
        shadowOf(main).setTelephonyManagerForSubscriptionId(1, main);
        shadowOf(main).setTelephonyManagerForSubscriptionId(2, second);
        shadowOf(second).setSimSerialNumber("8944");
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8901").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setIccId("8944").buildSubscriptionInfo());
        assertEquals(Collections.singletonList(main), SimManagers.getManagers());
        assertNull(SimManagers.findSubscription(second));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SimManagers.clearManagers();
        assertEquals(Arrays.asList(main, second), SimManagers.getManagers());
        assertEquals(2, SimManagers.findSubscription(second).getSubscriptionId());
    }

    @Test
    public void appInfoFindsTheBackgroundProcess() throws Exception {
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.raltatia.datacollection:ndc_background", Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        assertTrue(AppInfo.isNdcBackgroundProcess(app));
        assertTrue(AppInfo.isNdcBackgroundRunning(app));
        process.processName = "com.raltatia.datacollection";
        assertFalse(AppInfo.isNdcBackgroundProcess(app));
        assertFalse(AppInfo.isNdcBackgroundRunning(app));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1234;
        assertEquals(1234, AppInfo.getFirstInstallTime());
    }

    @Test
    public void networkIdentityKeepsTheFirstCodes() {
        final NetworkIdentityImpl identity = new NetworkIdentityImpl();
        final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("23410");
        assertEquals("23410", identity.getNetworkId(app));
        shadowOf(telephony).setNetworkOperator("00101");
        assertEquals("23410", identity.getNetworkId(app));
        assertEquals("", new NetworkIdentityImpl().getNetworkSimId(null));
    }

    @Test
    public void libraryCheckAndDefaultProcessor() {
        assertTrue(LibraryChecker.areRequiredLibrariesPresent());
        final ResponseBody body = ResponseBody.create(null, "x");
        assertSame(body, new DefaultProcessor().process(body));
    }
}
