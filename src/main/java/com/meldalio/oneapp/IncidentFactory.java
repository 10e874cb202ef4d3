/*
 * Builds an Incident and returns whatever NativeIncidentBridge.fill makes of it.
 */
package com.meldalio.oneapp;

public class IncidentFactory {
    public Incident generate(Incident.Type type, String data) {
        return NativeIncidentBridge.fill(new Incident(type, data));
    }
}
