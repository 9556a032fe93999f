/*
 * Image view that acts as a button: show places it in a target RelativeLayout, hide removes it,
 * and a press inside its bounds is reported to the tap listener. setTargetLayout must be called
 * before show, or the view is never added.
 */
package com.sylarix.barnyarn;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//-------------------------
// MovieButton class.
//-------------------------
public class MovieButton extends ImageView
{
    private   RelativeLayout        mTargetLayout;
    private   ImageButtonTapListener   mListener;

    /**
     * Tracks whether this view is in the target layout, so show never adds it twice and hide
     * removes only after an add.
     */
    private   boolean                 mIsShown = false;

    public MovieButton(Context context)
    {
        super(context);
    }

    public MovieButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MovieButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context,  attrs, defStyle);
    }

    public void setTargetLayout(RelativeLayout newLayout)
    {
        mTargetLayout = newLayout;
    }

    public void setAppliedScale(float scale) {
    }

    public void setTapListener(ImageButtonTapListener listener)
    {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mListener!=null)
        {
            final float x = event.getX();
            final float y = event.getY();

            // Only ACTION_DOWN strictly inside the bounds counts; with width 100, x of 50 is a tap
            // but x of 0 or 100 is not. Returning false for a down means the view gets no further
            // events of that gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if ((x > 0) && (x < getWidth()))
                {
                    if ((y > 0) && (y < getHeight()))
                    {
                        mListener.onImageButtonTap(this);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void show(Bitmap image, RelativeLayout.LayoutParams layoutParams)
    {
        // The bitmap is replaced on every call, but layoutParams apply only when the view is first
        // added.
        super.setImageBitmap(image);
        if (!mIsShown)
        {
            if (mTargetLayout!=null)
            {
                mIsShown = true;
                mTargetLayout.addView(this, layoutParams);
            }
            else
            {
                Log.e("sylarix", "Cannot show ImageButton, target layout was not set");
            }
        }
    }

    public void hide()
    {
        if (mIsShown)
        {
            mIsShown = false;
            mTargetLayout.removeView(this);
        }
    }
}
