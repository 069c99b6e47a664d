/*
 * Writes the rows of a run-results cursor into a new .xls workbook on external storage, using
 * JExcelApi. The sheet has a header row of localized column titles, then one row per cursor row
 * holding the date, distance, formatted time and speed, all stored as text. The file name includes
 * the current time, so each export makes a new file in the "Time4Run result" folder. A toast
 * reports success or failure. The cursor is closed on every path, so the caller must not use it
 * afterwards.
 */
package com.cyrotix.odaru.runalarm;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class SqlToExcel {
         public void toExcel(Context context, Cursor resultCursor) {

            File sd = Environment.getExternalStorageDirectory();
            long date = System.currentTimeMillis();
            // The pattern uses only hyphens and parentheses as separators, so the result is usable
            // in a file name. "kk" gives hours from 1 to 24.
            SimpleDateFormat localeDate = new SimpleDateFormat("dd-MM-yyyy(kk-mm-ss)", Locale.ENGLISH);
            String this_date = localeDate.format(date);
            String fileName = "T4r_" + this_date + ".xls";

            File directory = new File(sd.getAbsolutePath() + "/Time4Run result");
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            File file = new File(directory, fileName);
            WritableWorkbook workbook = null;
            try {
                WorkbookSettings wbSettings = new WorkbookSettings();
                wbSettings.setLocale(new Locale("en", "EN"));
                workbook = Workbook.createWorkbook(file, wbSettings);
                WritableSheet sheet = workbook.createSheet("runSheet", 0);
                long run_date;
                int sSecond;
                int second;
                int minute;
                int dis;
                int time;
                double max_speed;

                sheet.addCell(new Label(0, 0, context.getString(R.string.date_col)));
                sheet.addCell(new Label(1, 0, context.getString(R.string.dis_col)));
                sheet.addCell(new Label(2, 0, context.getString(R.string.time_col)));
                sheet.addCell(new Label(3, 0, context.getString(R.string.speed_col)));

                if (resultCursor.moveToFirst()) {
                    do {

                        // The cursor must have columns named date, distance, time and speed. date
                        // holds epoch milliseconds, which sdf formats.
                        run_date = resultCursor.getLong(resultCursor.getColumnIndex("date"));
                        dis = resultCursor.getInt(resultCursor.getColumnIndex("distance"));
                        time = resultCursor.getInt(resultCursor.getColumnIndex("time"));
                        max_speed = resultCursor.getDouble(resultCursor.getColumnIndex("speed"));

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd.MM.yyyy", Locale.ENGLISH);
                        String this_date2 = sdf.format(run_date);
                        String distance = "0";
                        try{distance = String.valueOf(dis);}catch (NumberFormatException err){}
                        // time is stored in hundredths of a second
                       sSecond = time % 100;
                        // Example: time 12345 gives sSecond 45, second (12345 % 6000 = 345) / 100
                        // = 3 and minute 2, which formats as "02:03:45".
                        second = (time % 6000) / 100;
                        minute = time / 6000;
                        String time_lap = String.format(Locale.ENGLISH,"%02d:%02d:%02d",minute, second, sSecond);


                        // One decimal place. The English locale makes the decimal separator a dot.
                        String speed = String.format(Locale.ENGLISH, "%.1f", max_speed);


                        // The row is the cursor position plus one, because row 0 holds the header.
                        // Every value is a Label, so the spreadsheet sees text, not numbers.
                        sheet.addCell(new Label(0, resultCursor.getPosition() + 1, this_date2));
                        sheet.addCell(new Label(1, resultCursor.getPosition() + 1, distance));
                        sheet.addCell(new Label(2, resultCursor.getPosition() + 1, time_lap));
                        sheet.addCell(new Label(3, resultCursor.getPosition() + 1, speed));
                    } while (resultCursor.moveToNext());
                }
                // An empty cursor still gives a workbook with the header row.
                workbook.write();
                // write() must come before close(). close() finishes the file and releases it.
                workbook.close();
                // The message ends with the full path of the new file.
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.export_finish) +directory+"/"+fileName, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed export closes the workbook's file and removes it, so no half-written
                // file is left, and says why.
                try { if (workbook != null) workbook.close(); } catch (Exception err) {}
                file.delete();
                Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                // Closing in finally consumes the cursor whether the export succeeds or fails.
                resultCursor.close();
            }

        }


    }
