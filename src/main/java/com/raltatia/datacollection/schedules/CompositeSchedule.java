/*
 * Adds no timing of its own: each trigger passed to addTrigger goes to the base class, and
 * onTrigger calls the run callback at once.
 */
package com.raltatia.datacollection.schedules;

/**
 * Runs the task each time any of its triggers fires.
 */
public class CompositeSchedule extends Schedule {

    /**
     * builder returns a new schedule and build returns it unchanged, so the schedule is filled in
     * place.
     */
    public static CompositeSchedule builder() {
        return new CompositeSchedule();
    }

    public CompositeSchedule addTrigger(ScheduleTrigger trigger) {
        add(trigger);
        return this;
    }

    public CompositeSchedule build() {
        return this;
    }

    @Override
    protected void onTrigger() {
        run.run();
    }
}
