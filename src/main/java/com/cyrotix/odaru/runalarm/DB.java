/*
 * Stores run records (date, distance, time, speed) in one SQLite table and reads them back
 * filtered and sorted by criteria kept in the "input_value" SharedPreferences, which filter
 * screens such as FilterDateActivity write. open() must run before any other call, because mDB is
 * only assigned there. getAllData lists the rows that match the stored filter, getAllDataFooter
 * aggregates over the same filter, and delAll deletes exactly the rows that filter matches.
 * getDisData ignores the filter. The nested DBHelper creates the table the first time the database
 * is opened.
 */
package com.cyrotix.odaru.runalarm;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB {

    private static final String DB_NAME = "RunDB";
    /**
     * Passed to DBHelper, whose onUpgrade has an empty body, so raising this number runs no schema
     * change.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_TABLE = "tbl_run";
    /**
     * Name of the preferences file shared with the filter screens; the key strings below must
     * match the ones those screens write, as FilterDateActivity's date keys do.
     */
    private static final String INPUT_VALUE = "input_value";

    /**
     * *_SORT keys hold 0 for no ordering, 1 for ascending and 2 for descending; *_FROM and *_TO
     * hold the bounds, and a _TO value of 0 means no upper bound.
     */
    private static final String TIME_SORT = "time_sort";
    private static final String TIME_FROM = "time_from";
    private static final String TIME_TO = "time_to";
    private static final String DATE_SORT = "date_sort";
    private static final String DATE_FROM = "date_from";
    private static final String DATE_TO = "date_to";
    private static final String SPEED_SORT = "speed_sort";
    private static final String SPEED_FROM = "speed_from";
    private static final String SPEED_TO = "speed_to";
    private static final String DIS_FROM = "dis_from";
    private static final String DIS_TO = "dis_to";
    private static final String DIS_SORT = "dis_sort";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_DIS = "distance";
    /**
     * Time is compared against bounds converted to hundredths of a second, so stored values are
     * expected in that unit.
     */
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_SPEED = "speed";

    private static final String DB_CREATE = "create table " +
            DB_TABLE +
            "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_DATE + " integer, " +
            COLUMN_DIS + " integer," +
            COLUMN_TIME + " integer," +
            COLUMN_SPEED + " real" +
            ");";

    private static final String[] DB_SELECT = new String[] {
            COLUMN_ID,
            COLUMN_DATE,
            COLUMN_DIS,
            COLUMN_TIME,
            COLUMN_SPEED
    };

    /**
     * Produces one aggregate row: the date span as max minus min, total distance, total time and
     * best speed. The aliases reuse the plain column names, so readers can use the same COLUMN_*
     * constants as for detail rows. The bare _id takes its value from one of the matched rows.
     */
    private static final String[] DB_SELECT_FOOTER = new String[] {
        COLUMN_ID,
        "max("+COLUMN_DATE+") - min("+COLUMN_DATE+") as "+COLUMN_DATE,
        "sum("+COLUMN_DIS+") as "+COLUMN_DIS,
        "sum("+COLUMN_TIME+") as "+COLUMN_TIME,
        "max("+COLUMN_SPEED+") as "+COLUMN_SPEED
    };

    private static final String[] DB_SELECT_DIS = new String[] {
            "distinct "+COLUMN_DIS
    };

    private final Context mCtx;

    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;

    public DB(Context ctx) {
        mCtx = ctx;
    }

    /**
     * getWritableDatabase creates the file and runs DBHelper.onCreate on first use; every query
     * and write below depends on mDB set here.
     */
    public void open() {
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes mDB as well, so open() must be called again before further
     * queries.
     */
    public void close() {
        if (mDBHelper!=null) mDBHelper.close();
    }

    /**
     * Builds the WHERE clause from the stored filter. Lower bounds are always added, and their
     * default of 0 accepts any non-negative value. Upper bounds are added only when greater than
     * 0. With only dis_from = 1000 stored, the clause becomes "date >= 0 and distance >= 1000 and
     * time >= 0 and speed >= 0.0". Values are concatenated straight into the SQL text.
     */
    public Cursor getAllData() {
        SharedPreferences sPref = mCtx.getSharedPreferences(INPUT_VALUE, Context.MODE_PRIVATE);

        long v_date_from = sPref.getLong(DATE_FROM, 0);
        long v_date_to = sPref.getLong(DATE_TO, 0);

        int v_dis_from = sPref.getInt(DIS_FROM, 0);
        int v_dis_to = sPref.getInt(DIS_TO, 0);

        // "mm:ss" converted to hundredths of a second
        long v_time_from = Long.parseLong(sPref.getString(TIME_FROM, "00:00").substring(0,2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(3,5)) * 100;
        // The stored string must have two digits, a separator and two more digits. For example
        // "12:30" gives 12*6000 + 30*100 = 75000. A shorter string throws from substring, and
        // non-digits throw from parseLong or parseInt.
        long v_time_to = Long.parseLong(sPref.getString(TIME_TO, "00:00").substring(0,2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(3,5)) * 100;

        // A default of "00.0" parses to 0.0, so the upper bound is skipped.
        float v_speed_from = Float.valueOf(sPref.getString(SPEED_FROM, "00.0"));
        float v_speed_to = Float.valueOf(sPref.getString(SPEED_TO, "00.0"));

        int v_date_sort = sPref.getInt(DATE_SORT, 0);
        int v_dis_sort = sPref.getInt(DIS_SORT, 0);
        int v_time_sort = sPref.getInt(TIME_SORT, 0);
        int v_speed_sort = sPref.getInt(SPEED_SORT, 0);

        String whereSQL = COLUMN_DATE+" >= "+v_date_from;
        if (v_date_to>0) whereSQL+=" and "+COLUMN_DATE+" <= "+v_date_to;
        whereSQL+=" and "+COLUMN_DIS+" >= "+v_dis_from;
        if (v_dis_to>0) whereSQL+=" and "+COLUMN_DIS+"<="+v_dis_to;
        whereSQL+=" and "+COLUMN_TIME+" >= "+v_time_from;
        if (v_time_to>0) whereSQL+=" and "+COLUMN_TIME+" <= "+v_time_to;
        whereSQL+=" and "+COLUMN_SPEED+" >= "+v_speed_from;
        if (v_speed_to>0) whereSQL+=" and "+COLUMN_SPEED+" <= "+v_speed_to;
        Log.i("myLog", "whereSQL--"+whereSQL+"--whereSQL");


        // sort mode: 1 - ascending, 2 - descending
        String sortSQL = "";
        // Terms are appended in the fixed order date, distance, time, speed, so the first chosen
        // field is the primary key. For example, date=2 and speed=1 give "date desc, speed". If
        // nothing is chosen the string stays empty and no ORDER BY is applied.
        if (v_date_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DATE;
        else if (v_date_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DATE +" desc";

        if (v_dis_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DIS;
        else if (v_dis_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DIS+" "+"desc";

        if (v_time_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_TIME;
        else if (v_time_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_TIME+" "+"desc";

        if (v_speed_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_SPEED;
        else if (v_speed_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_SPEED+" "+"desc";


        Log.i("myLog", "sortSQL--"+sortSQL+"--sortSQL");

        // DB_SELECT's order fixes the cursor column indexes: _id, date, distance, time, speed.
        return mDB.query(DB_TABLE, DB_SELECT, whereSQL, null, null, null, sortSQL);
    }

    /**
     * Uses the same filter as getAllData, so the totals describe exactly the listed rows. Without
     * GROUP BY the aggregate query returns a single row, so the sort clause does not change the
     * result.
     */
    public Cursor getAllDataFooter() {
        SharedPreferences sPref = mCtx.getSharedPreferences(INPUT_VALUE, Context.MODE_PRIVATE);

        long v_date_from = sPref.getLong(DATE_FROM, 0);
        long v_date_to = sPref.getLong(DATE_TO, 0);

        int v_dis_from = sPref.getInt(DIS_FROM, 0);
        int v_dis_to = sPref.getInt(DIS_TO, 0);

        long v_time_from = Long.parseLong(sPref.getString(TIME_FROM, "00:00").substring(0,2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(3,5)) * 100;
        long v_time_to = Long.parseLong(sPref.getString(TIME_TO, "00:00").substring(0,2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(3,5)) * 100;

        float v_speed_from = Float.valueOf(sPref.getString(SPEED_FROM, "00.0"));
        float v_speed_to = Float.valueOf(sPref.getString(SPEED_TO, "00.0"));

        int v_date_sort = sPref.getInt(DATE_SORT, 0);
        int v_dis_sort = sPref.getInt(DIS_SORT, 0);
        int v_time_sort = sPref.getInt(TIME_SORT, 0);
        int v_speed_sort = sPref.getInt(SPEED_SORT, 0);

        String whereSQL = COLUMN_DATE+" >= "+v_date_from;
        if (v_date_to>0) whereSQL+=" and "+COLUMN_DATE+" <= "+v_date_to;
        whereSQL+=" and "+COLUMN_DIS+" >= "+v_dis_from;
        if (v_dis_to>0) whereSQL+=" and "+COLUMN_DIS+"<="+v_dis_to;
        whereSQL+=" and "+COLUMN_TIME+" >= "+v_time_from;
        if (v_time_to>0) whereSQL+=" and "+COLUMN_TIME+" <= "+v_time_to;
        whereSQL+=" and "+COLUMN_SPEED+" >= "+v_speed_from;
        if (v_speed_to>0) whereSQL+=" and "+COLUMN_SPEED+" <= "+v_speed_to;

        String sortSQL = "";
        if (v_date_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DATE;
        else if (v_date_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DATE +" desc";

        if (v_dis_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DIS;
        else if (v_dis_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_DIS+" "+"desc";

        if (v_time_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_TIME;
        else if (v_time_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_TIME+" "+"desc";

        if (v_speed_sort==1) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_SPEED;
        else if (v_speed_sort==2) sortSQL+=(sortSQL.length()>0? ", " : "")+COLUMN_SPEED+" "+"desc";

        return mDB.query(DB_TABLE, DB_SELECT_FOOTER, whereSQL, null, null, null, sortSQL);
    }

    /**
     * Returns each distinct distance once, in ascending order, over the whole table regardless of
     * the stored filter.
     */
    public Cursor getDisData() {
        return mDB.query(DB_TABLE, DB_SELECT_DIS, null, null, null, null, COLUMN_DIS);
    }

    /**
     * Time should be passed in hundredths of a second so that it matches the filter bounds. Speed
     * goes into the real column.
     */
    public void addRec(long v_date, int v_dis, long v_time, double v_speed) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATE, v_date);
        cv.put(COLUMN_DIS, v_dis);
        cv.put(COLUMN_TIME, v_time);
        cv.put(COLUMN_SPEED, v_speed);
        mDB.insert(DB_TABLE, null, cv);
    }

    /**
     * Deletes at most one row, matched by primary key.
     */
    public void delRec(long id) {
        mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
    }

    /**
     * Removes only the rows matching the current stored filter, with the same bound rules as
     * getAllData. Sort keys are not read, since deletion has no order. Time is parsed into int
     * here; the largest value, "99:59", gives 599900, which fits.
     */
    public void delAll() {

        SharedPreferences sPref = mCtx.getSharedPreferences(INPUT_VALUE, Context.MODE_PRIVATE);

        long v_date_from = sPref.getLong(DATE_FROM, 0);
        long v_date_to = sPref.getLong(DATE_TO, 0);

        int v_dis_from = sPref.getInt(DIS_FROM, 0);
        int v_dis_to = sPref.getInt(DIS_TO, 0);

        int v_time_from = Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(0, 2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_FROM, "00:00").substring(3, 5)) * 100;
        int v_time_to = Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(0, 2)) * 6000
                + Integer.parseInt(sPref.getString(TIME_TO, "00:00").substring(3, 5)) * 100;


        float v_speed_from = Float.valueOf(sPref.getString(SPEED_FROM, "00.0"));
        float v_speed_to = Float.valueOf(sPref.getString(SPEED_TO, "00.0"));


        String whereSQL = COLUMN_DATE + " >= " + v_date_from;

        if (v_date_to > 0) whereSQL += " and " + COLUMN_DATE + " <= " + v_date_to;

        whereSQL += " and " + COLUMN_DIS+" >= "+v_dis_from;
        if (v_dis_to>0) whereSQL+=" and "+COLUMN_DIS+"<="+v_dis_to;

        whereSQL += " and "+COLUMN_TIME+" >= "+v_time_from;
        if (v_time_to>0) whereSQL+=" and "+COLUMN_TIME+" <= "+v_time_to;

        whereSQL += " and "+COLUMN_SPEED+" >= "+v_speed_from;
        if (v_speed_to>0) whereSQL+=" and "+COLUMN_SPEED+" <= "+v_speed_to;


        mDB.delete(DB_TABLE, whereSQL, null);
    }

    /**
     * Inner class. onCreate runs DB_CREATE only when the database file does not yet exist.
     */
    public class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }


}
