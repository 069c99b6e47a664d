package com.cyrotix.odaru.runalarm;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception's stack trace under "myLog" and, when asked to, hands it on to the
 * handler that was the default before this one was made.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;
    private final boolean handOn;

    public ExceptionHandler(Context context, boolean handOn) {
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        this.handOn = handOn;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("myLog", Log.getStackTraceString(throwable));
        if (handOn && previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
