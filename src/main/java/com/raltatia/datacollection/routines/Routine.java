/*
 * Connects a Task to its schedule and optional stop trigger: start hands run to the schedule and
 * has the trigger post endSession on the routine thread, and stop undoes both and drops anything
 * queued under this routine. inSession records whether a run happened since the last end, so the
 * task's endSession is called only after at least one run.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleTrigger;

/**
 * A named task with the schedule that runs it. A firing of the schedule begins a session, if none
 * is open, and runs the task runCount times; the stop trigger ends the session.
 */
public class Routine {
    private final String name;
    private final int runCount;
    private final Task task;
    private final Schedule schedule;
    private final ScheduleTrigger stopTrigger;
    private boolean started;
    private boolean inSession;

    Routine(String name, int runCount, Task task, Schedule schedule, ScheduleTrigger stopTrigger) {
        this.name = name;
        this.runCount = runCount;
        this.task = task;
        this.schedule = schedule;
        this.stopTrigger = stopTrigger;
    }

    void start() {
        started = true;
        schedule.start(this::run);
        if (stopTrigger != null) {
            // Posting with this routine as token lets stop cancel an end that has not run yet.
            stopTrigger.start(() -> RoutineSetup.post(this, this::endSession, 0));
        }
    }

    void stop() {
        started = false;
        schedule.stop();
        if (stopTrigger != null) {
            stopTrigger.stop();
        }
        // Removes callbacks posted with this routine as token, such as a pending endSession.
        RoutineSetup.cancel(this);
    }

    private void run() {
        inSession = true;
        // Runs the task runCount times in a row, e.g. 3 with EventTask stores three event rows per
        // firing.
        for (int i = 0; i < runCount; i++) {
            task.run(name);
        }
    }

    private void endSession() {
        // Cancels the schedule's queued runs first, so a pending repeat does not start a new
        // session right after this one ends.
        schedule.cancelPending();
        if (inSession) {
            inSession = false;
            task.endSession(name);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isStarted() {
        return started;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
