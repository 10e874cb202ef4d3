/*
 * Prints log lines to standard output, gated by REPORTING_TRACE: error and info print when it is
 * above 0, trace only when it is above 100, and stack traces go to standard error. The level is
 * parsed once when the class loads, so a non-numeric value fails class initialisation.
 */
package com.meldalio.oneapp;

class Logger {
    static int REPORTING_TRACE = Integer.parseInt(ProtectedTelekomApplication.decryptString(""));
    static void error(String msg) {
        if (REPORTING_TRACE > 0) System.out.println(ProtectedTelekomApplication.decryptString("") + msg);
    }
    static void error(String msg, Throwable t) {
        error(msg);
        if (REPORTING_TRACE > 0) t.printStackTrace();
    }
    static void error(Throwable t) {
        if (REPORTING_TRACE > 0) t.printStackTrace();
    }
    static void info(String msg) {
        if (REPORTING_TRACE > 0) System.out.println(ProtectedTelekomApplication.decryptString("") + msg);
    }
    static void trace(String msg) {
        if (REPORTING_TRACE > 100) System.out.println(ProtectedTelekomApplication.decryptString("") + msg);
    }
    static void trace(String msg, Throwable t) {
        trace(msg);
        if (REPORTING_TRACE > 100) t.printStackTrace();
    }
}
