/*
 * Binds each run row of a cursor to the list_item layout, turning raw column values into display
 * text. newView inflates the layout given to the constructor, and bindView reads the date,
 * distance, time and speed columns and formats them for the four TextViews. The cursor is expected
 * to hold a "date" in epoch milliseconds and a "time" in hundredths of a second.
 */
package com.cyrotix.odaru.runalarm;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RunCursorAdapter extends SimpleCursorAdapter {

    private int layout;

    public RunCursorAdapter(Context context, int _layout,Cursor c, String[] from, int[] to) {
        super(context, _layout, c, from, to);
        // Kept so that newView inflates the same layout that was passed to the base adapter.
        layout = _layout;
    }

    @Override
    public View newView(Context _context, Cursor _cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to the parent, since the ListView attaches each row itself.
        return inflater.inflate(layout, parent, false);
    }

    // bindView() используется для связывания данных с представлением
    // здесь мы выбираем из Cursor данные по пробежке и здесь же их форматируем
    @Override
    public void bindView(View view, Context _context, Cursor _cursor) {

        long run_date =_cursor.getLong(_cursor.getColumnIndex("date"));
        int dis = _cursor.getInt(_cursor.getColumnIndex("distance"));
        int time = _cursor.getInt(_cursor.getColumnIndex("time"));
        double max_speed = _cursor.getDouble(_cursor.getColumnIndex("speed"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);

        // The date column is treated as epoch milliseconds and shown as day.month.year, for
        // example "05.03.2017".
        String this_date = sdf.format(run_date);
        String distance = "0";
        try {
            distance = String.valueOf(dis);
        }
        catch (NumberFormatException e){}

        // Time in hundredths of a second is split into minutes, seconds and hundredths with no
        // hour field: 12,345 gives 2 minutes, 3 seconds and 45, shown as "02:03:45".
        int sSecond = time % 100;
        int second = time % 6000 / 100;
        int minute = time / 6000;
        String time_lap = String.format(Locale.ENGLISH,"%02d:%02d:%02d",minute,second,sSecond);


        // Speed is shown with one decimal place in English format, so the separator is always a
        // dot.
        String speed = String.format(Locale.ENGLISH,"%.1f",max_speed);

        TextView tv_date = (TextView) view.findViewById(R.id.tv_date_item);
        TextView tv_dis = (TextView) view.findViewById(R.id.tv_distance_item);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time_lap_item);
        TextView tv_speed = (TextView) view.findViewById(R.id.tv_max_speed_item);

        // заполняем поля
        tv_date.setText(this_date);
        tv_dis.setText(distance);
        tv_time.setText(time_lap);
        tv_speed.setText(speed);
    }

}
