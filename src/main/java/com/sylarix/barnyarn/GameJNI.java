/*
 * Gives native code static access to Android device services: total RAM (read once from
 * /proc/meminfo), current free and used memory in megabytes, the default locale language, and
 * crash reporting gated by a persisted flag. setContext must run first, because it stores the
 * context and ActivityManager that jGetFreeMem, jGetUsedMem, processCrashes and the preference
 * helpers use. It also reads the total RAM and reloads the crash-reporting flag.
 * jSetHockeyAppEnabled writes that flag to SharedPreferences, so setContext picks it up again on a
 * later run.
 */
package com.sylarix.barnyarn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

public class GameJNI
{
    private static Context           mContext;

    private static ActivityManager activityManager;
    /**
     * Allocated once in setContext and refilled by every jGetFreeMem call, so no new object is
     * made per query.
     */
    private static ActivityManager.MemoryInfo memoryInfo = null;

    //crashes <--
    //HockeyApp settings
    private static String PREFS                 = "HockeyAppSettings";
    private static boolean mIsHockeyAppEnabled  = false;
    private static String HOCKEYAPP_ID          = "YOUR_HOCKEYAPP_APP_ID";

    /**
     * Total RAM in MB parsed in setContext; -1 means unknown, and jGetUsedMem then falls back to a
     * negated free value.
     */
    private static int                          mTotalMem   = -1;
    /**
     * Group 1 captures the kB figure of the MemTotal line, e.g. "MemTotal:    2048000 kB\n" gives
     * "2048000", which setContext turns into 2000 MB.
     */
    private static final String                 MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";

    static String                               smPrefLang;
    /**
     * Stays true until the first jGetPreferedLang call, which caches the language once.
     */
    static boolean                              smDoGetPrefLang = true;

    public static native void nSetUpHockeyApp(String files_path);
    //crashes -->

    public static native void nOnMovieFinish();
    public static native void nOnMovieSkip();
    public static native void nCrash();
    public static void setContext(Context _context)
    {
        mContext = _context;

        if (memoryInfo == null)
        {
            memoryInfo = new ActivityManager.MemoryInfo();
        }

        // Fetched again on every setContext call, so the latest context's service is the one
        // jGetFreeMem uses.
        activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

        //memory info
        {
            List<String>str = new ArrayList<String>();
            {
                str.add("/system/bin/cat");
                str.add("/proc/meminfo");

                // The empty command given here is replaced by the cat command list on the next
                // line before start.
                ProcessBuilder pb = new ProcessBuilder("");
                pb.command(str);

                // If the process cannot start, the IOException is ignored and mTotalMem keeps its
                // earlier value (-1 on the first call).
                try {
                    Process p = pb.start();
                    StreamVoidPump err_pump = new StreamVoidPump(p.getErrorStream());
                    err_pump.run();

                    Scanner scanner = new Scanner( p.getInputStream() );
                    // Scans at most 1000 characters of output; if MemTotal is not within them,
                    // match is null and mTotalMem is left unchanged.
                    String match = scanner.findWithinHorizon(MEMTOTAL_PATTERN, 1000);
                    if (match != null)
                    {
                        if (scanner.match().groupCount() > 0)
                        {
                            try
                            {
                                // Integer division converts kB to MB, truncating: 2048000 / 1024 =
                                // 2000.
                                mTotalMem = Integer.parseInt(scanner.match().group(1))/1024;
                            }
                            catch (NumberFormatException e)
                            {
                                mTotalMem = -1;
                            }
                        }

                    }
                    scanner.close();
                    p.destroy();
                } catch (IOException e) {
                }
            }
        }

        //crashes <--
        restoreHockeyAppSettings();

        // The flag was just reloaded from preferences, so native crash setup follows the last
        // stored setting.
        if ( mIsHockeyAppEnabled )
        {
            // Constants must be loaded first so FILES_PATH is set before native code gets it; the
            // cast requires the context to be a GameActivity.
            Constants.loadFromContext(mContext);
            nSetUpHockeyApp(Constants.FILES_PATH);
            NativeCrashManager.handleDumpFiles((GameActivity)mContext, HOCKEYAPP_ID);
        }
        //crashes -->
    }

    //crashes <--
    private static void restoreHockeyAppSettings()
    {
        // Restore preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never stored.
        mIsHockeyAppEnabled = settings.getBoolean("enable", false);
    }

    private static void storeHockeyAppSettings()
    {
        // We need an Editor object to make preference changes.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("enable", mIsHockeyAppEnabled);
        // Commit the edits!
        editor.commit();
    }
    //crashes -->
    public static void processCrashes()
    {
    //crashes <--
        if ( mIsHockeyAppEnabled )
        {
            // The listener answers true to auto-upload, so pending crash reports are sent without
            // asking the user.
            CrashManager.register(mContext, HOCKEYAPP_ID, new CrashManagerListener() {
                public boolean shouldAutoUploadCrashes(){
                    return true;
                }
            } );
        }
    //crashes -->
    }

    public static String jGetPreferedLang()
    {
        // Computed once per process; later changes to the default locale are not seen.
        if (smDoGetPrefLang)
        {
            smDoGetPrefLang   = false;
            smPrefLang         = Locale.getDefault().getLanguage();
        }

        return smPrefLang;
    }

    //Get used memory in Mb, the negated free memory if total memory is unknown
    public static int jGetUsedMem()
    {
        // Example: total unknown and 300 MB free gives -300; total 2000 MB and 300 MB free gives
        // 1700, each branch querying free memory afresh.
        int ret = -jGetFreeMem();

        if (mTotalMem >= 0)
        {
            ret = mTotalMem - jGetFreeMem();
        }

        return ret;
    }

    //Get free memory in Mb
    public static int jGetFreeMem()
    {
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes; dividing by 1048576 gives whole MB, e.g. 1610612736 bytes gives
        // 1536.
        int free = (int)(memoryInfo.availMem/1048576);

        return free;
    }

    public static void jSetHockeyAppEnabled(boolean enabled)
    {
        mIsHockeyAppEnabled = enabled;
        // Persisting means the next setContext applies the setting to native setup, while
        // processCrashes sees the new value at once.
        storeHockeyAppSettings();
    }
}
