// The app's start. decryptString is a stand-in for the string protection's runtime, which this
// source doesn't hold: it decodes nothing and returns "0" for every hidden string.
package com.meldalio.oneapp;

import android.app.Application;

public class ProtectedTelekomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The reporter is set up before the handler is installed, so a crash report never runs
        // ahead of initInstance.
        IncidentReporter.initInstance(this);
        // The handler already in place is kept and called after the report, so earlier crash
        // handling still happens; with none, the report is all that runs.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            IncidentReporter.sendCrashIncident(e);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static String decryptString(String s) {
        return "0";
    }
}
