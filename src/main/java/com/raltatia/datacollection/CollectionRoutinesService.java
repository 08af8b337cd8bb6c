package com.raltatia.datacollection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.raltatia.datacollection.config.ConfigDownloader;
import com.raltatia.datacollection.config.ConfigurationManager;
import com.raltatia.datacollection.config.NetworkIdentityImpl;
import com.raltatia.datacollection.auth.DefaultCredentials;
import com.raltatia.datacollection.device.AppPreferences;
import com.raltatia.datacollection.device.Logger;
import com.raltatia.datacollection.measurements.EventTask;
import com.raltatia.datacollection.measurements.LocationTrigger;
import com.raltatia.datacollection.measurements.SessionTask;
import com.raltatia.datacollection.measurements.SpeedTask;
import com.raltatia.datacollection.measurements.deviceinfo.CollectionState;
import com.raltatia.datacollection.measurements.tasks.DailyTask;
import com.raltatia.datacollection.routines.RoutineBuilder;
import com.raltatia.datacollection.routines.RoutineManager;
import com.raltatia.datacollection.routines.RoutineSetup;
import com.raltatia.datacollection.schedules.CompositeSchedule;
import com.raltatia.datacollection.schedules.IntervalSchedule;
import com.raltatia.datacollection.schedules.LocationScheduleBuilder;
import com.raltatia.datacollection.schedules.ScheduleTrigger;
import com.raltatia.datacollection.triggers.TriggerFactory;
import com.raltatia.datacollection.utils.TimeUtils;

public class CollectionRoutinesService extends Service {

	private static final String LOG_TAG = CollectionRoutinesService.class.getSimpleName();

	/**
	 * The value is what CollectionState stores and what startFromSavedPref switches on, so
	 * renumbering a level changes how saved levels are read back.
	 */
	public enum CollectionLevel {
		NONE(0), SLOWER(1), STANDARD(2), FASTER(3), FASTEST(4);

		public int value;

		CollectionLevel(int value) {
			this.value = value;
		}
	}

	enum RoutineMethod {START_SLOWER_DATA_COLLECTION, START_STANDARD_DATA_COLLECTION, START_FASTER_DATA_COLLECTION, START_FASTEST_DATA_COLLECTION, START_DATA_COLLECTION_USING_SAVED_PREF, TURN_OFF_DATA_COLLECTION}

	private static final String COLLECTION_ROUTINE_METHOD = "collection_routine_method";

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.log(LOG_TAG, "[onCreate]");
		// configureRoutines reads ApplicationContextHolder.context, so it is set here and again in
		// onStartCommand before any routine is configured.
		ApplicationContextHolder.context = getApplicationContext();
		RoutineSetup.init();
		DataCollectionInitialiser.instance.initialise(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean collectionEnabled = true;

		Logger.log(LOG_TAG, "[onStartCommand]");
		ApplicationContextHolder.context = getApplicationContext();

		// always start by attempting to download updated config
		Logger.log(LOG_TAG, "[Download Configuration]");
		// The download runs in the background, so onStartCommand does not wait on the network.
		// The routines below use whatever config ConfigurationManager already holds; a downloaded
		// file is read when the next ConfigurationManager is created.
		new ConfigDownloader(getApplicationContext(), new DefaultCredentials(), new NetworkIdentityImpl()).execute();

		applyPendingSettings();

		if (intent != null && intent.hasExtra(COLLECTION_ROUTINE_METHOD)) {

			// The extra holds a RoutineMethod passed as a Serializable, and start() puts it under
			// the same key.
			RoutineMethod routineMethod = (RoutineMethod) intent.getSerializableExtra(COLLECTION_ROUTINE_METHOD);

			switch (routineMethod) {
				case START_SLOWER_DATA_COLLECTION:
					startSlower();
					break;
				case START_STANDARD_DATA_COLLECTION:
					startStandard();
					break;
				case START_FASTER_DATA_COLLECTION:
					startFaster();
					break;
				case START_FASTEST_DATA_COLLECTION:
					startFastest();
					break;
				case START_DATA_COLLECTION_USING_SAVED_PREF:
					startFromSavedPref();
					break;
				case TURN_OFF_DATA_COLLECTION:
					turnOffDataCollection();
					collectionEnabled = false;
					break;
			}

			// The flag is saved as true for every method except TURN_OFF. This includes SLOWER,
			// which stops all routines, and a saved level of 0, which starts nothing.
			AppPreferences.setDataCollectionEnabled(collectionEnabled);

		} else {
			Logger.log(LOG_TAG, "intent==null or no COLLECTION_ROUTINE_METHOD --> START_NOT_STICKY");
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service, so
		// nothing runs again until start() sends a new intent.
		return Service.START_NOT_STICKY;
	}

	private void applyPendingSettings() {
		// The first-use flag is cleared here, so the SDK is marked initialised only once.
		if (AppPreferences.isNdcFirstUse()) {
			AppPreferences.setSdkInitialised(true);
			AppPreferences.setNdcFirstUse(false);
		}
	}

	private void turnOffDataCollection() {

		try {
			CollectionState.setCollectionLevel(CollectionLevel.NONE.value);
			stopAllRoutines();
		} catch (Exception e) {
			Logger.log(LOG_TAG, e, "error in turnOffDataCollection");
		}
	}

	/**
	 * These names must match those passed to withName in configureRoutines and
	 * scheduleDailyRoutine. A routine added under a new name is not stopped here.
	 */
	private void stopAllRoutines() {
		RoutineManager.stopRoutine("screen_session");
		RoutineManager.stopRoutine("power_session");
		RoutineManager.stopRoutine("cells");
		RoutineManager.stopRoutine("speeds");
		RoutineManager.stopRoutine("speeds_wifi");
		RoutineManager.stopRoutine("wifi");
		RoutineManager.stopRoutine("daily");
		RoutineManager.stopRoutine("calls");
		RoutineManager.stopRoutine("in_call");
	}

	private void startFromSavedPref() {

		// The cases match CollectionLevel values. Level 0 (NONE), or any other value, starts
		// nothing and leaves existing routines as they are.
		switch (CollectionState.getCollectionLevel()) {
			case 1:
				startSlower();
				break;
			case 2:
				startStandard();
				break;
			case 3:
				startFaster();
				break;
			case 4:
				startFastest();
				break;
		}
	}

	/**
	 * SLOWER records the level and stops every routine; it schedules nothing, not even the daily
	 * routine.
	 */
	private void startSlower() {
		CollectionState.setCollectionLevel(CollectionLevel.SLOWER.value);
		stopAllRoutines();
	}

	private void startStandard() {
		try {
			CollectionState.setCollectionLevel(CollectionLevel.STANDARD.value);
			configureRoutines(getStandardMinInterval(), getStandardMaxInterval());
		} catch (Exception e) {
			Logger.log(LOG_TAG, e, "error in turnOffDataCollection");
		}
	}

	private void startFaster() {
		CollectionState.setCollectionLevel(CollectionLevel.FASTER.value);
		configureRoutines(getFasterMinInterval(), getFasterMaxInterval());
	}

	private void startFastest() {
		CollectionState.setCollectionLevel(CollectionLevel.FASTEST.value);
		configureRoutines(getFastestMinInterval(), getFastestMaxInterval());
	}

	private void configureRoutines(int minInterval, int maxInterval) {

		// The level has already been saved by the caller. If collection is disabled, every routine
		// is stopped no matter which level was requested.
		if (!CollectionState.isCollectionEnabled(ApplicationContextHolder.context)) {
			stopAllRoutines();
			Logger.log(LOG_TAG, "[config] --- Disabling data collection. ---");
		} else {
			Logger.log(LOG_TAG, "[config] --- Enabling data collection. ---");

			if (ConfigurationManager.getInstance().getConfigValues().isCoreEnabled()) {
				scheduleScreenOnRoutine("screen_session");
				scheduleCallStartedRoutine("calls");
				schedulePowerConnectedRoutine("power_session");
				// The level's min and max intervals apply only to "cells" and "in_call". The speed
				// routines read their own boot and wifi intervals from config.
				scheduleScreenOnRangeRoutine("cells", minInterval, maxInterval);
				scheduleCallRangeRoutine("in_call", minInterval, maxInterval);
				scheduleLocationChangeRoutine("wifi");
			}

			if (ConfigurationManager.getInstance().getConfigValues().isSpeedCellEnabled()) {
				scheduleDisconnectTriggeredRoutine("speeds");
			}

			if (ConfigurationManager.getInstance().getConfigValues().isSpeedWifiEnabled()) {
				scheduleWifiConnectedRoutine("speeds_wifi");
			}

			// This must stay last, because scheduleDailyRoutine calls RoutineManager.startAll(),
			// which starts every routine added above. The daily routine is added whenever
			// collection is enabled, whatever the location and speed flags are.
			scheduleDailyRoutine();

		}
	}


	private void scheduleDailyRoutine() {
		// The schedule is anchored to the start of the current day, not to the moment this runs.
		final long startOfDayMillis = TimeUtils.startOfDayMillis(System.currentTimeMillis());
		final DailyTask task = new DailyTask();
		// repeats once a day
		final IntervalSchedule schedule = new IntervalSchedule(ScheduleTrigger.TriggerType.DEVICE_BOOT, startOfDayMillis, DateUtils.DAY_IN_MILLIS);

		RoutineManager.addRoutine(RoutineBuilder.builder().withName("daily").withRunCount(1).withTask(task, schedule).build());
		RoutineManager.startAll();
	}


	private void scheduleScreenOnRoutine(String routineName) {
		final EventTask task = new EventTask();
		final CompositeSchedule schedule = CompositeSchedule.builder()
				.addTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.SCREEN_ON)).build();

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).build());
	}


	private void scheduleCallStartedRoutine(String routineName) {
		final EventTask task = new EventTask();
		final CompositeSchedule schedule = CompositeSchedule.builder()
				.addTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.CALL_STARTED)).build();

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).build());
	}

	private void schedulePowerConnectedRoutine(String routineName) {
		final EventTask task = new EventTask();
		final CompositeSchedule schedule = CompositeSchedule.builder()
				.addTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.POWER_CONNECTED)).build();

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).build());
	}


	private void scheduleScreenOnRangeRoutine(String routineName, int minInterval, int maxInterval) {
		final SessionTask task = new SessionTask();
		final IntervalSchedule schedule = new IntervalSchedule(ScheduleTrigger.TriggerType.SCREEN_ON, minInterval, maxInterval);

		// The SCREEN_OFF stop trigger ends the session that SCREEN_ON started.
		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).withStopTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.SCREEN_OFF)).build());
	}


	private void scheduleCallRangeRoutine(String routineName, int minInterval, int maxInterval) {
		final SessionTask task = new SessionTask();
		final IntervalSchedule schedule = new IntervalSchedule(ScheduleTrigger.TriggerType.CALL_STARTED, minInterval, maxInterval);

		// The CALL_ENDED stop trigger ends the session that CALL_STARTED started.
		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).withStopTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.CALL_ENDED)).build());
	}


	private void scheduleDisconnectTriggeredRoutine(String routineName) {
		final SpeedTask task = new SpeedTask();

		final IntervalSchedule schedule = new IntervalSchedule(ScheduleTrigger.TriggerType.DEVICE_BOOT, getBootMinInterval(), getBootMaxInterval())
				.addTriggerType(ScheduleTrigger.TriggerType.SCREEN_ON)
				.addTriggerType(ScheduleTrigger.TriggerType.CALL_ENDED)
				.addTriggerType(ScheduleTrigger.TriggerType.WIFI_DISCONNECTED);

		// HAS_RECENT_LOCATION is added as a trigger only when location collection is enabled in
		// config.
		if (ConfigurationManager.getInstance().getConfigValues().isCoreEnabled()) {
			schedule.addTriggerType(ScheduleTrigger.TriggerType.HAS_RECENT_LOCATION);
		}

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).build());
	}


	private void scheduleWifiConnectedRoutine(String routineName) {
		final SpeedTask task = new SpeedTask();
		final IntervalSchedule schedule = new IntervalSchedule(ScheduleTrigger.TriggerType.DEVICE_BOOT, getWifiMinInterval(), getWifiMaxInterval())
				.addTriggerType(ScheduleTrigger.TriggerType.SCREEN_ON)
				.addTriggerType(ScheduleTrigger.TriggerType.WIFI_CONNECTED);

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).build());
	}


	private void scheduleLocationChangeRoutine(String routineName) {
		final LocationScheduleBuilder schedule =
				LocationScheduleBuilder.builder().addTriggerType(ScheduleTrigger.TriggerType.SIGNIFICANT_LOCATION_AND_TIME_CHANGE).build();
		final LocationTrigger task = new LocationTrigger();

		RoutineManager.addRoutine(RoutineBuilder.builder().withName(routineName).withRunCount(1).withTask(task, schedule).withStopTrigger(TriggerFactory.create(ScheduleTrigger.TriggerType.SCREEN_OFF)).build());

	}

	private int getFastestMinInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCoreDelayFastest();
	}

	private int getFastestMaxInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCorePeriodFastest();
	}

	private int getFasterMinInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCoreDelayFaster();
	}

	private int getFasterMaxInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCorePeriodFaster();
	}

	private int getStandardMinInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCoreDelayStandard();
	}

	private int getStandardMaxInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getCorePeriodStandard();
	}

	private int getBootMinInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getSpeedCellDelay();
	}

	private int getBootMaxInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getSpeedCellPeriod();
	}

	private int getWifiMinInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getSpeedWifiDelay();
	}

	private int getWifiMaxInterval() {
		return ConfigurationManager.getInstance().getConfigValues().getSpeedWifiPeriod();
	}

	/**
	 * Without the standard flag, the intent has no extra. onStartCommand then only starts the
	 * config download and applies pending settings, leaving routines and the enabled flag unchanged.
	 */
	static void start(Context context, boolean isStandardCollectionLevel) {
		final Intent intent = new Intent(context, CollectionRoutinesService.class);
		if (isStandardCollectionLevel) {
			intent.putExtra(COLLECTION_ROUTINE_METHOD, RoutineMethod.START_STANDARD_DATA_COLLECTION);
		}
		context.startService(intent);
	}
}
