/*
 * Screen that edits the date part of the shared filter. It loads the stored from/to times in
 * milliseconds and the sort index from "input_value", and shows the dates as dd-MM-yyyy text.
 * Tapping a date field routes through dateDialog to a DatePickerDialog whose listener writes the
 * text back. Apply parses the text into milliseconds and saves it with the checked radio button's
 * index for DB to read. Cancel, apply and onPause all finish the screen, so unsaved edits are lost
 * once it leaves the foreground.
 */
package com.cyrotix.odaru.runalarm;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FilterDateActivity extends AppCompatActivity {

    TextView tv_filter_date_from, tv_filter_date_to;
    RadioGroup rg_date_sort;
    RadioButton rb_chk;

    RippleView btn_filter_apply, btn_filter_cancel;

    SharedPreferences sPref;

    /**
     * Key strings must stay identical to DB's, because DB reads what this screen writes.
     */
    private static final String INPUT_VALUE = "input_value";
    private static final String DATE_SORT = "date_sort";
    private static final String DATE_FROM = "date_from";
    private static final String DATE_TO = "date_to";

    /**
     * Milliseconds since the epoch, where 0 means unset. onCreateDialog also checks these to
     * choose between seeding the picker from the text or from today's date.
     */
    long v_date_from, v_date_to;

    /**
     * onCreateDialog slices the text at fixed positions (0-2 day, 3-5 month, 6-10 year), which
     * depend on this exact pattern. Parsing uses the default time zone, so a date becomes local
     * midnight at the start of that day.
     */
    SimpleDateFormat sdf;

    /**
     * Child index within rg_date_sort. DB reads 1 as ascending and 2 as descending, so child 0
     * stands for no ordering.
     */
    int sort_idx;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_date);

        sPref = getSharedPreferences(INPUT_VALUE, MODE_PRIVATE);

        tv_filter_date_from = (TextView) findViewById(R.id.tv_filter_date_from);
        tv_filter_date_to = (TextView) findViewById(R.id.tv_filter_date_to);
        rg_date_sort = (RadioGroup) findViewById(R.id.rg_date_sort);

        btn_filter_apply = (RippleView) findViewById(R.id.btn_filter_apply);
        btn_filter_cancel = (RippleView) findViewById(R.id.btn_filter_cancel);



        btn_filter_apply.setOnClickListener(onClickListener);
        btn_filter_cancel.setOnClickListener(onClickListener);

        sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);


        loadData();



    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here discards the screen whenever it loses the foreground, even without Apply.
        finish();
    }

    private void loadData() {

        v_date_from = sPref.getLong(DATE_FROM, 0);
        v_date_to = sPref.getLong(DATE_TO, 0);

        // A stored 0 shows an empty field rather than a formatted epoch date.
        tv_filter_date_from.setText(v_date_from>0 ? sdf.format(v_date_from): "");
        tv_filter_date_to.setText(v_date_to>0 ? sdf.format(v_date_to) : "");

        sort_idx = sPref.getInt(DATE_SORT, 0);
        ((RadioButton) rg_date_sort.getChildAt(sort_idx)).setChecked(true);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_filter_apply:

                    SharedPreferences.Editor ed = sPref.edit();



                    // Empty or unparseable text throws ParseException and stores 0. DB treats 0 as
                    // no upper bound for the to date and as ">= 0" for the from date.
                    try {
                        v_date_from = sdf.parse(tv_filter_date_from.getText().toString()).getTime();
                    } catch (ParseException e) {
                        v_date_from = 0;
                    }
                    try {
                        v_date_to = sdf.parse(tv_filter_date_to.getText().toString()).getTime();
                    } catch (ParseException e) {
                        v_date_to = 0;
                    }

                    ed.putLong(DATE_FROM, v_date_from);
                    ed.putLong(DATE_TO, v_date_to);

                    rb_chk = (RadioButton)rg_date_sort.findViewById(rg_date_sort.getCheckedRadioButtonId());
                    // Stores the position of the checked button rather than its view id, so DB's
                    // 1/2 meanings follow the layout order of the buttons.
                    sort_idx = rg_date_sort.indexOfChild(rb_chk);
                    ed.putInt(DATE_SORT, sort_idx);
                    // apply() writes asynchronously; the in-memory preferences already show the
                    // new values to a DB query made right after.
                    ed.apply();

                    finish();
                    break;
                case R.id.btn_filter_cancel:
                    finish();
                    break;
            }

        }
    };

    /**
     * Switches on the clicked view's id, so it can serve as the click handler for both date
     * fields. showDialog builds each dialog once and reuses it, so the initial date is worked out
     * only on the first open.
     */
    public void dateDialog(View view) {
        switch (view.getId()) {
            case R.id.tv_filter_date_from :
                showDialog(0);
                break;
            case R.id.tv_filter_date_to :
                showDialog(1);
                break;

        }
    }

    /**
     * Seeds the picker from the field's text when a date is stored, or from today formatted
     * through sdf. The month is reduced by 1 because DatePicker months start at 0. If parsing
     * fails, the remaining fields stay 0.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id==0) {
            int day_from = 0;
            int month_from = 0;
            int year_from = 0;

            if (v_date_from>0) {
                try {
                    day_from = Integer.parseInt(tv_filter_date_from.getText().toString().substring(0, 2));
                    month_from = Integer.parseInt(tv_filter_date_from.getText().toString().substring(3, 5)) - 1;
                    year_from = Integer.parseInt(tv_filter_date_from.getText().toString().substring(6, 10));
                } catch (Exception ex) {
                }
            } else {
                day_from = Integer.parseInt(sdf.format(new Date()).substring(0,2));
                month_from = Integer.parseInt(sdf.format(new Date()).substring(3,5))-1;
                year_from = Integer.parseInt(sdf.format(new Date()).substring(6,10));
            }

            return new DatePickerDialog(this, dateSetListener_from, year_from, month_from, day_from);
        } else if (id==1) {

            int day_to = 0;
            int month_to = 0;
            int year_to = 0;

            if (v_date_to>0) {
                try {
                    day_to = Integer.parseInt(tv_filter_date_to.getText().toString().substring(0, 2));
                    month_to = Integer.parseInt(tv_filter_date_to.getText().toString().substring(3, 5)) - 1;
                    year_to = Integer.parseInt(tv_filter_date_to.getText().toString().substring(6, 10));
                } catch (Exception ex) {
                }
            } else {
                day_to = Integer.parseInt(sdf.format(new Date()).substring(0,2));
                month_to = Integer.parseInt(sdf.format(new Date()).substring(3,5))-1;
                year_to = Integer.parseInt(sdf.format(new Date()).substring(6,10));
            }

            return new DatePickerDialog(this, dateSetListener_to, year_to, month_to, day_to);
        }
        return super.onCreateDialog(id);
    }

    DatePickerDialog.OnDateSetListener dateSetListener_from = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Adds 1 back to the zero-based month and pads to dd-MM-yyyy, so Apply's sdf.parse can
            // read the text; day 5 with month index 0 gives "05-01-" followed by the four-digit
            // year.
            tv_filter_date_from.setText(String.format(Locale.ENGLISH, "%02d-%02d-%04d", dayOfMonth , month+1, year));
        }
    };
    DatePickerDialog.OnDateSetListener dateSetListener_to = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            tv_filter_date_to.setText(String.format(Locale.ENGLISH, "%02d-%02d-%04d", dayOfMonth , month+1, year));
        }
    };
}
