/*
 * Stand-in for the APK expansion downloader library's DownloaderService
 * (com.google.android.vending.expansion.downloader.impl.DownloaderService): asks the market's
 * licence service, with the app's public key, which expansion files to fetch. The licence service's
 * stand-in always refuses, so nothing is downloaded: the service sets its retry alarm for the
 * app's alarm receiver and stops.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
    static final long RETRY_DELAY_MS = AlarmManager.INTERVAL_HALF_HOUR;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new LicenseChecker(this, getPublicKey()).checkAccess(new LicenseChecker.Callback() {
            public void dontAllow() {
                Log.w("DownloaderService", "Licence refused: no expansion files to download; retrying later");
                scheduleRetryAlarm();
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void scheduleRetryAlarm() {
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
        PendingIntent retry = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, retry);
    }
}
