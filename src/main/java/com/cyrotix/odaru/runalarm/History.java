/*
 * Shows the saved runs in a list, summary totals in a footer, and buttons that filter, reset,
 * delete or export the runs. onCreate opens the shared DB, binds the list to a RunCursorAdapter
 * and starts loader 0, whose MyCursorLoader reads the rows off the main thread. Every action that
 * changes data or filters re-runs loader 0 and then calls createFooter, which queries the DB on
 * the calling thread. Filter ranges and sort modes live in the "input_value" preferences; this
 * activity only resets them. Loader 0 must already exist when forceLoad is called, so initLoader
 * in onCreate has to run before any button or onPostResume.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class History extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Opened in onCreate and closed in onDestroy; the list loader, the footer and every button use
     * this one connection.
     */
    DB db;
    RunCursorAdapter scAdapter;
    ListView lvData;
    /**
     * Preferences file named by INPUT_VALUE, holding the filter bounds and sort modes under the
     * keys below.
     */
    SharedPreferences sPref;

    private static final String  INPUT_VALUE = "input_value";
    private static final String  DATE_FROM = "date_from";
    private static final String  DATE_TO = "date_to";
    private static final String  DIS_FROM = "dis_from";
    private static final String  DIS_TO = "dis_to";
    private static final String  TIME_FROM = "time_from";
    private static final String  TIME_TO = "time_to";
    private static final String  SPEED_FROM = "speed_from";
    private static final String  SPEED_TO = "speed_to";

    private static final String  DATE_SORT = "date_sort";
    private static final String  DIS_SORT = "dis_sort";
    private static final String  TIME_SORT = "time_sort";
    private static final String  SPEED_SORT = "speed_sort";

    /**
     * Menu item id added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int CM_DELETE_ID = 1;

    /**
     * Never assigned here, so it keeps Java's default of 0; that same value is both sent with the
     * permission request and checked in onRequestPermissionsResult.
     */
    int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE;

    RippleView btn_delete_rec;
    RippleView btn_reset_filters;
    RippleView btn_export_to_excel;

    RippleView btn_filter_date;
    RippleView btn_filter_distance;
    RippleView btn_filter_time;
    RippleView btn_filter_avg_speed;

    TextView tv_footer_date_val;
    TextView tv_footer_distance_val;
    TextView tv_footer_time_val;
    TextView tv_footer_max_speed_val;

    /**
     * Opens the filter screens: date filtering has its own activity, while distance, time and
     * speed share InputDataActivity and are told apart by the "type" extra (2, 3 or 4).
     */
    View.OnClickListener filterListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_filter_date:
                    startActivity(new Intent(History.this,FilterDateActivity.class));
                    break;
                case R.id.btn_filter_distance:
                    startActivity(new Intent(History.this,InputDataActivity.class).putExtra("type",2));
                    break;
                case R.id.btn_filter_time:
                    startActivity(new Intent(History.this,InputDataActivity.class).putExtra("type",3));
                    break;
                case R.id.btn_filter_speed:
                    startActivity(new Intent(History.this,InputDataActivity.class).putExtra("type",4));
                    break;
            }
        }
    };

    View.OnClickListener bottomListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_export_to_excel:
                    // Without storage permission the export waits for the user's answer, which
                    // arrives in onRequestPermissionsResult; only an already granted permission
                    // exports at once.
                    if (ContextCompat.checkSelfPermission(History.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(History.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                    else{
                        toExcel();
                    }
                    break;
                case R.id.btn_reset_filters:
                    // Writes the neutral value of each filter and sort key: 0 for dates, distances
                    // and sort modes, "00:00" for times and "00.0" for speeds.
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putLong(DATE_FROM,0);
                    ed.putLong(DATE_TO,0);
                    ed.putInt(DATE_SORT,0);
                    ed.putInt(DIS_FROM,0);
                    ed.putInt(DIS_TO,0);
                    ed.putInt(DIS_SORT,0);
                    ed.putString(TIME_FROM,"00:00");
                    ed.putString(TIME_TO,"00:00");
                    ed.putInt(TIME_SORT,0);
                    ed.putString(SPEED_FROM,"00.0");
                    ed.putString(SPEED_TO,"00.0");
                    ed.putInt(SPEED_SORT,0);
                    ed.apply();
                    // Reloading and rebuilding the footer right after apply() lets the list and
                    // totals pick up the cleared values without leaving the screen.
                    getSupportLoaderManager().getLoader(0).forceLoad();
                    createFooter();
                    break;

                case R.id.btn_delete_rec:
                    // Everything is deleted only after the user confirms; the negative button just
                    // closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(History.this,R.style.MyDialogTheme);
                    builder.setMessage(getString(R.string.del_all))
                            .setPositiveButton(R.string.delete_record, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    db.delAll();
                                    getSupportLoaderManager().getLoader(0).forceLoad();
                                    // Runs after delAll, so the footer totals are computed on the
                                    // now empty table.
                                    createFooter();
                                }
                            })
                            .setNegativeButton(R.string.cance, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // открываем подключение к БД
        db = new DB(this);
        // Must be open before the loader is created, because MyCursorLoader queries this same DB.
        db.open();
        sPref = getSharedPreferences(INPUT_VALUE, MODE_PRIVATE);

        // формируем столбцы сопоставления
        String[] from = new String[] {"date", "distance", "time", "speed"};

        // определяем элементы интерфейса
        btn_delete_rec = (RippleView) findViewById(R.id.btn_delete_rec);
        btn_reset_filters = (RippleView) findViewById(R.id.btn_reset_filters);
        btn_export_to_excel = (RippleView) findViewById(R.id.btn_export_to_excel);
        btn_delete_rec.setOnClickListener(bottomListener);
        btn_reset_filters.setOnClickListener(bottomListener);
        btn_export_to_excel.setOnClickListener(bottomListener);

        btn_filter_date = (RippleView) findViewById(R.id.btn_filter_date);
        btn_filter_distance = (RippleView) findViewById(R.id.btn_filter_distance);
        btn_filter_time = (RippleView) findViewById(R.id.btn_filter_time);
        btn_filter_avg_speed = (RippleView) findViewById(R.id.btn_filter_speed);
        btn_filter_date.setOnClickListener(filterListener);
        btn_filter_distance.setOnClickListener(filterListener);
        btn_filter_time.setOnClickListener(filterListener);
        btn_filter_avg_speed.setOnClickListener(filterListener);

        tv_footer_date_val = (TextView) findViewById(R.id.tv_footer_date_val);
        tv_footer_distance_val = (TextView) findViewById(R.id.tv_footer_distance_val);
        tv_footer_time_val = (TextView) findViewById(R.id.tv_footer_time_val);
        tv_footer_max_speed_val = (TextView) findViewById(R.id.tv_footer_max_speed_val);

        // формируем столбцы сопоставления
        int[] to = new int[] {R.id.tv_date_item, R.id.tv_distance_item, R.id.tv_time_lap_item,R.id.tv_max_speed_item};

        // создаем адаптер и настраиваем список
        scAdapter = new RunCursorAdapter(this, R.layout.list_item, null, from, to);
        lvData = (ListView) findViewById(R.id.lv_data);
        lvData.setAdapter(scAdapter);

        // добавляем контекстное меню к списку
        registerForContextMenu(lvData);

        // Creates loader 0 with this activity as callbacks; later code only fetches it with
        // getLoader(0) and forceLoad.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // закрываем подключение при выходе
        db.close();
        finish();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes both the list and the footer each time the screen resumes, so changes made in
        // the filter screens appear when the user returns.
        getSupportLoaderManager().getLoader(0).forceLoad();
        createFooter();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader keeps the activity's DB, not its own copy.
        return new MyCursorLoader(this, db);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> listLoader, Cursor data) {
        // Hands the fresh cursor to the adapter; swapCursor does not close the previous cursor.
        scAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches the request code used in bottomListener and in the dialog below, both built from
        // the same unassigned field.
        if (requestCode == MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE) {
                // An empty grantResults array means the request was interrupted, and it is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toExcel();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(History.this,R.style.MyDialogTheme);
                    builder.setMessage(getString(R.string.no_excel))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "OK" asks for the permission again, which calls back into
                                    // this method with the new answer.
                                    if (ContextCompat.checkSelfPermission(History.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                                        ActivityCompat.requestPermissions(History.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
        }
    }

    private void toExcel() {

        // Exports every row from getAllData; the cursor is positioned on the first row before
        // SqlToExcel receives it.
        Cursor fCursor = db.getAllData();
        fCursor.moveToFirst();

        SqlToExcel sqlToExcel = new SqlToExcel();
        sqlToExcel.toExcel(History.this,fCursor);
    }



    public void createFooter(){

        // Reads a single summary row from getAllDataFooter; moveToFirst is required before any
        // getter on it.
        Cursor fCursor = db.getAllDataFooter();
        fCursor.moveToFirst();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        long v_md = 0;
        try {
            // Length of one day in milliseconds, taken as the gap between two consecutive parsed
            // dates.
            v_md = sdf.parse("02-01-2000").getTime() - sdf.parse("01-01-2000").getTime();
        }
        catch (ParseException e){}

        // The date column divided by one day's length; the long division already truncates, so
        // Math.round changes nothing. For example, 172,800,000 ms gives 2.
        long day_count = Math.round(fCursor.getLong(fCursor.getColumnIndex("date")) / v_md);
        int dis = fCursor.getInt(fCursor.getColumnIndex("distance"));
        long time =fCursor.getLong(fCursor.getColumnIndex("time"));
        // The time column is in hundredths of a second: 372,500 gives 1 hour, 62 % 60 = 2 minutes
        // and 3725 % 60 = 5 seconds, shown as "01:02:05".
        int seconds = (int) ((time /100)%60);
        int minutes = (int) ((time /6000)%60);
        int hour = (int) (time / 360000);
        String time_lap = String.format(Locale.ENGLISH,"%02d:%02d:%02d",hour,minutes,seconds);

        double speed = fCursor.getDouble(fCursor.getColumnIndex("speed"));
        // One decimal place in English format, so 12.345 is shown as "12.3".
        String max_speed = String.format(Locale.ENGLISH,"%.1f",speed);
        fCursor.close();
        // A positive day count gets one added (2 becomes 3); zero or a negative value is shown as
        // 0.
        day_count = day_count > 0 ? ++day_count : 0;
        dis = dis > 0 ? dis : 0;
        tv_footer_date_val.setText(String.valueOf(day_count));
        tv_footer_distance_val.setText(String.valueOf(dis));
        tv_footer_time_val.setText(time_lap);
        tv_footer_max_speed_val.setText(max_speed);
    }
//------------------------------------------контекстное меню------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single "delete" entry to the menu of each long-pressed list row.
        menu.add(0, CM_DELETE_ID, 0, R.string.delete_record);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == CM_DELETE_ID) {
            // получаем инфу о пункте списка
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // удаляем запись
            db.delRec(acmi.id);
            // The list and the footer are refreshed so the removed run disappears from both.
            getSupportLoaderManager().getLoader(0).forceLoad();
            createFooter();

        } else
            result =  super.onContextItemSelected(item);

        return result;
    }

    /**
     * Static, so it keeps no reference to the activity; it queries through the DB instance it was
     * given.
     */
    static class MyCursorLoader extends CursorLoader {

        DB db;

        public MyCursorLoader(Context context, DB db) {
            super(context);
            this.db = db;
        }

        // Цель загрузки делается в этом методе отдельно от основного потока
        @Override
        public Cursor loadInBackground() {
            return db.getAllData();
        }

    }

}
