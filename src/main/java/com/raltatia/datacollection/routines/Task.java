/*
 * Lets any measurement plug into a Routine; run receives the routine name that DatabaseWrapper
 * stores with each row.
 */
package com.raltatia.datacollection.routines;

/**
 * The work that a routine runs when its schedule fires. Both methods run on the routine thread
 * that RoutineSetup prepares.
 */
public interface Task {
    void run(String routineName);

    /**
     * Called when the routine's stop trigger ends a session that a run began.
     */
    default void endSession(String routineName) {
    }
}
