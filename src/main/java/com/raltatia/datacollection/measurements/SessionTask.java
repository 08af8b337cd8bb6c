/*
 * Tracks one session per instance: run keeps the first and latest measurements, and endSession
 * folds them into a single sessions row with every column written twice, once per suffix, then
 * clears both so the next session starts fresh.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.device.DatabaseWrapper;
import com.raltatia.datacollection.device.SqlUtils;
import com.raltatia.datacollection.routines.Task;
import com.raltatia.datacollection.session.SessionSuffixes.SuffixPosition;

/**
 * Measures on each run of a session and stores one row when the session ends: the first
 * measurement under the START suffix, the last under the END suffix.
 */
public class SessionTask implements Task {
    private ContentValues first;
    private ContentValues last;

    @Override
    public void run(String routineName) {
        // After the first run, first and last are the same object, so a session with one run
        // stores the same values under both suffixes.
        last = EventTask.measure();
        if (first == null) {
            first = last;
        }
    }

    @Override
    public void endSession(String routineName) {
        if (first == null) {
            return;
        }
        final ContentValues row = new ContentValues();
        // Iterates the keys of first; last.get returns null for a key last lacks. E.g. time
        // becomes time plus the START suffix and time plus the END suffix.
        for (String column : first.keySet()) {
            SqlUtils.putValue(row, column + SuffixPosition.START.getSuffix(), first.get(column));
            SqlUtils.putValue(row, column + SuffixPosition.END.getSuffix(), last.get(column));
        }
        DatabaseWrapper.get().insert(DatabaseWrapper.Table.SESSIONS, routineName, row);
        first = null;
        last = null;
    }
}
