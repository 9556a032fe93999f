/*
 * Shows a promotional screen of game icons and a rotating banner. The content comes from an XML
 * list and images cached under the app's files directory, or, failing that, from a bundled XML
 * resource chosen by the market set in the manifest metadata. onCreate reads that metadata, builds
 * the layout through initializeUI and starts a background check of the remote XML. onResume then
 * fills the view through initView, and a changed remote XML triggers an image download whose
 * completion redraws the view and caches the XML. Banner rotation and icon order persist across
 * showings in the activity's preferences.
 */
package com.sylarix.shellview;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff.Mode;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.sylarix.shellview.GameItem.ItemType;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity {
	LinearLayout gamelist;
	ImageView background;
	ImageView button;
	ImageView logo;
	LinearLayout toppanel;
	Banner bottombanner;
	/**
	 * Subclasses return true to drop the background image and skip reading urlPrefix, which in
	 * turn disables every download.
	 */
	protected boolean transparentShell() { return false; }
	
	public static final int RESULT_BYUSER = Activity.RESULT_FIRST_USER; // 1 

	File xmlFile;

	String filesDirectory;
	String urlPrefix;
	
	private enum Market {
		DEFAULT,
		AMAZON,
		NOOK,
	}

	private static final String localGameName = "Barn Yarn";
	/**
	 * Set by the static setters; setView uses widthBanner, widthIcon and heightIcon for spacing
	 * only when both flags are true.
	 */
	public static boolean initializeBanner = false;
	public static boolean initializeIcon = false;
	private static int widthBanner = 0;
	private static int widthIcon = 0;
	private static int heightIcon = 0;

	private static final String xmlFilename = "MyShellSettings.xml";

	Market appMarket = Market.DEFAULT;

	SharedPreferences prefs;
	private static final String ICONMASKKEY = "IconsMask";
	
	private static MainActivity _instance;
	public static MainActivity getInstance() {
		if (_instance == null) {
			_instance = new MainActivity();
		}
		return _instance;
	}

	/**
	 * Whichever of this and SetWidthHeightIcon runs second rebuilds the layout and refills it, so
	 * the new sizes take effect.
	 */
	public static void SetWidthBanner(int width) {
		initializeBanner = true;
		widthBanner = width;
		if(initializeIcon) {
			getInstance().initializeUI();
			getInstance().initView();
		}

	}
	public static void SetWidthHeightIcon(int width, int height) {
		initializeIcon = true;
		widthIcon = width;
		heightIcon = height;
		if(initializeBanner){
			getInstance().initializeUI();
			getInstance().initView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept for the static setters and setShowInterval, which act on the live activity.
		_instance = this;
	
		String marketString = null;
		
		// Any exception, for instance from absent metadata, is swallowed; fields not yet read keep
		// their null or DEFAULT values.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			filesDirectory = ai.dataDir + "/files/ShellView/";
			Bundle bundle = ai.metaData;
			if (!this.transparentShell())
				urlPrefix = bundle.getString("urlPrefix");
			marketString = bundle.getString("appMarket");
		} catch (Exception e) {
		}

		// Only the exact values "amazon" and "nook" change the market; anything else keeps DEFAULT
		// and the default bundled view.
		if (marketString != null) {
			if (marketString.equals("amazon")) appMarket = Market.AMAZON;
			else if (marketString.equals("nook")) appMarket = Market.NOOK;
		}
		
		prefs = getPreferences(MODE_PRIVATE);

		xmlFile = new File(filesDirectory + xmlFilename);
		
		initializeUI();
		
		// A null or empty prefix means no remote XML is fetched, so only cached or bundled content
		// is shown.
		if (urlPrefix != null && !urlPrefix.equals("")) startDownloadXml();
	}
	
	void finishByUser() {
		this.setResult(RESULT_BYUSER);
		this.finish();
	}
	
	void finishBySystem() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
	
	private void initializeUI() {
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.sv_main, null);

		gamelist = (LinearLayout) root.findViewById(R.id.sv_gameslist);
		
		if (!this.transparentShell()) {
			background = new ImageView(this);
			background.setImageResource(R.drawable.sv_background);
			background.setScaleType(ScaleType.CENTER_CROP);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Inserted at index 0 so the background draws behind every child of the inflated
			// layout.
			root.addView(background, 0, params);
		}
		
		setContentView(root);

		button = (ImageView)findViewById(R.id.sv_button);
		logo = (ImageView)findViewById(R.id.sv_logo);
		toppanel = (LinearLayout)findViewById(R.id.sv_toppanel);
		bottombanner = (Banner)findViewById(R.id.sv_banner);
		// Darkens the banner while pressed and clears the tint on release or cancel; returning
		// false lets the click listener set in setView still fire.
		bottombanner.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Banner)v).setColorFilter(0xFFC0C0C0, Mode.MULTIPLY);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					((Banner)v).clearColorFilter();
				}
				return false;
			}
		});

		Animation anim_top = AnimationUtils.loadAnimation(this, R.anim.sv_slidetop);
		toppanel.startAnimation(anim_top);
		toppanel.setVisibility(View.VISIBLE);

		Animation anim_bottom = AnimationUtils.loadAnimation(this, R.anim.sv_slidebottom);
		bottombanner.startAnimation(anim_bottom);
		bottombanner.setVisibility(View.VISIBLE);
		bottombanner.setOnSizeChangedListener(toppanel);

		// The button and logo appear only after the bottom banner has finished sliding in.
		anim_bottom.setAnimationListener(new AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				button.setVisibility(View.VISIBLE);
				logo.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Uses the cached XML only if it parses and every image it names exists in filesDirectory. Any
	 * failure deletes the cache so later calls do not retry it, and the bundled view is shown
	 * instead.
	 */
	void initView() {
		if (xmlFile.exists()) {
			try {
				String xmlData = Helpers.readFileAsString(xmlFile);
				LinkedList<GameItem> items = Helpers.parseXML(xmlData);
				if (Helpers.filesExist(filesDirectory, Helpers.extractImageFilenames(items))) {
					setView(filesDirectory, items);
					return;
				}
			} catch (Exception e) {}

			xmlFile.delete(); // something wrong - remove
		} 

		setDefaultView();
	}
	
	/**
	 * Empties the stored icon mask so the next showing reshuffles, clears the hide time, and
	 * finishes with RESULT_BYUSER.
	 */
	public void onClickButton(View v) {
		prefs.edit().putString(ICONMASKKEY, "").commit();
		SvTimer.clearHideTime();
		finishByUser();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SvTimer.clearHideTime();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void startNookActivity(String urlStore) {		
		Intent intent = new Intent(this, StoreNookActivity.class);
		intent.putExtra("urlStore", urlStore);
		startActivity(intent);
	}
	
	/**
	 * Splits items into banners and icons, leaving out any entry whose name matches localGameName
	 * ignoring case. filePrefix is either the cache directory or an android.resource drawable
	 * prefix.
	 */
	private void setView(String filePrefix, LinkedList<GameItem> items) {
		LinkedList<GameItem> banners = new LinkedList<GameItem>();
		for (final GameItem item : items) {
			if (item.getType() != ItemType.BANNER) continue;
			if (item.getGameName().equalsIgnoreCase(localGameName)) continue; 
			banners.add(item);
		}
		LinkedList<GameItem> icons = new LinkedList<GameItem>();
		for (final GameItem item : items) {
			if (item.getType() != ItemType.ICON) continue;
			if (item.getGameName().equalsIgnoreCase(localGameName)) continue;
			icons.add(item);
		}

		if (banners.size() > 0) {
			// onStop bumps BannerNo each time the screen is left, so banners rotate. A value past
			// the end wraps to 0: with 3 banners, a stored 3 shows banner 0 and is saved back as
			// 0.
			int bannerNo = prefs.getInt("BannerNo", 0);			
			if (bannerNo >= banners.size()) {
				bannerNo = 0;
			}
			prefs.edit().putInt("BannerNo", bannerNo).commit();

			final GameItem bannerItem = banners.get(bannerNo);

			bottombanner.setImageURI(Uri.parse(filePrefix + bannerItem.getImageFilename()));
			
			bottombanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String url = bannerItem.getOnClickUrl();
						// Links with the store-page prefix open StoreNookActivity, and other URLs
						// go to whatever app handles ACTION_VIEW; errors such as no handler are
						// ignored.
						if (url != null && !url.equals("")) {
							if (url.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
								startNookActivity(url);	
							} else {								
								MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
					} catch (Exception e) {}
				}
			});
		}

		if (icons.size() == 0) return;
		//
		// ICON
		//
		int toIconIndex = 5;
		if (icons.size() < toIconIndex) toIconIndex = icons.size();
		// Only positions 2 through toIconIndex-1 are shuffled, so the first two icons keep their
		// XML order; with 3 icons only position 2 is in range and it cannot move.
		shuffleIcons(icons, 2, toIconIndex);
		LayoutInflater inflater = this.getLayoutInflater();

		gamelist.removeAllViews();
		for (final GameItem item : icons) {
			View custom = inflater.inflate(R.layout.sv_gameitem, null);

			if (initializeBanner && initializeIcon) {
				// Spreads icons so that 5.3 of them fill the banner width: with widthBanner 760
				// and widthIcon 120, (760 - 636) / 5.3 ≈ 23.4, giving 23 px of right padding per
				// item.
				double iconsCount = 5.3;
				double interval = (widthBanner - (widthIcon * iconsCount)) / iconsCount;
				custom.setPadding(0, 0, (int)interval, 0);	
			}
			
			ImageView gameIcon = (ImageView)custom.findViewById(R.id.sv_gameicon);
			String iconpath = filePrefix + item.getImageFilename();
			File iconfile = new File(iconpath);
			
			// Cached icons whose file is missing or unreadable are skipped; resource URIs are not
			// checked because they are not file paths.
			if (!iconpath.startsWith("android.resource://") && (!iconfile.exists() || !iconfile.canRead())) {
				continue;
			}
			
			gameIcon.setImageURI(Uri.parse(filePrefix + item.getImageFilename()));
		
			gameIcon.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView)v).setColorFilter(0xFFA0A0A0, Mode.MULTIPLY);
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
						((ImageView)v).clearColorFilter();
					}
					return false;
				}
			});
		
			gameIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String url = item.getOnClickUrl();
						if (url != null && !url.equals("")) {
							if (url.startsWith("http://www.barnesandnoble.com/w/?ean=")) {
								startNookActivity(url);	
							} else {
								MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}
					} catch (Exception e) {}
				}
			});

			TextView gameName = (TextView)custom.findViewById(R.id.sv_gamename);
			// Pushes the name below the icon: a heightIcon of 120 gives a top padding of 115.
			gameName.setPadding(0, (int)((heightIcon)*0.96), 0, 0);
			gameName.setText(item.getGameName());

			gamelist.addView(custom);
		}
	}
	
	/**
	 * Accepts a saved mask only if it has one digit per shuffled position and the digit at offset
	 * i lies in [from + i, to), the range shuffleIcons draws from. For from 2 and to 5, "344"
	 * passes and "214" fails because 1 is below 3; a non-digit or a wrong length also fails.
	 */
	private boolean isCorrectMask(String mask, int from, int to) {
		if (mask.length() != (to - from)) {
			return false;
		}

		try {			
			for (int i = 0; i < to - from; ++i) {
				String p = String.valueOf(mask.charAt(i));
				int n = Integer.valueOf(p);
				if (n < from + i || n >= to) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Partial Fisher-Yates shuffle over indices startAt to count-1, where count acts as an end
	 * index. Each swap target is recorded as one digit, so replaying a valid saved mask gives the
	 * same order on later showings until onClickButton empties it. Single digits suffice because
	 * setView passes an end index of at most 5.
	 */
	private void shuffleIcons(LinkedList<GameItem> icons, int startAt, int count) {
		String mask = prefs.getString(ICONMASKKEY, "");
		boolean isCurrentMask = isCorrectMask(mask, startAt, count);

		String newmask = "";
		
		for (int i = startAt; i < count; ++i) {
			int n = i;
			if (isCurrentMask) {
				String p = String.valueOf(mask.charAt(i - startAt));
				n = Integer.valueOf(p);
			} else {
				// Picks n uniformly from i to count-1: at i 2 with count 5, a Math.random() of 0.7
				// gives (int)(2.1 + 2) = 4.
				n = (int) ((Math.random() * (count - i)) + i);
			}
			if (i != n) {
				GameItem cur_item = icons.get(i);

				icons.set(i, icons.get(n));
				icons.set(n, cur_item);
			}

			newmask += String.valueOf(n);
		}
		prefs.edit().putString(ICONMASKKEY, newmask).commit();
	}
	
	/**
	 * Falls back to the bundled XML for the current market, with images addressed as drawable
	 * resources of this package; parse errors are only printed.
	 */
	private void setDefaultView() {
		XmlPullParser xpp;
		String prefix;

		switch (appMarket) {
		case AMAZON:
			xpp = getResources().getXml(R.xml.amazonview);
			break;
		case NOOK:
			xpp = getResources().getXml(R.xml.nookview);
			break;
		default:
			xpp = getResources().getXml(R.xml.defaultview);
			break;
		}
		prefix = "android.resource://" + this.getPackageName() + "/drawable/";

		try {
			LinkedList<GameItem> items = Helpers.parseXML(xpp);
			setView(prefix, items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The image lock is taken only as a probe and released at once. If it cannot be taken, the
	 * method returns without fetching the XML; otherwise the XML task runs under its own lock.
	 */
	private void startDownloadXml() {
		if (!DownloadImageFilesTask.lock(filesDirectory)) {
			Log.w("Shell", "Failed to lock images downloader task");
			return;
		}
		
		DownloadImageFilesTask.unlock();
		
		if (DownloadXmlFileTask.lock(filesDirectory)) {
			new DownloadXmlFileTask(new DownloadXmlFileTask.DownloadProgressListener() { 
				@Override
				public void onDownloadComplete(String xmlData, String md5) {
					try {
						// Images are fetched only when there is no cached XML, the server gave an
						// empty checksum, or the cached file's MD5 differs; an unchanged XML
						// leaves the cache as it is.
						if (!xmlFile.exists() || md5.equals("") || !Helpers.getMD5(xmlFile).equals(md5)) {
							startDownloadImages(xmlData);
						}
					} catch (Exception e) {
						Log.d("Shell", "Error occurred, while Downloading XML" );
					}
				}
			}).execute(urlPrefix + xmlFilename);
		} else {
			Log.w("Shell", "Failed to lock xml downloader task");
		}
		
	}

	/**
	 * Downloads every image the new XML names, then redraws with the new items and only afterwards
	 * writes the XML to the cache. initView still checks each image file before using it, and
	 * write errors are ignored.
	 */
	private void startDownloadImages(final String xmlData) throws XmlPullParserException, IOException {
		if (DownloadImageFilesTask.lock(filesDirectory)) {
			final LinkedList<GameItem> items = Helpers.parseXML(xmlData);
			new DownloadImageFilesTask(filesDirectory, urlPrefix, new DownloadImageFilesTask.DownloadProgressListener() {
				@Override
				public void onDownloadComplete() {
					setView(filesDirectory, items);
					try {
						Helpers.writeStringToFile(xmlData, filesDirectory+xmlFilename);
					} catch (IOException e) {}
				}
			}).execute(Helpers.extractImageFilenames(items));
		} else {
			Log.w("Shell", "Failed to lock images downloader task");
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the content each time the activity returns, so new cache contents and the
		// advanced BannerNo are picked up.
		this.initView();
		super.onResume();
	}
	
	@Override
	protected void onStop (){
		// Advances the banner index on every stop; setView wraps it when it passes the banner
		// count.
		int bannerNo = prefs.getInt("BannerNo", 0);
		prefs.edit().putInt("BannerNo", bannerNo + 1).commit();
		
		super.onStop();
	}

	private static String PREFS = "ShellSettings";
	
	/**
	 * Stores the interval multiplied by 60 under "interval" in the ShellSettings preferences, so
	 * 2.5 becomes 150.0. Nothing is stored while no activity instance exists.
	 */
	public static void setShowInterval(Float interval) {
		if (_instance != null) {
			SharedPreferences settings = _instance.getSharedPreferences(PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("interval", 60.0f * interval);
			editor.commit();
		}
	}

}
