package com.mellatix.audiotxtlog;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubs.CallLogStub;
import stubs.DocumentsStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's part for each test: the provider stand-ins, a call log and a recordings folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected File recordings;
    protected Uri treeUri;
    /** 09:00 today. */
    protected long nine;

    @Before
    public void setUpPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CallLogStub.install();
        recordings = Files.createTempDirectory("recordings").toFile();
        treeUri = DocumentsStub.install(recordings);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        nine = c.getTimeInMillis();
    }

    protected void addCall(String number, String name, int type, long date, long durationSec) {
        CallLogStub.addCall(app, number, name, type, date, durationSec);
    }

    /** A file in the recordings folder, last modified at the given time. */
    protected File addRecording(String name, byte[] content, long modified) throws Exception {
        File f = new File(recordings, name);
        Files.write(f.toPath(), content);
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /** Launches MainActivity with the call-log permissions granted and waits for n rows. */
    protected ActivityController<MainActivity> launchMain(int rows) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> list(c.get()).getCount() == rows);
        return c;
    }

    protected static ListView list(MainActivity a) {
        return a.findViewById(R.id.listView);
    }

    /** The bound row view at pos, as the list would show it. */
    protected static View row(MainActivity a, int pos) {
        ListView lv = list(a);
        return lv.getAdapter().getView(pos, null, lv);
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work has shown its result. */
    protected static void waitUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
