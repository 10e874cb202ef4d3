/*
 * Runs under Robolectric, which starts ProtectedTelekomApplication before each test. The tests
 * check the incident path end to end by reading the JSON files the reporter leaves in "incidents"
 * under the app's files dir. pool waits for queued work on AsyncTask's serial executor, then
 * parses every file. The cases cover reporter setup, an uncaught thread exception, a native crash
 * sent directly, a native_crash file found at start, and sendAll keeping an undelivered incident.
 */
package com.meldalio.oneapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncidentReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric starts the app before each test, Android once a process: drop the handler that the start set. */
    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Waits for the pending pushes, then reads every incident in the pool. */
    private List<JSONObject> pool() throws Exception {
        // The serial executor runs tasks one at a time in order, so once this empty task finishes,
        // every task queued before it has run.
        FutureTask<Void> pending = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(pending);
        pending.get();
        List<JSONObject> incidents = new ArrayList<>();
        for (File file : new File(app.getFilesDir(), "incidents").listFiles()) {
            incidents.add(new JSONObject(new String(Files.readAllBytes(file.toPath()))));
        }
        return incidents;
    }

    @Test
    public void startInitialisesTheReporter() {
        assertTrue(app instanceof ProtectedTelekomApplication);
        assertEquals(app.getFilesDir(), IncidentReporter.filesDir);
        assertTrue(new File(app.getFilesDir(), "incidents").isDirectory());
        assertEquals(Incident.FLAG_APP_UPDATED, IncidentReporter.aliceFlags & Incident.FLAG_APP_UPDATED);
    }

    @Test
    public void uncaughtExceptionLandsAsCrash() throws Exception {
        Thread thread = new Thread(() -> {
            // The thread has no handler of its own, so the default handler set at app start
            // receives this exception.
            throw new IllegalStateException();
        });
        thread.start();
        thread.join();
        List<JSONObject> incidents = pool();
        assertEquals(1, incidents.size());
        JSONObject incident = incidents.get(0);
        assertEquals(Incident.Type.CRASH.getValue(), incident.getInt("type"));
        // The payload holds the stack trace, and the throwing lambda belongs to this class, so its
        // name appears there.
        assertTrue(incident.getString("data").contains(IncidentReporterTest.class.getName()));
        assertEquals(Incident.FLAG_APP_UPDATED, incident.getLong("flags"));
        assertTrue(incident.getLong("time") > 0);
        // Flags are captured before the crash clears the app-updated bit: the incident keeps it
        // and the reporter no longer has it.
        assertEquals(0, IncidentReporter.aliceFlags & Incident.FLAG_APP_UPDATED);
    }

    @Test
    public void nativeCrashObjectLandsAsSuch() throws Exception {
        IncidentReporter.sendIncident(Incident.Type.NATIVE_CRASH.getValue(), "native text");
        List<JSONObject> incidents = pool();
        assertEquals(1, incidents.size());
        assertEquals(Incident.Type.NATIVE_CRASH.getValue(), incidents.get(0).getInt("type"));
        assertEquals("native text", incidents.get(0).getString("data"));
    }

    @Test
    public void nativeCrashFileAtStartIsReported() throws Exception {
        File marker = new File(app.getFilesDir(), "native_crash");
        // A file holding "11" must come out as one native-crash incident whose data contains "11",
        // and the file must be deleted.
        Files.write(marker.toPath(), "11".getBytes());
        IncidentReporter.initInstance(app);
        List<JSONObject> incidents = pool();
        assertFalse(marker.exists());
        assertEquals(1, incidents.size());
        assertEquals(Incident.Type.NATIVE_CRASH.getValue(), incidents.get(0).getInt("type"));
        assertTrue(incidents.get(0).getString("data").contains("11"));
    }

    @Test
    public void sendAllKeepsAnUndeliveredIncident() throws Exception {
        IncidentReporter.sendIncident(Incident.Type.NATIVE_CRASH.getValue(), "kept");
        pool();
        // After sendAll with no delivery, the one incident must still be in the pool.
        NativeIncidentBridge.sendAll();
        assertEquals(1, pool().size());
    }
}
