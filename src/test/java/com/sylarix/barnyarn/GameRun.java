package com.sylarix.barnyarn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.Engine;
import stubs.gl.ShadowGLSurfaceView;

/** Starts the game as a device does and plays its GL thread; shared by the game's tests. */
public final class GameRun {
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    private GameRun() {
        Engine.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** The game started, focused, and its first frames drawn. */
    public static GameRun start() {
        GameRun run = new GameRun();
        run.frames(3);
        return run;
    }

    /** Draws frames on the GL stand-in, running the main thread's pending work before and after each. */
    public GameRun frames(int count) {
        for (int i = 0; i < count; i++) {
            idle();
            ShadowGLSurfaceView.drawFrames(activity.getGLView(), 1);
        }
        idle();
        return this;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
