package com.sylarix.barnyarn;

import android.view.GestureDetector;
import android.view.MotionEvent;

//-------------------------
// Fishdom2GestureListener class.
//-------------------------
/**
 * Passes the gestures of GameGLSurfaceView's GestureDetector to mOwner. Plain down and up are not
 * consumed (the default false), so the view sends them to the renderer raw.
 */
public class Fishdom2GestureListener extends GestureDetector.SimpleOnGestureListener
{
    /**
     * Must be set before the detector delivers its first gesture, because every callback
     * dereferences it.
     */
    public GameGLSurfaceView mOwner;

    /**
     * GestureDetector calls this only after the double-tap timeout passes with no second tap, so a
     * double tap never also reports a single tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        mOwner.onSingleTap(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        mOwner.onDoubleTap(e.getX(), e.getY());
        return true;
    }

    /**
     * No return value, so a long press cannot be consumed here.
     */
    @Override
    public void onLongPress(MotionEvent e)
    {
        mOwner.onLongTap(e.getX(), e.getY());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The move goes to where the finger is now.
        mOwner.onMove(e2.getX(), e2.getY());
        return true;
    }
}
