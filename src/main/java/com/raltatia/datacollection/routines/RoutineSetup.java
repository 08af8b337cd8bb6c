/*
 * Keeps one Handler on a HandlerThread for all routine work; init must run before post, cancel or
 * getLooper, which use the handler field directly.
 */
package com.raltatia.datacollection.routines;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The background thread that routines run their tasks on.
 */
public class RoutineSetup {
    private static Handler handler;

    public static synchronized void init() {
        // Creates a new thread when the old one has died, e.g. after its looper quit; a live one
        // is reused, so repeated init calls leave it in place.
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("ndc_routines");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static Looper getLooper() {
        return handler.getLooper();
    }

    /**
     * Runs the runnable on the routine thread after the delay; cancel(token) drops it.
     */
    public static void post(Object token, Runnable runnable, long delayMillis) {
        // uptimeMillis pauses in deep sleep, so a delay can last longer in wall time while the
        // device sleeps.
        handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delayMillis);
    }

    public static void cancel(Object token) {
        // Routines and schedules pass themselves as token, so only their own callbacks are
        // removed; a null token would remove every callback on the handler.
        handler.removeCallbacksAndMessages(token);
    }
}
