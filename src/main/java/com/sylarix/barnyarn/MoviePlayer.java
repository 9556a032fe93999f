package com.sylarix.barnyarn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Locale;

/**
 * Video view that pins its size to a logical video size and carries a skip button and subtitles on
 * an overlay layout above it; init() must run before any visibility change, since setVisibility()
 * touches both.
 */
public class MoviePlayer extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ImageButtonTapListener
{
	private static final String TAG		= "sylarix";
	private static int smVideoLogicalWidth	= 100;
	private static int smVideoLogicalHeight	= 100;
				
	private Context						mContext;
	private RelativeLayout				mParentLayout;
	private RelativeLayout				mOverlayLayout;
	public MovieButton					mSkipButton;
	public MovieSubtitles				mSubsView;
	private MediaPlayer					mMediaPlayer		= null;
	/**
	 * True until a MediaPlayer is prepared and again after completion or skip; getPosSec() reports
	 * 0 while it is set.
	 */
	private boolean						mIsStopped			= true;
	private float						mVolume				= 1.0f;
	private int							mPausePos			= 0;
		
	//Values for the video resizing logic
	private int							mWaitingForResize	= 0;
	private float						mVideoScaleH;
	private float						mVideoScaleV;
	private int							mCalculatedWidth;
	private int							mCalculatedHeight;
	private int							mCalculatedOffX;
	private int							mCalculatedOffY;

	static String						smLang;
	static boolean						smDoSelectLang = true;
	
	public MoviePlayer (Context context, RelativeLayout parLayout)
	{
		super(context);
		mContext = context;
		mParentLayout = parLayout;
		//Set up events processors
		setOnErrorListener(this);
		setOnPreparedListener(this);		
		setOnCompletionListener(this);
	}
	
	//Must be called by the owner just after creation
	//
	public void init()
	{
		setVisibility(GONE);
		setZOrderMediaOverlay(true);
		RelativeLayout videoLayout = new RelativeLayout(mContext);
		ViewGroup.LayoutParams videoLayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mParentLayout.addView(videoLayout, videoLayout_params);
		videoLayout.addView(this);
		mOverlayLayout = new RelativeLayout(mContext);
		videoLayout.addView(mOverlayLayout);
		mSkipButton = new MovieButton(mContext);
		mSkipButton.setTargetLayout(mOverlayLayout);
		mSkipButton.setTapListener(this);
		mSubsView = new MovieSubtitles(mContext);
		mSubsView.setTargetLayout(mOverlayLayout);
	}
	
	//Overridden in order to set the forced video size in case we are resizing it
	@Override
	public void onMeasure(int specwidth, int specheight)
	{
		// Once the forced size is known, the measure specs from the parent are ignored so the view
		// keeps exactly mCalculatedWidth x mCalculatedHeight.
		if (mWaitingForResize == 2)
		{
			setMeasuredDimension(mCalculatedWidth, mCalculatedHeight);
		}
		else
		{
			super.onMeasure(specwidth, specheight);
		}
	}
	
	//Overridden in order to postpone the resizing logic for a second resize event
	//
	@Override
	public void onSizeChanged(final int viewWidth, final int viewHeight, int oldw, int oldh)
	{
		// A zero viewHeight gives an infinite ratio, which takes the height-based scale below, or
		// NaN when the width is zero too, which takes the width-based one; both give a scale of 0.
		float viewAspectRatio = (float)viewWidth / viewHeight; 
		if (mWaitingForResize == 1)
		{
			//Set the video logic scale and margins to make it fill the parent layout
			mWaitingForResize = 2;
			// Horizontal and vertical scales are independent, so the video stretches to fill the
			// view; e.g. a logical 100x100 in a 1280x720 view gives 12.8 and 7.2.
			mVideoScaleH = (float)viewWidth / smVideoLogicalWidth;
			mVideoScaleV = (float)viewHeight / smVideoLogicalHeight;
			//Set forced video size
			mCalculatedWidth = (int)Math.floor(smVideoLogicalWidth * mVideoScaleH);
			mCalculatedHeight = (int)Math.floor(smVideoLogicalHeight * mVideoScaleV);
			//And offsets
			mCalculatedOffX = (int)Math.floor(viewWidth / 2.0f - smVideoLogicalWidth * mVideoScaleH / 2.0f);
			mCalculatedOffY = (int)Math.floor(viewHeight / 2.0f - smVideoLogicalHeight * mVideoScaleV / 2.0f);
			final RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(mCalculatedWidth, mCalculatedHeight);
			layoutparams.setMargins(mCalculatedOffX, mCalculatedOffY, viewWidth - mCalculatedOffX - mCalculatedWidth, viewHeight - mCalculatedOffY - mCalculatedHeight);
			//Set up the second event processor state
			post(new Runnable() {
				@Override
				public void run() { setLayoutParams(layoutparams);  requestLayout(); }
			});
			super.onSizeChanged(viewWidth, viewHeight, oldw, oldh);
		}
		else
		{
			//Just pass the given width/height on to Android internals
			mCalculatedWidth = viewWidth;
			mCalculatedHeight = viewHeight;
			super.onSizeChanged(viewWidth, viewHeight, oldw, oldh);
		}
		
		float scale;
		// The skip button art is laid out for 1024x768; the scale follows the constraining side,
		// e.g. a 1280x720 view is wider than 4:3 and gets 720/768 = 0.9375.
		if (viewAspectRatio > GameGLSurfaceView.DESIGNED_ASPECTRATIO)
			scale = (float)viewHeight / GameGLSurfaceView.DESIGNED_HEIGHT;
		else
			scale = (float)viewWidth / GameGLSurfaceView.DESIGNED_WIDTH;
		Log.i(TAG, "MoviePlayer resize; width: " + Integer.toString(viewWidth) + "; height: " + Integer.toString(viewHeight) + "; scale: " + Float.toString(scale) + ";");
		showButtonWithScale(scale);
		// Calling setTargetLayout() again only restyles the text, because the containing layout is
		// created just once.
		mSubsView.setTargetLayout(mOverlayLayout);
	}
	
	@Override
	public void setVideoURI(Uri uri)
	{
		// A new source starts from the beginning rather than from the last paused position.
		mPausePos = 0;
		super.setVideoURI(uri);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		if (visibility == INVISIBLE)
		{
			mSkipButton.hide();
			mSubsView.hide();
			return;
		}
		
		if (visibility == VISIBLE)
		{
			 // Making the view visible resets the button to its unscaled bitmap size until the
			 // next onSizeChanged().
			 showButtonWithScale(1.0f);
			 mSubsView.show();
			 //Force a repaint of the video surface
			 invalidate();
		}
	}
	
	private void showButtonWithScale(float scale)
	{
		mSkipButton.hide();
		// The language is read once per process and cached in a static, so a locale change while
		// running is not picked up.
		if (smDoSelectLang)
		{
			smDoSelectLang = false;
			smLang = Locale.getDefault().getLanguage();
		}

		// English is the fallback for any language without its own skip image.
		int resId = R.raw.skipmult_en;
		if (smLang.equals("de"))
			resId = R.raw.skipmult_de;
		else if (smLang.equals("es"))
			resId = R.raw.skipmult_es;
		else if (smLang.equals("fr"))
			resId = R.raw.skipmult_fr;
		else if (smLang.equals("it"))
			resId = R.raw.skipmult_it;
		else if (smLang.equals("ko"))
			resId = R.raw.skipmult_ko;
		else if (smLang.equals("nl"))
			resId = R.raw.skipmult_nl;
		else if (smLang.equals("pt"))
			resId = R.raw.skipmult_pt;
		else if (smLang.equals("ru"))
			resId = R.raw.skipmult_ru;

		Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
		int bitmapWidth = (int)(bm.getWidth() * scale);
		int bitmapHeight = (int)(bm.getHeight() * scale);
		RelativeLayout.LayoutParams btnparams = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);
		btnparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnparams.setMargins(0, 0, 0, 0);
		mSkipButton.show(bm, btnparams);
		mSkipButton.setAppliedScale(scale);
		Log.i(TAG, "MoviePlayer skip button; scale: " + Float.toString(scale) + "; width: " + Integer.toString(bitmapWidth) + "; height: " + Integer.toString(bitmapHeight) + ";");
	}
	
	//Implement logic for keeping the video aspect ratio on screen size changes
	//@param width - video width in BITMAP SPACE UNITS!
	//@param height - video height in BITMAP SPACE UNITS!
	//
	void setLogicalVideoSize(int width, int height)
	{
		// The logical size is static, so it is shared by all MoviePlayer instances.
		smVideoLogicalWidth = width;
		smVideoLogicalHeight = height;
		// Only the first call arms the resize; later calls update the logical size but start no
		// new forced-size pass.
		if (mWaitingForResize == 0)
		{
			//Set waiting for first resize
			mWaitingForResize = 1;
			/*
			 * Set the layout params to MATCH_PARENT to force the onSizeChange() call
			 * in order to calculate the forced bounds
			*/
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(params);
			invalidate();
		}
	}

	//Stores the volume so it is applied again when a new MediaPlayer is prepared
	void setVolume(float vol)
	{
		mVolume = vol;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.setVolume(mVolume, mVolume);
		}
	}
	
	//"Override" the pause() method in order to save position
	//
	@Override
	public void pause()
	{
		// The position is saved because start() seeks back to it; VideoView alone may lose it when
		// its surface is recreated.
		mPausePos = getCurrentPosition();
		super.pause();
	}
	
	@Override
	public void start()
	{
		// 0 means no saved position, so playback starts where the player already is.
		if (mPausePos > 0) seekTo(mPausePos);
		super.start();
	}
	
	@Override
	public void stopPlayback()
	{
		super.stopPlayback();
		// The player is released here as well so that onPrepared() later finds mMediaPlayer null
		// and does not release it a second time.
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = null;
	}
	
	public float getPosSec()
	{
		float posSec = 0.0f;
	    if(!mIsStopped && isPlaying())
	    {
		    posSec = getCurrentPosition() / 1000.0f;
	    }

		return posSec;	
	}
		
	//Logging functions
	//
	private void localMsg(String text)
	{
		Log.d(TAG, text);
	}
	
	private void localErr(String text)
	{
		Log.d(TAG, text);
	}
	
	//Implementation of media player events handlers
	//
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String info = "";
		switch (what) {
	        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	        	info = "MEDIA_ERROR_SERVER_DIED";
	        	break;
	        case MediaPlayer.MEDIA_ERROR_IO:
	        	info = "MEDIA_ERROR_IO";
	        	break;
	        case MediaPlayer.MEDIA_ERROR_MALFORMED:
	        	info = "MEDIA_ERROR_MALFORMED";
	        	break;
	        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
	        	info = "MEDIA_ERROR_TIMED_OUT";
	        	break;
	        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
	        	info = "MEDIA_ERROR_UNSUPPORTED";
	        	break;
            default:
                info = "MEDIA_ERROR_UNKNOWN";
                break;
        }
		localErr(info);
		// Returning false lets VideoView run its default error handling, which then calls
		// onCompletion().
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
        // A new player is prepared for each source; the one kept from the previous source is
        // released before the reference is replaced.
        if(mMediaPlayer!=null)
        	mMediaPlayer.release();

        mMediaPlayer = mp;
		mMediaPlayer.setOnErrorListener(this);
		mIsStopped = false;
		// Reapplies the stored volume, since a fresh MediaPlayer starts at full volume.
		setVolume(mVolume);
        localMsg("MEDIA file is loaded and ready to go");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
        mIsStopped = true;
		((GameActivity)mContext).onMovieFinish();
	}
	
	@Override
	public void onImageButtonTap(MovieButton button)
	{
		// Marked stopped first so that getPosSec() reports 0 while the activity handles the skip.
		mIsStopped = true;
		((GameActivity)mContext).onMovieSkip();
	}

	//end MoviePlayer
}
