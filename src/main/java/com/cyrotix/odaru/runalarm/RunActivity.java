/*
 * Times a run over a distance the user types in, using GPS fixes to add up the distance covered
 * and sound an alarm once the target is passed. A tap on start first passes checkParam. Then
 * preRun plays a three-second countdown, starts the chronometer on the count of one and calls
 * start one second later. During the run each location update reaches updateDistanceSpeed, which
 * adds segments of at least 10 m and refreshes the average speed. When the total reaches the
 * target, stop halts the timers, corrector interpolates the finish time back to the exact target,
 * and onSignal plays the chosen alarm. Two location listeners keep the GPS and satellite flags and
 * icons current, results can be saved to DB, and the journal opens only after a billing purchase
 * check.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotix.odaru.runalarm.util.IabHelper;
import com.cyrotix.odaru.runalarm.util.IabResult;
import com.cyrotix.odaru.runalarm.util.Inventory;
import com.cyrotix.odaru.runalarm.util.Purchase;

import java.util.Locale;

public class RunActivity extends AppCompatActivity {
    Chronometer chronometer;
    TextView tv_distance;
    TextView tv_back_count;
    TextView tv_time_lap;
    TextView tv_avg_speed;
    TextView et_distance;
    LinearLayout ll_input;
    RippleView btn_start_stop;
    RippleView  btn_save;
    RippleView btn_journal;
    Button btn_exit;
    Button btn_gps;
    Button btn_sat;
    Button btn_alarm_sound;
    LocationManager locationManager;
    SharedPreferences sPref;
    SharedPreferences sPrefSound;
    Vibrator vibrator;
    Drawable drawable;
    /**
     * Product id checked in the billing inventory and purchase result; owning it sets v_isPremium
     * and lets the journal button open History.
     */
    final String SKU_PREMIUM = "cyrotix.odaru.journal";
    IabHelper mHelper;
    /**
     * Start conditions read by checkParam: v_isGpsEnable follows the GPS provider's on/off state,
     * and v_isProviderAvailable is set only while more than four satellites are used in the fix.
     */
    boolean v_isPremium, v_isGpsEnable = false, v_isProviderAvailable = false;
    Location location_start, location_end;
    /**
     * Meters from Location.distanceTo: the last measured segment, the running total, the total at
     * the previous counted segment, and the average speed in meters per second.
     */
    float v_segmentDistance = 0, v_fullDistance = 0, v_prevFullDistance = 0, v_avg_speed = 0;
    int v_targetDistance = 0, v_run_state = 0;
    /**
     * v_sSecond, v_lasTime and v_real_time are in hundredths of a second since the go signal;
     * v_dSecond, v_second and v_minute are the parts of v_real_time shown after a finish.
     */
    long v_sSecond = 0, v_lasTime = 0, v_dSecond = 0, v_second = 0, v_minute = 0, v_real_time = 0;
    /**
     * Satellite counts from the last GPS status event; v_prev_sat_in_use lets gpsLis refresh the
     * open dialog only when the used count changes.
     */
    int v_sat_in_view = 0, v_sat_in_use = 0, v_prev_sat_in_use = 0;
    boolean v_dlg_is_open = false;
    /**
     * Alarm clip index from settings: 1 to 3 select a clip; mediaSet creates no player for any
     * other value.
     */
    int v_idx_sound = 1;
    MediaPlayer mediaPlayer;
    DB db;
    int v_type_back = 0;
    private static final String INPUT_DIS  = "input_dis";
    private static final String INPUT_VALUE = "input_value";
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to reload sound
     * settings or the target distance.
     */
    private static final int FROM_SOUND_SET = 1;
    private static final int FROM_DIS = 3;
    boolean v_is_vibro = true;
    boolean v_is_first = true;
    boolean v_timer_is_run = false;
    boolean v_start = false;
    Thread thread;
    Handler handler;
    /**
     * Tenths of the current second, counted by the 100 ms loop in runTimer and reset to 0 on every
     * chronometer tick.
     */
    int v_d_sec = 0;
    long v_time_millis = 0;
    /**
     * Countdown value for preRun, going 3, 2, 1, 0 at one-second steps.
     */
    int v_time_left = 0;
    int MY_PERMISSIONS_FINE_LOCATION;
    int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that the handler is in place for errors thrown during the
        // rest of setup.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);
        db = new DB(this);
        sPref = getSharedPreferences(INPUT_VALUE, MODE_PRIVATE);
        sPrefSound = getSharedPreferences("set", MODE_PRIVATE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        // The format has no %s, so the chronometer shows this literal text; the tick listener
        // rewrites it each second, and the trailing colon leads into tv_time_lap, which shows the
        // fraction.
        chronometer.setFormat("00:00:");
        chronometer.setBase(SystemClock.elapsedRealtime());

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds since the base; for example 125000 gives 125000/60000%60 =
                // 2 and 125000/1000%60 = 5, shown as "02:05:".
                v_time_millis = (SystemClock.elapsedRealtime() - chronometer.getBase());
                chronometer.setFormat(String.format(Locale.ENGLISH, "%02d:%02d:", v_time_millis / 60000 % 60, v_time_millis / 1000 % 60));
                // Resetting on every whole second keeps tv_time_lap counting 00 to 90 within the
                // current second.
                v_d_sec = 0;
            }
        });
        tv_distance = (TextView)findViewById(R.id.tv_distance);
        tv_time_lap = (TextView)findViewById(R.id.tv_time_lap);
        tv_avg_speed = (TextView)findViewById(R.id.tv_avg_speed);
        tv_back_count = (TextView)findViewById(R.id.tv_back_count);
        tv_back_count.setVisibility(View.GONE);
        ll_input = (LinearLayout)findViewById(R.id.ll_input);
        btn_start_stop = (RippleView)findViewById(R.id.btn_start_stop);
        btn_save = (RippleView)findViewById(R.id.btn_save);
        btn_journal = (RippleView)findViewById(R.id.btn_journal);
        btn_exit = (Button)findViewById(R.id.btn_exit);
        btn_gps = (Button)findViewById(R.id.btn_gps);
        btn_sat = (Button)findViewById(R.id.btn_sat);
        btn_alarm_sound = (Button)findViewById(R.id.btn_alarm_sound);
        btn_start_stop.setOnClickListener(start_stop);
        btn_save.setOnClickListener(save_result);
        btn_journal.setOnClickListener(onClickListenerRun);
        btn_exit.setOnClickListener(onClickListenerRun);
        btn_alarm_sound.setOnClickListener(onClickListenerRun);
        btn_sat.setOnClickListener(onClickListenerRun);
        btn_gps.setOnClickListener(onClickListenerRun);
        btn_exit.setOnTouchListener(onTouchListener_background);
        btn_alarm_sound.setOnTouchListener(onTouchListener_background);
        btn_sat.setOnTouchListener(onTouchListener_background);
        btn_gps.setOnTouchListener(onTouchListener_background);
        et_distance = (TextView)findViewById(R.id.et_distance);
        et_distance.addTextChangedListener(new DisWatcher(et_distance));
        tv_distance.addTextChangedListener(new DisWatcher(tv_distance));
        et_distance.setOnClickListener(onClickListenerRun);
        // Restore the saved target distance and alarm settings; onActivityResult calls both again
        // when the matching screens return RESULT_OK.
        loadDis();
        mediaSet();
        String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        try{
            // Setup finishes asynchronously; only a successful setup queries the inventory, and a
            // failure leaves v_isPremium false, so the journal button starts the purchase flow
            // instead.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        return;
                    } else {
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        }catch(Exception e){
                            showMessage(getString(R.string.error_billing));
                        }
                    }
                }
            });
        }catch (Exception e){
            showMessage(e.getMessage());
        }
        // Runs last because setLocationManager changes btn_gps, which must already be looked up.
        chkPerm();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_FINE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocationManager();
            }
        }
    }
    public void setLocationManager(){
        // With permission missing this only asks for it; onRequestPermissionsResult calls back
        // here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_FINE_LOCATION);
        }else {
            locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // GPS fixes at most every 1000 ms and only after 5 m of movement; each one reaches
            // updateDistanceSpeed only while v_start is true.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener);
            // Satellite events drive v_isProviderAvailable and the satellite icon; the listener is
            // removed when a run starts and added again in stop.
            locationManager.addGpsStatusListener(gpsLis);
            // Sets the flag and icon for the current state; later on/off changes arrive through
            // locationListener.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                v_isGpsEnable = true;
                btn_gps.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_gps_green));
            }else{
                v_isGpsEnable = false;
                btn_gps.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_gps_red));
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so coming back from the location settings screen registers the
        // listeners again and updates the GPS icon. Permissions are asked for in onCreate, not
        // here, since closing the permission dialog also resumes the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setLocationManager();
        }
    }

    /**
     * Location and storage permissions are asked for in two separate requests; with location
     * already granted the listeners are registered right away.
     */
    private void chkPerm(){
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_FINE_LOCATION);
            }else {
                setLocationManager();
            }
        }catch(Exception e){
            showMessage(e.getMessage());
        }
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        }catch(Exception e){
            showMessage(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings are reloaded only when the called screen returns RESULT_OK.
        if(resultCode == RESULT_OK) {
            switch (requestCode){
                case FROM_SOUND_SET:
                    mediaSet();
                    break;
                case FROM_DIS:
                    loadDis();
                    break;
                default:
                    break;
            }
        }
        try{
            // The purchase flow uses request code 10001 and is handled by the helper; any result
            // it does not consume goes to the superclass. The empty catch ignores any failure
            // here, including a null mHelper after exit.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both location listeners so no callbacks reach the destroyed activity.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        if (locationManager != null) locationManager.removeGpsStatusListener(gpsLis);
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    private void preRun(){
        ll_input.setVisibility(View.GONE);
        tv_back_count.setVisibility(View.VISIBLE);
        // State 2 makes the start/stop button ignore taps until start() sets state 1.
        v_time_left = 3;
        v_run_state = 2;
        handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next step is scheduled before the current value is handled, so the
                        // counts 3, 2, 1 and go come one second apart; case 0 removes the pending
                        // post.
                        handler.postDelayed(this, 1000);
                        // Each step releases the previous clip before creating the next, so only
                        // one MediaPlayer is held at a time.
                        if (mediaPlayer != null) mediaPlayer.release();
                        switch (v_time_left){
                            case 3:
                                tv_back_count.setText("3");
                                mediaPlayer = MediaPlayer.create(RunActivity.this, R.raw.three);
                                mediaPlayer.start();
                                v_time_left = v_time_left - 1;
                                break;
                            case 2:
                                tv_back_count.setText("2");
                                mediaPlayer = MediaPlayer.create(RunActivity.this, R.raw.two);
                                mediaPlayer.start();
                                v_time_left = v_time_left - 1;
                                break;
                            case 1:
                                tv_back_count.setText("1");
                                mediaPlayer = MediaPlayer.create(RunActivity.this, R.raw.one);
                                mediaPlayer.start();
                                // The chronometer starts on the count of 1, one second before
                                // start() runs on go; updateDistanceSpeed subtracts that 1000 ms
                                // from the elapsed time.
                                chronometer.setBase(SystemClock.elapsedRealtime());
                                chronometer.start();
                                tv_time_lap.setText("00");
                                v_time_left = v_time_left - 1;
                                break;
                            case 0:
                                tv_back_count.setText("");
                                mediaPlayer = MediaPlayer.create(RunActivity.this, R.raw.go);
                                mediaPlayer.start();
                                if (v_is_vibro) {
                                    vibrator.vibrate(1000);
                                }
                                // Must come before start(), because runTimer replaces the handler
                                // field and the pending countdown post could then no longer be
                                // removed through it.
                                handler.removeCallbacksAndMessages(null);
                                tv_back_count.setVisibility(View.GONE);
                                ll_input.setVisibility(View.VISIBLE);
                                start();
                                break;
                        }
                    }
                });
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (result.isFailure()) {
                v_isPremium = false;
                return;
            } else {
                // Premium is true only when the inventory holds a purchase of SKU_PREMIUM; a
                // failed query sets it false above.
                v_isPremium = inv.hasPurchase(SKU_PREMIUM);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info){
            if (result.isFailure()) {
                v_isPremium = false;
                return;
            }else if (info.getSku().equals(SKU_PREMIUM)) {
                v_isPremium = true;
            }
        }
    };

    private void loadDis(){
        // The default "0000" parses to 0 and clears the field, and text that does not parse also
        // ends up as 0.
        String str_dis = sPref.getString(INPUT_DIS, "0000");
        int i_dis = 0;
        try{i_dis = Integer.parseInt(str_dis);}catch(Exception e){}
        if (i_dis > 0){
            et_distance.setText(String.valueOf(i_dis));
        }else {
            et_distance.setText("");
        }
    }

    View.OnClickListener start_stop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v_run_state is 0 when idle, 2 during the countdown, where a tap does nothing, and 1
            // while running.
            switch(v_run_state){
                case 0:
                    if (checkParam()) {
                        // Satellite status updates are paused for the run; stop adds the listener
                        // back.
                        locationManager.removeGpsStatusListener(gpsLis);
                        preRun();
                    }
                    break;
                case 1:
                    stop();
                    // Also reset here because stop changes state only when location permission is
                    // granted.
                    v_run_state = 0;
                    break;
            }
        }
    };

    public void start(){
        // Clears the totals and displays from any earlier run; v_targetDistance is parsed again
        // just below.
        resetValues();
        try {
            // Spaces are stripped before parsing; if parsing fails the previous target is kept,
            // though checkParam has already required a number of at least 100.
            v_targetDistance = Integer.parseInt(et_distance.getText().toString().replace(" ", ""));
        }catch(Exception e){}
        btn_start_stop.setText(getString(R.string.stop));
        v_run_state = 1;
        v_start = true;
        // Called once right away so the current last known fix becomes location_start for the new
        // run.
        updateDistanceSpeed();
        runTimer();
    }

    public void stop(){
        // Without location permission nothing below runs and the run keeps going.
        if (ActivityCompat.checkSelfPermission(RunActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            v_start = false;
            chronometer.stop();
            // The handler here is the one made by runTimer, so removing its callbacks freezes
            // tv_time_lap at its last value.
            handler.removeCallbacksAndMessages(null);
            locationManager.addGpsStatusListener(gpsLis);
            btn_start_stop.setText(getString(R.string.start));
            v_run_state = 0;
        }
    }
    //Таймер для миллисек.
    public void runTimer(){
        // The Handler is bound to the calling UI thread, so the runnable posted from the worker
        // thread runs on the UI thread; the thread posts only once and the runnable then
        // reschedules itself every 100 ms.
        handler = new Handler();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows tenths as two digits, e.g. v_d_sec 4 becomes "40", until the next
                        // chronometer tick resets v_d_sec to 0.
                        tv_time_lap.setText(String.format(Locale.ENGLISH,"%02d", v_d_sec * 10));
                        v_d_sec++;
                        handler.postDelayed(this, 100);
                    }
                });

            }
        });
        thread.start();
    }

    View.OnClickListener save_result = new View.OnClickListener() {
        public void onClick(View v){
            if (v_fullDistance > 0){
                long date = System.currentTimeMillis();
                // Time in hundredths: the corrected finish time if the target was reached,
                // otherwise the time of the last counted segment; the distance is cut to whole
                // meters.
                long time = v_real_time > 0 ? v_real_time : v_sSecond;
                db.open();
                db.addRec(date,(int)v_fullDistance,time,v_avg_speed);
                db.close();
                Toast.makeText(RunActivity.this, getString(R.string.save_sec), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(RunActivity.this, getString(R.string.no_res_to_save), Toast.LENGTH_LONG).show();
            }
        }
    };

    public void resetValues(){
        v_is_first = true;
        v_timer_is_run = true;
        v_fullDistance = 0;
        v_segmentDistance = 0;
        v_avg_speed = 0;
        v_sSecond = 0;
        v_d_sec = 0;
        v_real_time = 0;
        tv_distance.setText("0");
        tv_time_lap.setText("00");
        chronometer.setFormat("00:00:");
        tv_avg_speed.setText("0.0");
    }

    // Проверка условий запуска тренировки (и проверка данных полей редактирования).
    public boolean checkParam(){
        boolean b = false;
        // Checks run in order and the first failing one shows its message or dialog; true is
        // returned only when all pass.
        if (ContextCompat.checkSelfPermission(RunActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(RunActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_FINE_LOCATION);
        }else if(!v_isGpsEnable){
            showDialog_sat();
        }else if (!v_isProviderAvailable){
            showMessage(getString(R.string.sat_no_redy));
        }else if (et_distance.getText().length() == 0){
            showMessage(getString(R.string.pls_e_dis));
        }else if (Integer.parseInt(et_distance.getText().toString().replace(" ", "")) < 100){
            showMessage(getString(R.string.min_dis_is));
        }else{
            b = true;
        }
        return b;
    }

    public void showMessage(String msg){
        // Not cancelable, so only the OK button closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showDialog_sat(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(getString(R.string.to_settings))
                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Coming back from the settings screen resumes the activity, and
                        // onPostResume then reads the GPS state again.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void onSignal(){
         // The player is rebuilt first because the countdown in preRun replaced mediaPlayer with
         // its own clips and released the alarm.
         mediaSet();
         if (v_is_vibro){
                vibrator.vibrate(1000);
         }
         // Index 0 means no sound; mediaSet creates no player for it.
         if (v_idx_sound != 0){
                mediaPlayer.start();
         }
    }

    private void mediaSet(){
        // Reads the vibration switch, default on, and the clip index, default 1, saved by the
        // sound settings screen.
        v_is_vibro = sPrefSound.getBoolean("vibro",true);
        v_idx_sound = sPrefSound.getInt("alarm",1);
        // The old player is released before a new one is created, so only one is held.
        if (mediaPlayer != null) mediaPlayer.release();
        switch (v_idx_sound){
            case 1:
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
                break;
            case 2:
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm2);
                break;
            case 3:
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm3);
                break;
            default:
                break;
        }
    }

    View.OnClickListener onClickListenerRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on these controls are ignored while a run is active.
            if (!v_start){
                switch(v.getId()) {
                    case R.id.et_distance:
                        v_type_back = 1;
                        startActivityForResult(new Intent(RunActivity.this,InputDataActivity.class)
                                .putExtra("type", 0), FROM_DIS);
                        break;
                    case R.id.btn_journal:
                        if (v_isPremium) {
                            startActivity(new Intent(RunActivity.this, History.class));
                        }else{
                            try {
                                // The result comes back through onActivityResult to
                                // mHelper.handleActivityResult, and mPurchaseFinishedListener then
                                // sets v_isPremium.
                                mHelper.launchPurchaseFlow(RunActivity.this, SKU_PREMIUM, 10001,
                                        mPurchaseFinishedListener, "egorychhh");
                            }catch(Exception e){
                                showMessage(getString(R.string.error_billing));
                            }
                        }
                        break;
                    case R.id.btn_alarm_sound:
                        startActivityForResult(new Intent(RunActivity.this,SettingsActivity.class)
                                ,FROM_SOUND_SET);
                        break;
                    case R.id.btn_sat:
                        // The dialog is built once by onCreateDialog; onPrepareDialog fills in the
                        // current satellite counts each time it is shown.
                        showDialog(0);
                        break;
                    case R.id.btn_gps:
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    case R.id.btn_exit:
                        // With mHelper set to null, onDestroy skips a second dispose.
                        if (locationManager != null) locationManager.removeUpdates(locationListener);
                        if (mHelper != null) mHelper.dispose();
                        mHelper = null;
                        finish();
                        break;
                }
            }
        }
    };

    View.OnTouchListener onTouchListener_background = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The original background is kept in the shared drawable field and put back on
                // ACTION_UP.
                drawable = v.getBackground();
                v.setBackgroundDrawable(getResources().getDrawable(R.color.Gray700));
            }
            if (event.getAction() == MotionEvent.ACTION_UP){
                v.setBackgroundDrawable(drawable);
                drawable = null;
            }
            // Returning false lets the click listener still receive the tap.
            return false;}
    };

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (v_start){
                updateDistanceSpeed();
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only a status other than AVAILABLE clears the flag; setting it true is left to
            // gpsLis and its satellite count.
            if (status != LocationProvider.AVAILABLE){
                v_isProviderAvailable = false;
                btn_sat.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_sat_red));
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
            v_isGpsEnable = true;
            btn_gps.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_gps_green));
        }
        @Override
        public void onProviderDisabled(String provider) {
            v_isGpsEnable = false;
            btn_gps.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_gps_red));
        }
    };

    GpsStatus.Listener gpsLis = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
            {
                // Counts start from zero on each satellite status event.
                v_sat_in_view = 0;
                v_sat_in_use = 0;
                // Without permission the counts stay at zero and the flag and icon keep their last
                // state.
                if (ActivityCompat.checkSelfPermission(RunActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    GpsStatus status = locationManager.getGpsStatus(null);
                    Iterable<GpsSatellite> sats = status.getSatellites();
                    for (GpsSatellite sat : sats) {
                        if(sat.usedInFix() == true){
                            v_sat_in_use++;
                        }
                        v_sat_in_view++;
                    }
                    // The two tests cover every count: 5 or more used satellites mark the provider
                    // ready and turn the icon green, 4 or fewer mark it not ready and turn it red.
                    if (v_sat_in_use > 4){
                        v_isProviderAvailable = true;
                        btn_sat.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_sat_green));
                    }
                    if (v_sat_in_use < 5){
                        v_isProviderAvailable = false;
                        btn_sat.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_sat_red));
                    }
                    // Reopening the shown dialog makes onPrepareDialog write the new counts into
                    // it.
                    if(v_prev_sat_in_use != v_sat_in_use && v_dlg_is_open){
                        showDialog(0);
                    }
                    v_prev_sat_in_use = v_sat_in_use;

                }
            }
        }
    };

    public void updateDistanceSpeed() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The start point is taken again on each call until a fix exists, so a run started
            // before the first fix counts from the first one.
            if(v_is_first){
                location_start = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                v_is_first = location_start == null;
            }
            location_end = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // getLastKnownLocation may return null before the first GPS fix. Until there is one,
            // nothing is counted and the next update takes the start location again.
            if (location_start == null || location_end == null) return;
            // Straight-line distance in meters from the held start point to the newest fix.
            v_segmentDistance = location_start.distanceTo(location_end);
            // Shorter moves are not counted, but location_start is kept, so small steps add up
            // until they span 10 m.
            if (v_segmentDistance >= 10) {
                // Hundredths since go: an elapsed 61000 ms becomes (61000 - 1000) / 10 = 6000.
                v_sSecond = ((SystemClock.elapsedRealtime() - chronometer.getBase()-1000)/10);
                location_start = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                v_fullDistance = v_fullDistance + v_segmentDistance;
                tv_distance.setText(String.valueOf((int) v_fullDistance));
                // Meters per hundredth times 100 gives meters per second; for example 300 m over
                // 6000 hundredths gives 0.05 * 100 = 5.0.
                v_avg_speed = v_fullDistance / v_sSecond;
                v_avg_speed=v_avg_speed*100;
                tv_avg_speed.setText(String.format(Locale.ENGLISH,"%.1f", v_avg_speed));
                if (v_fullDistance >= v_targetDistance) {
                    stop();
                    // corrector reads v_lasTime and v_prevFullDistance before they are updated
                    // below, so it sees the previous counted segment.
                    corrector();
                    onSignal();
                }
                v_lasTime = v_sSecond;
                v_prevFullDistance = v_fullDistance;
            }
        }
    }
    /**
     * Estimates when the exact target was passed by taking the overshoot back off the last segment
     * at that segment's pace, then shows that time, the target distance and the matching speed.
     */
    private void corrector(){
        float disDifference = v_fullDistance - v_prevFullDistance;
        long timeDifference = v_sSecond - v_lasTime;
        float inaccuracy = v_fullDistance - v_targetDistance;
        if (disDifference > 0 && timeDifference > 0 && inaccuracy > 0){
            // Integer math: with the previous total 990 m at 29500, the new total 1012 m at 30000
            // and a target of 1000, 500/22 = 22 and 22 * 12 = 264, giving 29736 hundredths.
            v_real_time = v_sSecond - timeDifference/(int)disDifference * (int)inaccuracy;
        }else{
            v_real_time = v_sSecond;
        }
        // The shown and saved distance becomes exactly the target.
        v_fullDistance = v_targetDistance;
        v_avg_speed = v_fullDistance / v_real_time;
        v_avg_speed=v_avg_speed*100;
        // 29736 splits into 36 hundredths, (29736 % 6000) / 100 = 57 seconds and 29736 / 6000 = 4
        // minutes, shown as "04:57:" and "36".
        v_dSecond = (v_real_time%100);
        v_second = (v_real_time%6000)/100;
        v_minute = v_real_time/6000;
        // The chronometer was stopped in stop(), so no tick overwrites this text.
        chronometer.setText(String.format(Locale.ENGLISH, "%02d:%02d:", v_minute, v_second));
        tv_time_lap.setText(String.format(Locale.ENGLISH,"%02d", v_dSecond));
        tv_distance.setText(String.valueOf((int) v_fullDistance));
        tv_avg_speed.setText(String.format(Locale.ENGLISH,"%.1f", v_avg_speed));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id builds the same satellite info dialog, and the OK button clears
        // v_dlg_is_open.
        final AlertDialog.Builder adb = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        adb.setTitle(getString(R.string.sat_info))
                .setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        v_dlg_is_open = false;
                        dialog.cancel();
                    }
                });
        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.sat_cnt_dlg, null);
        adb.setView(view);
        return adb.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 0) {
            // The open flag lets gpsLis refresh this dialog when the used count changes.
            v_dlg_is_open = true;
            try {
                TextView tv_dlg_all = (TextView)dialog.getWindow().findViewById(R.id.tv_dlg_all);
                TextView tv_dlg_use = (TextView)dialog.getWindow().findViewById(R.id.tv_dlg_use);
                // Any failure while filling the counts is ignored by the empty catch and the
                // dialog still shows.
                tv_dlg_all.setText("-" + v_sat_in_view);
                tv_dlg_use.setText("-" + v_sat_in_use);
            }catch (Exception e){
            }
        }
    }
}
