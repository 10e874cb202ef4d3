/*
 * Reports crashes and other incidents by turning them into JSON and handing them to the native
 * incident library, and tracks whether the installed package changed since the last report.
 * initInstance must run first: it sets filesDir, which the epoch load and save resolve against,
 * compares the package file's modification time with the stored one to set the app-updated bit,
 * then starts the native module and the periodic scheduler. sendIncident builds an Incident
 * through the shared factory and pushes it on a background task; if the app-updated bit is set
 * when it finishes, it clears the bit and stores the current epoch. send posts a string over HTTP
 * and reports whether the server answered 200.
 */
package com.meldalio.oneapp;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentReporter {
    /**
     * One factory instance serves every incident built by sendIncident.
     */
    private final static IncidentFactory factory = new IncidentFactory();
    public static File filesDir;
    /**
     * Bit set of incident flags; reset on each initInstance, and Incident.FLAG_APP_UPDATED is the
     * only bit this class sets or clears.
     */
    public static long aliceFlags = 0L;
    public static long appUpdateEpoch = 0L;

    /**
     * The package file's modification time serves as the marker for an install or update;
     * File.lastModified gives 0 if the file cannot be read.
     */
    public static long getAppUpdateEpoch(Context context) {
        String sourceDir = context.getApplicationInfo().sourceDir;
        File file = new File(sourceDir);
        long epoch = file.lastModified();                    // Epoch in millis
        Logger.info(String.format(ProtectedTelekomApplication.decryptString(""), epoch));
        return epoch;
    }

    public static void initInstance(Context context) {
        Logger.trace(String.format(ProtectedTelekomApplication.decryptString(""), context.getFilesDir().getAbsolutePath()));

        // Clearing first keeps a bit from an earlier init from surviving a repeated initInstance.
        aliceFlags = 0L;
        // Must be assigned before loadAppUpdateEpoch runs, since that method resolves its file
        // against filesDir.
        filesDir = new File(context.getFilesDir().getAbsolutePath());
        appUpdateEpoch = getAppUpdateEpoch(context);
        // With no stored epoch the load returns -1, which never equals a real modification time,
        // so a first run counts as updated.
        if (appUpdateEpoch != loadAppUpdateEpoch())
            aliceFlags |= Incident.FLAG_APP_UPDATED;

        // Init native incident module. Check for native crashes.
        NativeIncidentBridge.initInstance(context.getFilesDir().getAbsolutePath());
        Logger.trace(ProtectedTelekomApplication.decryptString(""));
        // Runs only after the native module has been initialised with the files directory on the
        // line above.
        NativeIncidentBridge.checkNativeCrashes();
        Logger.trace(ProtectedTelekomApplication.decryptString(""));

        // Start incident pool scheduler
        IncidentScheduler.getInstance().start();
        Logger.trace(ProtectedTelekomApplication.decryptString(""));
    }

    /**
     * Returns -1 when the file is missing, unreadable, empty or not a number; an empty file gives
     * a null line, and Long.parseLong(null) throws NumberFormatException, which is caught here.
     */
    public static long loadAppUpdateEpoch() {
        long epoch = -1L;
        File file = new File(filesDir, ProtectedTelekomApplication.decryptString(""));
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                epoch = Long.parseLong(reader.readLine());
            } catch (IOException | NumberFormatException e) {
                Logger.error(e);
            }
        }
        return epoch;
    }

    /**
     * Overwrites the stored value; a failed write is only logged, so the next init still sees the
     * old value and flags an update again.
     */
    public static void saveAppUpdateEpoch(long updateEpoch) {
        File file = new File(filesDir, ProtectedTelekomApplication.decryptString(""));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(updateEpoch + ProtectedTelekomApplication.decryptString(""));
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * Returns true only when the response code is 200; any other code, any exception, or a failed
     * stream close yields false, and the connection is disconnected in every case.
     */
    public static boolean send(final String data) {
        Logger.trace(String.format(ProtectedTelekomApplication.decryptString(""), data));
        HttpURLConnection connection = null;
        boolean result = false;
        try {
            URL url = new URL(ProtectedTelekomApplication.decryptString(""));
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(ProtectedTelekomApplication.decryptString(""));
            connection.setRequestProperty(ProtectedTelekomApplication.decryptString(""), ProtectedTelekomApplication.decryptString(""));
            // The connection is opened before its output stream is requested for the body.
            connection.connect();

            OutputStream outputStream = null;
            try  {
                outputStream = new DataOutputStream(connection.getOutputStream());
                Logger.trace(ProtectedTelekomApplication.decryptString(""));
                outputStream.write(data.getBytes(ProtectedTelekomApplication.decryptString("")));
                outputStream.flush();
                Logger.trace(ProtectedTelekomApplication.decryptString("") + connection.getResponseCode() + ProtectedTelekomApplication.decryptString("") + connection.getResponseMessage());

                // getResponseCode is called after the body is flushed, so the status reflects the
                // request that was just sent.
                result = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Throwable e) {
                Logger.error(ProtectedTelekomApplication.decryptString(""), e);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A failed close counts as a failed send
                        result = false;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(ProtectedTelekomApplication.decryptString(""), e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public static void sendCrashIncident(Throwable throwable) {
        sendIncident(Incident.Type.CRASH.getValue(), throwable);
    }

    /**
     * type selects an Incident.Type twice: through of, which decides whether to wait, and as an
     * index into values(), which goes to the factory; failures inside the try, such as a bad index
     * or a null excObj, are only logged.
     */
    public static void sendIncident(int type, Object excObj) {
        final Incident.Type incidentType = Incident.Type.of(type);
        Logger.trace(String.format(ProtectedTelekomApplication.decryptString(""), excObj));
        try {
            Incident incident;
            Incident.Type t = Incident.Type.values()[type];
            // Throwables are serialised with their stack frames; any other object is sent as its
            // toString text.
            if (excObj instanceof Throwable) {
                incident = factory.generate(t, throwableToJson((Throwable) excObj));
            } else {
                incident = factory.generate(t, excObj.toString());
            }
            // The factory may return null; then nothing is pushed, but the app-updated handling
            // below still runs.
            if (incident != null) {
                Logger.trace(String.format(ProtectedTelekomApplication.decryptString(""), incident.toJson().toString()));
                AliceIncidentSenderTask task = new AliceIncidentSenderTask();
                task.execute(incident);
                // task.get() blocks the calling thread until the background push has returned.
                if (incidentType.isWait()) task.get();
            } else {
                Logger.trace(ProtectedTelekomApplication.decryptString(""));
            }
            // Clearing the bit and saving the current epoch means the next start compares against
            // this install and no longer reports an update.
            if ((aliceFlags & Incident.FLAG_APP_UPDATED) != 0) {
                aliceFlags &= ~Incident.FLAG_APP_UPDATED;
                saveAppUpdateEpoch(appUpdateEpoch);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Appends each frame's text in stack order; an empty trace leaves the array empty.
     */
    private static void stackTraceToJson(JSONArray traceJson, StackTraceElement[] trace) {
        if (trace.length > 0) {
            for (StackTraceElement element : trace) {
                traceJson.put(element.toString());
            }
        }
    }

    /**
     * Builds a top-level object holding one data object, which holds a fixed field and an array
     * with a single trace record; that record lists the throwable's frames and, if it has a direct
     * cause, the cause's frames, while deeper causes are not included.
     */
    private static String throwableToJson(Throwable e) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            json.put(ProtectedTelekomApplication.decryptString(""), data);
            data.put(ProtectedTelekomApplication.decryptString(""), ProtectedTelekomApplication.decryptString(""));
            JSONArray detailedTrace = new JSONArray();
            data.put(ProtectedTelekomApplication.decryptString(""), detailedTrace);
            JSONObject traceRecord = new JSONObject();
            detailedTrace.put(traceRecord);
            JSONArray traceJson = new JSONArray();
            traceRecord.put(ProtectedTelekomApplication.decryptString(""), traceJson);
            stackTraceToJson(traceJson, e.getStackTrace());
            Throwable t  = e.getCause();
            if (t != null) {
                JSONArray crashTraceJson = new JSONArray();
                traceRecord.put(ProtectedTelekomApplication.decryptString(""), crashTraceJson);
                stackTraceToJson(crashTraceJson, t.getStackTrace());
            }
        } catch (JSONException je) {
            // Logs the original throwable, then rethrows the JSON error so sendIncident's catch
            // handles it and no incident is built.
            Logger.error(e);
            throw je;
        }
        return json.toString();
    }

    /**
     * Moves the native push off the calling thread; only the first incident passed to execute is
     * pushed.
     */
    private static class AliceIncidentSenderTask extends AsyncTask<Incident, Void, Void> {
        @Override
        protected Void doInBackground(Incident... incidents) {
            NativeIncidentBridge.push(incidents[0].toJson().toString());
            return null;
        }
    }
}
