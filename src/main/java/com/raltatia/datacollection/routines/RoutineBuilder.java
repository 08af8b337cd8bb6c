/*
 * Collects the parts of a Routine step by step and hands them, as they are, to its package-private
 * constructor in build.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleTrigger;

public class RoutineBuilder {
    private String name;
    /**
     * One task run per firing when withRunCount is not called.
     */
    private int runCount = 1;
    private Task task;
    private Schedule schedule;
    private ScheduleTrigger stopTrigger;

    public static RoutineBuilder builder() {
        return new RoutineBuilder();
    }

    public RoutineBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public RoutineBuilder withRunCount(int runCount) {
        this.runCount = runCount;
        return this;
    }

    /**
     * Task and schedule are set together because start hands the task's run to this schedule.
     */
    public RoutineBuilder withTask(Task task, Schedule schedule) {
        this.task = task;
        this.schedule = schedule;
        return this;
    }

    /**
     * The trigger that ends a session; without one a session lasts until the routine stops.
     */
    public RoutineBuilder withStopTrigger(ScheduleTrigger stopTrigger) {
        this.stopTrigger = stopTrigger;
        return this;
    }

    /**
     * Each build returns a new Routine over the same task object, so two routines built from one
     * builder share task state, such as the measurements that SessionTask keeps.
     */
    public Routine build() {
        return new Routine(name, runCount, task, schedule, stopTrigger);
    }
}
