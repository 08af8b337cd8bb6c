/*
 * Answers questions about this app's processes and install. The two process checks scan the
 * ActivityManager's running-process list for names containing "ndc_background": one checks only
 * the current process, the other checks every listed process. The install-time lookup goes through
 * the context in ApplicationContextHolder, so that context must be set before it is called.
 */
package com.raltatia.datacollection.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.raltatia.datacollection.ApplicationContextHolder;

import java.util.List;

public class AppInfo {
    private static final String TAG = AppInfo.class.getSimpleName();

    /**
     * @return Whether or not this instance is of NDC running in background.
     */
    public static boolean isNdcBackgroundProcess(Context context) {
        // For checking if currently running process is the NDC Background Process
        int myPid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            if (process.pid == myPid) {

                String processName = process.processName;
                if (processName != null && processName.contains("ndc_background")) {
                    return true;
                }

                // The loop stops at this process's own entry whether or not the name matched, so
                // other processes never affect the result.
                break;
            }
        }

        return false;
    }

    /**
     * @return Checks if NDC is running in any process.
     */
    public static boolean isNdcBackgroundRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
            // Any listed process whose name contains the marker makes the result true, not only
            // the calling one.
            if (process.processName.contains("ndc_background")) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return first installation time of the application.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getFirstInstallTime() throws PackageManager.NameNotFoundException {
        // Looks up this fixed package name, not the context's own package; if it is not installed,
        // NameNotFoundException goes to the caller.
        PackageInfo appPackageInfo = ApplicationContextHolder.context.getPackageManager()
                .getPackageInfo("com.raltatia.datacollection", 0);
        return appPackageInfo.firstInstallTime;
    }
}
