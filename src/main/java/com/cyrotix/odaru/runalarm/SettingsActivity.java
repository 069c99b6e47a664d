/*
 * Lets the user choose whether the alarm vibrates and which of three alarm sounds it plays, and
 * set the music stream volume. onCreate loads the stored vibration flag and sound index from the
 * "set" preferences into a checkbox and a radio group. Tapping a sound's radio button plays a
 * preview. The seek bar changes the system volume at once. Apply writes both preferences and
 * finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED without writing, but any volume
 * change has already taken effect. Checking the vibration box asks for the VIBRATE permission, and
 * a refusal unchecks it again.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class SettingsActivity extends AppCompatActivity {

    SharedPreferences sPref;
    CheckBox cb_vibrator;
    RadioButton rb_chk, rb_a_1, rb_a_2, rb_a_3;
    RadioGroup rg_alarm;
    SeekBar sb_volume;
    RippleView btn_set_apply, btn_set_cancel;
    AudioManager audioManager;
    MediaPlayer mediaPlayer;
    /**
     * Never assigned, so it keeps the int default of 0. chkPerm uses it as the request code and
     * onRequestPermissionsResult matches against it.
     */
    int MY_PERMISSIONS_VIBRATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Holds the keys "vibro" and "alarm". loadSettings reads them and the apply button writes
        // them.
        sPref = getSharedPreferences("set", MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        cb_vibrator = (CheckBox) findViewById(R.id.cb_vibrator);
        rg_alarm = (RadioGroup) findViewById(R.id.rg_alarm);

        sb_volume = (SeekBar) findViewById(R.id.sb_volume);

        btn_set_apply = (RippleView) findViewById(R.id.btn_set_apply);
        btn_set_cancel = (RippleView) findViewById(R.id.btn_set_cancel);
        rb_a_1 = (RadioButton) findViewById(R.id.rb_a_1);
        rb_a_2 = (RadioButton) findViewById(R.id.rb_a_2);
        rb_a_3 = (RadioButton) findViewById(R.id.rb_a_3);
        btn_set_apply.setOnClickListener(onClickListener);
        btn_set_cancel.setOnClickListener(onClickListener);
        rb_a_1.setOnClickListener(onClickListener);
        rb_a_2.setOnClickListener(onClickListener);
        rb_a_3.setOnClickListener(onClickListener);
        cb_vibrator.setOnClickListener(onClickListener);
        // Must run after the views are looked up, because it writes into cb_vibrator and rg_alarm.
        loadSettings();
        // The maximum is set before the progress so the bar's range matches the stream's volume
        // steps. The listener is attached last, so placing the initial position does not call
        // setStreamVolume.
        sb_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sb_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sb_volume.setOnSeekBarChangeListener(seekBarChangeListener);
    }

    private void loadSettings() {
        boolean vibro = sPref.getBoolean("vibro", true);
        // The stored value is a child position inside rg_alarm, not a sound number. With nothing
        // stored it is 1, the group's second child. Apply saves it with indexOfChild, so loading
        // and saving use the same positions.
        int alarm = sPref.getInt("alarm", 1);
        if (vibro) {
            cb_vibrator.setChecked(true);
        } else {
            cb_vibrator.setChecked(false);
        }
        ((RadioButton) rg_alarm.getChildAt(alarm)).setChecked(true);

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cb_vibrator:
                    // Only checking the box asks for permission. Unchecking changes nothing until
                    // apply.
                    if (cb_vibrator.isChecked()) {
                        chkPerm();
                    }
                    break;
                case R.id.rb_a_1:
                    // Each preview releases the previous player before replacing it, so only one
                    // sample plays at a time and no player is left behind.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(SettingsActivity.this, R.raw.alarm);
                    mediaPlayer.start();
                    break;
                case R.id.rb_a_2:
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(SettingsActivity.this, R.raw.alarm2);
                    mediaPlayer.start();
                    break;
                case R.id.rb_a_3:
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = MediaPlayer.create(SettingsActivity.this, R.raw.alarm3);
                    mediaPlayer.start();
                    break;
                case R.id.btn_set_apply:
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putBoolean("vibro", cb_vibrator.isChecked());
                    // Converts the checked button's view id into its child position. This is the
                    // same position loadSettings passes to getChildAt.
                    rb_chk = (RadioButton) rg_alarm.findViewById(rg_alarm.getCheckedRadioButtonId());
                    int idx = rg_alarm.indexOfChild(rb_chk);
                    ed.putInt("alarm", idx);
                    // apply() writes in the background, so finish can follow right away.
                    ed.apply();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.btn_set_cancel:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    };
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Progress maps straight to a volume index because the bar's max is the stream's max.
            // Flag 0 means no system volume panel or click sound is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here stops any preview that is still playing once the screen is gone.
        if (mediaPlayer != null) mediaPlayer.release();
    }

    private void chkPerm() {
        try {
            // If the permission is already granted, no request is made. Any exception is
            // swallowed, so the box stays checked.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.VIBRATE}, MY_PERMISSIONS_VIBRATE);
            }
        } catch (Exception err) {
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_VIBRATE) {
            // An empty grantResults array counts as a refusal, the same as an explicit denial, and
            // unchecks the box.
            if (!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                cb_vibrator.setChecked(false);
            }
        }

    }
}
