/*
 * Connects the Android side of the game to its renderer in both directions. Touch, pinch, text
 * input, lifecycle changes and callbacks from the store, ads, rating dialog and movies are posted
 * with queueEvent, so GameRenderer handles them on the GL thread in the order they were queued. In
 * the other direction, the static j* and helper methods send a numbered Message to a handler on
 * the main looper, or use runOnUiThread, to reach GameActivity; a few return values directly on
 * the calling thread. The static fields are shared state that the constructor and initView fill
 * in, so a view must exist before any static method is called, and the Context must be a
 * GameActivity for the casts to succeed.
 */
package com.sylarix.barnyarn;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class GameGLSurfaceView extends GLSurfaceView
{
    /**
     * Reference resolution and its aspect ratio, 1024 / 768 = about 1.333.
     */
    public static final float DESIGNED_ASPECTRATIO = 1024.f / 768.f;
    public static final int DESIGNED_WIDTH = 1024;
    public static final int DESIGNED_HEIGHT = 768;

    /**
     * Passed to setEGLContextClientVersion, so the renderer gets an OpenGL ES 1.x context.
     */
    public static final int GLESVERSION = 1;
    
    /**
     * These four statics are overwritten by each new view, so static calls always use the view,
     * renderer, handler and context created most recently.
     */
    private static GameGLSurfaceView smInstance;
    private static GameRenderer smRenderer;
    private static Handler smHandler;
    private static Context smContext;
    
    /**
     * The last values sent to the renderer during a pinch. They are static, and onScaleEnd resets
     * them to 0 and -1, so the next gesture is compared against these and not against the end of
     * the last one.
     */
    private static float mLastScaleFactor = 0.0f;
    private static float mLastFocusX = -1.0f;
    private static float mLastFocusY = -1.0f;
    
    // ------------
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private ScaleListener mScaleListener;
    
    // ------------
    // Public Members:
    public GameEditText mTextField = null;

    
    /**
     * The last state that reevalLifecycleState saw. Its checks compare these old values against
     * the new arguments.
     */
    private boolean mResumed = false;
    private boolean mInFocus = false;
    

    /**
     * Called by ScaleListener with a factor of exactly 1, because the accumulator is reset first.
     * Nothing uses the return value.
     */
    public boolean onScaleBegin(float factor, float x, float y)
    {
        queueEvent(new Runnable() {
            public void run() {smRenderer.handleOnScaleBegan(factor, x, y);}
        });

        return true;
    }

    public boolean onScale(float factor, float x, float y)
    {
        // Only changed values are forwarded, which keeps duplicate events off the GL queue. For
        // example, two updates of factor 1.2 at (300, 200) in a row post only one
        // handleOnScaleChanged.
        if( mLastScaleFactor != factor || mLastFocusX != x || mLastFocusY != y ) {
            mLastScaleFactor = factor;
            mLastFocusX = x;
            mLastFocusY = y;

            queueEvent(new Runnable() {
                public void run() {
                    smRenderer.handleOnScaleChanged(factor, x, y);
                }
            });
        }

        return true;
    }

    public void onScaleEnd()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnScaleEnded();
            }
        });

        // The reset comes after the end event is queued. The runnable has already captured nothing
        // from these fields, so the order does not affect it.
        mLastScaleFactor = 0.f;
        mLastFocusX = -1.f;
        mLastFocusY = -1.f;
    }

    /**
     * Turns the detector's per-event scale factors into one total factor measured from the start
     * of the gesture, and forwards it to the owning view.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private float           mScaleAccum = 1.f;
        private GameGLSurfaceView mOwner;

        public ScaleListener(GameGLSurfaceView owner)
        {
            mOwner = owner;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Each gesture starts unscaled. Without this reset, a second pinch would continue from
            // the first pinch's total.
            mScaleAccum = 1.f;
            mOwner.onScaleBegin(mScaleAccum, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // getScaleFactor is relative to the previous event, so multiplying gives the total.
            // For example, 1.1 and then 1.1 give 1.21.
            mScaleAccum *= detector.getScaleFactor();
            mOwner.onScale(mScaleAccum, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            mOwner.onScaleEnd();
        }
    }

    // ------------
    public GameGLSurfaceView(Context context)
    {
        super(context);
        // Saved for the static methods and the handler, which read smContext and not the view's
        // own context.
        smContext = context;
        initView(context);
    }

    public GameGLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        smContext = context;
        initView(context);
    }

    /**
     * Returns null until a view has been built, and afterwards the view built last.
     */
    public static GameGLSurfaceView instance() 
    { 
        return smInstance; 
    }

    // ------------
    public boolean onTouchEvent(MotionEvent event) 
    {
        // The scale detector sees every event, whatever the gesture detector does with it.
        mScaleDetector.onTouchEvent(event);

        // -- GESTURES --
        if( !mGestureDetector.onTouchEvent(event) ) 
        {
            final float x = event.getX();
            final float y = event.getY();

            // The action is not masked. Pointer-down and pointer-up events for a second finger
            // carry an index and never match these cases, and moves are not forwarded from here.
            switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                {
                    queueEvent(new Runnable() {
                        public void run() {
                            smRenderer.handleOnDown(x, y);
                        }
                    });
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    queueEvent(new Runnable() {
                        public void run() {
                            smRenderer.handleOnUp(x, y); 
                        }
                    });
                    break;
                }
            }
        }

        // Returning true keeps the rest of the touch stream coming to this view.
        return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Focus is passed unchanged, so only the resumed flag changes.
        reevalLifecycleState(true, mInFocus);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        reevalLifecycleState(false, mInFocus);
    }
    
    public void onWindowFocusChanged(boolean inFocus)
    {
        super.onWindowFocusChanged(inFocus);
        // The resumed flag is passed unchanged, so only focus changes.
        reevalLifecycleState(mResumed, inFocus);
    }
    
    /**
     * Decides which engine events to post when resume or focus changes. The engine resumes only
     * while the view is resumed and the window has focus, and either the view has just resumed or
     * focus has just been gained. So onResume without focus posts nothing, and the later focus
     * gain sends the resume.
     * Focus loss and suspend are handled separately, and both can fire in one call.
     */
    private void reevalLifecycleState(boolean newResumed, boolean newInFocus)
    {
        if (newInFocus && newResumed &&
            (!mResumed || (newInFocus != mInFocus)))
        {
            // The interval is read from the "ShellSettings" preferences, with 1800 as the default,
            // and is queued before the resume. Because the GL queue runs in order, the renderer
            // has the interval when handleOnResumeEngine runs.
            final float interval = smContext.getSharedPreferences("ShellSettings", Context.MODE_PRIVATE).getFloat("interval", 1800.0f);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    smRenderer.deliverShellInterval(interval);
                }
            });
            Log.d("GameGLSurfaceView"," Resume Engine");
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    smRenderer.handleOnResumeEngine();
                }
            });
        }
        
        // For example, onPause while focused keeps newInFocus true, so only the suspend is posted.
        // A later focus loss then posts focus lost by itself.
        if (mInFocus && !newInFocus)
        {
            Log.d("GameGLSurfaceView"," Focus lost");
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    smRenderer.handleOnFocusLost();
                }
            });
        }
        
        if (!newResumed && mResumed)
        {
            Log.d("GameGLSurfaceView"," suspend engine");
            queueEvent(new Runnable() {
                public void run() {
                    smRenderer.handleOnSuspendEngine();
                }
            });
        }
        
        // Stored only after all three checks, because each check compares the previous state with
        // the new one.
        mResumed = newResumed;
        mInFocus = newInFocus;
    }

    // ------------
    public void setEditText(GameEditText edittext) 
    { 
        // This must be called before the handler receives codes 2, 3 or 4, because those cases use
        // mTextField directly.
        mTextField = edittext;
        mTextField.setView(this);
    }

    // ------------
    @SuppressLint("NewApi")
    protected void initView(Context context)
    {
    	mScaleListener = new ScaleListener(this);
        mScaleDetector = new ScaleGestureDetector(context, mScaleListener);

        // GLSurfaceView requires the client version to be set before setRenderer, so this order
        // cannot be changed.
        setEGLContextClientVersion(GLESVERSION);
        // Asks the platform to keep the EGL context through onPause, so GL resources may survive a
        // pause on devices that support it.
        setPreserveEGLContextOnPause(true);
        setDebugFlags(DEBUG_CHECK_GL_ERROR);

        // Each view creates its own renderer and replaces the static one. The renderer then
        // receives every event that is queued on this view.
        smRenderer = new GameRenderer();
        smRenderer.setContext(context);
        setRenderer(smRenderer);
        setFocusableInTouchMode(true);

        Fishdom2GestureListener gestureListener = new Fishdom2GestureListener();
        gestureListener.mOwner = this;
        mGestureDetector = new GestureDetector(context, gestureListener);
        
        smInstance = this;
        // The handler is bound to the main looper in its constructor, whichever thread built the
        // view.
        smHandler = new GLSurfaceHandler();
    }
    
    /**
     * Runs the static j* requests on the main thread, each by its message's what.
     */
    private class GLSurfaceHandler extends Handler
    {
        GLSurfaceHandler()
        {
            // Using the main looper means dialogs, the keyboard and activity calls run on the UI
            // thread even when a message is sent from the GL thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            // This cast succeeds only if the view was created with a GameActivity.
            GameActivity activity = (GameActivity)smContext;
            // args is non-null only for array payloads. Cases 30, 42, 50 and 90 index into it, so
            // their senders must always pass a String[].
            String[] args = (msg.obj instanceof String[]) ? (String[])msg.obj : null;
            InputMethodManager imm = (InputMethodManager)smContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Each code matches one sender: 2 and 3 show and hide the keyboard, 4 is
            // setEditFieldText, 10 to 18 control the movie, 30 is the rating dialog, 41 and 42
            // open URLs, 50 sends an email and 90 is messageBoxOK. Codes not listed are ignored.
            switch (msg.what) {
                case 2:
                    mTextField.requestFocus();
                    imm.showSoftInput(mTextField, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case 3:
                    imm.hideSoftInputFromWindow(mTextField.getWindowToken(), 0);
                    break;
                case 4:
                    mTextField.setTextUnlistened((String)msg.obj);
                    break;
                case 10:
                    // The payload is the Float that jMovieSetVolume boxed from its float argument.
                    activity.movieSetVolume((Float)msg.obj);
                    break;
                case 11:
                    activity.moviePlay_intro();
                    break;
                case 12:
                    activity.moviePlay_trial();
                    break;
                case 13:
                    activity.moviePlay_endMovie();
                    break;
                case 14:
                    activity.moviePause();
                    break;
                case 15:
                    activity.movieResume();
                    break;
                case 16:
                    activity.movieStop();
                    break;
                case 17:
                    activity.movieFadeOut((Float)msg.obj);
                    break;
                case 18:
                    activity.movieSetSubsText((String)msg.obj);
                    break;
                case 30:
                    activity.showRatingNotifyDialog(args[0], args[1], args[2], args[3]);
                    break;
                case 41:
                    // Hands the URL string to whatever activity handles ACTION_VIEW for it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)msg.obj)));
                    break;
                case 42:
                    activity.EmbeddedViewUrl(args[0], args[1]);
                    break;
                case 50:
                    activity.SendEMail(args[0], args[1], args[2]);
                    break;
                case 90:
                    // An information dialog whose only button just closes it. Nothing is reported
                    // back to the game.
                    new AlertDialog.Builder(activity)
                        .setTitle(args[0])
                        .setMessage(args[1])
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    break;
            }
        }
    }

    /**
     * Text typed into the edit field reaches the engine on the GL thread, in order with the other
     * queued events.
     */
    public void onAppendText(final String text)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnAppendText(text);
            }
        });
    }

    public void onKeyBackspace()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnBackspace();
            }
        });
    }

    public void onCreate()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnCreate();
            }
        });
    }

    public void onBackPressed()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnBackPressed();
            }
        });
    }

    public void onEnterPressed()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnEnterPressed();
            }
        });
    }

    public void onSingleTap(final float x, final float y)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnSingleTap(x, y);
            }
        });
    }

    public void onDoubleTap(final float x, final float y)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnDoubleTap(x, y);
            }
        });
    }

    public void onLongTap(final float x, final float y)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnLongTap(x, y);
            }
        });
    }

    public void onMove(final float x, final float y)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnMove(x, y);
            }
        });
    }

    /**
     * The movie skip and finish events go to GameJNI directly, but still on the GL thread, and not
     * through the renderer.
     */
    public void onMovieSkip()
    {
        queueEvent(new Runnable() {
            public void run() {
                GameJNI.nOnMovieSkip();
            }
        });
    }

    public void onMovieFinish()
    {
        queueEvent(new Runnable() {
            public void run() {
                GameJNI.nOnMovieFinish();
            }
        });
    }
    
    public void onEMailSent()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnEMailSent();
            }
        });
    }

    /**
     * Unlike the other forwarders, this is not queued. It runs on the caller's thread.
     */
    public void freeSomeMem()
    {
        smRenderer.freeSomeMem();
    }
    
    public void setMarketBusy(final boolean isBusy)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetMarketBusy(isBusy);
            }
        });
    }
    
    public void setProductQuantity(final String id, final int quantity)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetProductQuantity(id, quantity);
            }
        });
    }
    
    public void setInterstitialWasLoaded(final boolean wasLoaded)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetInterstitialWasLoaded(wasLoaded);
            }
        });
    }
    
    public void setInterstitialWasOpen()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetInterstitialWasOpen();
            }
        });
    }

    public void setInterstitialWasClosed()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetInterstitialWasClosed();
            }
        });
    }
    
    public void setInterstitialWasClicked()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetInterstitialWasClicked();
            }
        });
    }

    public void setViewUrlWasViewed(final boolean wasViewed)
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleSetViewUrlWasViewed(wasViewed);
            }
        });
    }

	public void onRatingNotifyYes()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnRateYes();
            }
        });
    }

	public void onRatingNotifyNo()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnRateNo();
            }
        });
    }

	public void onRatingNotifyLater()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnRateLater();
            }
        });
    }

    public void onShellLost()
    {
        queueEvent(new Runnable() {
            public void run() {
                smRenderer.handleOnShellLost();
            }
        });
    }

    /**
     * Cache for getLocaleLang. The flag stays true until the first call has normalized the
     * language.
     */
    static String smLocaleLang;
    static boolean smDoGetLocaleLang = true;

    // ------------
    public static void jShowKeyboard()
    {
        // sendMessage returns at once and the handler runs later on the main thread, so none of
        // the message-based j* calls wait for their action to finish.
        Message    msg = new Message();

        msg.what = 2;
        smHandler.sendMessage(msg);    
    }

    public static void jHideKeyboard()
    {
        Message    msg = new Message();

        msg.what = 3;
        smHandler.sendMessage(msg);    
    }

    static public void jMovieSetVolume(float vol)
    {
        Message    msg = new Message();
        msg.what = 10;
        msg.obj = vol;
        smHandler.sendMessage(msg);    
    }

    static public void jMoviePlay_intro()
    {
        Message    msg = new Message();
        msg.what = 11;
        smHandler.sendMessage(msg);    
    }

    static public void jMoviePlay_trial()
    {
        Message    msg = new Message();
        msg.what = 12;
        smHandler.sendMessage(msg);    
    }

    static public void jMoviePlay_endMovie()
    {
        Message    msg = new Message();
        msg.what = 13;
        smHandler.sendMessage(msg);    
    }

    static public void jMoviePause()
    {
        Message    msg = new Message();
        msg.what = 14;
        smHandler.sendMessage(msg);    
    }

    static public void jMovieResume()
    {
        Message    msg = new Message();
        msg.what = 15;
        smHandler.sendMessage(msg);    
    }

    static public void jMovieStop( )
    {
        Message    msg = new Message();
        msg.what = 16;
        smHandler.sendMessage(msg);    
    }

    static public void jMovieFadeOut( float time )
    {
        Message    msg = new Message();
        msg.what = 17;
        msg.obj = time;
        smHandler.sendMessage(msg);    
    }

    static public void jMovieSetSubsText( String text )
    {
        Message    msg = new Message();
        msg.what = 18;
        msg.obj = text;
        smHandler.sendMessage(msg);    
    }

    /**
     * Runs synchronously on the caller's thread and returns the activity's current movie time.
     */
    static public float jMovieGetTime( )
    {
        return ((GameActivity)smContext).movieGetTime();
    }

    /**
     * Calls that need no payload decoding skip the handler and post a runnable straight to the
     * activity's UI thread.
     */
    static public void jSetProgressVisible(final boolean visible)
    {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).setProgressVisible(visible);
            }
        });
    }

	static public void jShowRatingNotifyDialog( String message, String yes, String no, String later )
	{
        Message    msg = new Message();
        msg.what = 30;
        // The array order is message, yes, no, later, which is the order case 30 reads from
        // args[0] to args[3].
        String[] strArray = {message, yes, no, later};
        msg.obj = strArray;
        smHandler.sendMessage(msg);    
	}

    static public void jViewUrl( String url )
    {
        Message    msg = new Message();
        msg.what = 41;
        msg.obj = url;
        smHandler.sendMessage(msg);    
    }

    static public void jViewUrlEmbedded( String url, String fallback_url )
    {
        Message    msg = new Message();
        msg.what = 42;
        String[] strArray = new String[2];
        strArray[0] = url;
        strArray[1] = fallback_url;
        msg.obj = strArray;
        smHandler.sendMessage(msg);    
    }

    /**
     * Returns true as soon as the message is queued, not when the email is actually sent.
     */
    static public boolean jSendEMail( String to_address, String subject, String body)
    {
        Message    msg = new Message();
        msg.what = 50;
        String[] strArray = new String[3];
        strArray[0] = to_address;
        strArray[1] = subject;
        strArray[2] = body;
        msg.obj = strArray;
        smHandler.sendMessage(msg);    
        return true;
    }

    public static void jMarketRegisterProduct(final String productid)
    {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).MarketRegisterProduct(productid);
            }
        });
    }

    public static void jMarketInit()
    {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).MarketInit();
            }
        });
    }

    /**
     * Returns true only if a market exists and is not busy, which means only that the purchase was
     * posted. The busy check runs on the calling thread, so the market's state can change before
     * the UI runnable runs.
     */
    public static boolean jMarketPurchase(final String productid)
    {
        boolean result = false;

        IMarket itemMarket = GameActivity.GetMarket();

        if (itemMarket != null && !itemMarket.IsBusy())
        {
            result = true;

            ((GameActivity)smContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)smContext).MarketPurchase(productid);
                }
            });
        }

        return result;
    }

    public static boolean jMarketConsume(final String productid)
    {
        boolean result = false;

        IMarket itemMarket = GameActivity.GetMarket();

        // A consume is posted only when at least one unit of the product is owned. For example,
        // with an owned quantity of 0, the method returns false and does nothing.
        if (itemMarket != null && !itemMarket.IsBusy() && itemMarket.GetOwnedQuantity(productid) > 0)
        {
            result = true;

            ((GameActivity)smContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)smContext).MarketConsume(productid);
                }
            });
        }

        return result;
    }

    public static void jShowNamedInterstitial(final String name)
    {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).showNamedInterstitial(name);
            }
        });
    }
    
    public static boolean jIsGLContextAvailable() {
    	return smRenderer.hasGLContext();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network. That case, and a network
     * that is not connected, both give false.
     */
    public static boolean jIsInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)smContext.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo ();
        return activeInfo != null && activeInfo.isConnected ();
    }

    public static void jShowShell(final boolean transparent) {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).StartShellViewActivity(transparent);
            }
        });
    }

    public static void jInitGPG() {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).InitGPG();
            }
        });
    }

    public static void jSetGameOnPrefs(final boolean isOn) {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)smContext).setGameOnPrefs(isOn);
            }
        });
    }
    
    public static void jCallOnSignInSucceeded() {
        ((GameActivity)smContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	((GameActivity)smContext).mGCClient.onSignInSucceeded();
            }
        });
    }

    /**
     * These return the compression support flags held by the current renderer.
     */
    public static boolean isPvrtcSupported() {
        return smRenderer.mPVRTCSupported;
    }

    public static boolean isDxtSupported() {
        return smRenderer.mDXTSupported;
    }

    /**
     * Incremented after each notification, so exported pictures get ids 0, 1, 2 and so on, and do
     * not replace each other in the shade.
     */
    static int pictureNotifyId = 0;
    
    /**
     * Returns true once the dialog is queued, whatever happens to it later.
     */
    static public boolean messageBoxOK( String title, String message )
    {
        Message    msg = new Message();
        msg.what = 90;
        String[] strArray = new String[2];
        strArray[0] = title;
        strArray[1] = message;
        msg.obj = strArray;
        smHandler.sendMessage(msg);
        return true;
    }
    

    /**
     * The app's private internal files directory, which needs no storage permission.
     */
    static public String getDocumentsPath()
    {
        return smContext.getFilesDir().getAbsolutePath();
        
    }

    public static String getObbPatchFilePath() {
        return ((GameActivity)smContext).getExpansionPatchPath ();
    }
    public static String getObbMainFilePath() {
        return ((GameActivity)smContext).getExpansionMainPath ();
    }

    static public String getApkFilePath()
    {
      // getPackageCodePath gives the path of the installed APK, and that path is also logged.
      String result = smContext.getPackageCodePath();
      Log.i("sylarix", "Apk location: " + result);
      return result;
    }
    /**
     * Computed once, then served from the cache. Two- and three-letter language codes map to the
     * engine's codes, and any unknown language falls back to "en". For example, "ger" becomes
     * "de", Chinese becomes "cn", Japanese becomes "jp", and "sv" becomes "en".
     */
    public static String getLocaleLang()
    {
        if (smDoGetLocaleLang) 
        {
            // The flag is cleared first, so later calls return the cached value without checking
            // the locale again.
            smDoGetLocaleLang = false;

            smLocaleLang = Locale.getDefault().getLanguage();
            
            Log.i("sylarix","getLocaleLang() raw: " + smLocaleLang);
            
            if(   smLocaleLang.equals("deu")
                ||smLocaleLang.equals("ger")
                ||smLocaleLang.equals("de"))
            {
                smLocaleLang="de";
            }
            else if (   smLocaleLang.equals("esl")
                    ||smLocaleLang.equals("spa")
                    ||smLocaleLang.equals("es"))
            {
                smLocaleLang="es";
            }
            else if (   smLocaleLang.equals("fra")
                    ||smLocaleLang.equals("fre")
                    ||smLocaleLang.equals("fr"))
            {
                smLocaleLang="fr";
            }
            else if (   smLocaleLang.equals("ita")
                    ||smLocaleLang.equals("it"))
            {
                smLocaleLang="it";
            }
            else if (   smLocaleLang.equals("kor")
                    ||smLocaleLang.equals("ko"))
            {
                smLocaleLang="ko";
            }
            else if (   smLocaleLang.equals("dut")
                    ||smLocaleLang.equals("ndl")
                    ||smLocaleLang.equals("nl"))
            {
                smLocaleLang="nl";
            }
            else if (   smLocaleLang.equals("por")
                    ||smLocaleLang.equals("pt"))
            {
                smLocaleLang="pt";
            }

            else if (   smLocaleLang.equals("rus")
                    ||smLocaleLang.equals("ru"))
            {
                smLocaleLang="ru";
            }
           else if (     smLocaleLang.equals("chi")
                    ||smLocaleLang.equals("zho")
                    ||smLocaleLang.equals("ch")
                    ||smLocaleLang.equals("cn")
                    ||smLocaleLang.equals("zh"))
            {
                smLocaleLang="cn";
            }
            else if (   smLocaleLang.equals("ja")
                    ||smLocaleLang.equals("jpn")
                    ||smLocaleLang.equals("jp"))
            {
                smLocaleLang="jp";
            }
            else if (       smLocaleLang.equals("eng")
            		||smLocaleLang.equals("en"))
            {
                smLocaleLang="en";
            }
            else
            {
                smLocaleLang="en";
            }
            Log.i("sylarix","getLocaleLang() normalized: " + smLocaleLang);
        }
        return smLocaleLang;
    }
    
    public static String getLocaleName()
    {
    	String name = getLocaleLang();
    	
    	// The results "cn" and "jp" become "en", and every other code passes through unchanged.
    	if (name == "cn" || name == "jp")
    		name = "en";

    	return name;
    }
    
    // android API level (2.1, 2.2, 2.3...) 
    public static int getApiLevel()
    {
    	// The platform API level as an integer.
    	return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Writes into Downloads/sylarix/export and replaces any file with the same name. Returns false
     * on an IO error. A result of mkdirs that is false is not checked, so the open then fails
     * instead.
     */
    public static boolean exportFile(byte[] arr, String fname)
    {
		boolean ret = true;
    	
		File exportDirBase = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
		String exportPath = exportDirBase.getPath() + File.separator + "sylarix" + File.separator + "export";
		File exportDir = new File(exportPath);
		// The target is Downloads/sylarix/export/<fname>.
		File exportFile = new File(exportPath + File.separator + fname);
		try
		{
			exportDir.mkdirs();
			OutputStream outputStream = new FileOutputStream(exportFile);
			try {
				outputStream.write(arr);
			} finally {
				// Closing in finally releases the stream even if the write throws. An IOException
				// from close is also caught and gives false.
				outputStream.close();
			}
		}
		catch (IOException e)
		{
			ret = false;
		}
        return ret;
    	
    }
    
    @SuppressLint("NewApi")
    public static String exportPicture(byte[] arr, String fname)
    {
		// Returns "" when fname is empty or an IOException occurs, and otherwise the full path
		// written under Pictures/Sylarix.
		String ret = "";
		
		if( !fname.isEmpty() ) {
			File exportDirBase = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
			String exportPath = exportDirBase.getPath() + File.separator + "Sylarix";
			File exportDir = new File(exportPath);
			File exportFile = new File(exportPath + File.separator + fname);
	
			try {
				exportDir.mkdirs();
				OutputStream outputStream = new FileOutputStream(exportFile);
				try {
					outputStream.write(arr);
				} finally {
					outputStream.close();
				}
	
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Tapping the notification opens the saved file in any app that views images.
				intent.setDataAndType(Uri.fromFile(exportFile), "image/*");
	
				PendingIntent pintent = PendingIntent.getActivity(smContext, 0, intent, 0);
	  					
			    Notification notification;
			    // Picks the notification API by platform level: the builder's build() from 16,
			    // getNotification() from 11 to 15, and the old constructor below 11.
			    if (Build.VERSION.SDK_INT >= 11) {
				    Notification.Builder builder = new Notification.Builder(smContext)
				        .setSmallIcon(R.drawable.ic_action_picture)
				        .setContentTitle(fname)
				        .setContentText("")
				        .setContentIntent(pintent);
		
				    if (Build.VERSION.SDK_INT >= 16)
				    	notification = builder.build();
				    else
				    	notification = builder.getNotification();
			    }
			    else {
			    	notification = new Notification(R.drawable.ic_action_picture, fname, System.currentTimeMillis());
			    	notification.setLatestEventInfo(smContext, fname, "", pintent);
			    }
		
			    NotificationManager notificationManager = (NotificationManager) smContext.getSystemService(Context.NOTIFICATION_SERVICE);
			    // The post-increment uses the current id and then advances it. For example, the
			    // first export uses id 0 and the next uses id 1.
			    notificationManager.notify( pictureNotifyId++, notification );
			    
			    // Set only after the write and the notification have succeeded, so an IOException
			    // at any earlier step leaves the result as "".
			    ret = exportPath + File.separator + fname;
			}
			catch (IOException e) {}
		}
        return ret;
    	
    }
    
    public static void setEditFieldText( String text )
    {
        Message    msg = new Message();

        // Code 4 makes the handler call setTextUnlistened on the edit field.
        msg.what = 4;
        msg.obj = text;
        smHandler.sendMessage(msg);    
    }
    
    /**
     * The free memory value comes from GameJNI.
     */
    public static int getFreeMem()
    {
        return GameJNI.jGetFreeMem();
    }

    /**
     * Blends the two axis densities, weighting the smaller one by 0.75. For example, xdpi 320 and
     * ydpi 400 give 0.25 × 400 + 0.75 × 320 = 100 + 240 = 340.
     */
    public static float getDisplayDPI()
    {
    	float result;
    	float minDPI;
    	float maxDPI;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)smContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        if (dm.xdpi < dm.ydpi)
        {
        	minDPI = dm.xdpi;
        	maxDPI = dm.ydpi;
        }
        else
        {
        	maxDPI = dm.xdpi;
        	minDPI = dm.ydpi;
        }
        result = maxDPI * 0.25f + minDPI * 0.75f;
    	
    	return result;
    }

    public static void finishActivity()
    {
        // Calls the renderer's static termination handler directly on the caller's thread, without
        // queueing it.
        GameRenderer.handleTerminate();
    }

}
