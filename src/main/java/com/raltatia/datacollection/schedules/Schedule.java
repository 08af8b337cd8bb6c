package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.routines.RoutineSetup;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides when a routine's task runs. Each firing of a trigger reaches onTrigger on the routine
 * thread; the schedule then hands run to that thread now or later.
 */
public abstract class Schedule {
    private final List<ScheduleTrigger> triggers = new ArrayList<>();
    protected Runnable run;
    /**
     * Set by stop(), which may come while the routine thread is running the task: a run queued
     * after that checks it and does nothing.
     */
    protected volatile boolean stopped;

    protected void add(ScheduleTrigger trigger) {
        triggers.add(trigger);
    }

    public void start(Runnable run) {
        this.run = run;
        for (ScheduleTrigger trigger : triggers) {
            trigger.start(() -> RoutineSetup.post(triggers, () -> {
                if (!stopped) {
                    onTrigger();
                }
            }, 0));
        }
    }

    public void stop() {
        stopped = true;
        for (ScheduleTrigger trigger : triggers) {
            trigger.stop();
        }
        RoutineSetup.cancel(triggers);
        cancelPending();
    }

    /**
     * Drops the runs that the schedule has queued.
     */
    public void cancelPending() {
        RoutineSetup.cancel(this);
    }

    public List<ScheduleTrigger.TriggerType> getTriggerTypes() {
        List<ScheduleTrigger.TriggerType> types = new ArrayList<>();
        for (ScheduleTrigger trigger : triggers) {
            types.add(trigger.getType());
        }
        return types;
    }

    protected abstract void onTrigger();
}
