/*
 * Restarts the expansion-file download service when its alarm fires and the files are still
 * missing. GameDownloaderService names this class as its alarm receiver.
 */
package com.sylarix.barnyarn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GameAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Start the downloader service if the expansion files still need it
		try 
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GameDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
} //GameAlarmReceiver
