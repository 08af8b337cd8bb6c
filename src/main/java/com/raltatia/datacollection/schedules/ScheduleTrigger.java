package com.raltatia.datacollection.schedules;

/**
 * An event source that a schedule runs on, or that ends a routine's session. TriggerFactory makes
 * one for each type.
 */
public abstract class ScheduleTrigger {

    public enum TriggerType {
        SCREEN_ON,
        SCREEN_OFF,
        POWER_CONNECTED,
        CALL_STARTED,
        CALL_ENDED,
        WIFI_CONNECTED,
        WIFI_DISCONNECTED,
        DEVICE_BOOT,
        HAS_RECENT_LOCATION,
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE
    }

    private final TriggerType type;

    protected ScheduleTrigger(TriggerType type) {
        this.type = type;
    }

    public TriggerType getType() {
        return type;
    }

    /**
     * Starts listening; the listener runs on the main thread each time the trigger fires.
     */
    public abstract void start(Runnable listener);

    public abstract void stop();
}
