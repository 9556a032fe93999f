package com.sylarix.barnyarn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//A TextView for drawing subtitles over the video
//Changes:
//	1. Font size
//	2. Custom layout adjust code

public class MovieSubtitles extends TextView
{
	private Context mContext;
	private boolean mIsShown = false;
	private LinearLayout mContainingLayout;
	private static final float TEXTRELSIZE = 0.2f;
	private static final int TEXTCOLOR = Color.WHITE;

	public MovieSubtitles(Context context) {
		super(context);
		mContext = context;
	}

	public MovieSubtitles(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MovieSubtitles(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	//Overridden in order to recalculate the text size
	@Override
	public void onSizeChanged(int viewWidth, int viewHeight, int oldw, int oldh)
	{
		super.onSizeChanged(viewWidth, viewHeight, oldw, oldh);		
        // The text height is 20% of this view's height, e.g. a 400 px tall view gives 80 px text.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHeight * TEXTRELSIZE);
	}
	
	//Public methods
	//
	
	//Set up the layout
	//
	public void setTargetLayout(RelativeLayout layout)
	{
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(TEXTCOLOR);
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		createContainingLayout(mContext, layout);
	}
	
	//Show/hide the subtitles
	//
	public void show()
	{
		// The flag keeps show() and hide() from adding the view twice or removing it when absent;
		// setTargetLayout() must have run first, or mContainingLayout is null.
		if (mIsShown == false)
		{
			mIsShown = true;
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mContainingLayout.addView(this, layoutparams);
		}
	}
	
	public void hide()
	{
		if (mIsShown == true)
		{
			mIsShown = false;
			mContainingLayout.removeView(this);
		}
	}
	
	//
	//Private methods
	//
	
	//Prepare the containing layout
	//
	private void createContainingLayout(Context context, RelativeLayout layout)
	{
		/*
		 * A vertical layout holds a placeholder layout followed by
		 * the layout that contains the subtitles.
		 */
		if (mContainingLayout == null) //If it is already present there is no need to add it to the layout
		{
			LinearLayout topmostLayout = new LinearLayout(context);
			topmostLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams topmostLayout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			final LinearLayout placeHolderLayout = new LinearLayout(context);
			// With MATCH_PARENT heights in a vertical LinearLayout, weights split the space
			// inversely, so this 0.2-weight placeholder gets the larger share and the subtitles
			// area below it the smaller one.
			LinearLayout.LayoutParams placeHolderLayout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, MovieSubtitles.TEXTRELSIZE);
			topmostLayout.addView(placeHolderLayout, placeHolderLayout_params);
			mContainingLayout = new LinearLayout(context);
			LinearLayout.LayoutParams containingLayout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f - MovieSubtitles.TEXTRELSIZE);
			topmostLayout.addView(mContainingLayout, containingLayout_params);
			layout.addView(topmostLayout, topmostLayout_params);
		}
	}
}
