/*
 * Native crash reporting stays off until GameJNI.jSetHockeyAppEnabled(true) and takes effect at
 * the next game start. After that start, HockeyApp's files path is the activity's files directory,
 * the engine gets nSetUpHockeyApp with that path, and HockeyApp's ExceptionHandler becomes the
 * default handler. A dump written before start must survive the upload threads, because HTTPS goes
 * to a port nothing listens on. The default handler and the proxy properties are restored at the
 * end.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /**
     * Waits up to a minute for each thread named NativeCrashManager, so checks run only after the
     * uploads have finished or given up.
     */
    private static void awaitUploads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("NativeCrashManager")) t.join(60000);
    }

    @Test
    public void enabledFlagSetsUpNativeHandlerAtNextStartKeepsUnsentDumpAndRegistersCrashes() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "native-1.dmp");
        new FileOutputStream(dump).close();
        // The crash server is reached through a proxy on this machine that takes no connection, so
        // no request leaves it.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing the socket at once leaves a port nothing listens on, so a connection to it is
        // refused.
        closed.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            GameRun.start();
            // Crash reporting is off by default, so the first start neither calls the engine nor
            // installs the handler.
            assertEquals(0, Engine.count("nSetUpHockeyApp"));
            assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

            GameJNI.jSetHockeyAppEnabled(true);
            GameRun run = GameRun.start();
            assertEquals(run.activity.getFilesDir().getAbsolutePath(), Constants.FILES_PATH);
            assertTrue(Engine.received("nSetUpHockeyApp(" + Constants.FILES_PATH + ")"));
            awaitUploads();
            assertTrue("the crash server can't be reached, so the dump stays", dump.isFile());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        } finally {
            awaitUploads();
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            // Restores the handler saved at the start, so later tests do not run under
            // HockeyApp's.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
