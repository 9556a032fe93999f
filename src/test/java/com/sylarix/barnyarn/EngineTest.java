/*
 * Checks, under Robolectric, how the game activity drives the native engine. Each test starts the
 * game through GameRun, which builds and focuses the activity and draws its first frames. It then
 * reads the ordered list of engine calls that Engine records and asserts which were made, how
 * often and in what order. The tests cover the view tree built on start, GL extension flags and
 * the first view size, the gate that holds rendering until sign-in, and low-memory freeing with
 * its delayed release. They also cover the resume, pause and focus handshake, and device queries
 * answered from Robolectric's shadows. Several tests change static state (a shared preference, the
 * default locale, static flags) and set it to fixed values again at their end.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.engine.Engine;
import stubs.gl.ShadowGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void startBuildsTheScreenAndCreatesTheEngine() {
        GameRun run = GameRun.start();
        // The content view's first child is the game's root layout, and its children are checked
        // by index, so reordering that layout breaks these asserts.
        ViewGroup main = (ViewGroup) ((ViewGroup) run.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(main.getChildAt(0) instanceof GameEditText);
        assertTrue(main.getChildAt(1) instanceof GameGLSurfaceView);
        assertTrue(main.getChildAt(2) instanceof ProgressBar);
        assertTrue(((ViewGroup) main.getChildAt(3)).getChildAt(0) instanceof MoviePlayer);
        // GameRun's constructor clears Engine before the activity is built, so index 0 is the
        // first engine call of this start.
        assertEquals("nOnCreate()", Engine.calls().get(0));
    }

    @Test
    public void firstFramesGiveTextureFlagsViewSizeAndRenderAfterSignIn() {
        // The string is set before start and cleared right after, yet the asserts below still
        // pass, so the flags are read during start and kept by the view.
        ShadowGLSurfaceView.setExtensions("GL_OES_rgb8_rgba8 GL_IMG_texture_compression_pvrtc");
        GameRun run = GameRun.start();
        ShadowGLSurfaceView.setExtensions("");
        GameGLSurfaceView view = run.activity.getGLView();
        assertTrue(GameGLSurfaceView.isPvrtcSupported());
        assertFalse(GameGLSurfaceView.isDxtSupported());
        assertTrue(Engine.received("nInitView(" + view.getWidth() + ", " + view.getHeight() + ")"));
        // Without this check, a zero-sized view would still satisfy the nInitView match above with
        // "nInitView(0, 0)".
        assertTrue(view.getWidth() > 0);
        // Rendering starts only once the sign-in result has set framesCounter to 2.
        int auth = Engine.calls().indexOf("GameCenterAuthChanged(" + run.activity.mGCClient.getPlayerID() + ")");
        // The index must be above 0 because index 0 is nOnCreate().
        assertTrue(auth > 0);
        assertTrue(auth < Engine.calls().indexOf("nRenderFrame()"));
        // With the counter at 1, two frames render nothing, so drawing frames alone does not raise
        // it to 2. Once it is set to 2, each frame renders once. Engine.clear() keeps the counts
        // to these frames only.
        run.activity.framesCounter = 1;
        Engine.clear();
        run.frames(2);
        assertEquals(0, Engine.count("nRenderFrame"));
        run.activity.framesCounter = 2;
        run.frames(2);
        assertEquals(2, Engine.count("nRenderFrame"));
    }

    @Test
    public void lowMemoryFreesAtOnceAndReleasesOnALaterSmoothFrame() {
        GameRun run = GameRun.start();
        run.activity.onLowMemory();
        // No frame runs between onLowMemory and this assert, so nFreeSomeMem is called within the
        // callback itself.
        assertEquals(1, Engine.count("nFreeSomeMem"));
        // Frames more than 80 ms apart lag, and the release waits for a smooth one.
        for (int i = 0; i < 3700; i++) {
            // The clock moves 100 ms before each frame, so every frame counts as lagging, and 3700
            // of them bring no release.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            ShadowGLSurfaceView.drawFrames(run.activity.getGLView(), 1);
        }
        assertEquals(0, Engine.count("nReleaseResources"));
        // run.frames does not advance the clock, so this frame comes 0 ms after the last one and
        // is smooth, which lets the pending release run.
        run.frames(1);
        assertEquals(1, Engine.count("nReleaseResources"));
        // The next release waits for 3600 more frames.
        run.activity.onLowMemory();
        run.frames(3600);
        // Traced: after a release, 3600 smooth frames bring none and the 3601st brings the next,
        // even though onLowMemory asked at once.
        assertEquals(1, Engine.count("nReleaseResources"));
        run.frames(1);
        assertEquals(2, Engine.count("nReleaseResources"));
    }

    @Test
    public void resumePauseAndFocusReachTheEngine() {
        // The preference is written before start so that resuming reads 900 and passes it to the
        // engine.
        setShellInterval(900f);
        GameRun run = GameRun.start();
        int interval = Engine.calls().indexOf("nDeliverShellInterval(900.0)");
        assertTrue(interval >= 0);
        // nDeliverShellInterval must be the call directly before nResumeEngine, not merely
        // somewhere before it.
        assertEquals(interval + 1, Engine.calls().indexOf("nResumeEngine()"));
        assertTrue(GameGLSurfaceView.jIsGLContextAvailable());

        run.controller.windowFocusChanged(false);
        run.controller.pause();
        run.frames(1);
        // Focus is lost before the pause, and after one frame the engine hears of the focus first,
        // then the suspend; the GL context is then reported as unavailable.
        assertTrue(Engine.calls().indexOf("nOnFocusLost()") < Engine.calls().indexOf("nSuspendEngine()"));
        assertFalse(GameGLSurfaceView.jIsGLContextAvailable());

        // Resumed without focus, the engine waits for the focus.
        Engine.clear();
        run.controller.resume();
        run.frames(1);
        // Resuming while the window is unfocused leaves the engine suspended even after a frame
        // has been drawn.
        assertEquals(0, Engine.count("nResumeEngine"));
        run.controller.windowFocusChanged(true);
        run.frames(1);
        assertEquals(1, Engine.count("nResumeEngine"));
        setShellInterval(1800f);
    }

    private static void setShellInterval(float interval) {
        // commit() writes synchronously, so the value is stored before the next start reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ShellSettings", Context.MODE_PRIVATE)
                .edit().putFloat("interval", interval).commit();
    }

    @Test
    public void queriesAnswerWhatTheDeviceReports() {
        GameRun run = GameRun.start();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // This is 300 MiB in bytes, and both free-memory getters report it as 300, that is, in
        // megabytes.
        mi.availMem = 300L * 1048576;
        shadowOf((ActivityManager) run.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        assertEquals(300, GameJNI.jGetFreeMem());
        assertEquals(300, GameGLSurfaceView.getFreeMem());
        assertEquals(-300, GameJNI.jGetUsedMem());

        Locale.setDefault(Locale.CHINA);
        // Each getter's flag is set to true before reading after a locale change; the tests rely
        // on this to make the getter query the default locale again.
        GameGLSurfaceView.smDoGetLocaleLang = true;
        GameJNI.smDoGetPrefLang = true;
        assertEquals("cn", GameGLSurfaceView.getLocaleLang());
        assertEquals("en", GameGLSurfaceView.getLocaleName());
        assertEquals("zh", GameJNI.jGetPreferedLang());
        Locale.setDefault(Locale.GERMANY);
        GameGLSurfaceView.smDoGetLocaleLang = true;
        assertEquals("de", GameGLSurfaceView.getLocaleName());
        // The US locale and both flags are set again so that later reads query under this locale.
        Locale.setDefault(Locale.US);
        GameGLSurfaceView.smDoGetLocaleLang = true;
        GameJNI.smDoGetPrefLang = true;

        assertEquals(35, GameGLSurfaceView.getApiLevel());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setXdpi(300f);
        display.setYdpi(400f);
        assertEquals(325f, GameGLSurfaceView.getDisplayDPI(), 0.01f);
        assertEquals(run.activity.getFilesDir().getAbsolutePath(), GameGLSurfaceView.getDocumentsPath());
        assertEquals(run.activity.getPackageCodePath(), GameGLSurfaceView.getApkFilePath());

        assertTrue(GameGLSurfaceView.jIsInternetAvailable());
        shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A null active network is the only change between these two asserts, and it turns the
        // answer false.
        assertFalse(GameGLSurfaceView.jIsInternetAvailable());

        GameGLSurfaceView.jSetGameOnPrefs(true);
        // getBoolean defaults to false here, so true can only come from the write made by
        // jSetGameOnPrefs.
        assertTrue(run.activity.getSharedPreferences("BarnYarnPreferences", 0).getBoolean("isGameOn", false));
    }
}
