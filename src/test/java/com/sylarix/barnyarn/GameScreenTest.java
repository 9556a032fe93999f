/*
 * Drives the game screen the way the player and the engine drive it. Before each test a fresh
 * GameRun starts and the engine's call list is cleared. The test then acts through touch and key
 * events, the text field, dialogs, and the static methods the engine calls. Results are read
 * through engine(...), which draws one frame to flush queued GL-thread events and then keeps the
 * recorded calls whose names start with the given prefixes. The touch and pinch helpers build
 * MotionEvents on the main looper's clock and advance it after each event, so tap, double-tap and
 * long-press timing follows the durations passed in.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import stubs.engine.Engine;

/** The game screen (JOBS 3-6, 8-12, 19), driven as the player and the engine drive it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * A new run is assigned before each test, so no state carries over from one test to the next.
     */
    private GameRun run;
    /**
     * Set on each ACTION_DOWN and reused by every later event of the same gesture, pinch events
     * included, because one gesture's events must share their down time.
     */
    private long downTime;

    @Before
    public void startGame() {
        run = GameRun.start();
        // Clearing after start keeps the start's own calls, such as nOnCreate and the render
        // calls, out of each test's lists.
        Engine.clear();
    }

    @Test
    public void touchReachesTheEngineRawAndAsGestures() {
        touch(MotionEvent.ACTION_DOWN, 100, 200, 50);
        touch(MotionEvent.ACTION_UP, 100, 200, 400);   // no second tap: a single tap
        touch(MotionEvent.ACTION_DOWN, 300, 300, 50);
        touch(MotionEvent.ACTION_UP, 300, 300, 100);
        touch(MotionEvent.ACTION_DOWN, 300, 300, 50);  // the second down is the double tap
        touch(MotionEvent.ACTION_UP, 300, 300, 400);
        touch(MotionEvent.ACTION_DOWN, 50, 60, 1000);  // held: a long press
        touch(MotionEvent.ACTION_UP, 50, 60, 0);
        touch(MotionEvent.ACTION_DOWN, 10, 20, 10);
        touch(MotionEvent.ACTION_MOVE, 90, 20, 10);
        touch(MotionEvent.ACTION_CANCEL, 90, 20, 0);   // cancel is up
        // Traced: the single tap is reported after its up, once 400 ms pass with no second down.
        // The second down at 300,300 comes out as nOnDoubleTap rather than nOnDown. The 1000 ms
        // hold adds nOnLongTap before its up. The cancel is reported as nOnUp at the last move
        // position, 90,20.
        assertEquals(Arrays.asList("nOnDown(100.0, 200.0)", "nOnUp(100.0, 200.0)", "nOnSingleTap(100.0, 200.0)",
                "nOnDown(300.0, 300.0)", "nOnUp(300.0, 300.0)", "nOnDoubleTap(300.0, 300.0)", "nOnUp(300.0, 300.0)",
                "nOnDown(50.0, 60.0)", "nOnLongTap(50.0, 60.0)", "nOnUp(50.0, 60.0)",
                "nOnDown(10.0, 20.0)", "nOnMove(90.0, 20.0)", "nOnUp(90.0, 20.0)"), engine("nOn"));
    }

    @Test
    public void pinchScalesFromItsStartAndDropsARepeatedStep() {
        touch(MotionEvent.ACTION_DOWN, 200, 400, 10);
        // The second finger is pointer index 1, shifted into the action bits; with a half span of
        // 100 the fingers start 200 apart.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        pinch(MotionEvent.ACTION_MOVE, 150);   // spans 200 -> 300: the pinch begins
        pinch(MotionEvent.ACTION_MOVE, 150);   // the same step again
        pinch(MotionEvent.ACTION_MOVE, 225);   // 300 -> 450
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 225);
        touch(MotionEvent.ACTION_UP, 75, 400, 0);
        // The first 150 step gives both nOnScaleBegan and nOnScaleChanged(1.0), and the repeated
        // step adds nothing. The 225 step gives 450 / 300 = 1.5, measured against the span when
        // the pinch began. The final up at 75 is the finger left at 300 - 225.
        assertEquals(Arrays.asList("nOnDown(200.0, 400.0)", "nOnScaleBegan(1.0, 300.0, 400.0)",
                "nOnScaleChanged(1.0, 300.0, 400.0)", "nOnScaleChanged(1.5, 300.0, 400.0)", "nOnScaleEnded()",
                "nOnUp(75.0, 400.0)"), engine("nOn"));
    }

    @Test
    public void typingDeletingAndTheEditorActionReachTheEngine() {
        GameEditText field = run.activity.getGLView().mTextField;
        InputMethodManager imm = (InputMethodManager) run.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);   // an untouched field sends only '\n'
        GameGLSurfaceView.setEditFieldText("ab");     // the game's own text is not sent back
        GameGLSurfaceView.jShowKeyboard();
        GameRun.idle();
        assertTrue(field.hasFocus() && shadowOf(imm).isSoftInputVisible());
        // Appending "cd" sends 99 and 100, and deleting the character at index 3 ('d') sends a
        // single backspace.
        field.getText().append("cd");
        field.getText().delete(3, 4);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        GameGLSurfaceView.jHideKeyboard();
        GameRun.idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);   // "abc" is deleted and sent again with '\n'
        // The first 10 comes from the untouched field; "ab" set by the game is never sent, which
        // is why the later resend starts with 97.
        assertEquals(Arrays.asList("nOnTypeChar(10)", "nOnTypeChar(99)", "nOnTypeChar(100)", "nOnBackspace()",
                "nOnEnterPressed()", "nOnBackspace()", "nOnBackspace()", "nOnBackspace()", "nOnTypeChar(97)",
                "nOnTypeChar(98)", "nOnTypeChar(99)", "nOnTypeChar(10)"), engine("nOnTypeChar", "nOnBackspace", "nOnEnterPressed"));
    }

    @Test
    public void backAndEnterAreDroppedWithinASecond() {
        // Traced: the first pair is sent. The second, 999 ms later, is dropped. The third comes 1
        // ms after the second but 1000 ms after the first, and it is sent, so the second is
        // measured from the last accepted press and 1000 ms is no longer within it.
        for (long wait : new long[] {999, 1, 0}) {
            run.activity.onBackPressed();
            run.activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        assertEquals(Arrays.asList("nOnBackPressed()", "nOnEnterPressed()", "nOnBackPressed()", "nOnEnterPressed()"),
                engine("nOnBackPressed", "nOnEnterPressed"));
    }

    @Test
    public void movieIsSkippedOrPlaysToItsEnd() {
        // The play call posts its work to the main thread, so idle runs it before the view is
        // searched.
        GameGLSurfaceView.jMoviePlay_intro();
        GameRun.idle();
        MoviePlayer movie = find(MoviePlayer.class);
        ShadowVideoView video = shadowOf(movie);
        assertEquals("android.resource://com.sylarix.barnyarn/" + R.raw.movie, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        long t = SystemClock.uptimeMillis();
        // A single touch-down on the skip button is enough to stop the video and hide the player.
        movie.mSkipButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.INVISIBLE, movie.getVisibility());
        GameGLSurfaceView.jMoviePlay_trial();
        GameRun.idle();
        assertEquals("android.resource://com.sylarix.barnyarn/" + R.raw.movie_trial, video.getVideoURIString());
        // Calls the completion listener directly, as the video view would when the trial movie
        // ends.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("nOnMovieSkip()", "nOnMovieFinish()"), engine("nOnMovie"));
    }

    @Test
    public void fadeOutStepsTheMovieVolumeDownOverItsTime() {
        GameGLSurfaceView.jMoviePlay_intro();
        GameGLSurfaceView.jMovieSetVolume(0.8f);
        // The volume is set before any player exists, and the prepared listener applies it to the
        // new player.
        MediaPlayer player = preparedPlayer();
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        GameGLSurfaceView.jMovieFadeOut(2.0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        float half = shadowOf(player).getLeftVolume();
        // A 2 s fade from 0.8, halfway through, is near 0.4; the range allows for the size of each
        // step.
        assertTrue(String.valueOf(half), half > 0.2f && half < 0.6f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // The next movie plays at the level last set, and stopping ends a fade still running.
        GameGLSurfaceView.jMovieStop();
        GameGLSurfaceView.jMoviePlay_trial();
        player = preparedPlayer();
        // The fade to 0 does not change the stored level, so the next movie starts at 0.8 again.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        GameGLSurfaceView.jMovieFadeOut(2.0f);
        GameGLSurfaceView.jMovieStop();
        GameGLSurfaceView.jMoviePlay_intro();
        player = preparedPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Stopping right after the fade began leaves the new player at 0.8 through the whole fade
        // time, so the stopped fade no longer changes the volume.
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void ratingDialogButtonsAnswerTheEngine() {
        // One dialog is shown per button, so the expected calls follow this array's order.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            GameGLSurfaceView.jShowRatingNotifyDialog("Like the farm?", "Yes", "No", "Later");
            GameRun.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Like the farm?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            GameRun.idle();
        }
        assertEquals(Arrays.asList("nOnRateYes()", "nOnRateNo()", "nOnRateLater()"), engine("nOnRate"));
    }

    @Test
    public void linksOpenInTheBrowserOrEmbeddedWithTheirFallback() {
        String url = "https://news.sylarix.test/farm";
        String fallback = "file:///android_asset/news.html";
        GameGLSurfaceView.jViewUrlEmbedded(url, fallback);
        GameRun.idle();
        // Embedded links open WebViewActivity for a result, with the fallback passed as an extra.
        ShadowActivity.IntentForResult started = shadowOf(run.activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(fallback, started.intent.getStringExtra("fallbackurl"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        WebView page = find(web, WebView.class);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A host-lookup error makes the page load the fallback in place of the URL.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals(fallback, shadowOf(page).getLastLoadedUrl());
        // A market link is claimed by the client (true) and handed on as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.sylarix.barnyarn"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        client.onPageFinished(page, fallback);
        web.onBackPressed();
        // Going back after the page finished sets RESULT_FIRST_USER, and delivering that result to
        // the game makes the engine call nSetViewUrlWasViewed(true).
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(web).getResultCode());
        shadowOf(run.activity).receiveResult(started.intent, shadowOf(web).getResultCode(), null);
        assertEquals(Arrays.asList("nSetViewUrlWasViewed(true)"), engine("nSetViewUrlWasViewed"));

        shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewActivity offline = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        // With no active network the activity loads the fallback straight away, without trying the
        // URL.
        assertEquals(fallback, shadowOf(find(offline, WebView.class)).getLastLoadedUrl());

        GameGLSurfaceView.jViewUrl(url);
        GameRun.idle();
        Intent browser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
    }

    @Test
    public void mailOpensAChooserAndTellsTheEngine() {
        GameGLSurfaceView.jSendEMail("fan@mail.test", "Hello", "<b>Hi</b>");
        GameRun.idle();
        Intent chooser = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertArrayEquals(new String[] {"fan@mail.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is given as HTML and arrives as the text "Hi", with its tags gone.
        assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The engine is told as soon as the chooser starts, without waiting for any result.
        assertEquals(Arrays.asList("nOnEMailSent()"), engine("nOnEMailSent"));
    }

    @Test
    public void messageBoxAndSpinnerShowOverTheGame() {
        GameGLSurfaceView.messageBoxOK("Saved", "Your farm was saved.");
        GameRun.idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(box).getTitle().toString());
        assertEquals("Your farm was saved.", shadowOf(box).getMessage().toString());
        assertEquals("OK", box.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        assertFalse(box.isShowing());

        ProgressBar spinner = find(run.activity, ProgressBar.class);
        GameGLSurfaceView.jSetProgressVisible(true);
        // No idle runs between the call and the assert, so from the main thread the visibility
        // changes within the call.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        GameGLSurfaceView.jSetProgressVisible(false);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void exportWritesFilesAndNotifiesForPictures() throws Exception {
        byte[] data = {1, 2, 3};
        assertTrue(GameGLSurfaceView.exportFile(data, "farm.sav"));
        // The file lands in an export folder under the public Downloads directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sylarix/export/farm.sav");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

        String path = GameGLSurfaceView.exportPicture(data, "farm.png");
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sylarix/farm.png");
        assertEquals(picture.getPath(), path);
        assertArrayEquals(data, Files.readAllBytes(picture.toPath()));
        // An empty name returns "" and posts no notification, so only farm.png's notification is
        // counted below.
        assertEquals("", GameGLSurfaceView.exportPicture(data, ""));
        NotificationManager nm = (NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("farm.png", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(picture), open.getData());
        assertEquals("image/*", open.getType());
    }

    /** One finger on the game view at the main clock's time, then the clock runs on. */
    private void touch(int action, float x, float y, long thenMs) {
        // The down time changes only on ACTION_DOWN, so each event of a gesture keeps that
        // gesture's start.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        run.activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        // Advancing the clock sets the next event's time and also fires any gesture timeouts
        // posted in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
    }

    /** Two fingers on a line through (300, 400), halfSpan either side of it. */
    private void pinch(int action, float halfSpan) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 300 - halfSpan : 300 + halfSpan;
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        run.activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2,
                props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Each pinch event is followed by a 10 ms step of the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The engine's calls of those names, once the queued GL events have run. */
    private List<String> engine(String... names) {
        // One frame runs the events queued for the GL thread and idles the main looper, so calls
        // posted by the test's actions are recorded before they are read.
        run.frames(1);
        List<String> calls = new ArrayList<String>();
        for (String call : Engine.calls()) {
            for (String name : names) {
                // Names are matched as prefixes, so "nOn" takes every such call, and the break
                // adds each call only once even when several names match.
                if (call.startsWith(name)) {
                    calls.add(call);
                    break;
                }
            }
        }
        return calls;
    }

    /** The player that the movie view gets once its new source is prepared. */
    private MediaPlayer preparedPlayer() {
        // Idling first lets the movie view take its new source and listener before the listener is
        // fetched.
        GameRun.idle();
        MediaPlayer player = new MediaPlayer();
        shadowOf(find(MoviePlayer.class)).getOnPreparedListener().onPrepared(player);
        return player;
    }

    private <T extends View> T find(Class<T> type) {
        return find(run.activity, type);
    }

    private static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and checks the view itself before its children; it returns the
        // first match, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        // Checking instanceof in the loop condition lets leaf views end the loop without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
