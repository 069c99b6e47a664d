/*
 * Tests the run screen under Robolectric with a fake GPS: GpsShadow supplies satellite counts and
 * simulated fixes, ShadowMediaPlayer plays the sounds, and the shadow vibrator reports vibration.
 * Most tests go in the order open, satellites, target, fix, start. They then advance the main
 * looper to exact times after the chronometer base and check the screen's texts, public fields,
 * preferences or database. The target is read from the input_value preferences, and alarm and
 * vibration from set.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static com.cyrotix.odaru.runalarm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {

    @Before
    public void setUp() {
        registerSounds();
        // Each test starts with the GPS provider on; tests that need it off switch it off
        // themselves.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private GpsShadow gps() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    private RunActivity open() {
        // Both permissions are granted before creation, so the screen registers its listeners
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(RunActivity.class).setup().get();
    }

    /** Sets the target as InputDataActivity does, and hands its result back to the run screen. */
    private void setTarget(RunActivity activity, String fourDigits) {
        activity.et_distance.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Four digits with leading zeros, so 0100 is a 100 m target. It is written before the
        // result is delivered, so the run screen finds it when it handles RESULT_OK.
        prefs("input_value").edit().putString("input_dis", fourDigits).commit();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** A GPS fix the given metres north of the equator, stamped now. */
    private void fix(double metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A degree of latitude near the equator is about 110574 m, so dividing by it turns metres
        // into degrees. The distance between two fixes then comes out close to their difference in
        // metres; for example, fix(0) to fix(50.3) is about 50 m.
        location.setLatitude(metresNorth / 110574.0);
        location.setLongitude(30);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        // Both clocks are stamped from the faked time, so a fix taken after idling carries the
        // later time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
        idle(0);
    }

    /** Waits until the given time after the chronometer's base. */
    private void idleUntil(RunActivity activity, long sinceBase) {
        // A value of 11000 means 11 s after the base, however long the countdown took before it.
        idle(activity.chronometer.getBase() + sinceBase - SystemClock.elapsedRealtime());
    }

    private RunActivity startRun(String target) {
        RunActivity activity = open();
        // Eight satellites in view with five in use pass the start check, which refuses four in
        // use.
        gps().setSatellites(8, 5);
        setTarget(activity, target);
        fix(0);
        tap(activity.btn_start_stop);
        // Three seconds cover the 3, 2, 1 countdown, one second each.
        idle(3000);
        return activity;
    }

    /** A 100 m run: 50.3 m counted at 10 s, a 6 m step left out, the target crossed at 16 s. */
    private RunActivity runToTarget() {
        RunActivity activity = startRun("0100");
        idleUntil(activity, 11000);
        fix(50.3);
        // The average 5.0 comes from 50.3 m in 10 s.
        assertEquals("50", text(activity, R.id.tv_distance));
        assertEquals("5.0", text(activity, R.id.tv_avg_speed));
        idleUntil(activity, 14000);
        fix(56.3);
        // The 6 m step from 50.3 to 56.3 is not added, so the distance stays at 50.
        assertEquals("50", text(activity, R.id.tv_distance));
        idleUntil(activity, 17000);
        // Measured from the last counted fix at 50.3, this step is about 60 m, taking the total to
        // about 110, 10 m past the target.
        fix(110.5);
        return activity;
    }

    private ShadowMediaPlayer player(RunActivity activity) {
        return shadowOf(activity.mediaPlayer);
    }

    private boolean vibrating() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void opensFromLauncherIntent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs("input_value").edit().putString("input_dis", "1500").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        RunActivity activity = (RunActivity) Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // Launched from the manifest's launcher entry, the screen starts with a zero clock, zero
        // distance and zero speed, and shows the stored 1500 grouped as 1 500.
        assertEquals("00:00:", text(activity, R.id.chronometer));
        assertEquals("0", text(activity, R.id.tv_distance));
        assertEquals("0.0", text(activity, R.id.tv_avg_speed));
        assertEquals("1 500", text(activity, R.id.et_distance));
        // At start one location listener and one GpsStatus listener are registered, and the GPS
        // icon is green because setUp turned the provider on.
        assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, gps().gpsListeners.size());
        assertEquals(R.drawable.ic_gps_green, shadowOf(activity.btn_gps.getBackground()).getCreatedFromResId());
        assertFalse(activity.v_isPremium);
    }

    @Test
    public void withoutLocationPermissionStartAsksForItAndTheGrantRegistersTheListeners() {
        ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class).setup();
        RunActivity activity = controller.get();
        // No input_dis is stored in this test, so the target field is empty.
        assertEquals("", text(activity, R.id.et_distance));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // -1 and the later 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        controller.pause().resume();
        // After a refusal, resuming does not ask a second time and registers no listener.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        tap(activity.btn_start_stop);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Start asks for fine location and does not begin the run.
        assertFalse(activity.v_start);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // The grant alone registers both listeners, with no resume needed.
        assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, gps().gpsListeners.size());
    }

    @Test
    public void targetIsSetOnTheWheelsAndShownGrouped() {
        RunActivity run = open();
        run.et_distance.performClick();
        ShadowActivity.IntentForResult request = shadowOf(run).getNextStartedActivityForResult();
        assertEquals(InputDataActivity.class.getName(), request.intent.getComponent().getClassName());
        // Type 0 opens the input screen as the distance entry.
        assertEquals(0, request.intent.getIntExtra("type", -1));

        InputDataActivity input = Robolectric.buildActivity(InputDataActivity.class, request.intent).setup().get();
        idle(200);
        input.rv_t_from.scrollBy(0, 40);
        // One row on rv_t_from and a tap on row 42 of rv_h_from together set 1 200, and idle(1000)
        // lets the wheel settle before the field is read.
        input.rv_h_from.findViewHolderForAdapterPosition(42).itemView.performClick();
        idle(1000);
        assertEquals("1 200", text(input, R.id.tv_enter_dis));
        tap(input.btn_apply_input);
        // The screen shows the grouped 1 200, while the stored target keeps bare digits, 1200.
        assertEquals("1200", prefs("input_value").getString("input_dis", null));
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertTrue(input.isFinishing());

        shadowOf(run).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("1 200", text(run, R.id.et_distance));
        gps().setSatellites(8, 5);
        fix(0);
        tap(run.btn_start_stop);
        idle(3000);
        // The target is read into v_targetDistance when the run starts.
        assertEquals(1200, run.v_targetDistance);
    }

    @Test
    public void startRefusesUntilEveryConditionIsMetThenCountsDown() {
        RunActivity activity = open();
        // With the provider off, the GPS icon turns red and start refuses with a dialog whose
        // positive button opens the location settings.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(0);
        assertEquals(R.drawable.ic_gps_red, shadowOf(activity.btn_gps.getBackground()).getCreatedFromResId());
        tap(activity.btn_start_stop);
        assertEquals(string(R.string.to_settings), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Start checks in this order: provider on, at least five satellites in use (nine in view
        // with four in use is refused), a target set, and a target of at least 100 (99 is
        // refused).
        gps().setSatellites(9, 4);
        tap(activity.btn_start_stop);
        assertEquals(string(R.string.sat_no_redy), latestDialogMessage());

        gps().setSatellites(9, 5);
        tap(activity.btn_start_stop);
        assertEquals(string(R.string.pls_e_dis), latestDialogMessage());

        setTarget(activity, "0099");
        tap(activity.btn_start_stop);
        assertEquals(string(R.string.min_dis_is), latestDialogMessage());

        setTarget(activity, "0100");
        fix(0);
        // With every check met no new dialog appears, so the latest dialog is still the last
        // refusal.
        Dialog refusal = ShadowDialog.getLatestDialog();
        tap(activity.btn_start_stop);
        assertSame(refusal, ShadowDialog.getLatestDialog());
        int[] sounds = {R.raw.three, R.raw.two, R.raw.one};
        for (int i = 0; i < 3; i++) {
            // Each second shows 3, 2, 1 with its matching sound. The tap during the first second
            // is ignored, and the run is not yet on.
            assertEquals(String.valueOf(3 - i), text(activity, R.id.tv_back_count));
            assertEquals(sounds[i], player(activity).getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, player(activity).getState());
            assertFalse(activity.v_start);
            if (i == 0) tap(activity.btn_start_stop);
            idle(1000);
        }
        // After three seconds the go sound plays, the device vibrates, the counter hides and the
        // button reads stop.
        assertEquals(R.raw.go, player(activity).getSourceResId());
        assertTrue(vibrating());
        assertEquals(View.GONE, activity.tv_back_count.getVisibility());
        assertTrue(activity.v_start);
        assertEquals(string(R.string.stop), activity.btn_start_stop.getText().toString());
    }

    @Test
    public void theRunClockShowsElapsedMinutesInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, so a clock that mixed the zone offset into
        // the elapsed time would show the wrong minutes; 90.5 s must read 01:30:.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            RunActivity activity = startRun("1000");
            idleUntil(activity, 90500);
            // The tick is fired by hand, so the format is updated at exactly 90.5 s.
            activity.chronometer.getOnChronometerTickListener().onChronometerTick(activity.chronometer);
            assertEquals("01:30:", activity.chronometer.getFormat());
        } finally {
            // The default zone is global to the JVM, so it is restored for the tests that follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRunStartedBeforeTheFirstFixCountsFromTheFirstFix() {
        RunActivity activity = open();
        gps().setSatellites(8, 5);
        setTarget(activity, "1000");
        tap(activity.btn_start_stop);
        idle(3000);
        assertTrue(activity.v_start);
        // The run began with no fix, so this first fix becomes the starting point, and 50.3 m is
        // counted from it.
        fix(0);
        idleUntil(activity, 11000);
        fix(50.3);
        assertEquals("50", text(activity, R.id.tv_distance));
    }

    @Test
    public void runCountsSegmentsAndStopsAtTheTargetWithTheAlarm() {
        // alarm 2 picks R.raw.alarm2, and vibro true turns on vibration when the target is
        // reached.
        prefs("set").edit().putInt("alarm", 2).putBoolean("vibro", true).commit();
        RunActivity activity = runToTarget();

        assertFalse(activity.v_start);
        assertEquals(string(R.string.start), activity.btn_start_stop.getText().toString());
        assertEquals("100", text(activity, R.id.tv_distance));
        // 600 hundredths over the last 60 m, 10 m past the target: 1600 - 100 (a fix may land a
        // few milliseconds late)
        assertEquals(1500, activity.v_real_time, 3);
        // 1500 hundredths is 15 s: the clock shows 00:15:, and tv_time_lap shows the hundredths,
        // 00.
        assertEquals("00:15:", text(activity, R.id.chronometer));
        assertEquals(String.format("%02d", activity.v_real_time % 100), text(activity, R.id.tv_time_lap));
        // 100 m in 15 s gives 6.67, shown to one decimal as 6.7.
        assertEquals("6.7", text(activity, R.id.tv_avg_speed));
        assertEquals(R.raw.alarm2, player(activity).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(activity).getState());
        assertTrue(vibrating());
    }

    @Test
    public void alarmIndexZeroRingsNoSoundAndVibrationOffStaysStill() {
        RunActivity activity = open();
        // The preferences change after open and still take effect, so onSignal reads them when it
        // is called; alarm 0 plays nothing.
        prefs("set").edit().putInt("alarm", 0).putBoolean("vibro", false).commit();
        activity.onSignal();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertFalse(vibrating());
    }

    @Test
    public void startStopDuringARunStopsIt() {
        RunActivity activity = startRun("1000");
        idleUntil(activity, 11000);
        fix(20);
        // Stopping at 11 s after a 20 m fix freezes the distance, so the fix at 60 m two seconds
        // later is ignored.
        tap(activity.btn_start_stop);
        assertFalse(activity.v_start);
        assertEquals(string(R.string.start), activity.btn_start_stop.getText().toString());
        idle(2000);
        fix(60);
        assertEquals("20", text(activity, R.id.tv_distance));
    }

    @Test
    public void saveStoresTheRunAndRefusesAnEmptyOne() {
        RunActivity idle = open();
        // With no run yet, save shows no_res_to_save and writes nothing.
        tap(idle.btn_save);
        assertEquals(string(R.string.no_res_to_save), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRuns());

        RunActivity activity = runToTarget();
        long before = System.currentTimeMillis();
        tap(activity.btn_save);
        assertEquals(string(R.string.save_sec), ShadowToast.getTextOfLatestToast());
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        Cursor cursor = db.getAllData();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(100, cursor.getInt(cursor.getColumnIndex("distance")));
        // The row holds distance 100, time in the same hundredths as v_real_time, speed near 6.67,
        // and the save time in epoch milliseconds.
        assertEquals(activity.v_real_time, cursor.getLong(cursor.getColumnIndex("time")));
        assertEquals(6.67, cursor.getDouble(cursor.getColumnIndex("speed")), 0.01);
        assertTrue(Math.abs(cursor.getLong(cursor.getColumnIndex("date")) - before) < 5000);
        db.close();
    }

    @Test
    public void journalGoesThroughThePurchaseFlowUntilPaid() {
        RunActivity activity = open();
        tap(activity.btn_journal);
        // Without premium the journal button starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.v_isPremium);

        // With v_isPremium set directly, the same tap opens History.
        activity.v_isPremium = true;
        tap(activity.btn_journal);
        assertEquals(History.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void satelliteDialogShowsTheCountsAndFollowsThem() {
        RunActivity activity = open();
        // Seven satellites in view with five in use give the green icon, and the dialog shows each
        // count with a leading minus sign.
        gps().setSatellites(7, 5);
        assertEquals(R.drawable.ic_sat_green, shadowOf(activity.btn_sat.getBackground()).getCreatedFromResId());
        activity.btn_sat.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("-7", ((TextView) dialog.findViewById(R.id.tv_dlg_all)).getText().toString());
        assertEquals("-5", ((TextView) dialog.findViewById(R.id.tv_dlg_use)).getText().toString());

        // The open dialog follows each status change: with four in use it shows -4, and the icon
        // turns red.
        gps().setSatellites(7, 4);
        assertEquals("-4", ((TextView) dialog.findViewById(R.id.tv_dlg_use)).getText().toString());
        assertEquals(R.drawable.ic_sat_red, shadowOf(activity.btn_sat.getBackground()).getCreatedFromResId());

        gps().setSatellites(7, 6);
        // A TEMPORARILY_UNAVAILABLE status marks the provider unavailable and keeps the icon red,
        // even with six satellites in use.
        activity.locationListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertFalse(activity.v_isProviderAvailable);
        assertEquals(R.drawable.ic_sat_red, shadowOf(activity.btn_sat.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rippleButtonsAnswerOnceTheirRippleEnds() {
        RunActivity activity = open();
        // The down, the up and the extra performClick together give one toast, and only after 200
        // ms, when the ripple ends.
        activity.btn_save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.btn_save.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        activity.btn_save.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        idle(200);
        assertEquals(1, ShadowToast.shownToastCount());
        activity.btn_save.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moving to x = -50, outside the view, before lifting the finger cancels the press, so no
        // second toast appears.
        activity.btn_save.dispatchTouchEvent(MotionEvent.obtain(0, 310, MotionEvent.ACTION_MOVE, -50, 5, 0));
        activity.btn_save.dispatchTouchEvent(MotionEvent.obtain(0, 320, MotionEvent.ACTION_UP, -50, 5, 0));
        idle(200);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void gpsButtonOpensTheLocationSettings() {
        RunActivity activity = open();
        activity.btn_gps.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitStopsLocationUpdatesAndCloses() {
        RunActivity activity = open();
        activity.btn_exit.performClick();
        // Exit removes the location listener, sets mHelper to null and finishes the screen.
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(activity.mHelper);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenWithBackReleasesTheGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class).setup();
        controller.get().onBackPressed();
        // Back followed by the full teardown unregisters both the location listener and the
        // GpsStatus listener.
        controller.pause().stop().destroy();
        assertTrue(gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(gps().gpsListeners.isEmpty());
    }

    @Test
    public void duringARunTheOtherButtonsDoNothing() {
        RunActivity activity = startRun("1000");
        // Premium is set, so only the running state can explain the journal staying closed.
        activity.v_isPremium = true;
        activity.btn_gps.performClick();
        activity.btn_sat.performClick();
        activity.btn_alarm_sound.performClick();
        activity.et_distance.performClick();
        activity.btn_exit.performClick();
        tap(activity.btn_journal);
        // While the run is on, no screen starts, no dialog opens and exit does not finish the
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndHandedOn() {
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // ExceptionHandler saves the default handler that exists when it is constructed, so the
        // recording handler is installed first, before open.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        try {
            open();
            RuntimeException crash = new RuntimeException("crash on the run screen");
            // Calls whatever handler is the default after open; the crash must be logged under
            // myLog and then reach the recording handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            assertTrue(ShadowLog.getLogsForTag("myLog").stream().anyMatch(log -> log.msg.contains("crash on the run screen")));
        } finally {
            // Restored because the default handler is global to the JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
