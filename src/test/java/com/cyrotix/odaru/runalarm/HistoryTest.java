/*
 * Tests the run journal screen against three runs written straight into DB before each test. A
 * test stores filter and sort values under input_value, opens History, and waits in awaitLoad
 * until the list adapter holds a fresh cursor from the background loader. rows() and footer() then
 * flatten what is on screen into space-joined strings that are compared with the RUN_ constants.
 * History starts its filter screens from an intent, so a test builds the started screen, drives
 * it, and calls comeBack so that History queries again.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static com.cyrotix.odaru.runalarm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Each constant is a row as shown: date, distance, time as minutes:seconds:hundredths, and
     * speed. Time is stored in hundredths, so 61234 is 612.34 s and shows as 10:12:34.
     */
    static final String RUN_1 = "01.03.2026 1000 05:00:00 3.3";
    static final String RUN_2 = "03.03.2026 5000 25:00:00 3.6";
    static final String RUN_3 = "05.03.2026 3000 10:12:34 4.9";

    ActivityController<History> controller;

    /** Three runs stored as the run screen stores them. */
    @Before
    public void storeRuns() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        // GregorianCalendar months count from 0, so month 2 is March.
        db.addRec(new GregorianCalendar(2026, 2, 1, 10, 0).getTimeInMillis(), 1000, 30000, 3.3f);
        db.addRec(new GregorianCalendar(2026, 2, 3, 9, 0).getTimeInMillis(), 5000, 150000, 3.6f);
        db.addRec(new GregorianCalendar(2026, 2, 5, 8, 0).getTimeInMillis(), 3000, 61234, 4.9f);
        db.close();
    }

    /**
     * setup runs the screen through create, start and resume; awaitLoad(null) then waits for the
     * first cursor.
     */
    History open() throws InterruptedException {
        controller = Robolectric.buildActivity(History.class);
        controller.setup();
        awaitLoad(null);
        return controller.get();
    }

    /** Waits for the loader, which queries on its own thread, to hand the list a new cursor. */
    void awaitLoad(Cursor before) throws InterruptedException {
        History history = controller.get();
        // The query runs on a real thread that idling the looper does not wait for, so this polls
        // at most 500 times at 10 ms, about five seconds. A timeout raises nothing here; the
        // assertions that follow fail instead.
        for (int i = 0; i < 500 && history.scAdapter.getCursor() == before; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // The extra 100 ms lets the list lay out rows for the new cursor before rows() reads them.
        idle(100);
    }

    /** The screen comes back in front after another one closed. */
    void comeBack() throws InterruptedException {
        Cursor before = controller.get().scAdapter.getCursor();
        // Resuming makes History query again, so the cursor taken before the pause is the one
        // awaitLoad must see replaced.
        controller.pause().resume();
        awaitLoad(before);
    }

    List<String> rows() {
        ListView list = controller.get().lvData;
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read; that covers all three runs, but rows scrolled off
        // screen would be missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(cell(row, R.id.tv_date_item) + " " + cell(row, R.id.tv_distance_item) + " "
                    + cell(row, R.id.tv_time_lap_item) + " " + cell(row, R.id.tv_max_speed_item));
        }
        return rows;
    }

    static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    String footer() {
        History history = controller.get();
        return text(history, R.id.tv_footer_date_val) + " " + text(history, R.id.tv_footer_distance_val) + " "
                + text(history, R.id.tv_footer_time_val) + " " + text(history, R.id.tv_footer_max_speed_val);
    }

    @Test
    public void listsTheRunsInTheStoredOrderWithTheirTotals() throws Exception {
        // dis_sort 2 orders distances from the largest: 5000, 3000, 1000. The other tests show
        // that 1 means smallest first, and that each filter screen stores the index of the radio
        // button picked.
        prefs("input_value").edit().putInt("dis_sort", 2).commit();
        open();
        // The footer sums distance to 9000 and time to 241234 hundredths, which shows as 00:40:12
        // in hours:minutes:seconds. It keeps the highest speed, 4.9.
        assertEquals(Arrays.asList(RUN_2, RUN_3, RUN_1), rows());
        // 5 Mar 08:00 less 1 Mar 10:00 is 3 whole days, counted with both ends
        assertEquals("4 9000 00:40:12 4.9", footer());
    }

    @Test
    public void longPressDeletesOneRun() throws Exception {
        History history = open();
        Cursor before = history.scAdapter.getCursor();
        // With no stored sort the list keeps stored order, so child 1 is RUN_2. The long press
        // opens a context menu that Robolectric shows as an alert dialog, with delete_record as
        // item 0.
        history.lvData.getChildAt(1).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(string(R.string.delete_record), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        menu.clickOnItem(0);
        awaitLoad(before);
        assertEquals(Arrays.asList(RUN_1, RUN_3), rows());
        // Without RUN_2 the totals drop to 4000 and 91234 hundredths (00:15:12), while the dates
        // still span 1 to 5 March.
        assertEquals("4 4000 00:15:12 4.9", footer());
    }

    @Test
    public void deleteAllRemovesTheFilteredRunsOnly() throws Exception {
        // A lower bound of 2000 with no dis_to stored keeps 5000 and 3000 and hides RUN_1.
        prefs("input_value").edit().putInt("dis_from", 2000).commit();
        History history = open();
        assertEquals(Arrays.asList(RUN_2, RUN_3), rows());
        Cursor before = history.scAdapter.getCursor();
        tap(history.btn_delete_rec);
        assertEquals(string(R.string.del_all), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitLoad(before);
        assertEquals(new ArrayList<String>(), rows());
        assertEquals("0 0 00:00:00 0.0", footer());
        // storedRuns clears the filters first, so it counts RUN_1, which the filter kept out of
        // the delete.
        assertEquals(1, storedRuns());
    }

    @Test
    public void resetFiltersShowsEverything() throws Exception {
        // A date range of 1 to 2 ms after the epoch matches no run, so the list starts empty
        // whatever the other filters hold.
        prefs("input_value").edit().putLong("date_from", 1).putLong("date_to", 2).putInt("date_sort", 1)
                .putInt("dis_from", 2000).putInt("dis_to", 4000).putInt("dis_sort", 2)
                .putString("time_from", "10:00").putString("time_to", "11:00").putInt("time_sort", 1)
                .putString("speed_from", "04.0").putString("speed_to", "05.0").putInt("speed_sort", 2).commit();
        History history = open();
        assertEquals(new ArrayList<String>(), rows());
        Cursor before = history.scAdapter.getCursor();
        tap(history.btn_reset_filters);
        awaitLoad(before);
        assertEquals(Arrays.asList(RUN_1, RUN_2, RUN_3), rows());
        assertEquals("4 9000 00:40:12 4.9", footer());
        // Reset writes zero values rather than removing keys, and the full list above shows that
        // 0, 00:00 and 00.0 then act as no bound.
        assertEquals(0, prefs("input_value").getLong("date_from", -1));
        assertEquals("00:00", prefs("input_value").getString("time_to", null));
        assertEquals("00.0", prefs("input_value").getString("speed_from", null));
        assertEquals(0, prefs("input_value").getInt("speed_sort", -1));
    }

    @Test
    public void exportWritesTheListedRunsToAnXlsFile() throws Exception {
        // Granted beforehand, so the tap exports at once instead of asking for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs("input_value").edit().putInt("dis_from", 2000).commit();
        History history = open();
        tap(history.btn_export_to_excel);
        File dir = new File(Environment.getExternalStorageDirectory(), "Time4Run result");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The name is T4r_, then two two-digit groups and a four-digit year, then three two-digit
        // groups in parentheses.
        assertTrue(files[0].getName().matches("T4r_\\d\\d-\\d\\d-\\d{4}\\(\\d\\d-\\d\\d-\\d\\d\\)\\.xls"));
        // The toast joins export_finish with the file's full path.
        assertEquals(string(R.string.export_finish) + dir + "/" + files[0].getName(), ShadowToast.getTextOfLatestToast());
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        List<String> written = new ArrayList<>();
        for (int row = 0; row < sheet.getRows(); row++) {
            List<String> cells = new ArrayList<>();
            // Only the first four columns are read. Row 0 holds the header, and each later row is
            // a listed run, in list order and with the text the screen shows.
            for (int column = 0; column < 4; column++) cells.add(sheet.getCell(column, row).getContents());
            written.add(String.join(" ", cells));
        }
        assertEquals(Arrays.asList(string(R.string.date_col) + " " + string(R.string.dis_col) + " "
                + string(R.string.time_col) + " " + string(R.string.speed_col), RUN_2, RUN_3), written);
    }

    @Test
    public void exportOfAnEmptyListWritesTheHeaderRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 9000 is above every stored distance, so the list is empty and the sheet holds only the
        // header row.
        prefs("input_value").edit().putInt("dis_from", 9000).commit();
        tap(open().btn_export_to_excel);
        File file = new File(Environment.getExternalStorageDirectory(), "Time4Run result").listFiles()[0];
        assertEquals(string(R.string.export_finish) + file, ShadowToast.getTextOfLatestToast());
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals(1, sheet.getRows());
        assertEquals(string(R.string.date_col), sheet.getCell(0, 0).getContents());
    }

    @Test
    public void exportWithoutStorageAsksForItAndARefusalSaysSo() throws Exception {
        History history = open();
        tap(history.btn_export_to_excel);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(history).getLastRequestedPermission().requestedPermissions);
        // The denial is delivered by calling the result method directly, as the system would after
        // a refusal.
        history.onRequestPermissionsResult(history.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE, storage,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.no_excel), latestDialogMessage());
    }

    /** Taps a date field and picks the date in the picker it opens. */
    static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        // The latest dialog is the picker the field opened. updateDate takes a 0-based month, so
        // (2026, 2, 4) is 4 March.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    <T extends Activity> T openFilter(View button, Class<T> screen) {
        tap(button);
        // History starts filter screens without asking for a result, so the filter is built from
        // the recorded intent, and its choices reach History only through preferences.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T filter = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets the filter screen's wheels lay out and settle on their starting rows.
        idle(200);
        return filter;
    }

    @Test
    public void dateFilterListsTheRunsInItsRangeInItsOrder() throws Exception {
        History history = open();
        FilterDateActivity cancelled = openFilter(history.btn_filter_date, FilterDateActivity.class);
        pickDate(cancelled.tv_filter_date_from, 2026, 2, 4);
        tap(cancelled.btn_filter_cancel);
        assertTrue(cancelled.isFinishing());
        // Cancel finishes the screen without storing the picked 4 March.
        assertEquals(0, prefs("input_value").getLong("date_from", 0));

        FilterDateActivity filter = openFilter(history.btn_filter_date, FilterDateActivity.class);
        pickDate(filter.tv_filter_date_from, 2026, 2, 1);
        pickDate(filter.tv_filter_date_to, 2026, 2, 4);
        assertEquals("01-03-2026", filter.tv_filter_date_from.getText().toString());
        filter.rg_date_sort.getChildAt(2).performClick();
        tap(filter.btn_filter_apply);
        // Dates are stored as midnight of the picked day, so 1 to 4 March keeps RUN_1 and RUN_2 (3
        // March 09:00) but not the 5 March run. date_sort 2 lists the later run first.
        assertEquals(new GregorianCalendar(2026, 2, 1).getTimeInMillis(), prefs("input_value").getLong("date_from", 0));
        assertEquals(new GregorianCalendar(2026, 2, 4).getTimeInMillis(), prefs("input_value").getLong("date_to", 0));
        assertEquals(2, prefs("input_value").getInt("date_sort", 0));
        comeBack();
        assertEquals(Arrays.asList(RUN_2, RUN_1), rows());

        // Reopened, the screen takes its date fields, checked sort button and picker start from
        // the stored values; month 2 is March.
        FilterDateActivity again = openFilter(history.btn_filter_date, FilterDateActivity.class);
        assertEquals("04-03-2026", again.tv_filter_date_to.getText().toString());
        assertTrue(((RadioButton) again.rg_date_sort.getChildAt(2)).isChecked());
        again.tv_filter_date_from.performClick();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals("2026 2 1", picker.getYear() + " " + picker.getMonth() + " " + picker.getDayOfMonth());
    }

    static String wheelRow(RecyclerView wheel, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // positions on screen can be read.
        return ((TextView) wheel.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void distanceFilterOffersTheStoredDistancesAndListsItsRange() throws Exception {
        History history = open();
        InputDataActivity filter = openFilter(history.btn_filter_distance, InputDataActivity.class);
        // eleven copies of "0" and the three distances, the fifth centred
        assertEquals(44, filter.rv_t_from.getAdapter().getItemCount());
        // 44 is eleven copies of the four values 0, 1000, 3000 and 5000. Position p shows value p
        // mod 4, so 16 begins the fifth copy and shows 0.
        assertEquals(Arrays.asList("5000", "0", "1000", "3000"), Arrays.asList(wheelRow(filter.rv_t_from, 15),
                wheelRow(filter.rv_t_from, 16), wheelRow(filter.rv_t_from, 17), wheelRow(filter.rv_t_from, 18)));
        // Each 40-pixel scroll moves a wheel one row, as the stored results show: one row on
        // rv_t_from gives dis_from 1000, and two rows on rv_h_from give dis_to 3000.
        filter.rv_t_from.scrollBy(0, 40);
        filter.rv_h_from.scrollBy(0, 80);
        // Child 1 stores dis_sort 1, smallest first. The range 1000 to 3000 includes both ends, so
        // the list shows RUN_1 then RUN_3.
        filter.rg_sort.getChildAt(1).performClick();
        tap(filter.btn_apply_input);
        assertEquals(1000, prefs("input_value").getInt("dis_from", 0));
        assertEquals(3000, prefs("input_value").getInt("dis_to", 0));
        assertEquals(1, prefs("input_value").getInt("dis_sort", 0));
        comeBack();
        assertEquals(Arrays.asList(RUN_1, RUN_3), rows());

        // reopened, the wheels stand on the stored distances
        tap(openFilter(history.btn_filter_distance, InputDataActivity.class).btn_apply_input);
        // Applying again without scrolling stores the same bounds, which holds only if the wheels
        // started on them.
        assertEquals(1000, prefs("input_value").getInt("dis_from", 0));
        assertEquals(3000, prefs("input_value").getInt("dis_to", 0));
    }

    @Test
    public void timeFilterStoresMinutesAndSecondsAndListsItsRange() throws Exception {
        History history = open();
        InputDataActivity cancelled = openFilter(history.btn_filter_time, InputDataActivity.class);
        // This scroll is thrown away, because cancel finishes without writing time_from.
        cancelled.rv_t_from.scrollBy(0, 40);
        tap(cancelled.btn_cancel_input);
        assertTrue(cancelled.isFinishing());
        assertFalse(prefs("input_value").contains("time_from"));

        InputDataActivity filter = openFilter(history.btn_filter_time, InputDataActivity.class);
        // For time, the rv_t_ wheels move minutes and the rv_h_ wheels move seconds: five rows
        // give 05:00, and ten plus thirty rows give 10:30.
        filter.rv_t_from.scrollBy(0, 5 * 40);
        filter.rv_t_to.scrollBy(0, 10 * 40);
        filter.rv_h_to.scrollBy(0, 30 * 40);
        filter.rg_sort.getChildAt(2).performClick();
        tap(filter.btn_apply_input);
        assertEquals("05:00", prefs("input_value").getString("time_from", null));
        assertEquals("10:30", prefs("input_value").getString("time_to", null));
        assertEquals(2, prefs("input_value").getInt("time_sort", 0));
        comeBack();
        // 05:00 to 10:30 keeps RUN_1 (05:00:00) and RUN_3 (10:12:34) but not the 25-minute run,
        // and time_sort 2 puts the longer run first.
        assertEquals(Arrays.asList(RUN_3, RUN_1), rows());

        tap(openFilter(history.btn_filter_time, InputDataActivity.class).btn_apply_input);
        assertEquals("05:00", prefs("input_value").getString("time_from", null));
        assertEquals("10:30", prefs("input_value").getString("time_to", null));
    }

    @Test
    public void speedFilterStoresWholesAndTenthsAndListsItsRange() throws Exception {
        History history = open();
        InputDataActivity filter = openFilter(history.btn_filter_avg_speed, InputDataActivity.class);
        // For speed, the rv_t_ wheels give whole units and the rv_h_ wheels give tenths: three and
        // five rows make 03.5, and five rows make 05.0.
        filter.rv_t_from.scrollBy(0, 3 * 40);
        filter.rv_h_from.scrollBy(0, 5 * 40);
        filter.rv_t_to.scrollBy(0, 5 * 40);
        filter.rg_sort.getChildAt(1).performClick();
        tap(filter.btn_apply_input);
        assertEquals("03.5", prefs("input_value").getString("speed_from", null));
        assertEquals("05.0", prefs("input_value").getString("speed_to", null));
        assertEquals(1, prefs("input_value").getInt("speed_sort", 0));
        comeBack();
        // 3.5 to 5.0 leaves out RUN_1 at 3.3, and speed_sort 1 lists 3.6 before 4.9.
        assertEquals(Arrays.asList(RUN_2, RUN_3), rows());

        tap(openFilter(history.btn_filter_avg_speed, InputDataActivity.class).btn_apply_input);
        assertEquals("03.5", prefs("input_value").getString("speed_from", null));
        assertEquals("05.0", prefs("input_value").getString("speed_to", null));
    }
}
