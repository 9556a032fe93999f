/*
 * Follows the expansion-file path end to end. The game builds the main and patch OBB paths in the
 * package's folder under external storage, and while the main file is missing it starts
 * GameDownloaderService. Run by Robolectric, the service gets a refused licence, stops itself,
 * writes no OBB file and schedules an alarm aimed at GameAlarmReceiver. Once the main file exists,
 * delivering that alarm and starting the game again starts no service.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    @Test
    public void gameStartsDownloaderWhileMainObbIsMissingAndRefusedLicenceFetchesNothing() throws Exception {
        GameRun.start();
        String obbDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/com.sylarix.barnyarn/";
        // Both paths share one directory and differ only in their main or patch prefix.
        assertEquals(obbDir + "main.120.com.sylarix.barnyarn.obb", GameGLSurfaceView.getObbMainFilePath());
        assertEquals(obbDir + "patch.120.com.sylarix.barnyarn.obb", GameGLSurfaceView.getObbPatchFilePath());

        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GameDownloaderService.class.getName(), started.getComponent().getClassName());

        ServiceController<GameDownloaderService> service =
                Robolectric.buildService(GameDownloaderService.class, started).create().startCommand(0, 1);
        GameRun.idle();
        assertTrue("licence refused: the service stops", shadowOf(service.get()).isStoppedBySelf());
        File[] obbFiles = new File(obbDir).listFiles();
        assertTrue(obbFiles == null || obbFiles.length == 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(GameAlarmReceiver.class.getName(), retry.getComponent().getClassName());

        new File(obbDir).mkdirs();
        // createNewFile returns true only when the file did not already exist, so this confirms
        // the main OBB was absent until now.
        assertTrue(new File(GameGLSurfaceView.getObbMainFilePath()).createNewFile());
        new GameAlarmReceiver().onReceive(app, retry);
        GameRun.start();
        // A null here means that the second start, with the main file in place, queued no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
