package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /** Crashes are processed at the first resume of a process: each start here is a new process. */
    private static GameRun startNewProcess() throws Exception {
        Field processed = GameActivity.class.getDeclaredField("mCrashesProcessed");
        processed.setAccessible(true);
        processed.setBoolean(null, false);
        return GameRun.start();
    }

    private static void awaitUploads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("NativeCrashManager")) t.join(60000);
    }

    @Test
    public void enabledFlagSetsUpNativeHandlerAtNextStartKeepsUnsentDumpAndRegistersCrashes() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "native-1.dmp");
        new FileOutputStream(dump).close();
        try {
            startNewProcess();
            assertEquals(0, Engine.count("nSetUpHockeyApp"));
            assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

            GameJNI.jSetHockeyAppEnabled(true);
            GameRun run = startNewProcess();
            assertEquals(run.activity.getFilesDir().getAbsolutePath(), Constants.FILES_PATH);
            assertTrue(Engine.received("nSetUpHockeyApp(" + Constants.FILES_PATH + ")"));
            awaitUploads();
            assertTrue("the crash server can't be reached, so the dump stays", dump.isFile());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        } finally {
            awaitUploads();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
