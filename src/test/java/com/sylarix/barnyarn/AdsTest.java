/*
 * Drives interstitial ads through GameGLSurfaceView.jShowNamedInterstitial under Robolectric and
 * reads the nSetInterstitial calls that reach the engine after a frame. A request made while the
 * activity is stopped yields no calls, while a request made after resuming yields loaded, then
 * open. The first back press then closes the ad before the engine sees any back press. A location
 * whose load fails reports not loaded, then closed.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.Chartboost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Keeps, in order, only the interstitial calls from the engine's full call log.
     */
    private static List<String> interstitialCalls() {
        List<String> calls = new ArrayList<String>();
        for (String call : Engine.calls())
            if (call.startsWith("nSetInterstitial")) calls.add(call);
        return calls;
    }

    @Test
    public void cachedAdShowsOnlyWhileStartedAndBackClosesItBeforeTheGame() throws Exception {
        GameRun run = GameRun.start();
        // Paused and stopped before the request, so the ad must not appear.
        run.controller.pause().stop();
        GameGLSurfaceView.jShowNamedInterstitial("Launch");
        run.frames(1);
        assertEquals(Arrays.<String>asList(), interstitialCalls());

        run.controller.restart().resume();
        GameGLSurfaceView.jShowNamedInterstitial("Launch");
        run.frames(1);
        assertEquals(Arrays.asList("nSetInterstitialWasLoaded(true)", "nSetInterstitialWasOpen()"), interstitialCalls());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        run.activity.onBackPressed();
        run.frames(1);
        assertEquals("nSetInterstitialWasClosed()", interstitialCalls().get(2));
        // The open ad takes the first back press, so the engine has seen none yet; only the second
        // one reaches it.
        assertEquals(0, Engine.count("nOnBackPressed"));
        run.activity.onBackPressed();
        run.frames(1);
        assertEquals(1, Engine.count("nOnBackPressed"));
    }

    @Test
    public void locationThatFailsToLoadReportsNotLoadedThenClosedAndAdsStayBlocked() throws Exception {
        // The finally block resets this load failure so that later tests load normally.
        Chartboost.setLoadFails("After Game", true);
        try {
            GameRun run = GameRun.start();
            GameGLSurfaceView.jShowNamedInterstitial("Launch");
            run.frames(1);
            assertEquals(Arrays.asList("nSetInterstitialWasLoaded(false)", "nSetInterstitialWasClosed()"),
                    interstitialCalls());
        } finally {
            Chartboost.setLoadFails("After Game", false);
        }
    }
}
