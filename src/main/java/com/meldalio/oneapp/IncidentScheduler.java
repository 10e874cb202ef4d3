/*
 * Singleton that repeatedly triggers the native library's bulk send on a timer. start schedules a
 * repeating timer task that first fires after two seconds and then every second; each tick starts
 * a new QueueTimerTask only if there is none yet or the last one is no longer RUNNING, so slow
 * sends are not stacked. The timer is created in the private constructor, which runs when INSTANCE
 * is initialised.
 */
package com.meldalio.oneapp;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

public class IncidentScheduler {
    private final static IncidentScheduler INSTANCE = new IncidentScheduler();
    public static IncidentScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Both values are in milliseconds, as java.util.Timer expects.
     */
    private final long startDelay = 2000L;
    private final long period = 1000L;
    private QueueTimerTask timerTask = null;
    private Timer timer;

    /**
     * After Timer.cancel the same timer cannot take new tasks; a later start would throw
     * IllegalStateException.
     */
    public void cancel() {
        timer.cancel();
        timer.purge();
    }

    /**
     * Each call adds another repeating task to the same timer, and all of them share the timerTask
     * field.
     */
    public void start() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.info(String.format(ProtectedTelekomApplication.decryptString(""),
                        (timerTask == null) ? ProtectedTelekomApplication.decryptString("") : timerTask.getStatus().toString()));
                if (timerTask == null || timerTask.getStatus() != AsyncTask.Status.RUNNING) {
                    timerTask = new QueueTimerTask();
                    Logger.info(ProtectedTelekomApplication.decryptString(""));
                    timerTask.execute();
                }
            }
        }, startDelay, period);
    }

    private IncidentScheduler() {
        Logger.trace(ProtectedTelekomApplication.decryptString(""));
        timer = new Timer();
    }

    private static class QueueTimerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            NativeIncidentBridge.sendAll();
            return null;
        }
    }
}
