/*
 * Stand-in for the APK expansion downloader library's DownloaderClientMarshaller
 * (com.google.android.vending.expansion.downloader.DownloaderClientMarshaller): starts the download
 * service while the main expansion file of the app's version is missing from the app's obb folder.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    /**
     * Starts serviceClass unless the main expansion file is in place; true when it started it.
     * The caller's intent is not needed: the stand-in's service reports no progress to a client.
     */
    public static boolean startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()
                + "/" + Helpers.getExpansionAPKFileName(context, true, versionCode));
        // The library returns an int code here, not this boolean.
        if (main.isFile()) return false;
        context.startService(new Intent(context, serviceClass));
        return true;
    }
}
