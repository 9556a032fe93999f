/*
 * Hosts the game's views and is the Java side that the native game and GameGLSurfaceView call into
 * for platform services. onCreate stacks a one-line text field, the GL surface, a hidden spinner
 * and a movie player in one RelativeLayout, then creates the Game Services client, the Chartboost
 * wrapper and the expansion download. Public methods start sign-in, achievements, interstitials,
 * purchases, e-mail, web and shell activities and movies, and their results flow back through the
 * GL view or the native GameCenterAuthChanged. Lifecycle callbacks are forwarded to the GL view,
 * Chartboost and the Game Services client, but to the client only after InitGPG has run.
 * Destroying the activity ends the whole process.
 */
package com.sylarix.barnyarn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.sylarix.gplayservices.GPlayGameServicesClient;
import com.sylarix.shellview.TransparentActivity;

import java.util.Locale;

public class GameActivity extends FragmentActivity implements IMarketListener, RatingNotifyFragment.RatingNotifyDialogListener {

	public static final String TAG = "sylarix";

	// Salt for the expansion downloader's obfuscated preferences
	public static final byte[] SALT = new byte[] {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
	};

	/**
	 * Request codes that onActivityResult hands straight to mGCClient, whatever the result.
	 */
	static final int RC_RESOLVE       = 9001;
	static final int RC_UNUSED        = 9002;
	static final int CLIENT_RC_RESOLVE         = 5000;
	static final int CLIENT_RC_UNUSED          = 5001;

	/**
	 * Each call forwards to mGCClient. While mGCClient is null, the getters return false or "" and
	 * the setters do nothing.
	 */
	private SylarixGPlayGameServices.SylarixGPlayGameServicesListener
		mSylarixGPlayGameServicesModuleListener = new SylarixGPlayGameServices.SylarixGPlayGameServicesListener() {
		@Override
		public boolean showAuth() {
			return (mGCClient != null) ? mGCClient.showAuth() : false;
		}

		@Override
		public String getPlayerID() {
			return (mGCClient != null) ? mGCClient.getPlayerID() : "";
		}

		@Override
		public boolean getIsScreenAchievements() {
			return mGCClient != null ? mGCClient.getIsScreenAchievements() : false;
		}

		@Override
		public void setIsScreenAchievements(boolean val) {
			if (mGCClient != null) mGCClient.setIsScreenAchievements(val);
		}

		@Override
		public void setAchievementProgress(String achievementID, float achProgress) {
			if (mGCClient != null) mGCClient.setAchievementProgress(achievementID, achProgress);
		}

		@Override
		public void setAchievementProgressVec(String achievementID, float achProgress, int progressStep) {
			if (mGCClient != null) mGCClient.setAchievementProgressVec(achievementID, achProgress, progressStep);
		}
		
		@Override
		public void unlockAchievement(String achievementID) {
			if (mGCClient != null) mGCClient.unlockAchievement(achievementID);
		}
		
		@Override
		public void showAchievements() {
			if (mGCClient != null) mGCClient.showAchievements();
		}
	};
	
	/**
	 * Both outcomes report the current player id to the native side, or "" if there is none, and
	 * set framesCounter to 2.
	 */
	private GPlayGameServicesClient.GPlayGameServicesListener mSylarixLoginListener = new GPlayGameServicesClient.GPlayGameServicesListener() {
		
		@Override
		public void onSignInFailed() {
			GameCenterAuthChanged("");
			framesCounter = 2;
		}

		@Override
		public void onSignInSucceeded() {
			if (mGCClient != null) {
				GameCenterAuthChanged(mGCClient.getPlayerID());
			}
			else {
				GameCenterAuthChanged("");
			}
			framesCounter = 2;
		}
	};
	
	public GameGLSurfaceView getGLView()
	{
		return mGLView;
	}
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Per-instance state is reset here because the static fields of the class can outlive an
		// activity instance.
		GPGInitialized = false;
        framesCounter = 0;

        mShellShowPhase = 0;
        logHostInfo();
           
        // GameJNI receives the context before any view is built.
        GameJNI.setContext(this);
        
        mMainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainlayout_params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT
        	);
        setContentView(mMainLayout, mainlayout_params);

        RelativeLayout.LayoutParams edittext_layout_params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT
        	);
        // The text field is added before the GL view. RelativeLayout draws children in the order
        // they were added, so the full-screen GL view covers the field.
        GameEditText edittext = new GameEditText(this);
        mMainLayout.addView(edittext, edittext_layout_params);

        mGLView = new GameGLSurfaceView(this);
        // The GL view owns the text field from here on.
        mGLView.setEditText(edittext);
        RelativeLayout.LayoutParams glview_layoutparams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT
        	);
        mMainLayout.addView(mGLView, glview_layoutparams);

        mProgressSpinner = new ProgressBar(this);
        mProgressSpinner.setIndeterminate(true);
        mProgressSpinner.setVisibility(View.GONE);
        // The spinner is 100 by 100 pixels, centred, and stays GONE until setProgressVisible(true)
        // is called.
        RelativeLayout.LayoutParams spinner_layoutparams = new RelativeLayout.LayoutParams(100, 100);
        spinner_layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMainLayout.addView(mProgressSpinner, spinner_layoutparams);

        mVideoView = new MoviePlayer(this, mMainLayout);
        mVideoView.init();
        
        // The soft keyboard starts hidden. It appears only when something asks for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

        mGLView.onCreate();

		SylarixGPlayGameServices.onCreate(this);
		
        // The client is created and given its listener here but is not started. InitGPG does the
        // first onStart.
        mGCClient = new GPlayGameServicesClient(this);
        mGCClient.setLogLevel(GPlayGameServicesClient.LOG_LEVEL_LEVEL_DEBUG);
        mGCClient.setListener(mSylarixLoginListener);
		
        SylarixGPlayGameServices.setListener(mSylarixGPlayGameServicesModuleListener);

        mChartboost = new MyChartboost(this);

        // Starts the expansion file download while the files are missing, as the alarm does.
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), GameDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		Log.d (TAG, "Game activity onSaveInstanceState");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState); 
		Log.d (TAG, "Game activity onRestoreInstanceState");
	}

	private boolean GPGInitialized;
	/**
	 * The first call starts the client, and from then on onStart and onStop follow the activity. A
	 * later call only sets framesCounter to 2.
	 */
	public void InitGPG()
	{
		if (!GPGInitialized)
		{
			GPGInitialized = true;
			mGCClient.onStart();
		}
		else
			framesCounter = 2;
	}	
	
	/**
	 * commit() writes the flag synchronously to the private "BarnYarnPreferences" file before
	 * returning.
	 */
	public void setGameOnPrefs(boolean isOn)
	{
		Log.i (TAG, "isGameOn = " + isOn);
		SharedPreferences sf = getApplicationContext().getSharedPreferences("BarnYarnPreferences", MODE_PRIVATE);
		Editor et = sf.edit();
		et.putBoolean("isGameOn",isOn);
		et.commit();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        mChartboost.onStart();

        // Before InitGPG has run, the client is neither started nor stopped here.
        if(GPGInitialized)
			mGCClient.onStart();        
    }
	
    @Override
    protected void onStop() {
        super.onStop();
        mChartboost.onStop();

        if(GPGInitialized)
        	mGCClient.onStop();        
    }
	private GameGLSurfaceView mGLView;
	private RelativeLayout mMainLayout;
	public int mShellShowPhase;
	private ProgressBar mProgressSpinner;
	private MoviePlayer mVideoView;
	/**
	 * The native libraries are loaded in the listed order when the class is first initialised, so
	 * they are in place before onCreate calls into GameJNI.
	 */
	static
	{
		System.loadLibrary("gnustl_shared");

		System.loadLibrary("openal");
		System.loadLibrary("zip");
		System.loadLibrary("myjpeg");
		System.loadLibrary("mypng");
		System.loadLibrary("ogg");
		System.loadLibrary("theora");
		System.loadLibrary("vorbis");
		System.loadLibrary("lua");
		System.loadLibrary("luabind");
		System.loadLibrary("engine");
		System.loadLibrary("flash");
		System.loadLibrary("game");
	}

	/**
	 * Writes device, build, OS, API level and memory figures to the log once at startup.
	 */
	private void logHostInfo()
	{
	    String hostName =
	    	"Device: " + Build.DEVICE + " (" +
	    	Build.MODEL + " " + Build.PRODUCT + ')'
	    	;
	    String hardwareDescr =
	    	"Manufacturer: " + Build.MANUFACTURER +
	    	" Board: " + Build.BOARD + 
	    	" Display: " + Build.DISPLAY
	    	;
	    String osDescr = "OS Version: " + System.getProperty("os.version") +
	    	'(' + Build.VERSION.INCREMENTAL + ')'
	    	;
	    String androidDescr = "API Level: " + Build.VERSION.SDK_INT;
	    Log.i(TAG, hostName);
	    Log.i(TAG, hardwareDescr);
	    Log.i(TAG, osDescr);
	    Log.i(TAG, androidDescr);

	    ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

	    int megs = am.getMemoryClass();
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(mi);
	    // availMem is in bytes, and 0x100000 is 1 MiB. For example, 536870912 bytes gives 512.
	    int availableMegs = (int)(mi.availMem / 0x100000L);
	    String memascii = "Java heap recommended size: " + megs + "M" +
	    	"; Available system memory: " + availableMegs + "M"
	    	;
	    Log.i(TAG, memascii);
	}
	/**
	 * Version codes passed to Helpers.getExpansionAPKFileName to build the expected obb file
	 * names.
	 */
	public static final int EXPANSIONVERSION_MAIN = 120;
	public static final int EXPANSIONVERSION_PATCH = 120;

	public String getExpansionMainPath() {
	    String path =
	    	Environment.getExternalStorageDirectory().getAbsolutePath() +
	    	"/Android/obb/" + getPackageName() + "/" +
	    	Helpers.getExpansionAPKFileName(this, true, EXPANSIONVERSION_MAIN);
	    Log.i(TAG, "Expected obb location: " + path);
	    return path;
	}
	
	/**
	 * The false argument selects the patch file's name.
	 */
	public String getExpansionPatchPath() {
	    String path =
	    	Environment.getExternalStorageDirectory().getAbsolutePath() +
	    	"/Android/obb/" + getPackageName() + "/" +
	    	Helpers.getExpansionAPKFileName(this, false, EXPANSIONVERSION_MAIN);
	    Log.i(TAG, "Expected obb location: " + path);
	    return path;
	}

	/**
	 * Interstitial events are forwarded to the GL view. Once onDestroy has cleared mGLView, they
	 * are dropped.
	 */
	void onInterstitialLoadResult(boolean wasloaded)
	{
		if(mGLView != null)
		{
			mGLView.setInterstitialWasLoaded(wasloaded);
		}
	}

	void onInterstitialOpen()
	{
		if(mGLView != null)
			mGLView.setInterstitialWasOpen();
	}

	void onInterstitialClosed()
	{
		if(mGLView != null)
			mGLView.setInterstitialWasClosed();
	}

	void onInterstitialClicked()
	{
		if(mGLView != null)
			mGLView.setInterstitialWasClicked();
	}

	public void showNamedInterstitial(String url)	
	{
		mChartboost.showNamedInterstitial(url);
	}

	private static final int ACTIVITY_WEBVIEW = 1;
	private static final int ACTIVITY_SHELLVIEW = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		switch (requestCode) {
		case ACTIVITY_WEBVIEW:
			if(mGLView != null)
			{
				// Only RESULT_FIRST_USER from WebViewActivity counts as the page having been
				// viewed.
				mGLView.setViewUrlWasViewed(resultCode == Activity.RESULT_FIRST_USER);
			}
			break;
		case ACTIVITY_SHELLVIEW:
			// Any result other than RESULT_PAUSE or RESULT_FIRST_USER closes the game.
			if(resultCode == TransparentActivity.RESULT_PAUSE)
			{
				if(mGLView != null)
				{
					mGLView.onShellLost();
				}
			}
			else if(resultCode != Activity.RESULT_FIRST_USER)
				finish();
			break;
		case CLIENT_RC_RESOLVE:	
        case CLIENT_RC_UNUSED:
		case RC_RESOLVE:
        case RC_UNUSED:
			mGCClient.onActivityResult(requestCode, resultCode, i);
			break;
		default:
		{
			// Any other request code goes to the market first, created here if needed. If the
			// market does not claim the code, the Game Services client gets it.
			if(smMarket == null)
				smMarket = new MarketGoogle(this);
			
			if(!smMarket.handleActivityResult(requestCode, resultCode, i))
				mGCClient.onActivityResult(requestCode, resultCode, i);
			
			break;
		}

		}
	}

	/**
	 * Opens WebViewActivity with the extras "url" and "fallbackurl". The outcome comes back under
	 * ACTIVITY_WEBVIEW.
	 */
	public void EmbeddedViewUrl(String url, String fallbackurl)
	{

		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle bundle = new Bundle();

		bundle.putString("url", url);
		bundle.putString("fallbackurl", fallbackurl);

		intent.putExtras(bundle);
		startActivityForResult(intent, ACTIVITY_WEBVIEW);
	}		

	public void StartShellViewActivity(boolean isRestart)
	{
		// Moves mShellShowPhase from 1 to 2. onPause then moves it to 3 and onResume to 4.
		if(mShellShowPhase == 1)
			mShellShowPhase = 2;

		Intent intent = new Intent(this, TransparentActivity.class);
		startActivityForResult(intent, ACTIVITY_SHELLVIEW);
	}		

	/**
	 * The body is HTML turned into styled text. The method returns false only when no activity can
	 * take the chooser, and the GL view hears onEMailSent as soon as the chooser opens, whether or
	 * not a mail is sent.
	 */
	public boolean SendEMail(String to, String subject, String body)
	{
		boolean result = true;

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{to});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

		try {
			startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex)
		{
			Log.e(TAG,"Could not start activity for eMail");
			result = false;
		}

		if(result && mGLView != null)
			mGLView.onEMailSent();

		return result;
	}

	/**
	 * The market is shared by every instance and is created on first use. GetMarket returns null
	 * until then.
	 */
	private static MarketGoogle smMarket;

	public static IMarket GetMarket()
	{
		return smMarket;
	}

	public void MarketRegisterProduct(String sku)
	{

		if(smMarket == null)
			smMarket = new MarketGoogle(this);

		smMarket.RegisterProduct(sku);
	}

	public void MarketInit()
	{
		if(smMarket == null)
			smMarket = new MarketGoogle(this);

		smMarket.UpdateProductsOwned();
	}

	public void MarketPurchase(String sku)
	{
		// The market must already exist, through MarketRegisterProduct, MarketInit or an activity
		// result.
		smMarket.PurchaseProduct(sku);
	}

	public void MarketConsume(String sku)
	{
		smMarket.ConsumeProduct(sku);
	}

	/**
	 * The market reports owned quantities and its busy state through these two callbacks, which go
	 * to the GL view.
	 */
	@Override
	public void setProductQuantity(String sku, int quantity) //from IMarketListener interface
	{
		if(mGLView != null)
			mGLView.setProductQuantity(sku, quantity);
	}

	@Override
	public void setMarketBusy(boolean isBusy) //from IMarketListener interface
	{
		if(mGLView != null)
			mGLView.setMarketBusy(isBusy);
	}

	// Progress spinner
	public void setProgressVisible(boolean visible)
	{
		if (mProgressSpinner != null) {
			Log.d(TAG, "setProgressVisible " + visible);
			if (visible)
				mProgressSpinner.setVisibility(View.VISIBLE);
			else
				mProgressSpinner.setVisibility(View.GONE);
		}
	}
	
	// Shows a non-cancelable rating dialog with three choices; the answer
	// is passed on to GameGLSurfaceView.
	public void showRatingNotifyDialog(String msg, String yes, String no, String later) {
		DialogFragment rf = new RatingNotifyFragment();
		rf.setCancelable(false);

		Bundle args = new Bundle();
		args.putString( "msg", msg );
		args.putString( "yes", yes );
		args.putString( "no", no );
		args.putString( "later", later );
		rf.setArguments(args);

		rf.show(getSupportFragmentManager(), "RatingNotifyDialogFragment");
	}

    @Override
    public void onDialogYes(DialogFragment dlg) {
		if( null != mGLView )
			mGLView.onRatingNotifyYes();
    }

    @Override
    public void onDialogNo(DialogFragment dlg) {
		if( null != mGLView )
			mGLView.onRatingNotifyNo();
    }

    @Override
    public void onDialogLater(DialogFragment dlg) {
		if( null != mGLView )
			mGLView.onRatingNotifyLater();
    }
	
	// Movies methods
	private float mMovieVolume = 1.0f;
	public void movieSetVolume(float fVolume)
	{
		mMovieVolume = fVolume;
		if (mVideoView != null)
			mVideoView.setVolume(fVolume);
	}
	
	/**
	 * Does nothing while a movie is playing. Otherwise it cancels any pending fade, restores the
	 * volume, then loads the raw resource by id and shows the player.
	 */
	public void moviePlay_intro()
	{
		if (mVideoView != null) {
			if (!mVideoView.isPlaying()) {
				movieEndFade();
		        mVideoView.setLogicalVideoSize(720, 480);
		        // Locale.US keeps the %d resource id in ASCII digits on any device locale.
		        String uriString = String.format(
		        	Locale.US,
		        	"android.resource://%s/%d",
		        	getPackageName(),
		        	R.raw.movie
		        	);
		        mVideoView.setVideoURI(Uri.parse(uriString));
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.start();
			}
		}
	}
	
	public void moviePlay_trial()
	{
		if (mVideoView != null) {
			if (!mVideoView.isPlaying()) {
				movieEndFade();
		        mVideoView.setLogicalVideoSize(512, 384);
		        String uriString = String.format(
		        	Locale.US,
		        	"android.resource://%s/%d",
		        	getPackageName(),
		        	R.raw.movie_trial
		        	);
		        mVideoView.setVideoURI(Uri.parse(uriString));
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.start();
			}
		}
	}
	
	public void moviePlay_endMovie()
	{
		if (mVideoView != null) {
			if (!mVideoView.isPlaying()) {
				movieEndFade();
		        mVideoView.setLogicalVideoSize(512, 384);
		        String uriString = String.format(
		        	Locale.US,
		        	"android.resource://%s/%d",
		        	getPackageName(),
		        	R.raw.movie_trial
		        	);
		        mVideoView.setVideoURI(Uri.parse(uriString));
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.start();
			}
		}
	}
	
	public void movieStop()
	{
		// Pending fade steps are cancelled before stopping, so none of them can lower the volume
		// of the next movie.
		if (mVideoView != null) {
			movieEndFade();
			if (mVideoView.isPlaying())
				mVideoView.stopPlayback();
			mVideoView.setVisibility(View.INVISIBLE);
		}
	}
	
	// Steps of a fade-out still to come; stop, skip, the end or a new play removes them.
	private final Handler mMovieFade = new Handler();
	public void movieFadeOut(float secs)
	{
		// Steps the playing movie's volume from the level last set down to 0 over secs, in 20 steps.
		for (int step = 1; mVideoView != null && step <= 20; step++) {
			// Step n sets the volume to mMovieVolume*(20-n)/20. With a level of 1.0, step 1 gives
			// 0.95 and step 20 gives 0.
			final float vol = mMovieVolume * (20 - step) / 20;
			mMovieFade.postDelayed(new Runnable() {
				public void run() {
					if (mVideoView != null)
						mVideoView.setVolume(vol);
				}
			}, (long)(secs * 50 * step));
		}
	}

	// Ends a fade-out, so that the next movie plays at the level last set.
	private void movieEndFade()
	{
		// A null token removes every runnable posted to mMovieFade.
		mMovieFade.removeCallbacksAndMessages(null);
		// Callers check mVideoView for null before calling this.
		mVideoView.setVolume(mMovieVolume);
	}
	
	public void moviePause() {
		if (mVideoView != null)
			mVideoView.pause();
	}

	public void movieResume() {
		if (mVideoView != null)
			mVideoView.start();
	}

	public void movieSetSubsText(String text) {
		if (mVideoView != null) {
			mVideoView.mSubsView.setText(text);
		}
	}
	
    public float movieGetTime(){
		// Returns the position in seconds, or 0 when there is no player.
		return (mVideoView != null) ? mVideoView.getPosSec() : 0;
	}
	
	/**
	 * The player is stopped and hidden before the GL view is told the movie finished. onMovieSkip
	 * does the same for a skip.
	 */
	public void onMovieFinish() {
		movieStop();
		
		if (mGLView != null) {
			mGLView.onMovieFinish();
		}
	}
	
	public void onMovieSkip() {
		movieStop();
		
		if (mGLView != null) {
			mGLView.onMovieSkip();
		}
	}
	
	@Override
	public void onDestroy() {
		// Detaches the whole layout and clears the view references, so later callbacks that check
		// them for null do nothing.
		ViewGroup vg = (ViewGroup) mMainLayout.getParent();
		vg.removeAllViews();
		mMainLayout = null;
		
		mGLView = null;
		mVideoView = null;
		mProgressSpinner = null;

		smMarket.Disconnect();
		mChartboost.onDestroy();
		
		super.onDestroy();
		
		// The process exits after super.onDestroy, so static state such as smMarket and
		// mCrashesProcessed does not survive into a new activity.
		System.runFinalizersOnExit(true);
		System.exit(0);
	}
	
	public void Exit()
	{	
		// finish() is requested, but System.exit ends the process before any lifecycle callback
		// can follow.
		finish();
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

    /**
     * The minimum time in milliseconds between two Back presses, or two Enter presses, that reach
     * the game.
     */
    static final Long ASPAMINTERVAL = 1000L;
    /**
     * These times are static, so they are kept across activity instances within one process.
     */
    static Long smLastBackPressTime = 0L;
    static Long smLastEnterPressTime = 0L;

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "Resuming");

        // The third step of the shell phase sequence: after the pause that followed
        // StartShellViewActivity, resuming moves 3 to 4.
        if(mShellShowPhase == 3)
            mShellShowPhase = 4;

        if (mGLView != null) {
            Log.i(TAG, "GLView resume");
            mGLView.onResume();
        }

        // The static flag limits crash processing to the first resume in the process.
        if (!mCrashesProcessed) {
            Log.i(TAG, "Process crashes");
            GameJNI.processCrashes();
            mCrashesProcessed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mShellShowPhase == 2)
            mShellShowPhase = 3;

        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Chartboost gets the Back press first. When it consumes the press, the game never sees
        // it.
        if (mChartboost.onBackPressed())
            return;
        Long currentTime = System.currentTimeMillis();
        Long interval = currentTime - smLastBackPressTime;

        // A press passes if it is the first, or comes at least 1000 ms after the last one, or if
        // the clock has gone backwards. With presses at 5000, 5400 and 6000 ms, the one at 5400 is
        // ignored.
        if (smLastBackPressTime == 0
                || interval.compareTo(ASPAMINTERVAL) >= 0
                || smLastBackPressTime.compareTo(currentTime) > 0) {
            if(null != mGLView)
                mGLView.onBackPressed();

            smLastBackPressTime = currentTime;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            {
                Long currentTime = System.currentTimeMillis();
                Long interval = currentTime - smLastEnterPressTime;

                // Enter follows the same throttle as Back, using its own timestamp. An Enter that
                // is dropped still returns true, so it is consumed.
                if (smLastEnterPressTime == 0
                        || interval.compareTo(ASPAMINTERVAL) >= 0
                        || smLastEnterPressTime.compareTo(currentTime) > 0) {
                    if (null != mGLView)
                        mGLView.onEnterPressed();

                    smLastEnterPressTime = currentTime;
                }
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        // The GL view is asked to release memory when the system reports memory is low.
        if (mGLView != null) {
            mGLView.freeSomeMem();
        }

        Log.i(TAG, "in onLowMemory(), trying to free some memory for the system");
    }
    
    public GPlayGameServicesClient mGCClient;
    private MyChartboost mChartboost;
    /**
     * Set to 2 after each sign-in result and on repeated InitGPG calls.
     */
    public int framesCounter;

    /**
     * Receives the signed-in player id, or "" after a failure or when there is no client.
     */
    private static native void GameCenterAuthChanged(String userId);
    
    // Crashes saved by the native side are processed once per process.
    private static boolean mCrashesProcessed = false;
}
