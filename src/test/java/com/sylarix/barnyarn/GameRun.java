package com.sylarix.barnyarn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.engine.Engine;
import stubs.gl.ShadowGLSurfaceView;

/** Starts the game as a device does and plays its GL thread; shared by the game's tests. */
public final class GameRun {
    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;

    private GameRun() {
        // On a device the game's process exits with the activity, so each start is a new process.
        ReflectionHelpers.setStaticField(MyChartboost.class, "smOnce", true);
        ReflectionHelpers.setStaticField(GameActivity.class, "mCrashesProcessed", false);
        ReflectionHelpers.setStaticField(GameActivity.class, "smMarket", null);
        GameActivity.smLastBackPressTime = 0L;
        GameActivity.smLastEnterPressTime = 0L;
        Engine.clear();
        // setup runs create, start and resume; focus is given as well because the engine resumes
        // only once the window has focus.
        controller = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** The game started, focused, and its first frames drawn. */
    public static GameRun start() {
        GameRun run = new GameRun();
        // Three frames bring the view size, the sign-in result and a first rendered frame to the
        // engine.
        run.frames(3);
        return run;
    }

    /** Draws frames on the GL stand-in, running the main thread's pending work before and after each. */
    public GameRun frames(int count) {
        for (int i = 0; i < count; i++) {
            // Idle before each frame, so work posted on the main thread has queued its GL events
            // by the time the frame runs.
            idle();
            ShadowGLSurfaceView.drawFrames(activity.getGLView(), 1);
        }
        idle();
        return this;
    }

    public static void idle() {
        // Runs only tasks due at the current time; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into target/NAME.png, for a start to show what it did. */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // Relative to user.dir, the working directory of the test run.
        File png = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
