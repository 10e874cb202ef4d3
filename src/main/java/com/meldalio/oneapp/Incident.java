/*
 * Holds one incident: its kind, a text payload, the reporter's flag bits taken at construction,
 * and a time set later by other code. toJson writes these under the keys type, data, flags and
 * time. Type maps each kind to the int stored under "type", and of maps an int back to its kind.
 */
package com.meldalio.oneapp;

import org.json.JSONException;
import org.json.JSONObject;

public class Incident {
    public static final long FLAG_APP_UPDATED = 1L;

    public enum Type {
        CRASH(0, true),
        NATIVE_CRASH(1, false);

        private final int value;
        private final boolean wait;

        Type(int value, boolean wait) {
            this.value = value;
            this.wait = wait;
        }

        public int getValue() {
            return value;
        }

        public boolean isWait() {
            return wait;
        }

        /**
         * This is a linear scan over the constants; an int with no constant, such as 2, gives
         * null.
         */
        public static Type of(int value) {
            for (Type type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    public final Type type;
    public final String data;
    public final long flags;
    /**
     * Not final, so it can be set after construction; toJson writes 0 if nothing set it.
     */
    public long time;

    public Incident(Type type, String data) {
        this.type = type;
        this.data = data;
        // The long value is copied here, so later changes to aliceFlags leave this incident
        // unchanged.
        this.flags = IncidentReporter.aliceFlags;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.getValue());
            json.put("data", data);
            json.put("flags", flags);
            json.put("time", time);
        } catch (JSONException e) {
            Logger.error(e);
        }
        return json;
    }
}
