/*
 * Keeps routines in a map keyed by name, with every method synchronized on the class; the
 * LinkedHashMap makes startAll start routines in the order their names were first added, and a
 * replaced routine keeps that place.
 */
package com.raltatia.datacollection.routines;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The routines of the process, by name.
 */
public class RoutineManager {
    private static final Map<String, Routine> routines = new LinkedHashMap<>();

    /**
     * Replaces, and stops, a routine of the same name.
     */
    public static synchronized void addRoutine(Routine routine) {
        Routine replaced = routines.put(routine.getName(), routine);
        if (replaced != null) {
            // Stopping the replaced routine unregisters its schedule and trigger; the new one is
            // not started until startAll runs.
            replaced.stop();
        }
    }

    public static synchronized void startAll() {
        // Skips routines already started, so a second startAll does not register a schedule twice.
        for (Routine routine : routines.values()) {
            if (!routine.isStarted()) {
                routine.start();
            }
        }
    }

    /**
     * Stops and removes the routine; an unknown name changes nothing.
     */
    public static synchronized void stopRoutine(String name) {
        Routine routine = routines.remove(name);
        if (routine != null) {
            routine.stop();
        }
    }

    public static synchronized Routine getRoutine(String name) {
        return routines.get(name);
    }
}
