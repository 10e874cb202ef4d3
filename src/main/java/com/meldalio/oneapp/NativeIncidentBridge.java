/*
 * Declares the entry points of the native "incident" library, which is loaded when this class
 * first initialises; if loading fails, an UnsatisfiedLinkError is thrown.
 */
package com.meldalio.oneapp;

public class NativeIncidentBridge {
    static {
        System.loadLibrary("incident");
    }

    public static native void    initInstance(String path);
    public static native void    push(String incident);
    public static native void    sendAll();
    public static native void    checkNativeCrashes();
    public static native Incident fill(Incident incident);
}
