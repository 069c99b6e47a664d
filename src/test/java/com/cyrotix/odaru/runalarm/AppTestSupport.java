/*
 * Static helpers for the Robolectric tests, acting on the main looper, the application's shared
 * preferences and its database. tap and idle advance the looper's fake clock, so time-driven UI
 * such as ripples and countdowns runs only when a test idles.
 */
package com.cyrotix.odaru.runalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: sounds the MediaPlayer shadow knows, taps, the looper, prefs. */
class AppTestSupport {

    static void registerSounds() {
        // Every data source is answered with a 500 ms duration and no preparation delay, so any
        // raw sound the app sets can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** A finger down and up on the view: RippleView calls its listener once its ripple ends. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // 200 ms of looper time lets the ripple finish, so a caller can check the click's effect
        // as soon as tap returns.
        idle(200);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Runs in the journal, whatever the filter. */
    static int storedRuns() {
        // Clearing input_value drops every stored filter, so it also wipes any filter the calling
        // test set up.
        prefs("input_value").edit().clear().commit();
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.open();
        int count = db.getAllData().getCount();
        db.close();
        return count;
    }
}
