/*
 * Shows and rotates advertising in an Android activity: banner views from several ad SDKs,
 * rotating icon images, a full-screen house ad with a close button, and a text dialog with a link.
 * init must run first, because it sets the root layout, the preferences and the activity the other
 * methods use, and it starts RefreshHandler, which about once a second either calls disableAds
 * when the paid flag is stored or calls process(1000). Each set* banner method puts one ad type's
 * hidden container into allAdsLayoutArray with a weight in allAdsFreqArray, and process picks one
 * by weighted chance every ROTATE_TIME ms, builds views whose data or SDK has become ready,
 * rotates icons and checks the dialog ad. The setCanShow* methods toggle visibility; a showing
 * house ad hides the banner and icons and blocks those toggles until it is closed, and downloaded
 * images plus their source URLs are cached in app files and SharedPreferences so unchanged links
 * are not fetched again.
 */
package com.galridex.naughtylittledevil.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import cn.smartmad.ads.android.SMAdBannerListener;
import cn.smartmad.ads.android.SMAdBannerView;
import cn.smartmad.ads.android.SMAdManager;
import cn.smartmad.ads.android.SMRequestEventCode;

import com.ad_stir.webview.AdstirWebView;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.galridex.naughtylittledevil.R;
import com.galridex.naughtylittledevil.engine.WebViewIcon;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.co.cayto.appc.sdk.android.LinearFloatView;
import jp.co.cyberagent.AMoAdView;
import jp.co.zenledex.ad.sdk.EventSDK;
import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.net.AdServerUrl;
import jp.co.imobile.android.AdView;

import net.nend.android.NendAdView;

/**
 * Implements the AdWhirl callback interface only so setAdwhirl can register this object; the
 * single callback, adWhirlGeneric, does nothing.
 */
public class AdsManager implements AdWhirlLayout.AdWhirlInterface {

	private static final String KEY_PAID = "KEY_PAID";
	/**
	 * The TYPE_ values are indexes into allAdsLayoutArray and allAdsFreqArray; TYPE_COUNT sizes
	 * those arrays and the icon arrays, so icon slots run from 0 to 14.
	 */
	private static int TYPE_APPBANK 	= 0;
	private static int TYPE_NEND 		= 1;
	private static int TYPE_IMOBILE 	= 2;
	private static int TYPE_ADMOB 		= 3;
	private static int TYPE_APPC	 	= 4;
	private static int TYPE_ADWHIRL		= 5;
	private static int TYPE_WINGIT		= 6;
	private static int TYPE_AMOAD		= 7;
	private static int TYPE_ADMEDIATION	= 8;
	private static int TYPE_ZENLEDEX		= 9;
	private static int TYPE_SMART_MAD	= 10;
	private static int TYPE_ADSTIR		= 11;
	private static int TYPE_COUNT 		= 15;
	
	/**
	 * Screen width over 320, used to scale 50-unit sizes; on a 480 px wide screen scale is 1.5, so
	 * 50 * scale gives 75 px for the icon and the setIMobile banner height.
	 */
	private static float scale; 
	
	private FrameLayout rootLayout;
	/**
	 * One container per ad type, null until that type's setter runs; randomRotateAds skips null
	 * slots, so only registered types can be picked.
	 */
	private FrameLayout[] allAdsLayoutArray = new FrameLayout[TYPE_COUNT];
	/**
	 * The banner container currently picked by rotation; null until the first pick, and showAds
	 * triggers a pick when it is still null.
	 */
	private FrameLayout currAdsLayout;
	
	private Activity mainActivity;

	/**
	 * Last value accepted by setCanShowBannerAds; setCurrAds makes a newly picked container
	 * visible only while this is true.
	 */
	private boolean canShowBannerAds;
	
	/**
	 * Countdown in ms lowered by process; it starts at 0, so the first process call rotates the
	 * banner at once and then resets it to ROTATE_TIME.
	 */
	private float bannerRotateTimeMs;
	private static DisplayMetrics m_displaymetrics = new DisplayMetrics();
	/**
	 * With process called with dt 1000, a 30000 ms rotation time means a new pick about every 30
	 * ticks.
	 */
	private static int ROTATE_TIME = 30000; // ms
	private static int ICON_ROTATE_TIME = 30000; // ms
	
	private int gravity;
	
	public WebViewIcon webViewIcon;
	
	/**
	 * Index of the last pick, -1 when none; setGravity passes it to setAdsGravity to re-lay out
	 * the visible banner.
	 */
	private int myCurrentAd;
	
	/**
	 * Relative weights for the banner pick; with weights 3 and 1 registered, the first type is
	 * picked about 75% of the time and the second 25%.
	 */
	private int[] allAdsFreqArray = new int[TYPE_COUNT];
	
	/**
	 * Set by disableAds; while true, process returns at once and the setCanShow* methods ignore
	 * requests. init resets it to false.
	 */
	public boolean noAdsFlag;
	
	private int houseAdvWidth, houseAdvHeight, displayWidth, displayHeight;
	private int houseAdvBitmapWidth, houseAdvBitmapHeight;
	/**
	 * houseAdvScale is the fraction of the fitted screen size the house image takes; displayScale
	 * is that fit factor, computed in createHouseAds.
	 */
	private float houseAdvScale, displayScale;
	
	private Bitmap houseAdsImage;
	private String houseAdsUrlLink;

	public FrameLayout houseAdsLayout;
	public ImageView houseAdsView;
	private Button btn_Close; // close button
	/**
	 * Minutes between house ad showings; 0 keeps setCanShowHouseAds from ever showing one.
	 */
	private int houseAdsFreq;
	/**
	 * Time in ms of the last house ad showing; init sets it to 0, so the first eligible request
	 * passes the interval check.
	 */
	private long houseAdsLastTime;
	
	private static String HOUSE_ADS_LAST_TIME = "HOUSE_ADS_LAST_TIME";
	private static String DIALOG_LAST_TIMER = "DIALOG_LAST_TIMER";
	/**
	 * Close button edge in bitmap pixels, scaled by houseAdvScale and displayScale like the house
	 * image.
	 */
	private static int BTN_CLOSE_SIZE = 50;
	
	private SharedPreferences preference;
	private SharedPreferences.Editor edit;
	
	private FrameLayout iconAdsLayout;
	private ImageView iconAdsView;
	
	/**
	 * Icon bitmaps by slot, filled from the cache file or by DownloadIconImage; a null slot counts
	 * as not ready and ends the rotation cycle.
	 */
	private Bitmap[] iconAdsImage = new Bitmap[TYPE_COUNT];
	
	private int iconAdsX, iconAdsY;
	private int iconAdsGravity;
	private float iconRotateTimeMs;
	/**
	 * iconAds is the slot to show next and thisiconAds the slot on screen, which the icon click
	 * listener uses to choose the link.
	 */
	private int iconAds;
	private int thisiconAds;
	private String[] iconAdsLink = new String[TYPE_COUNT];
	/**
	 * Caller-set upper bound for the slot index in nextIconAds; addIconAdsToLayer bounds by
	 * TYPE_COUNT instead.
	 */
	public int iconAdsCount;
	
	private boolean canShowZenledexIcon;
	private boolean canShowHouseAds;
	/**
	 * True while the house ad is on screen; the banner, icon and zenledex toggles return early
	 * while it is set, so hideHouseAds clears it first.
	 */
	private boolean showingHouseAds;
	private boolean canShowIconAds;
	
	private int zenledexIconId;
	private int zenledexBannerId;
	private boolean initZenledexBanner;
	private boolean initZenledexIcon;
	private FrameLayout zenledexIconLayout;
	private int zenledexIconX, zenledexIconY;
	private int zenledexIconGravity;
	
	/**
	 * Marks slots whose image download setIconAds has started.
	 */
	private Boolean[] loadingIconAdsImage;
	
	/**
	 * Nonzero only while a shown house ad can still be clicked through; detectedHouseAds checks it
	 * and sets it back to 0.
	 */
	private long houseAdsShowTime;
	
	/**
	 * One-shot gate: setDialogAds sets it, and processDialogAds clears it on its first check
	 * whether or not the dialog appears.
	 */
	private boolean canShowDialogAds;
	private String dialogAdsText, dialogAdsLink;
	private int dialogAdsFreq;
	
	private RefreshHandler mRedrawHandler;
	/**
	 * Drives all periodic work; created in init with the no-argument Handler constructor, so its
	 * messages run on the looper of the thread that called init.
	 */
	class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// The paid flag is read from preferences on every tick, so a stored purchase disables
        	// ads on the first tick after start even though init clears noAdsFlag.
        	if (preference.getBoolean(KEY_PAID, false)) {
        		disableAds();
        	} else {
        		process(1000);
        	}
            // Rescheduling follows both branches, so the loop keeps running after ads are disabled
            // and disableAds is repeated each second.
            sleep(1000);
        }

        public void sleep(long delayMillis) {
        	// Dropping any pending message first keeps exactly one tick queued, so calling sleep
        	// again does not speed up the loop.
        	removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
	}
	
	/**
	 * Must be called before any set* method, since they use rootLayout, preference and
	 * mainActivity that are assigned here.
	 */
	public void init(FrameLayout fLayout, Activity act) {
		noAdsFlag = false;
		rootLayout = fLayout;
		
		// Boolean objects default to null, so each slot is set to false explicitly.
		loadingIconAdsImage = new Boolean[TYPE_COUNT];
		for (int i=0; i<TYPE_COUNT; ++i) {
			loadingIconAdsImage[i] = false;
		}
		
		// icon ads
		iconAds = 0;
		iconAdsX = 0;
		iconAdsY = 0;
		iconAdsGravity = Gravity.TOP;
		// zenledex icon ads
		zenledexIconX = 0;
		zenledexIconY = 0;
		zenledexIconGravity = Gravity.TOP;
		
		// Banner gravity defaults to bottom; createFrameLayout reads it, so containers created
		// after a setGravity call use the new value.
		gravity = Gravity.BOTTOM;
		// -1 means no banner has been picked yet.
		myCurrentAd = -1;
		
		canShowBannerAds = false;
		canShowIconAds = false;
		canShowHouseAds = false;
		canShowZenledexIcon = false;
		
		houseAdvBitmapWidth = 0;
		displayWidth = 0;
		houseAdvWidth = 0;
		houseAdvBitmapHeight = 0;
		displayHeight = 0;
		houseAdvHeight = 0;
		
		mainActivity = act;
		// Fills the shared static metrics with the screen size used for scale and for fitting the
		// house ad.
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(m_displaymetrics);		
		scale = m_displaymetrics.widthPixels / 320.0f;
		displayWidth = m_displaymetrics.widthPixels;
		displayHeight = m_displaymetrics.heightPixels;
		
		// Private preferences file holding the paid flag, cached image and link URLs, the house ad
		// frequency and the last show times.
		preference = mainActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);

		displayScale = 0;
		houseAdsImage = null; 
		houseAdvScale = 0.9f; 
		houseAdsFreq = 0; 
		houseAdsShowTime = 0;
		houseAdsLastTime = 0; 
		
		canShowDialogAds = false;
		dialogAdsText = ""; 
		dialogAdsLink = ""; 
		dialogAdsFreq = 0;

		mRedrawHandler = new RefreshHandler();
		// Queues the first tick one second from now; each tick then reschedules itself.
		mRedrawHandler.sleep(1000);
		
		// The web view icon starts hidden; only hideHouseAds shows it, and only while ads are not
		// disabled.
		webViewIcon = new WebViewIcon(act);
		webViewIcon.init(fLayout, act);
		webViewIcon.setGravity(Gravity.BOTTOM);
		webViewIcon.hide();
	}
	
	/**
	 * Builds a full-size container with the current banner gravity for one ad type; it also
	 * reassigns mainActivity to the given activity.
	 */
	private FrameLayout createFrameLayout(Activity activity) {
		mainActivity = activity;
		FrameLayout fLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		flParams.gravity = gravity;
		fLayout.setLayoutParams(flParams);
		return fLayout;
	}
	
	/**
	 * Same as createFrameLayout but wrapping its content instead of filling the parent.
	 */
	private FrameLayout createFrameLayoutIMobile(Activity activity) {
		mainActivity = activity;
		FrameLayout fLayout = new FrameLayout(activity);
		FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		flParams.gravity = gravity;
		fLayout.setLayoutParams(flParams);
		return fLayout;
	}
	
	/**
	 * Requires allAdsLayoutArray[index] to be set; wraps the ad view with the banner gravity
	 * centered horizontally, attaches the container to rootLayout and hides it until rotation
	 * picks it and showAds runs.
	 */
	private void addView(int index, View v) {
		FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
		
		allAdsLayoutArray[index].addView(v, tParams);
        rootLayout.addView(allAdsLayoutArray[index]);
        allAdsLayoutArray[index].setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Registers a container and weight for TYPE_APPBANK, loading a NendAdView built from the given
	 * key and spot.
	 */
	public void setAppbank(Activity activity, String apikey, String spotid, int freq) {
		allAdsLayoutArray[TYPE_APPBANK] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_APPBANK] = freq;
		
		// Integer.valueOf throws NumberFormatException when spotid is not a decimal integer,
		// before anything is added to the layout.
		NendAdView adView = new NendAdView(activity, Integer.valueOf(spotid).intValue(), apikey);
		adView.loadAd();
		adView.setGravity(Gravity.CENTER);
		addView(TYPE_APPBANK, adView);
	}
	
	public void setNend(Activity activity, String apikey, String spotid, int freq) {
		allAdsLayoutArray[TYPE_NEND] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_NEND] = freq;
		
		NendAdView adView = new NendAdView(activity, Integer.valueOf(spotid).intValue(), apikey);
		adView.loadAd();
		adView.setGravity(Gravity.CENTER);
		addView(TYPE_NEND, adView);
	}
	
	/**
	 * Registers the i-mobile banner with a fixed height of 50 * scale pixels inside a wrapping
	 * container.
	 */
	public void setIMobile(Activity activity, int publisherID, int mediaID, int spotID, int freq) {
		allAdsLayoutArray[TYPE_IMOBILE] = createFrameLayoutIMobile(activity);
		allAdsFreqArray[TYPE_IMOBILE] = freq;
		
		// Uses mainActivity, which createFrameLayoutIMobile has just set to the given activity.
		AdView adView = AdView.create(mainActivity, publisherID, mediaID, spotID);
		LinearLayout imobileLayout = new LinearLayout(activity);
		imobileLayout.addView(
				adView, 
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(50 * scale)));
		addView(TYPE_IMOBILE, imobileLayout);
    }
	
	/**
	 * Registers a standard-size AdMob banner for the given publisher ID and requests its first ad
	 * immediately.
	 */
	public void setAdmob(Activity activity, String publisherID, int freq) {
		allAdsLayoutArray[TYPE_ADMOB] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_ADMOB] = freq;
		
		com.google.ads.AdView adView = new com.google.ads.AdView(activity, AdSize.BANNER, publisherID);
		adView.setGravity(gravity);
		adView.loadAd(new AdRequest());
		addView(TYPE_ADMOB, adView);
	}
	
	public void setAppc(Activity activity, String mediakey, int freq) {
		allAdsLayoutArray[TYPE_APPC] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_APPC] = freq;
		
		LinearFloatView appc = new LinearFloatView(activity, "B");
		appc.setGravity(gravity);
		addView(TYPE_APPC, appc);
	}

	public void setAdwhirl(Activity activity, String adwhirlKey, int freq) {
		allAdsLayoutArray[TYPE_ADWHIRL] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_ADWHIRL] = freq;
		
		// AdWhirl configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlLayout adwhirl = new AdWhirlLayout(activity, adwhirlKey);
		adwhirl.setAdWhirlInterface(this);
		adwhirl.setGravity(gravity);
		addView(TYPE_ADWHIRL, adwhirl);
	}

	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * Exceptions from building or starting the WingIt view are only printed; the layout is still
	 * added to the rotation.
	 */
	public void setWingIt(Activity activity, String wingItId, int freq) {
		allAdsLayoutArray[TYPE_WINGIT] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_WINGIT] = freq; 

		jp.co.cyberwing.sane.android.AdView wingItView = null;
		try {
			wingItView = new jp.co.cyberwing.sane.android.AdView(activity);
			wingItView.getAdManager().setAdId(wingItId);
			wingItView.getAdManager().startLoadAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LinearLayout wingItLayout = new LinearLayout(activity);
		wingItLayout.addView(
				wingItView, 
				new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(TYPE_WINGIT , wingItLayout);
	}

	/**
	 * Registers an AMoAd view for the given sid and asks it for a fresh ad right away.
	 */
	public void setAmoad(Activity activity, String amoadID, int freq) {
		allAdsLayoutArray[TYPE_AMOAD] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_AMOAD] = freq; 

		AMoAdView amoadView = new AMoAdView(activity);
		amoadView.setGravity(gravity);
		amoadView.setSid(amoadID);
		amoadView.requestFreshAd();
		addView(TYPE_AMOAD , amoadView);
	}
	
	/**
	 * Uses the same AdMob banner view as setAdmob, keyed by adKey and stored in its own rotation
	 * slot.
	 */
	public void setAdMediation(Activity activity, String adKey, int freq) {
		allAdsLayoutArray[TYPE_ADMEDIATION] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_ADMEDIATION] = freq;
		
		com.google.ads.AdView adView = new com.google.ads.AdView(activity, AdSize.BANNER, adKey);
		adView.setGravity(gravity);
		adView.loadAd(new AdRequest());
		addView(TYPE_ADMEDIATION, adView);
	}
	
	public void setSmartMad(Activity activity, String appID, String spaceID, int freq) {
		allAdsLayoutArray[TYPE_SMART_MAD] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_SMART_MAD] = freq;
		
		// The static SDK settings are applied before the banner view is built; the listener below
		// only logs each event.
		SMAdManager.setDebuMode(false);
		SMAdManager.setApplicationId(activity, appID);
		SMAdManager.setAdRefreshInterval(30);
		SMAdBannerView adView = new SMAdBannerView(activity, spaceID, 0);
		
		adView.setSMAdBannerListener(new SMAdBannerListener() {
			@Override public void onAppResumeFromAd(SMAdBannerView view) {Log.i("SMAD", "onAppResumeFromAd");}
			@Override public void onAppSuspendForAd(SMAdBannerView view) {Log.i("SMAD", "onAppSuspendForAd");}
			@Override public void onAttachedToScreen(SMAdBannerView view, SMRequestEventCode code) {Log.i("SMAD", "onAttachedToScreen");}
			@Override public void onClickedAd() {Log.i("SMAD", "onClickedAd");}
			@Override public void onClosedAdExpand(SMAdBannerView view) {Log.i("SMAD", "onClosedAdExpand");}
			@Override public void onDetachedFromScreen(SMAdBannerView view) {Log.i("SMAD", "onDetachedFromScreen");}
			@Override public void onExpandedAd(SMAdBannerView view) {Log.i("SMAD", "onExpandedAd");}
			@Override public void onFailedToReceiveAd(SMAdBannerView view, SMRequestEventCode code) {Log.i("SMAD", "onFailedToReceiveAd");}
			@Override public void onLeaveApplication(SMAdBannerView view) {Log.i("SMAD", "onLeaveApplication");}
			@Override public void onReceivedAd(SMAdBannerView view) {Log.i("SMAD", "onReceivedAd");}
		});
		
		adView.setGravity(gravity);
		addView(TYPE_SMART_MAD, adView);
	}
	
	/**
	 * Registers an Adstir web view built from the app ID and number; its gravity follows the
	 * banner gravity.
	 */
	public void setAdstir(Activity activity, String appID, int appNo, int freq) {
		allAdsLayoutArray[TYPE_ADSTIR] = createFrameLayout(activity);
		allAdsFreqArray[TYPE_ADSTIR] = freq;
		
		AdstirWebView adView = new AdstirWebView(activity, appID, appNo, 30L);

		adView.setGravity(gravity);
		addView(TYPE_ADSTIR, adView);
	}
	
	public void setZenledex(Activity activity, String zenledexAppCode, String userCode, int bannerID,
			int iconID, int id3, int freq) {
		zenledexBannerId = bannerID;
		zenledexIconId = iconID;
		
		// A banner id of 0 registers no banner layout, so the rotation never picks zenledex; an icon
		// id of 0 likewise skips the icon in createZenledex.
		if (zenledexBannerId != 0) {
			allAdsLayoutArray[TYPE_ZENLEDEX] = createFrameLayout(activity);
			allAdsFreqArray[TYPE_ZENLEDEX] = freq;
		}
		
		// The SDK host comes from the ad_server string resource with the http scheme prepended.
		AdServerUrl.setHostUrl("http://" + activity.getString(R.string.ad_server));
		EventSDK sdk = EventSDK.getInstance();
		
		// Cleared so that createZenledex, run from process, builds the views once the SDK reports
		// it is initialized.
		initZenledexBanner = false;
		initZenledexIcon = false;
		
		// The SDK is a single shared instance; initializing it only once keeps repeated setZenledex
		// calls from starting it again.
		if (sdk.isInitialize() == false) {
			sdk.initialize(activity, zenledexAppCode ,userCode ,new CallBack(){
				@Override public void onReturn(int errorCode) {}
			}, true);
		}
	}
	
	/**
	 * Runs on every process tick and does nothing until the SDK is initialized; the banner goes
	 * into the TYPE_ZENLEDEX slot, and the icon goes into its own full-screen overlay on
	 * rootLayout.
	 */
	private void createZenledex() {
		if (EventSDK.getInstance().isInitialize()) {
	    	if (initZenledexBanner == false && zenledexBannerId != 0) {
		    	jp.co.zenledex.ad.sdk.widget.AdView adViewBanner = EventSDK.getInstance().getAdView(mainActivity, zenledexBannerId);
		    	adViewBanner.loadAd();
		    	addView(TYPE_ZENLEDEX, adViewBanner);
		    	initZenledexBanner = true;
	    	}
	    	
	    	// init icon
	    	if (initZenledexIcon == false && zenledexIconId != 0) {
	    		jp.co.zenledex.ad.sdk.widget.AdView mADView = EventSDK.getInstance().getAdView(mainActivity, zenledexIconId);
	    		mADView.loadAd();
	    		
	    		FrameLayout.LayoutParams iconSelfParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// Horizontal placement is always from the left; with TOP gravity the y offset is a
				// top margin, otherwise a bottom margin, so x 10, y 20 with BOTTOM puts the icon
				// 10 px from the left and 20 px above the bottom.
				iconSelfParams.gravity = zenledexIconGravity | Gravity.LEFT;
				
				if (zenledexIconGravity == Gravity.TOP) {
					iconSelfParams.setMargins(zenledexIconX, zenledexIconY, 0, 0);
				} else {
					iconSelfParams.setMargins(zenledexIconX, 0, 0, zenledexIconY);
				}
				
				FrameLayout.LayoutParams iconMainParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				zenledexIconLayout = new FrameLayout(mainActivity);
				zenledexIconLayout.setLayoutParams(iconMainParams);
				zenledexIconLayout.addView(mADView, 0, iconSelfParams);
		        // The overlay is added with default visibility; showZenledexIcon and
		        // hideZenledexIcon toggle it afterwards.
		        rootLayout.addView(zenledexIconLayout);
		    	
		    	initZenledexIcon = true;
	    	}
		}
    }
	
	/**
	 * Does nothing until createZenledex has built the icon overlay; the visibility change is
	 * posted to the UI thread.
	 */
	private void showZenledexIcon() {
		if (zenledexIconLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	zenledexIconLayout.setVisibility(View.VISIBLE);
	            }
	        });
		}
	}
	
	private void hideZenledexIcon() {
		if (zenledexIconLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	zenledexIconLayout.setVisibility(View.INVISIBLE);
	            }
	        });
		}
	}
	
	/**
	 * Stores the position so a later createZenledex uses it, and if the icon already exists, moves
	 * it on the UI thread.
	 */
	public void setZenledexIconPos(int x, int y, int gravity) {
		zenledexIconX = x;
		zenledexIconY = y;
		zenledexIconGravity = gravity;
		
		if (zenledexIconLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(
	        				FrameLayout.LayoutParams.WRAP_CONTENT,
	        				FrameLayout.LayoutParams.WRAP_CONTENT);
	            	
	            	tParams.gravity = zenledexIconGravity | Gravity.LEFT;
	            	if (zenledexIconGravity == Gravity.TOP) {
						tParams.setMargins(zenledexIconX, zenledexIconY, 0, 0);
					} else {
						tParams.setMargins(zenledexIconX, 0, 0, zenledexIconY);
					}
	        		
	        		// Child 0 is the icon view; removing and re-adding it with the new params
	        		// applies the new margins and gravity.
	        		View view = zenledexIconLayout.getChildAt(0);
	        		zenledexIconLayout.removeAllViewsInLayout();
	        		zenledexIconLayout.addView(view, 0, tParams);
	            }
	        });
		}
	}
	
	/**
	 * Ignored while ads are disabled, while a house ad is showing, or when the value is unchanged.
	 */
	public void setCanShowZenledexIcon(boolean show) {
		if (noAdsFlag || showingHouseAds || canShowZenledexIcon == show) return;
		canShowZenledexIcon = show;
		
		if (show) {
			showZenledexIcon();
		} else {
			hideZenledexIcon();
		}
	}
	
	/**
	 * Ignored under the same conditions as the icon toggles; showing may trigger the first banner
	 * pick through showAds.
	 */
	public void setCanShowBannerAds(boolean show) {
		if (noAdsFlag || showingHouseAds || canShowBannerAds == show) return;
		
		canShowBannerAds = show;
		if (show) {
			showAds();
		} else {
			hideAds();
		}
	}

	/**
	 * Hides the previous container directly and shows the new one only if banners are enabled; -1,
	 * or picking the container already current, changes nothing.
	 */
	private void setCurrAds(final int pickI) {
		if (pickI == -1) return;
		
		if (currAdsLayout == allAdsLayoutArray[pickI]) {
			return;
		}
		
		if (currAdsLayout != null) {
			currAdsLayout.setVisibility(View.INVISIBLE);
		}
		
		currAdsLayout = allAdsLayoutArray[pickI];
		if (canShowBannerAds) {
			showAds();
		}
	}

	/**
	 * pickI is myCurrentAd, whose container is currAdsLayout after setCurrAds, so both calls set
	 * the same params on one view.
	 */
	private void setAdsGravity(final int pickI) {
		mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(
        				FrameLayout.LayoutParams.WRAP_CONTENT,
        				FrameLayout.LayoutParams.WRAP_CONTENT);
        		tParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        		allAdsLayoutArray[pickI].setLayoutParams(tParams);
        		currAdsLayout.setLayoutParams(tParams);
        		currAdsLayout.requestLayout();
            }
        });
	}
	
	/**
	 * Only stores the values; addIconAdsToLayer reads them when it builds the overlay, so an icon
	 * already on screen does not move.
	 */
	public void setIconAdsPos(int x, int y, int gravity) {
		iconAdsX = x;
		iconAdsY = y;
		iconAdsGravity = gravity;
	}
	
	/**
	 * Compares the links with the cached URLs stored under keys numbered i+1 (slot 0 uses
	 * ICON_ADS_IMG1_URL and file ICON_BITMAP1); on a match it decodes the cached file, otherwise
	 * it downloads. i must be 0 to 14 and both links non-null.
	 */
	public void setIconAds(Activity activity, String imageLink, String urlLink, int i) {
		String localImageLink = preference.getString("ICON_ADS_IMG"+(i+1)+"_URL", "");
    	String localUrlLink = preference.getString("ICON_ADS_LINK"+(i+1)+"_URL", "");
    	
    	if (imageLink.compareTo(localImageLink) == 0
    			&& urlLink.compareTo(localUrlLink) == 0) {
			iconAdsLink[i] = urlLink;
			try {
				// If the cache file cannot be opened, the exception is printed and the slot keeps
				// its previous bitmap.
				FileInputStream fis = mainActivity.openFileInput("ICON_BITMAP"+(i+1));
				iconAdsImage[i] = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			iconAdsImage[i] = null;
			iconAdsLink[i] = urlLink;
			loadingIconAdsImage[i] = true;
			// Links are kept without a scheme; the http prefix is added here and again when the
			// link is opened.
			new DownloadIconImage(i).execute("http://"+imageLink);
			
			// The new URLs are stored as soon as the download starts; a failed download forgets the
			// image URL again.
			edit = preference.edit();
			edit.putString("ICON_ADS_IMG"+(i+1)+"_URL", imageLink);
			edit.putString("ICON_ADS_LINK"+(i+1)+"_URL", urlLink);
			edit.commit();
		}
	}
	
	/**
	 * Builds the icon overlay once, and only when the slot at iconAds has a bitmap, at 50 * scale
	 * square with the stored position. It then advances iconAds, wrapping to 0 at TYPE_COUNT or at
	 * the first empty slot: with slots 0 and 1 loaded it shows 0 and moves to 1.
	 */
	public void addIconAdsToLayer() {
		
		if (iconAdsLayout == null) {
			if (iconAdsImage[iconAds] != null) {
				int tmpW = (int)(50 * scale);
				int tmpH = (int)(50 * scale);
				
				FrameLayout.LayoutParams iconSelfParams = new FrameLayout.LayoutParams(
						tmpW,
						tmpH);
				
				iconSelfParams.gravity = iconAdsGravity | Gravity.LEFT;
				if (iconAdsGravity == Gravity.TOP) {
					iconSelfParams.setMargins(iconAdsX, iconAdsY, 0, 0);
				} else {
					iconSelfParams.setMargins(iconAdsX, 0, 0, iconAdsY);
				}
				
				FrameLayout.LayoutParams iconMainParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
				iconAdsLayout = new FrameLayout(mainActivity);
				iconAdsLayout.setLayoutParams(iconMainParams);
				
				iconAdsView = new ImageView(mainActivity);
				iconAdsView.setImageBitmap(iconAdsImage[iconAds]);
				
				iconAdsView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Opens the link of the slot on screen; any exception from starting
							// the viewer is swallowed.
							openUrl("http://"+iconAdsLink[thisiconAds]);
						} catch (Exception e) {}
					}
				});

				iconAdsLayout.addView(iconAdsView, iconSelfParams);
		        rootLayout.addView(iconAdsLayout);

		        ++iconAds;
		        if (iconAds >= TYPE_COUNT
		        		|| iconAdsImage[iconAds] == null) {
		        	iconAds = 0;
		        }
			}
		}
	}
	
	/**
	 * Does nothing unless icons are enabled and the next slot has a bitmap. The countdown starts
	 * at 0, so the first tick builds the view and at once rotates: 0 - 1000 = -1000 calls
	 * nextIconAds, then +30000 leaves 29000 ms until the next rotation.
	 */
	private void processIcon(float dt) {
		if (canShowIconAds == false) return;
		if (iconAdsImage[iconAds] == null) return;
		
		if (iconAdsImage[0] != null) {
			if (iconAdsView == null) {
				addIconAdsToLayer();
			}
		}
		
		iconRotateTimeMs -= dt;
		if (iconRotateTimeMs <= 0) {
			nextIconAds();
			iconRotateTimeMs += ICON_ROTATE_TIME;
		}
	}
	
	/**
	 * The swap and the index update both run on the UI thread. The index wraps at iconAdsCount or
	 * at an empty slot: with iconAdsCount 3 and all slots loaded it cycles 0, 1, 2, 0; left at 0,
	 * it returns to 0 after every rotation.
	 */
	private void nextIconAds() {
		if (iconAdsView == null) return;
		if (iconAdsImage[iconAds] == null) return;
		
		mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	iconAdsView.setVisibility(View.INVISIBLE);
                iconAdsView.setImageBitmap(iconAdsImage[iconAds]);
                iconAdsView.setVisibility(View.VISIBLE);
                
                thisiconAds = iconAds;
                ++iconAds;
                if (iconAds >= iconAdsCount
                		|| iconAdsImage[iconAds] == null) {
                	iconAds = 0;
                }
            }
        });
	}
	
	/**
	 * No effect until addIconAdsToLayer has built the overlay.
	 */
	private void showIconAds() {
		if (iconAdsLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	iconAdsLayout.setVisibility(View.VISIBLE);
	            	iconAdsLayout.requestLayout();
	            }
	        });
		}
	}
	
	private void hideIconAds() {
		if (iconAdsLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	iconAdsLayout.setVisibility(View.INVISIBLE);
	            }
	        });
		}
	}
	
	/**
	 * The flag also gates processIcon, so while false, icons are neither built nor rotated.
	 */
	public void setCanShowIconAds(boolean show) {
		if (noAdsFlag || showingHouseAds || canShowIconAds == show) return;
		
		canShowIconAds = show;
		if (show) {
			showIconAds();
		} else {
			hideIconAds();
		}
	}
	
	/**
	 * Weighted pick over registered slots. With slot 1 weight 2 and slot 3 weight 1, total 3 and
	 * randIndex 0 to 2: 0 or 1 drops below zero at slot 1, and 2 reaches 0 at slot 1 and -1 at
	 * slot 3, giving 2/3 and 1/3. A weight of 0 is never picked.
	 */
	private void randomRotateAds() {
		int totalFreq = 0;
		
		int i;
		for (i=0; i<TYPE_COUNT; ++i) {
			if (allAdsLayoutArray[i] == null) continue;
			
			totalFreq += allAdsFreqArray[i];
		}
		
		int randIndex = (int) (Math.random() * totalFreq);
		int pickI = -1;
		
		// With no registered slots or all weights 0, the current banner and myCurrentAd stay as
		// they were.
		if (totalFreq != 0) {
			for (i=0; i<TYPE_COUNT; ++i) {
				if (allAdsLayoutArray[i] == null) continue;
				
				randIndex -= allAdsFreqArray[i];
				if (randIndex < 0) {
					pickI = i;
					break;
				}
			}
			
			myCurrentAd = pickI;
			setCurrAds(pickI);
		}
	}
	
	/**
	 * Picks a banner first if none is current, then shows it with fresh layout params so the
	 * current gravity applies.
	 */
	private void showAds() {
		if (currAdsLayout == null) {
			randomRotateAds();
		}
		
		if (currAdsLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	currAdsLayout.setVisibility(View.VISIBLE);
	            	FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(
	        				FrameLayout.LayoutParams.WRAP_CONTENT,
	        				FrameLayout.LayoutParams.WRAP_CONTENT);
	        		tParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
            		currAdsLayout.setLayoutParams(tParams);
	            	currAdsLayout.requestLayout();
	            }
	        });
		}
	}

	/**
	 * Uses GONE, so the hidden banner takes no layout space, unlike the INVISIBLE used elsewhere.
	 */
	private void hideAds() {
		if (currAdsLayout != null) {
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	currAdsLayout.setVisibility(View.GONE);
	            }
	        });
		}
	}
	
	/**
	 * Hides every kind of ad and sets noAdsFlag, which is not saved; setPaid saves the paid flag
	 * so RefreshHandler repeats this on every tick.
	 */
	public void disableAds() {
		noAdsFlag = true;
		hideAds();
		hideIconAds();
		hideHouseAds();
		hideZenledexIcon();
		webViewIcon.hide();
	}
	
	/**
	 * dt is the elapsed time in ms; RefreshHandler always passes 1000. Banner rotation resets to a
	 * full ROTATE_TIME, so any overshoot below zero is dropped.
	 */
	public void process(float dt) {
		if (noAdsFlag) return;
		
		bannerRotateTimeMs -= dt;
		if (bannerRotateTimeMs <= 0) {
			randomRotateAds();
			bannerRotateTimeMs = ROTATE_TIME;
		}
		
		// Called every tick because the zenledex views can only be built after EventSDK finishes
		// initializing; the init flags keep them from being added twice.
		createZenledex();
		
		processIcon(dt);
		// Builds the house ad view once a downloaded or cached image has become available.
		createHouseAdsAfterDownload();
		
		processDialogAds();
	}
	
	/**
	 * Always updates the link and frequency in memory; if the cached URLs match, it decodes
	 * HOUSE_BITMAP, otherwise it clears the image, starts a download and stores the new URLs and
	 * frequency.
	 */
	public void setHouseAds(String imageLink, String urlLink, int freq) {
		houseAdsUrlLink = urlLink;
		houseAdsFreq = freq;
		
		if (checkHouseAds(urlLink, imageLink)) {
			try {
				FileInputStream fis = mainActivity.openFileInput("HOUSE_BITMAP");
				houseAdsImage = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			houseAdsImage = null;
			new DownloadHouseImage().execute("http://"+imageLink);
			
			edit = preference.edit();
			edit.putString("HOUSE_ADS_LINK_URL", urlLink);
			edit.putString("HOUSE_ADS_IMG_URL", imageLink);
			edit.putInt("HOUSE_ADS_FREQUENCY", freq);
			edit.commit();
		}
	}
	
	/**
	 * Both stored URLs must equal the given ones; stored values default to the empty string.
	 */
	private boolean checkHouseAds(String urlLink, String imageLink) {
		String localUrlLink = "";
		String localImageLink = "";
		
		try {
			localUrlLink = preference.getString("HOUSE_ADS_LINK_URL", "");
			localImageLink = preference.getString("HOUSE_ADS_IMG_URL", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localUrlLink.compareTo(urlLink) == 0
				&& localImageLink.compareTo(imageLink) == 0;
	}
	
	/**
	 * Requires houseAdsImage to be non-null. Example: a 480x800 screen and a 400x500 bitmap;
	 * 500/400 = 1.25 is not above 800/480 = 1.67, so displayScale = 480/400 = 1.2, the view is
	 * 400*0.9*1.2 = 432 by 540, and the close button is 54 px with top margin (800-540)/4 = 65 and
	 * right margin (480-432)/4 = 12.
	 */
	private void createHouseAds() {
		houseAdvBitmapWidth = houseAdsImage.getWidth();
		if (houseAdvBitmapWidth == 0) return;

		houseAdvBitmapHeight = houseAdsImage.getHeight();
		if ((float)houseAdvBitmapHeight / houseAdvBitmapWidth > (float)displayHeight / displayWidth) { // relatively taller than the display: fit height
			displayScale = (float)displayHeight / houseAdvBitmapHeight;
		} else { // otherwise fit width
			displayScale = (float)displayWidth / houseAdvBitmapWidth;
		}
		
		houseAdvWidth = (int)(houseAdvBitmapWidth * houseAdvScale * displayScale);
		houseAdvHeight = (int)(houseAdvBitmapHeight * houseAdvScale * displayScale);

		houseAdsView = new ImageView(mainActivity);
		houseAdsLayout = new FrameLayout(mainActivity);
		
		FrameLayout.LayoutParams houseSelfParams = new FrameLayout.LayoutParams(
				houseAdvWidth,
				houseAdvHeight);
		
		houseSelfParams.gravity = Gravity.CENTER;
		
		houseAdsView.setScaleType(ScaleType.CENTER_CROP);
		houseAdsView.setImageBitmap(houseAdsImage);
		// The image and close button start invisible; setCanShowHouseAds makes them visible when a
		// showing is due.
		houseAdsView.setVisibility(View.INVISIBLE);
		houseAdsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				detectedHouseAds();
			}
		});
		
		btn_Close = new Button(mainActivity);
		btn_Close.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.closebutton));
		btn_Close.setVisibility(View.INVISIBLE);
		btn_Close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideHouseAds();
			}
		});
		
		int btn_CloseSize = (int)(BTN_CLOSE_SIZE * houseAdvScale * displayScale);

		FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(
				btn_CloseSize,
				btn_CloseSize);
		closeBtnParams.gravity = Gravity.RIGHT | Gravity.TOP;
		closeBtnParams.setMargins(0, (displayHeight - houseAdvHeight)/4, (displayWidth - houseAdvWidth)/4, 0); 
		
		houseAdsLayout.addView(houseAdsView, houseSelfParams);
		houseAdsLayout.addView(btn_Close, closeBtnParams);
		rootLayout.addView(houseAdsLayout);
	}
	
	/**
	 * A null houseAdsView marks the house ad as not yet built, so the view is created only once.
	 */
	private void createHouseAdsAfterDownload() {
		if (houseAdsView == null && houseAdsImage != null) {
			createHouseAds();
		}
	}
	
	/**
	 * Clears showingHouseAds before the setCanShow* calls below, because each of them returns
	 * early while a house ad is marked as showing; reversing the order would leave icons, the
	 * zenledex icon and webViewIcon hidden. Once ads are disabled, webViewIcon stays hidden too.
	 */
	private void hideHouseAds() {
		if (houseAdsLayout != null) {
			showingHouseAds = false;
			houseAdsLayout.setVisibility(View.INVISIBLE);
			setCanShowIconAds(true);
			setCanShowZenledexIcon(true);
			setCanShowBannerAds(false);
			if (!noAdsFlag) webViewIcon.show();
		}
	}
	
	/**
	 * A click counts only when a showing is active and the image is visible; it closes the house
	 * ad before opening the link. The listener ignores the return value.
	 */
	private boolean detectedHouseAds() {
		if (houseAdsShowTime != 0 && houseAdsView.getVisibility() != View.INVISIBLE) {
			houseAdsShowTime = 0;
			hideHouseAds();
			
			try {
				openUrl("http://"+houseAdsUrlLink);
			} catch (Exception e) {}
			return true;
		}
		return false;
	}
	
	/**
	 * A true request is reset to false right away, so each later true call is a new request. It
	 * shows only when the frequency is nonzero, the interval has passed (frequency 5 means 300000
	 * ms) and the image is loaded. If the view is not built yet, this request only builds it.
	 */
	public void setCanShowHouseAds(boolean show) {
		if (noAdsFlag || canShowHouseAds == show) return;
		
		canShowHouseAds = show;
		if (canShowHouseAds && !showingHouseAds) {
			canShowHouseAds = false;
			
			long currTime = System.currentTimeMillis();
			if (houseAdsFreq != 0
					&& (currTime-houseAdsLastTime) >= houseAdsFreq*60*1000
					&& houseAdsImage != null) {
				
				if (houseAdsView == null) {
					mainActivity.runOnUiThread(new Runnable() {
			            public void run() {
			            	createHouseAds();
			            }
			        });
				} else {
					// These calls must come before showingHouseAds is set, because they return
					// early once it is true.
					setCanShowIconAds(false);
					setCanShowZenledexIcon(false);
					setCanShowBannerAds(false);
					webViewIcon.hide();
					
					showingHouseAds = true;
					houseAdsShowTime = currTime; 
					houseAdsLastTime = currTime; 
					
					edit = preference.edit();
					edit.putLong(HOUSE_ADS_LAST_TIME, houseAdsLastTime);
					edit.commit();
					
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							houseAdsLayout.setVisibility(View.VISIBLE);
							// Clearing the layout listener leaves the image and close button as
							// the only click targets.
							houseAdsLayout.setOnClickListener(null); // remove layout Listener
							houseAdsView.setImageBitmap(houseAdsImage);
							houseAdsView.setVisibility(View.VISIBLE);
							btn_Close.setVisibility(View.VISIBLE);
							
							// One animation instance fades in both the image and the close button.
							Animation ani = AnimationUtils.loadAnimation(mainActivity, R.anim.animfadein);
							houseAdsView.startAnimation(ani);
							btn_Close.startAnimation(ani);
						}
			        });
				}
			}
		}
	}

	/**
	 * Arms a single check by processDialogAds; freq is in minutes, and 0 keeps the dialog from
	 * showing.
	 */
	public void setDialogAds(String text, String urlLink, int freq) {
		dialogAdsText = text;
		dialogAdsLink = urlLink;
		dialogAdsFreq = freq;
		
		canShowDialogAds = true;
	}
	
	/**
	 * The last show time is stored in preferences, so the interval holds across restarts. With
	 * freq 60, a dialog last shown 30 minutes ago is skipped, and because the gate is already
	 * cleared it is not checked again until setDialogAds runs.
	 */
	private void processDialogAds() {
		if (!(canShowDialogAds && dialogAdsFreq != 0)) return;
		
		long lastShowTime = preference.getLong(DIALOG_LAST_TIMER, 0);
		long currTime = System.currentTimeMillis();
		canShowDialogAds = false;
		
		// The time is saved before the dialog is posted, so the interval counts from the moment
		// the dialog was triggered.
		if (currTime - lastShowTime >= dialogAdsFreq*60*1000) {
			edit = preference.edit();
			edit.putLong(DIALOG_LAST_TIMER, currTime);
			edit.commit();
			
			mainActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	AlertDialog.Builder dialogAdsBuilder = new AlertDialog.Builder(mainActivity);
	        	    dialogAdsBuilder.setMessage(dialogAdsText)
	        			   .setTitle(R.string.notice)
	        			   .setCancelable(true)
	        			   .setPositiveButton(R.string.yes,
	        				   new DialogInterface.OnClickListener() {
	        					 public void onClick(DialogInterface dialog, int id) {
	        						openUrl("http://"+dialogAdsLink);
	        				   }
	        			   })
	        			   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        				   public void onClick(DialogInterface dialog, int id) {	
	        					   dialog.cancel();	
	        				   }
	        			   });
	
	        	    AlertDialog alert = dialogAdsBuilder.create();
	        	    alert.show();
	            }
	        });
		}
	}
	
	/**
	 * Starts a view intent for the URL; startActivity throws ActivityNotFoundException when no app
	 * handles it, which the icon and house ad callers swallow.
	 */
	private void openUrl(final String url) {
    	Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		mainActivity.startActivity(i);
    }
	
	public int getTypeCount() {
		return TYPE_COUNT;
	}
	
	/**
	 * Changes the gravity used for containers created later, for each showAds, and for the banner
	 * currently picked.
	 */
	public void setGravity(int g) {
		gravity = g;
		if (currAdsLayout != null) {
			setAdsGravity(myCurrentAd);
		}
	}
	
	/**
	 * Fetches the house image on a background thread and returns null on any failure.
	 */
	public class DownloadHouseImage extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap image = null;
			try {
				URL aURL = new URL(urls[0]);
				URLConnection conn = aURL.openConnection();
	        	conn.connect();

	        	InputStream is = conn.getInputStream();
	        	BufferedInputStream bis = new BufferedInputStream(is);
				image = BitmapFactory.decodeStream(bis);
				
				bis.close();
	        	is.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return image;
		}
		
		/**
		 * Runs on the UI thread after the download; a null result (failed download or decode)
		 * leaves the previous image and the cache file as they were, and forgets the stored image
		 * URL so that the next setHouseAds downloads the image again.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Keeps a copy of the result and saves the original as a PNG in HOUSE_BITMAP; PNG
				// is lossless, so the quality argument has no effect.
				houseAdsImage = Bitmap.createBitmap(result);
				houseAdvBitmapWidth = houseAdsImage.getWidth();
				houseAdvBitmapHeight = houseAdsImage.getHeight();
				
				try {
					FileOutputStream fos = mainActivity.openFileOutput("HOUSE_BITMAP", Context.MODE_PRIVATE);
				    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
				    fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				preference.edit().remove("HOUSE_ADS_IMG_URL").commit();
			}
		}
	}
	
	/**
	 * Same download as DownloadHouseImage for one icon slot, whose index is fixed at construction.
	 */
	public class DownloadIconImage extends AsyncTask<String, Void, Bitmap> {
		private int i;
		public DownloadIconImage(int num) {
			i = num;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap image = null;
			try {
				URL aURL = new URL(urls[0]);
				URLConnection conn = aURL.openConnection();
	        	conn.connect();

	        	InputStream is = conn.getInputStream();
	        	BufferedInputStream bis = new BufferedInputStream(is);
				image = BitmapFactory.decodeStream(bis);
				
				bis.close();
	        	is.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return image;
		}
		
		/**
		 * A null result leaves the slot empty; processIcon and the rotation skip empty slots. It
		 * also forgets the stored image URL, so the next setIconAds downloads the image again.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Filled on the UI thread; processIcon uses the slot from a later tick on.
				iconAdsImage[i] = Bitmap.createBitmap(result);
				
				try {
					FileOutputStream fos = mainActivity.openFileOutput("ICON_BITMAP"+(i+1), Context.MODE_PRIVATE);
				    result.compress(Bitmap.CompressFormat.PNG, 100, fos);
				    fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				preference.edit().remove("ICON_ADS_IMG"+(i+1)+"_URL").commit();
			}
		}
	}


	/**
	 * Saves the paid flag before disabling, so RefreshHandler keeps ads off on every tick and
	 * after a restart.
	 */
	public void setPaid() {
		preference.edit().putBoolean(KEY_PAID, true).commit();
		disableAds();
	}


	/**
	 * Reads the saved paid flag directly, independent of noAdsFlag.
	 */
	public boolean isPaid() {
		return preference.getBoolean(KEY_PAID, false);
	}

}
