/*
 * Runs the default pruning of SqlUtils over every table listed in DatabaseWrapper.Table, so a
 * table added to the enum is pruned with no change here.
 */
package com.raltatia.datacollection.measurements.tasks;

import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.SqlUtils;
import com.raltatia.datacollection.routines.Task;

/**
 * Prunes every measurement table once a day.
 */
public class DailyTask implements Task {

    @Override
    public void run(String routineName) {
        for (DatabaseWrapper.Table table : DatabaseWrapper.Table.values()) {
            SqlUtils.pruneTableDefault(DatabaseWrapper.get(), table.getName());
        }
    }
}
