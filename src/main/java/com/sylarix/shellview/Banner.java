/*
 * An image view that sizes itself to keep its drawable's aspect ratio at the height it is given.
 * It passes that width to MainActivity unless MainActivity.initializeBanner is set. When a panel
 * has been registered, the view stretches that panel to its own width after each size change.
 */
package com.sylarix.shellview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Banner extends ImageView{
	LinearLayout				toppanel;
	Handler handler = new Handler();
	
	public Banner(Context context) {
		super(context);
	}

	public Banner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Banner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Registers the layout whose width follows the banner; until this is called, size changes
	 * resize no panel.
	 */
	void setOnSizeChangedListener(LinearLayout layout){
		toppanel = layout;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (toppanel != null && w > 0){
			toppanel.getLayoutParams().width = w;
			// The relayout is posted so it runs on this view's handler after the current
			// size-change callback returns, not from inside it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					toppanel.requestLayout();
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final Drawable dr = this.getDrawable();
		int width = 0;
		if (dr != null){
			// Width scales with the given height by the drawable's aspect ratio. A 300x100
			// drawable at height 50 gives 50*300/100 = 150, and integer division truncates any
			// remainder.
			width  = (MeasureSpec.getSize(heightMeasureSpec) * dr.getIntrinsicWidth()) / dr.getIntrinsicHeight();

			if (!MainActivity.initializeBanner){
				MainActivity.SetWidthBanner(width);
			}
			
			setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
			this.setVisibility(VISIBLE);
		} else {
			// Without a drawable the view measures normally and hides itself while still taking up
			// its space.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			this.setVisibility(INVISIBLE);
		}
		
	}
}
