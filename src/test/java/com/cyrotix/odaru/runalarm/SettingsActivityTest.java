/*
 * Robolectric tests of the settings screen: opening it from the run screen, previewing alarm
 * sounds, setting volume and vibration, and checking whether apply or cancel write the "set"
 * preferences and which result code is returned. Each test starts from the preferences seeded in
 * setUp, so any saved change shows up as a difference from those values.
 */
package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.cyrotix.odaru.runalarm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        registerSounds();
        // Seeds vibration off and alarm 3, so the tests can check that rb_a_3 starts checked and
        // that cancel leaves 3 in place.
        prefs("set").edit().putBoolean("vibro", false).putInt("alarm", 3).commit();
    }

    @Test
    public void settingsOpenFromTheRunScreenAndApplyChangesItsAlarm() {
        // Grants both permissions before the run screen is built, so its setup runs with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        run.btn_alarm_sound.performClick();
        // Keeps the for-result request so that the same intent both builds the settings screen and
        // is later handed back through receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(run).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        assertFalse(settings.cb_vibrator.isChecked());
        assertTrue(settings.rb_a_3.isChecked());
        settings.rb_a_1.performClick();
        MediaPlayer first = settings.mediaPlayer;
        assertEquals(R.raw.alarm, shadowOf(first).getSourceResId());
        assertTrue(first.isPlaying());
        // Choosing another sound must take the first player to END before a new player starts
        // alarm2.
        settings.rb_a_2.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.alarm2, shadowOf(settings.mediaPlayer).getSourceResId());
        assertTrue(settings.mediaPlayer.isPlaying());
        // Progress 2 should set STREAM_MUSIC to volume 2 on the activity's own audio manager.
        settings.sb_volume.setProgress(2);
        assertEquals(2, settings.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Flips the seeded false to true, and no refusal is delivered here, so apply saves true.
        settings.cb_vibrator.performClick();
        tap(settings.btn_set_apply);
        assertTrue(prefs("set").getBoolean("vibro", false));
        assertEquals(2, prefs("set").getInt("alarm", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // Returning RESULT_OK should make the run screen pick up vibration and the alarm2 sound.
        shadowOf(run).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(run.v_is_vibro);
        assertEquals(R.raw.alarm2, shadowOf(run.mediaPlayer).getSourceResId());
    }

    @Test
    public void cancelSavesNothing() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.rb_a_1.performClick();
        settings.cb_vibrator.performClick();
        tap(settings.btn_set_cancel);
        // The default is true, so the assertion passes only when false is still stored.
        assertFalse(prefs("set").getBoolean("vibro", true));
        assertEquals(3, prefs("set").getInt("alarm", -1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void turningVibrationOnAsksForItAndARefusalClearsTheBox() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.cb_vibrator.performClick();
        assertTrue(settings.cb_vibrator.isChecked());
        assertArrayEquals(new String[]{Manifest.permission.VIBRATE},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        // -1 equals PackageManager.PERMISSION_DENIED. The refusal must uncheck the box that the
        // click checked above.
        settings.onRequestPermissionsResult(settings.MY_PERMISSIONS_VIBRATE,
                new String[]{Manifest.permission.VIBRATE}, new int[]{-1});
        assertFalse(settings.cb_vibrator.isChecked());
    }
}
