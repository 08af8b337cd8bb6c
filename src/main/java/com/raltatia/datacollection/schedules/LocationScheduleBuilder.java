package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.triggers.TriggerFactory;

/**
 * A composite schedule built from trigger types, for the location triggers.
 */
public class LocationScheduleBuilder extends CompositeSchedule {

    public static LocationScheduleBuilder builder() {
        return new LocationScheduleBuilder();
    }

    public LocationScheduleBuilder addTriggerType(ScheduleTrigger.TriggerType type) {
        addTrigger(TriggerFactory.create(type));
        return this;
    }

    @Override
    public LocationScheduleBuilder build() {
        return this;
    }
}
