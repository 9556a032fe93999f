/*
 * Stand-in for the APK expansion downloader library's Helpers
 * (com.google.android.vending.expansion.downloader.Helpers): the store's name of an expansion file.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /** "main.<version>.<package>.obb" or "patch.<version>.<package>.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
