/*
 * Checks the shell panel of games and banners (MainActivity, TransparentActivity,
 * StoreNookActivity and SvTimer) under Robolectric. Tests change the panel's inputs through
 * application metadata such as appMarket and urlPrefix, set with meta, and open it with visit.
 * They read the outcome from the listed game names, the intents its clicks start, its saved
 * preferences and files, and Engine's recorded calls. Remote settings come from a local HTTP
 * server built by serve, whose request log shows what the panel downloaded. awaitDownloads waits
 * for the background XML and image downloads by taking their locks.
 */
package com.sylarix.shellview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sylarix.barnyarn.GameGLSurfaceView;
import com.sylarix.barnyarn.GameRun;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class ShellPanelTest {
    /**
     * A single back key-down event, reused by the tests that make a panel finish by key.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    /**
     * Bodies the local server returns, keyed by file name; any other name gets a 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads and
     * clears.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /**
     * MainActivity's layout flags and SvTimer's hide time are static, so a previous test's values
     * would change the layout and timing here.
     */
    @Before
    public void reset() {
        MainActivity.initializeBanner = false;
        MainActivity.initializeIcon = false;
        SvTimer.clearHideTime();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Writes a string into the app's own ApplicationInfo metadata, creating the bundle when there
     * is none; only activities created afterwards can see the new value.
     */
    private static void meta(String key, String value) {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (ai.metaData == null) ai.metaData = new Bundle();
        ai.metaData.putString(key, value);
    }

    private static ActivityController<MainActivity> visit() {
        // setup() runs create through resume; idling afterwards runs the work that the panel
        // posted to the main looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static List<String> names(MainActivity a) {
        List<String> names = new ArrayList<>();
        // Each child of gamelist is one game row, and its sv_gamename text is the listed name.
        for (int i = 0; i < a.gamelist.getChildCount(); i++)
            names.add(((TextView) a.gamelist.getChildAt(i).findViewById(R.id.sv_gamename)).getText().toString());
        return names;
    }

    /** Clicks the view; gives the URL the panel opened (ACTION_VIEW data, or the Nook store's extra). */
    private static String open(Activity a, View v) {
        v.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getShortClassName() + " " + i.getStringExtra("urlStore") : i.getAction() + " " + i.getDataString();
    }

    private String serve(String xml) throws Exception {
        served.put("MyShellSettings.xml", xml.getBytes("UTF-8"));
        // Port 0 picks a free port, which is read back for the returned URL prefix; the server is
        // kept in a field so stopServer can stop it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path without its leading slash is the file name, so requests holds bare names
            // such as MyShellSettings.xml.
            String name = ex.getRequestURI().getPath().substring(1);
            requests.add(name);
            byte[] body = served.get(name);
            // A length of -1 tells HttpServer to send no body, as used for the 404 case.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Idles the main looper until neither downloader holds its lock. */
    private static void awaitDownloads(String dir) throws InterruptedException {
        // Up to 400 rounds of 50 ms each, about 20 seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The image lock is tried only when the XML lock was taken; each taken lock is
            // released at once, and the wait ends only when both could be taken, meaning neither
            // task still holds one.
            boolean xml = DownloadXmlFileTask.lock(dir), img = xml && DownloadImageFilesTask.lock(dir);
            if (xml) DownloadXmlFileTask.unlock();
            if (img) { DownloadImageFilesTask.unlock(); return; }
            Thread.sleep(50);
        }
        fail("downloads did not finish");
    }

    @Test
    public void panelPerMarketOpensItsLinks() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        // After create alone, the start button is still hidden while the banner already has its
        // animation.
        assertEquals(View.INVISIBLE, a.button.getVisibility());
        assertNotNull(a.bottombanner.getAnimation());
        c.start().postCreate(null).resume().visible();
        // One second of looper time must pass before the button shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.button.getVisibility());
        // With no appMarket set, the first icon opens its games URL.
        assertEquals(Intent.ACTION_VIEW + " http://example.com/games/game-one", open(a, a.gamelist.getChildAt(0).findViewById(R.id.sv_gameicon)));

        // A market change is seen only by a newly created activity, so each market gets its own
        // visit.
        meta("appMarket", "amazon");
        a = visit().get();
        assertEquals(Intent.ACTION_VIEW + " http://example.com/amazon/game-one", open(a, a.gamelist.getChildAt(0).findViewById(R.id.sv_gameicon)));

        meta("appMarket", "nook");
        a = visit().get();
        // This market lists 3 games instead of 6, and its banner opens the store activity, which
        // loads the product page in its web view.
        assertEquals(3, a.gamelist.getChildCount());
        a.bottombanner.performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreNookActivity.class.getName(), store.getComponent().getClassName());
        StoreNookActivity nook = Robolectric.buildActivity(StoreNookActivity.class, store).setup().get();
        assertEquals("http://www.barnesandnoble.com/w/?ean=0000000000001", shadowOf(nook.webview).getLastLoadedUrl());
    }

    @Test
    public void iconOrderKeptUntilStartButton() {
        MainActivity a = visit().get();
        // IconsMask records the shuffle the panel applied; its first three digits are swap targets
        // for positions 2 to 4.
        String mask = a.prefs.getString("IconsMask", "");
        List<String> expect = new ArrayList<>(Arrays.asList("Game One", "Game Two", "Game Three", "Game Four", "Game Five", "Game Six"));
        // Example with mask 423: swap(2,4), then swap(3,2), then swap(4,3) gives One, Two, Four,
        // Three, Five, Six.
        for (int i = 2; i < 5; i++) Collections.swap(expect, i, mask.charAt(i - 2) - '0');
        assertEquals(expect, names(a));

        // A second visit with the mask still saved must show the same order.
        a = visit().get();
        assertEquals(expect, names(a));
        a.findViewById(R.id.sv_button).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.RESULT_BYUSER, shadowOf(a).getResultCode());
        // The start button finishes with RESULT_BYUSER and empties the saved mask.
        assertEquals("", a.prefs.getString("IconsMask", null));
    }

    @Test
    public void bannersInTurnAcrossVisits() {
        List<String> shown = new ArrayList<>();
        // Each visit is paused and stopped before the next one starts; the banner shown goes one,
        // two, three and then wraps back to one.
        for (int i = 0; i < 4; i++) {
            ActivityController<MainActivity> c = visit();
            shown.add(open(c.get(), c.get().bottombanner));
            c.pause().stop();
        }
        String p = Intent.ACTION_VIEW + " http://example.com/games/";
        assertEquals(Arrays.asList(p + "game-one", p + "game-two", p + "game-three", p + "game-one"), shown);
    }

    @Test
    public void backFinishesWithoutUserResult() {
        MainActivity a = visit().get();
        a.dispatchKeyEvent(BACK);
        assertTrue(a.isFinishing());
        // Back finishes with RESULT_CANCELED, unlike the start button's RESULT_BYUSER.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void remoteSettingsShownKeptAndUsedAtNextStart() throws Exception {
        // A bundled PNG gives the server real image bytes for all three textures.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/township_760x136.png"));
        served.put("rb.png", png);
        served.put("r1.png", png);
        served.put("r2.png", png);
        // Read by reflection so the XML below can include an entry with the game's own name.
        Field own = MainActivity.class.getDeclaredField("localGameName");
        own.setAccessible(true); // the game's own entry, which the shell leaves out
        meta("urlPrefix", serve("<Shell><ShellSettings show_interval=\"5\"/><Block type=\"Banners\"><Image game=\"Remote One\" texture=\"rb.png\" url=\"http://example.com/r1\"/></Block>"
                + "<Block type=\"Games\"><Image game=\"Remote One\" texture=\"r1.png\" url=\"http://example.com/r1\"/><Image game=\"" + own.get(null) + "\" texture=\"r2.png\" url=\"\"/>"
                + "<Image game=\"Remote Two\" texture=\"r2.png\" url=\"http://example.com/r2\"/></Block></Shell>\n"));
        MainActivity a = visit().get();
        // The XML and images arrive in the background, so the list is read only after both
        // downloads finish.
        awaitDownloads(a.filesDirectory);
        // Only the two remote games are listed, and the entry named after the game itself is
        // dropped.
        assertEquals(Arrays.asList("Remote One", "Remote Two"), names(a));
        assertTrue(a.xmlFile.exists());
        assertTrue(Helpers.filesExist(a.filesDirectory, new String[] {"rb.png", "r1.png", "r2.png"}));

        requests.clear();
        // The second visit lists the remote games before any download, from the saved XML and
        // images.
        a = visit().get();
        assertEquals(Arrays.asList("Remote One", "Remote Two"), names(a));
        awaitDownloads(a.filesDirectory);
        assertEquals(Arrays.asList("MyShellSettings.xml"), requests); // same MD5: no images again
        // show_interval 5 is stored as 300, that is 5 × 60.
        assertEquals(300f, a.getSharedPreferences("ShellSettings", 0).getFloat("interval", 0), 0);

        // The next game start delivers the saved interval to the engine.
        GameRun.start();
        assertTrue(Engine.received("nDeliverShellInterval(300.0)"));
    }

    @Test
    public void failedDownloadLeavesBundledView() throws Exception {
        // Three bytes that are no image, plus a texture name that the server answers with 404.
        served.put("rb.png", new byte[] {1, 2, 3});
        meta("urlPrefix", serve("<Shell><Block type=\"Banners\"><Image game=\"Remote\" texture=\"rb.png\" url=\"\"/></Block>"
                + "<Block type=\"Games\"><Image game=\"Remote\" texture=\"missing.png\" url=\"\"/></Block></Shell>\n"));
        MainActivity a = visit().get();
        awaitDownloads(a.filesDirectory);
        assertTrue(requests.contains("missing.png"));
        // The failed download keeps the 6 bundled games and saves no XML, leaving only the two
        // lock files in the directory.
        assertEquals(6, names(a).size());
        assertFalse(a.xmlFile.exists());
        assertArrayEquals(new String[] {"DWNLD_IMGS.LCK", "DWNLD_XML.LCK"}, sorted(new File(a.filesDirectory).list()));
    }

    private static String[] sorted(String[] s) {
        Arrays.sort(s);
        return s;
    }

    @Test
    public void transparentShellFromGameAndItsResults() {
        meta("urlPrefix", "http://shell.invalid/");
        GameRun run = GameRun.start();
        MainActivity.SetWidthHeightIcon(120, 120); // the shell's first measure then rebuilds its layout
        // The game asks for the shell, which its activity starts for result once the looper is
        // idled.
        GameGLSurfaceView.jShowShell(true);
        GameRun.idle();
        ShadowActivity game = shadowOf(run.activity);
        Intent shell = game.getNextStartedActivityForResult().intent;

        TransparentActivity t = Robolectric.buildActivity(TransparentActivity.class, shell).setup().get();
        // The transparent shell draws no background and uses the resume drawable for its button.
        assertNull(t.background);
        assertEquals(R.drawable.sv_resume_button, shadowOf(t.button.getDrawable()).getCreatedFromResId());
        // urlPrefix stays null in the transparent shell, although the app metadata sets one.
        assertNull(t.urlPrefix);
        t.dispatchKeyEvent(BACK);
        assertEquals(MainActivity.RESULT_BYUSER, shadowOf(t).getResultCode());
        game.receiveResult(shell, shadowOf(t).getResultCode(), null);

        // Pausing the shell sets RESULT_PAUSE; once delivered, the game's next frame sends
        // nOnShellLost to the engine once, and the game keeps running.
        ActivityController<TransparentActivity> paused = Robolectric.buildActivity(TransparentActivity.class, shell).setup().pause();
        assertEquals(TransparentActivity.RESULT_PAUSE, shadowOf(paused.get()).getResultCode());
        game.receiveResult(shell, TransparentActivity.RESULT_PAUSE, null);
        run.frames(1);
        assertEquals(1, Engine.count("nOnShellLost"));
        assertFalse(run.activity.isFinishing());

        // RESULT_OK from the shell finishes the game activity.
        game.receiveResult(shell, Activity.RESULT_OK, null);
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void svTimerReadyAfterInterval() {
        // The interval is given in minutes: 1 becomes 60000 ms.
        SvTimer.setIntervalTime(1);
        assertEquals(60000, SvTimer.showIntervalTime());
        // The timer is not ready while no hide time is stored.
        assertFalse(SvTimer.ready());
        SvTimer.storeHideTime();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals(60000, SvTimer.showDelta());
        // At exactly 60000 ms since hiding, the timer is still not ready; it needs more than the
        // interval.
        assertFalse(SvTimer.ready());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(SvTimer.ready());
        SvTimer.clearHideTime();
        // Clearing the hide time makes the timer not ready again, whatever time has passed.
        assertFalse(SvTimer.ready());
    }

    @Test
    public void iconPaddingOnceBannerAndIconSizesKnown() {
        MainActivity a = visit().get(); // the bundled banner measures 760 px at 136dp
        View row = a.gamelist;
        // The banner size is known after the first visit, yet gamelist stays the same view until
        // an icon size arrives.
        assertTrue(MainActivity.initializeBanner);
        assertSame(row, a.gamelist);
        MainActivity.SetWidthHeightIcon(120, 120);
        // Setting the icon size rebuilds gamelist as a new view.
        assertNotSame(row, a.gamelist);
        View item = a.gamelist.getChildAt(0);
        // 760 - 5.3 × 120 leaves 124 px, and 124 / 5.3 ≈ 23.4, which is kept as 23.
        assertEquals(23, item.getPaddingRight()); // (760 - 5.3 * 120) / 5.3
        assertEquals(115, item.findViewById(R.id.sv_gamename).getPaddingTop());
        assertEquals(6, a.gamelist.getChildCount());
    }
}
