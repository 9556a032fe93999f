package com.sylarix.barnyarn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.billing.StoreBillingService;
import stubs.engine.Engine;

/** The game's start: GameActivity as a device starts it, a few of the engine's calls played, its screen saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartGame {
    /**
     * Native graphics and an 800×480 dp landscape screen, so the saved PNG holds real pixels at
     * that size.
     */
    @Test
    public void start() throws Exception {
        // The billing stub is bound before the start, so the market calls below run against it.
        StoreBillingService.bind();
        GameRun run = GameRun.start();

        // The engine's own calls into the Java side.
        GameGLSurfaceView.jMarketRegisterProduct("coins");
        GameGLSurfaceView.jMarketInit();
        GameGLSurfaceView.setEditFieldText("Player One");
        GameGLSurfaceView.jSetProgressVisible(true);
        // Two frames carry the queued calls to the engine.
        run.frames(2);

        System.out.println("Engine received:");
        for (String call : Engine.calls()) {
            // Render calls are only counted, so the list shows the other calls.
            if (!call.equals("nRenderFrame()")) System.out.println("  " + call);
        }
        System.out.println("  nRenderFrame() x " + Engine.count("nRenderFrame"));

        System.out.println("Screen: " + GameRun.saveScreen(run.activity, "game"));
    }
}
