/*
 * Stand-in for HockeyApp's native crash manager (net.hockeyapp.android.NativeCrashManager), which
 * the HockeySDK 3.0.0 jar lacks: sends the native crash dumps (*.dmp) that the engine's crash handler
 * wrote under Constants.FILES_PATH to HockeyApp's crash upload for the app, on a background thread,
 * and deletes each dump that the server accepts; a dump that can't be sent stays for the next start.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

public class NativeCrashManager {
    private static final int TIMEOUT_MS = 15000;

    public static void handleDumpFiles(Activity activity, final String appId) {
        Constants.loadFromContext(activity);
        final File[] dumps = new File(Constants.FILES_PATH).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) { return name.endsWith(".dmp"); }
        });
        if (dumps == null || dumps.length == 0) return;
        new Thread("NativeCrashManager") {
            public void run() {
                for (File dump : dumps) {
                    boolean sent = false;
                    try {
                        sent = upload(dump, appId);
                    } catch (IOException e) {
                        Log.w(Constants.TAG, "Native crash upload failed: " + e);
                    }
                    if (sent) dump.delete();
                    else Log.w(Constants.TAG, "Native crash dump not sent, kept for the next start: " + dump.getName());
                }
            }
        }.start();
    }

    /** Multipart POST of the dump and a crash log; true once the server accepted it. */
    private static boolean upload(File dump, String appId) throws IOException {
        String boundary = "----" + UUID.randomUUID();
        HttpURLConnection conn = (HttpURLConnection) new URL(
                Constants.BASE_URL + "api/2/apps/" + appId + "/crashes/upload").openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            String log = "Package: " + Constants.APP_PACKAGE + "\nVersion: " + Constants.APP_VERSION
                    + "\nAndroid: " + Constants.ANDROID_VERSION + "\nManufacturer: " + Constants.PHONE_MANUFACTURER
                    + "\nModel: " + Constants.PHONE_MODEL + "\nDate: " + new Date(dump.lastModified())
                    + "\n\nNative crash: " + dump.getName() + "\n";
            part(out, boundary, "log", "crash.log", "text/plain");
            out.write(log.getBytes("UTF-8"));
            out.writeBytes("\r\n");
            part(out, boundary, "attachment0", dump.getName(), "application/octet-stream");
            InputStream in = new FileInputStream(dump);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            out.writeBytes("\r\n--" + boundary + "--\r\n");
            out.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } finally {
            conn.disconnect();
        }
    }

    private static void part(DataOutputStream out, String boundary, String name, String file, String type)
            throws IOException {
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + file + "\"\r\nContent-Type: " + type + "\r\n\r\n");
    }
}
