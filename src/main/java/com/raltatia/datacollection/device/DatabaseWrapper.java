/*
 * Owns the SQLite file that measurement tasks write into: Column lists the typed columns, Table
 * pairs each table with its columns and its suffix mode, and onCreate and onUpgrade turn those
 * into SQL through SqlUtils. get hands out one helper per application context, and insert tags
 * every row with the routine that wrote it.
 */
package com.raltatia.datacollection.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.ApplicationContextHolder;
import com.raltatia.datacollection.device.SqlUtils.SuffixMode;

import java.util.Locale;

/**
 * The database that the measurement tasks store into. Each table has an _id, the routine that
 * stored the row, and the columns of its ColumnDefinition enum.
 */
public class DatabaseWrapper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run with the old and new numbers the
     * next time the database opens.
     */
    private static final int VERSION = 1;
    /**
     * The helper shared by every caller of get; it is replaced when the application context
     * changes.
     */
    private static DatabaseWrapper instance;
    private final Context context;

    /**
     * getName gives the SQL column name, e.g. DOWNLOAD_KBPS becomes download_kbps; the type and
     * version are read through ColumnDefinition.
     */
    public enum Column implements ColumnDefinition {
        TIME(Long.class),
        NETWORK_OPERATOR(String.class),
        NETWORK_TYPE(String.class),
        LATITUDE(Double.class),
        LONGITUDE(Double.class),
        SERVER(String.class),
        LATENCY_MS(Long.class),
        DOWNLOAD_KBPS(Double.class),
        UPLOAD_KBPS(Double.class),
        STATUS(String.class);

        private final Class type;

        Column(Class type) {
            this.type = type;
        }

        @Override public String getName() {
            return name().toLowerCase(Locale.US);
        }

        @Override public Class getType() {
            return type;
        }

        @Override public int getVersion() {
            return 1;
        }
    }

    /**
     * What a task measures: the time, the network and the location.
     */
    private static final Column[] MEASUREMENT = {Column.TIME, Column.NETWORK_OPERATOR, Column.NETWORK_TYPE, Column.LATITUDE, Column.LONGITUDE};
    /**
     * SPEED begins with the same five columns as MEASUREMENT, so EventTask.measure fills its first
     * part and SpeedTask adds the test figures.
     */
    private static final Column[] SPEED = {Column.TIME, Column.NETWORK_OPERATOR, Column.NETWORK_TYPE, Column.LATITUDE, Column.LONGITUDE,
            Column.SERVER, Column.LATENCY_MS, Column.DOWNLOAD_KBPS, Column.UPLOAD_KBPS, Column.STATUS};

    /**
     * Events and significant location changes hold one measurement a row, sessions the first and
     * the last of a session under the session suffixes, speeds a measurement with a speed test.
     */
    public enum Table {
        EVENTS(MEASUREMENT, SuffixMode.NO_SESSION_SUFFIXES),
        SESSIONS(MEASUREMENT, SuffixMode.ADD_SESSION_SUFFIXES),
        LOCATIONS(MEASUREMENT, SuffixMode.NO_SESSION_SUFFIXES),
        SPEEDS(SPEED, SuffixMode.NO_SESSION_SUFFIXES);

        private final ColumnDefinition[] columns;
        private final SuffixMode suffixMode;

        Table(ColumnDefinition[] columns, SuffixMode suffixMode) {
            this.columns = columns;
            this.suffixMode = suffixMode;
        }

        public String getName() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Column name for the routine; onCreate adds it to every table beside _id, and insert fills
     * it.
     */
    public static final String ROUTINE = "routine";

    private DatabaseWrapper(Context context) {
        // Every context opens the same file name, so a new helper from get reads the rows that the
        // old one wrote.
        super(context, "ndc_measurements.db", null, VERSION);
        this.context = context;
    }

    /**
     * The database of the current application context.
     */
    public static synchronized DatabaseWrapper get() {
        // Compares contexts by identity: once ApplicationContextHolder.context holds another
        // object, the old helper is closed and a new one opened on that context.
        if (instance == null || instance.context != ApplicationContextHolder.context) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseWrapper(ApplicationContextHolder.context);
        }
        return instance;
    }

    /**
     * getWritableDatabase opens or creates the file on first use and may run onCreate or onUpgrade
     * then; later calls return the open database.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Writes ROUTINE into the caller's ContentValues, so the map passed in is changed.
     * SQLiteDatabase.insert returns -1 and logs rather than throwing when the row cannot be
     * stored, e.g. for a column the table lacks.
     */
    public void insert(Table table, String routineName, ContentValues values) {
        values.put(ROUTINE, routineName);
        getDatabase().insert(table.getName(), null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once when the file is first created; each table gets _id, routine and its own
        // column list, e.g. events gets time, network_operator, network_type, latitude and
        // longitude.
        for (Table table : Table.values()) {
            SqlUtils.execute(db, "create table " + table.getName() + " (_id integer primary key autoincrement, "
                    + ROUTINE + " TEXT, " + SqlUtils.buildColumnList(table.columns, table.suffixMode) + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Asks SqlUtils for the statements that take each table from oldVersion to newVersion and
        // runs them in order, inside the transaction that SQLiteOpenHelper opens for upgrades.
        for (Table table : Table.values()) {
            for (String sql : SqlUtils.buildAlterStatements(oldVersion, newVersion, table.getName(), table.columns, table.suffixMode)) {
                SqlUtils.execute(db, sql);
            }
        }
    }
}
