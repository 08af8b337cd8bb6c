/*
 * Runs a routine's task after its triggers fire and repeats it on the routine thread, with every
 * post using this schedule as token. The unanchored mode measures time with elapsedRealtime to
 * skip triggers that come too soon; the anchored mode waits for the next slot of a wall-clock
 * grid. Each run posts the next one, and cancelPending or the stopped flag breaks that chain.
 */
package com.raltatia.datacollection.schedules;

import android.os.SystemClock;

import com.raltatia.datacollection.routines.RoutineSetup;
import com.raltatia.datacollection.triggers.TriggerFactory;

/**
 * With a minimum and maximum interval, a trigger runs the task unless the last run was less than
 * minInterval ago, and the task runs again maxInterval after each run until the session ends.
 * With a start time, a trigger runs the task at the first startTime + k * interval not before it,
 * then every interval.
 */
public class IntervalSchedule extends Schedule {
    private final long minInterval;
    private final long maxInterval;
    private final long startTime;
    private final boolean anchored;
    /**
     * -1 means no run yet, so the first trigger in unanchored mode always runs.
     */
    private long lastRun = -1;

    public IntervalSchedule(ScheduleTrigger.TriggerType type, int minInterval, int maxInterval) {
        this(type, minInterval, maxInterval, 0, false);
    }

    public IntervalSchedule(ScheduleTrigger.TriggerType type, long startTime, long interval) {
        // The anchored mode sets minInterval to 0 and uses maxInterval as the grid step.
        this(type, 0, interval, startTime, true);
    }

    private IntervalSchedule(ScheduleTrigger.TriggerType type, long minInterval, long maxInterval, long startTime, boolean anchored) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.startTime = startTime;
        this.anchored = anchored;
        addTriggerType(type);
    }

    public IntervalSchedule addTriggerType(ScheduleTrigger.TriggerType type) {
        add(TriggerFactory.create(type));
        return this;
    }

    @Override
    protected void onTrigger() {
        if (anchored) {
            cancelPending();
            // floorMod gives a non-negative delay even for a startTime in the past, e.g. startTime
            // 1000, now 4500, interval 2000 gives (1000 − 4500) floorMod 2000 = 500, a run at 5000
            // = 1000 + 2 × 2000. Cancelling first keeps a single chain when triggers repeat.
            RoutineSetup.post(this, this::runAndRepeat, Math.floorMod(startTime - System.currentTimeMillis(), maxInterval));
        } else if (lastRun < 0 || SystemClock.elapsedRealtime() - lastRun >= minInterval) {
            cancelPending();
            runAndRepeat();
        }
    }

    private void runAndRepeat() {
        // A repeat may already be queued when the schedule stops, so the flag is checked before
        // running.
        if (stopped) {
            return;
        }
        // elapsedRealtime keeps counting in sleep and does not follow wall-clock changes, so the
        // minInterval check measures real time passed.
        lastRun = SystemClock.elapsedRealtime();
        run.run();
        RoutineSetup.post(this, this::runAndRepeat, maxInterval);
    }

    public long getMinInterval() {
        return minInterval;
    }

    public long getMaxInterval() {
        return maxInterval;
    }

    public long getStartTime() {
        return startTime;
    }
}
