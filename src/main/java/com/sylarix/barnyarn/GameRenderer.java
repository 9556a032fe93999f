/*
 * Drives the native engine from the GL thread and forwards UI, market and ad events to it.
 * onSurfaceCreated records texture compression support from the GL extension string, tells native
 * code about the new surface, and drains pending GL errors; onSurfaceChanged passes the size on.
 * onDrawFrame runs startup steps keyed on GameActivity.framesCounter, then per frame measures lag,
 * performs deferred resource release, clears the first two frames, and renders. A static
 * termination flag set by handleTerminate is seen on the next frame, which destroys the native app
 * and exits once. Most handle methods pass arguments straight to their native counterparts.
 */
package com.sylarix.barnyarn;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// ---------------------------------------------------------------------
// GameRenderer
// ---------------------------------------------------------------------
public class GameRenderer implements GLSurfaceView.Renderer
{
    private Context                             mContext = null;
    private static final String                 TAG = "sylarix";
    /**
     * Integer division makes this 16 ms per frame.
     */
    private static final long                   DEFAULT_FRAME_INTERVAL = (1000 / 60);
    /**
     * True when the gap between two frames exceeds 80 ms; a deferred release is held back while it
     * is true.
     */
    private boolean                             mIsLaggingHard   = true;
    /**
     * Both termination flags are static, so handleTerminate can be called without a renderer
     * instance and isTerminated reads the same state.
     */
    private static boolean                      mTerminateRequested = false;
    private static boolean                      mIsTerminated = false;
    private boolean                             mHasGLContext = false;

    /**
     * Counts explicit clears since the last surface creation; onSurfaceCreated resets it to 0.
     */
    private int                                 mClearsCount = 0;
    private long                                mLastFrameTime;
    private long                                mDesiredFrameInterval;

    public GameRenderer()
    {
    }

    /**
     * Set only to true by onSurfaceCreated when the extension string lists the matching
     * compression extension.
     */
    public boolean                              mPVRTCSupported = false;
    public boolean                              mDXTSupported   = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        mHasGLContext = true;
        mClearsCount = 0;
        // A single space-separated string of supported extensions; the contains checks below match
        // substrings in it.
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);

        if (extensions.contains("GL_IMG_texture_compression_pvrtc"))
        {
            mPVRTCSupported = true;
        }

        if (extensions.contains("GL_OES_texture_compression_S3TC") ||
            extensions.contains("GL_EXT_texture_compression_s3tc"))
        {
            mDXTSupported = true;
        }

        nOnNewSurface();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        int error;
        // glGetError reports one error flag per call, so it is called until GL_NO_ERROR to log and
        // clear every pending error before the first frame.
        do
        {
            error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR)
            {
                Log.e(TAG, "GLES setup error: " + Integer.toString(error));
            }
        }
        while (error != GLES20.GL_NO_ERROR);

        // Baseline for the lag measurement in onDrawFrame.
        mLastFrameTime = SystemClock.elapsedRealtime();
        mDesiredFrameInterval = DEFAULT_FRAME_INTERVAL;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Called again on every size change, e.g. rotation, with the new pixel width and height.
        nInitView(width, height);
    }
    /**
     * Set by freeSomeMem; the actual nReleaseResources call waits in onDrawFrame until conditions
     * allow.
     */
    private boolean mNeedReleaseRAM = false;
    private int mFramesSinceLastRelease = 0;
    /**
     * 3600 frames, about 60 seconds at 60 frames per second, must pass between two releases.
     */
    private final int MINFRAMESBEFORERELEASE = 60 * 60;

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Checked every frame, so the sign-in callback runs on the GL thread.
        if (((GameActivity)mContext).mGCClient.getNeedToCallOnSignIn())
        {
            GameGLSurfaceView.jCallOnSignInSucceeded();
        }

        // jInitGPG runs once, on the first frame; rendering below waits until framesCounter
        // reaches 2, and this method never sets it above 1.
        if (((GameActivity)mContext).framesCounter == 0)
        {
            ((GameActivity)mContext).framesCounter = 1;
            GameGLSurfaceView.jInitGPG();
        }

        if (((GameActivity)mContext).framesCounter >= 2)
        {
            long elapsed = SystemClock.elapsedRealtime();
            // Example: a frame starting 100 ms after the last one marks the renderer as lagging
            // hard.
            mIsLaggingHard   = (elapsed - mLastFrameTime) > 80;
            mLastFrameTime      = elapsed;

            if (!mTerminateRequested)
            {
                // A release needs a pending request, a frame that is not lagging, and more than
                // 3600 frames since the previous release.
                if (mNeedReleaseRAM && !mIsLaggingHard && (mFramesSinceLastRelease > MINFRAMESBEFORERELEASE) )
                {
                    mNeedReleaseRAM = false;
                    nReleaseResources();
                    mFramesSinceLastRelease = 0;
                }

                ++mFramesSinceLastRelease;

                // Clamping keeps the counter just over the threshold, so it cannot overflow and
                // the release condition stays met.
                if (mFramesSinceLastRelease > MINFRAMESBEFORERELEASE)
                {
                    mFramesSinceLastRelease = MINFRAMESBEFORERELEASE + 1;
                }

                // Only the first two frames after each surface creation get an explicit color and
                // depth clear.
                if (mClearsCount<2)
                {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    mClearsCount++;
                }
                nRenderFrame();

                // Resetting the time after rendering means the next lag check measures the gap
                // between frames, not render time: a 50 ms render followed by a 20 ms pause counts
                // as 20 ms.
                elapsed = SystemClock.elapsedRealtime();
                mLastFrameTime = elapsed;
            }
            else if (!mIsTerminated)
            {
                // nDestroyApp and Exit run once; mIsTerminated stops repeats on later frames.
                nDestroyApp();
                mIsTerminated = true;
                ((GameActivity)mContext).Exit();
            }
        }
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    public boolean hasGLContext()
    {
        return mHasGLContext;
    }

    /**
     * Synchronized on the renderer, like resume and suspend, so these three native calls never
     * overlap when called from different threads.
     */
    synchronized public void handleOnCreate()
    {
        nOnCreate();
    }


    public void handleOnBackPressed()
    {
        nOnBackPressed();
    }

    public void handleOnEnterPressed()
    {
        nOnEnterPressed();
    }

    public void handleOnFocusLost()
    {
        nOnFocusLost();
    }

    synchronized public void handleOnResumeEngine()
    {
        nResumeEngine();
    }

    synchronized public void handleOnSuspendEngine()
    {
        // Marked lost before suspending; only onSurfaceCreated sets it true again.
        mHasGLContext = false;
        nSuspendEngine();
    }

    public void deliverShellInterval(float interval)
    {
        nDeliverShellInterval(interval);
    }

    public void handleOnDown( float x, float y )
    {
        nOnDown(x, y);
    }

    public void handleOnUp( float x, float y )
    {
        nOnUp(x, y);
    }

    public void handleOnMove( float x, float y )
    {
        nOnMove(x, y);
    }

    public void handleOnSingleTap( float x, float y )
    {
        nOnSingleTap( x, y );
    }

    public void handleOnDoubleTap( float x, float y )
    {
        nOnDoubleTap(x, y);
    }

    public void handleOnLongTap( float x, float y )
    {
        nOnLongTap( x, y );
    }

    public void handleOnScaleBegan( float fSpan, float fX, float fY )
    {
        nOnScaleBegan( fSpan, fX, fY );
    }

    public void handleOnScaleChanged( float fSpan, float fX, float fY )
    {
        nOnScaleChanged( fSpan, fX, fY );
    }

    public void handleOnScaleEnded()
    {
        nOnScaleEnded();
    }

    public void handleOnAppendText( String text )
    {
        // Each UTF-16 char is sent on its own, so a character outside the basic plane arrives as
        // two surrogate calls.
        char[] charArray = text.toCharArray();
        for(char c : charArray)
        {
            nOnTypeChar(c);
        }
    }

    public void handleOnBackspace()
    {
        nOnBackspace();
    }

    public void handleOnEMailSent()
    {
        nOnEMailSent();
    }

    public void handleSetMarketBusy( boolean busy )
    {
        nSetMarketBusy(busy);
    }

    public void handleSetProductQuantity( String productId, int quantity )
    {
        nSetProductQuantity( productId, quantity );
    }

    public void handleSetInterstitialWasLoaded( boolean wasLoaded )
    {
        nSetInterstitialWasLoaded( wasLoaded );
    }

    public void handleSetInterstitialWasOpen()
    {
        nSetInterstitialWasOpen();
    }

    public void handleSetInterstitialWasClosed()
    {
        nSetInterstitialWasClosed();
    }

    public void handleSetInterstitialWasClicked()
    {
        nSetInterstitialWasClicked();
    }

    public void handleSetViewUrlWasViewed( boolean wasViewed )
    {
        nSetViewUrlWasViewed( wasViewed );
    }

    public void handleOnRateYes() { nOnRateYes(); }
    public void handleOnRateNo() { nOnRateNo(); }
    public void handleOnRateLater() { nOnRateLater(); }
    public void handleOnShellLost() { nOnShellLost(); }

    /**
     * Takes effect on the next onDrawFrame, which does the actual shutdown on the GL thread.
     */
    static public void handleTerminate()
    {
        mTerminateRequested = true;
    }

    static public boolean isTerminated()
    {
        return mIsTerminated;
    }

    public void freeSomeMem()
    {
        // Native memory is freed right away, while the heavier nReleaseResources is scheduled for
        // a later frame.
        nFreeSomeMem();
        mNeedReleaseRAM = true;
    }

    // ----------------------
    // Native functions
    // ----------------------

    // The glContext part of onSurfaceCreated( gl10, config10 ) event
    private static native void nOnNewSurface();

    // The glSize part of onSurfaceChanged( GL10, int, int ) event
    private static native void nInitView(int width, int height);

    // Called on engine creation
    private static native void nOnCreate();
    private static native void nFreeSomeMem();
    private static native void nReleaseResources();

    // Launched when the enter key is pressed
    private static native void nOnEnterPressed();

    // Launched when focus is lost
    private static native void nOnFocusLost();

    // Called on resuming OpenGL context
    private static native void nResumeEngine();

    // Called on losing OpenGL context
    private static native void nSuspendEngine();

    private static native void nDestroyApp();

    private static native void nDeliverShellInterval( float interval );

    // Touch control interface

    public static native void nOnDown(float x, float y);

    public static native void nOnUp(float x, float y);

    public static native void nOnMove(float x, float y);

    public static native void nOnSingleTap(float x, float y);

    public static native void nOnLongTap(float x, float y);

    public static native void nOnDoubleTap(float x, float y);

    public static native void nOnScaleBegan(float fSpan, float fX, float fY);

    public static native void nOnScaleChanged(float fSpan, float fX, float fY);

    public static native void nOnScaleEnded();

    private static native void nOnBackspace();

    /**
     * Receives one UTF-16 code unit widened to int.
     */
    private static native void nOnTypeChar(int value);

    // The main rendering pipe
    private static native void nRenderFrame();

    private static native void nOnBackPressed();

    private static native void nOnEMailSent();

    //Marketing
    private static native void nSetMarketBusy(boolean busy);

    private static native void nSetProductQuantity(String productId, int quantity);

    private static native void nSetInterstitialWasLoaded(boolean wasLoaded);

    private static native void nSetInterstitialWasOpen();

    private static native void nSetInterstitialWasClosed();

    private static native void nSetInterstitialWasClicked();

    private static native void nSetViewUrlWasViewed(boolean wasViewed);

    private static native void nOnRateYes();
    private static native void nOnRateNo();
    private static native void nOnRateLater();

    private static native void nOnShellLost();
}
