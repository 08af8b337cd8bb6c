/*
 * Helpers for building and maintaining SQLite tables described by ColumnDefinition arrays.
 * sqlTypeFor maps a Java class to a SQLite type name, and buildColumnList and buildAlterStatements
 * use it to write column clauses for table creation and upgrades. In session-suffix mode, both
 * builders double each column into start and end copies. putValue fills ContentValues according to
 * each value's runtime type. pruneTable counts rows, deletes the oldest by _id once the count
 * passes a limit, then vacuums; execute and vacuum log SQL errors instead of throwing them.
 */
package com.raltatia.datacollection.device;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.raltatia.datacollection.session.SessionSuffixes;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class SqlUtils {
    private static final String TAG = SqlUtils.class.getSimpleName();

    private enum SqlType {
        TEXT,
        INTEGER,
        REAL,
        NUMERIC
    }

    public enum SuffixMode {
        ADD_SESSION_SUFFIXES,
        NO_SESSION_SUFFIXES
    }

    /**
     * Every exception is caught and logged with the statement, so a caller cannot tell whether it
     * ran; successful statements are logged too.
     */
    public static void execute(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
            Logger.log(TAG, sql);
        } catch (Exception e) {
            Logger.log(TAG, e, sql);
        }
    }

    // Get database type for a specified class
    public static String sqlTypeFor(Class clazz) {
        String sqlType = null;
        // Integer, Long and Time map to INTEGER, Double and Float to REAL, and Boolean to NUMERIC.
        // Any other class, including primitive classes such as int.class, falls back to TEXT.
        if (clazz.equals(String.class)) {
            sqlType = SqlType.TEXT.name();
        }
        else if (clazz.equals(Integer.class)) {
            sqlType = SqlType.INTEGER.name();
        }
        else if (clazz.equals(Time.class)) {
            sqlType = SqlType.INTEGER.name();
        }
        else if (clazz.equals(Long.class)) {
            sqlType = SqlType.INTEGER.name();
        }
        else if (clazz.equals(Double.class)) {
            sqlType = SqlType.REAL.name();
        }
        else if (clazz.equals(Float.class)) {
            sqlType = SqlType.REAL.name();
        }
        else if (clazz.equals(Boolean.class)) {
            sqlType = SqlType.NUMERIC.name();
        }
        else {
            sqlType = SqlType.TEXT.name();
        }

        return sqlType;
    }

    /**
     * In suffix mode, each definition yields two columns of the same type: the name plus the START
     * suffix, and the name plus the END suffix. columnDefs must hold at least one entry; with
     * none, removing the trailing comma at index -1 throws StringIndexOutOfBoundsException.
     */
    public static String buildColumnList(ColumnDefinition[] columnDefs, SuffixMode suffixMode) {
        StringBuilder columnList = new StringBuilder();
        for (ColumnDefinition cd : columnDefs) {
            if (suffixMode == SuffixMode.ADD_SESSION_SUFFIXES) {
                columnList.append(cd.getName())
                        .append(SessionSuffixes.SuffixPosition.START.getSuffix())
                        .append(" ")
                        .append(SqlUtils.sqlTypeFor(cd.getType()))
                        .append(",");
                columnList.append(cd.getName())
                        .append(SessionSuffixes.SuffixPosition.END.getSuffix())
                        .append(" ")
                        .append(SqlUtils.sqlTypeFor(cd.getType()))
                        .append(",");
            }
            else {
                columnList.append(cd.getName())
                        .append(" ")
                        .append(SqlUtils.sqlTypeFor(cd.getType())).append(",");
            }
        }

        // delete last ,
        columnList.deleteCharAt(columnList.length() - 1);
        return columnList.toString();
    }

    /**
     * Picks columns whose version lies above oldVersion and at or below newVersion; for example,
     * upgrading 3 to 5 adds version 4 and 5 columns but not version 3. Each picked column gives
     * one add-column statement, or two in suffix mode, and an empty list means nothing to alter.
     */
    public static List<String> buildAlterStatements(int oldVersion, int newVersion,
                                                    String tableName, ColumnDefinition[] columnDefs, SuffixMode suffixMode) {
        List<String> sqlStatementList = new ArrayList<String>();
        for (ColumnDefinition cd : columnDefs) {
            if (cd.getVersion() > oldVersion && cd.getVersion() <= newVersion) {
                // Handle start and end columns
                if (suffixMode == SuffixMode.ADD_SESSION_SUFFIXES) {
                    sqlStatementList.add("alter table " + tableName
                            + " add column " + cd.getName()
                            + SessionSuffixes.SuffixPosition.START.getSuffix()
                            + " " + SqlUtils.sqlTypeFor(cd.getType()));
                    sqlStatementList.add("alter table " + tableName
                            + " add column " + cd.getName()
                            + SessionSuffixes.SuffixPosition.END.getSuffix()
                            + " " + SqlUtils.sqlTypeFor(cd.getType()));
                }
                else {
                    sqlStatementList.add("alter table " + tableName
                            + " add column " + cd.getName()
                            + " " + SqlUtils.sqlTypeFor(cd.getType()));
                }
            }
        }

        return sqlStatementList;
    }

    /**
     * Add a value dynamically to contentValues object.
     * @param values The contentValues object to add the new value to.
     * @param columnName Name of column to add the value to.
     * @param value The actual value to add.
     * @return The contentValues objects passed in.
     */
    public static ContentValues putValue(ContentValues values, String columnName,
                                         Object value) {
        // null is stored as an empty string rather than SQL NULL.
        if (value == null) {
            values.put(columnName, "");
        }
        else if (value instanceof Double) {
            values.put(columnName, (Double) value);
        }
        else if (value instanceof String) {
            values.put(columnName, (String) value);
        }
        else if (value instanceof Float) {
            values.put(columnName, (Float) value);
        }
        else if (value instanceof Boolean) {
            values.put(columnName, (Boolean) value);
        }
        else if (value instanceof Integer) {
            values.put(columnName, (Integer) value);
        }
        else if (value instanceof Long) {
            values.put(columnName, (Long) value);
        }
        else {
            // Any other type is stored as its string form.
            values.put(columnName, "" + value);
        }
        return values;
    }

    /**
     * Small table wrapper around the prune method.
     */
    public static void pruneTableDefault(DatabaseWrapper dbInstance, String tableName) {
        // With a limit of 50000, pruning starts above 50000 rows and leaves 25000.
        pruneTable(dbInstance, tableName, 50000);
    }

    /**
     * Delete old rows from the database to ensure only selected maxRows remain.
     * @param dbInstance The dbWrapper to operate on.
     * @param tableName The table name to prune.
     * @param maxRows    The maximum amount of rows to prune at
     */
    public static void pruneTable(DatabaseWrapper dbInstance, String tableName, long maxRows) {
        if (dbInstance == null) {
            return;
        }

        // If the count fails, count stays 0 and nothing is pruned.
        String sql = "select count(*) from " + tableName;
        long count = 0;
        try (SQLiteStatement stmt = dbInstance.getDatabase().compileStatement(sql)) {
            count = stmt.simpleQueryForLong();
        } catch (Exception ex) {
            Logger.log(TAG, ex, "Could not  get count");
        }

        if (count > maxRows) {
            // Keeps the newest maxRows/2 rows by _id. The subquery skips count - maxRows/2 rows in
            // ascending _id order and returns the next _id, and every row below it is deleted. For
            // example, with count 50001 and maxRows 50000 the offset is 25001, so 25001 rows go
            // and 25000 remain.
            sql = "delete from " + tableName
                    + " where _id < (select _id from " + tableName
                    + " order by _id asc limit " + (count - maxRows / 2) + ", 1)";
            execute(dbInstance.getDatabase(), sql);

            // Issue command to reclaim space
            vacuumTable(dbInstance, tableName);
        }

    }

    /**
     * Simple wrapper around the vacuum method to reclaim disk space
     */
    public static void vacuumTable(DatabaseWrapper dbInstance, String tableName) {
        // Unlike pruneTable, this calls straight through, so dbInstance must not be null.
        vacuum(dbInstance.getDatabase(), tableName);
    }

    /**
     * Disk I/O errors and other SQLite errors are logged and swallowed, so the caller continues
     * either way.
     */
    public static void vacuum(SQLiteDatabase db, String tableName) {
        try{
            db.execSQL("vacuum " + tableName);
        }
        catch (SQLiteDiskIOException diskException) {
            Logger.log(TAG, diskException, "SQLiteDiskIOException while vacuuming");
        }
        catch (SQLiteException sqlException) {
            Logger.log(TAG, sqlException, "SQLiteException while vacuuming - table may not exist");
        }
    }
}
