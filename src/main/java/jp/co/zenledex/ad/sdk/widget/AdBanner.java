/*
 * Shows a rotating image ad inside a frame layout. A load call reads banner data on a background
 * task, from the local database or from the ad server. One timer then steps through the list of
 * banners, and a second timer steps through the images of the current banner. Timer threads
 * download bitmaps, cache them by url and post messages to a main-thread handler. The handler sets
 * the pressed and normal drawable, resizes the image view and draws a count badge at the top
 * right. Taps and impressions send tracking on plain threads, and destroy sets isStop so later
 * timer ticks and handler messages do nothing.
 */
package jp.co.zenledex.ad.sdk.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import jp.co.zenledex.ad.sdk.EventSDK;
import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.controls.DialogError;
import jp.co.zenledex.ad.sdk.db.DatabaseHelper;
import jp.co.zenledex.ad.sdk.net.AdServerIF;
import jp.co.zenledex.ad.sdk.net.json.JSONConvertor;
import jp.co.zenledex.ad.sdk.objects.AdStatus;
import jp.co.zenledex.ad.sdk.objects.AdWindow;
import jp.co.zenledex.ad.sdk.objects.AppSetting;
import jp.co.zenledex.ad.sdk.objects.BannerTracking;
import jp.co.zenledex.ad.sdk.objects.PairObject;
import jp.co.zenledex.ad.sdk.objects.adbanner.AdBannerData;
import jp.co.zenledex.ad.sdk.objects.adbanner.Banner;
import jp.co.zenledex.ad.sdk.objects.adbanner.BannerImage;
import jp.co.zenledex.ad.sdk.objects.adbanner.BannerLinkInfo;
import jp.co.zenledex.ad.sdk.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link banner in layout view
 */
public final class AdBanner extends AdView {

	/** Tag logger */
	private static final String TAG = AdBanner.class.getSimpleName();

	/** The delay time to refresh view */
	private static final int DELAY_REFRESH_VIEW = 100;

	/** Factor to convert second to milisecond */
	private static final int TIME_CONVERT_SEC_TO_MILISEC = 1000;
	
	/** The default time to display link banner */
	private static final int TIME_DEFAULT_SWITH_BANNER = 15;

	/** The default index link banner */
	private static final int DEFAULT_ORDER_LINK_BANNER = -1;

	/** Message handler flags to update the UI */
	private static final int MESAGE_HANDER_REFRESH_DRAWABLE = 1;
	/**
	 * Message codes for the handler. Each tick posts them in the order drawable, size, badge, and
	 * the handler runs them in that order on the main thread.
	 */
	private static final int MESAGE_HANDER_FLAG_NEWS = 2;
	private static final int MESAGE_HANDER_SWITCH_BANNER = 3;

	/** The limit number of view number item */
	private static final int LIMIT_10 = 10;
	/**
	 * Upper cap for the badge count. Any count string longer than two characters becomes this
	 * value without being parsed.
	 */
	private static final int LIMIT_99 = 99;

	/** The padding of newcount view item */
	private static final int PADDING5 = 5;
	/**
	 * Bottom padding in dp for the badge. The single new-flag glyph uses 8, and every digit layout
	 * uses 5.
	 */
	private static final int PADDING8 = 8;
	
	/**
	 * Used both as the next-page type that triggers the reward/install check and as the query
	 * parameter name read from callback urls.
	 */
	private static final String PARAGRAM_URL = "url";
	/** Callback url */
	private static final String CALLBACK_BROWSER = "callback://browser";

	/** Cache of downloaded images by url */
	private WeakHashMap<String, Bitmap> mListImageAd = new WeakHashMap<String, Bitmap>();

	/** App setting when init SDK */
	private AppSetting appSetting;

	/**
	 * Cycles the images of the current banner. A cancelled java.util.Timer cannot take new tasks,
	 * so switchImagesInLinkBanner replaces it with a new instance each time.
	 */
	private Timer mTimerSwitchImagesInLinkBanner = new Timer();

	/**
	 * Cycles through the banners. It is cancelled before every load and recreated in onPostExecute
	 * for the same reason.
	 */
	private Timer mTimerSwitchLinkBanner = new Timer();

	/**
	 * Holds the result of the latest successful load. It is set on the main thread in
	 * onPostExecute.
	 */
	private AdBannerData mAdBannerData;

	/**
	 * Banners in display order, indexed by mIndexLinkBannerCurrent. It stays null until the first
	 * successful load, which changeLinkInfo checks for.
	 */
	private List<Banner> mListLinkBanners;

	/**
	 * After a load this holds milliseconds, computed from the server's interval in seconds. The
	 * initial value is overwritten before any use.
	 */
	private int mLinkBannerInterval = TIME_DEFAULT_SWITH_BANNER;

	/**
	 * Index of the banner now shown. -1 means none has been shown yet, and switchLinkBanner moves
	 * it forward.
	 */
	private int mIndexLinkBannerCurrent = DEFAULT_ORDER_LINK_BANNER;

	/**
	 * Set only by destroy. The handler and both timer callbacks check it, so no UI update follows
	 * a destroy.
	 */
	private boolean isStop = false;

	/**
	 * Badge glyph urls, looked up by position. Digits 0 to 9 use their own value as the index, and
	 * the new-flag glyph uses position 10. The list is refreshed from the app setting on each
	 * getBannerData call.
	 */
	private List<PairObject> mListNewBadgeCharacterUrls;

	/**
	 * Badge container drawn over the banner's corner. It holds the two digit image views.
	 */
	private LinearLayout mLinearLayoutNewCount;
	/**
	 * First badge glyph: a tens digit, a single digit or the new-flag glyph.
	 */
	private ImageView mImageViewFirstNumber;
	/**
	 * Second badge glyph, shown only in the two-character layout.
	 */
	private ImageView mImageViewSecondNumber;
	/**
	 * Shows the current banner image. Its background is a StateListDrawable, so press feedback
	 * comes from its pressed state.
	 */
	private ImageView mImageViewBanner;
	/**
	 * Wrapper around the banner image. Its top and right padding shift the banner so the badge
	 * overlaps its top-right corner.
	 */
	private LinearLayout mLinearLayoutImBanner;

	/**
	 * A single error dialog, reused by showDialogError with new texts.
	 */
	private DialogError mDialogError;

	/**
	 * Created on the first url-type tap and reused after that. It is dismissed when the
	 * reward/install check returns.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Handler communicate between 2 thread
	 */
	private Handler mHandler = new Handler() {
		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// The handler runs on the thread that created the view. Timer threads therefore reach
			// the views only through messages handled here.
			if (!isStop) {
				// The constructor hides the view, so the first message after a load makes the
				// banner appear.
				setVisibility(View.VISIBLE);
				if (msg.what == MESAGE_HANDER_REFRESH_DRAWABLE) {
					// The drawable was fully built on the timer thread, so the main thread only
					// assigns it here.
					StateListDrawable drawable = (StateListDrawable) msg.obj;
					/** update ui on main thread */
					mImageViewBanner.setBackgroundDrawable(drawable);
				} else if (msg.what == MESAGE_HANDER_SWITCH_BANNER) {
					// Sizes the image view to the banner's dp dimensions converted to pixels.
					// Downloaded images are scaled to that same pixel size.
					Banner banner = (Banner) msg.obj;
					LinearLayout.LayoutParams paramsImageBanner = new LinearLayout.LayoutParams(
							Utilities.converDptoPx(getContext(),banner.getWidth()), Utilities.converDptoPx(getContext(),banner.getHeight()));
					mImageViewBanner.setLayoutParams(paramsImageBanner);
					mImageViewBanner.invalidate();
					mLinearLayoutImBanner.invalidate();
				} else if (msg.what == MESAGE_HANDER_FLAG_NEWS) {
					// Picks the badge layout. A new flag shows one glyph, a count below 1 hides
					// the badge, 1 to 9 without a leading zero shows one digit, and everything
					// else shows two. For example, "07" parses to 7 with isHaveZero set, which
					// gives the two glyphs 0 and 7.
					NewsItem newItem = (NewsItem) msg.obj;
					if (newItem.isNewFlag) {
						inflateViewOnlyFirstCharacter(newItem);
					} else {
						if (newItem.newCountNum < 1) {
							mLinearLayoutNewCount.setVisibility(View.GONE);
						} else if (newItem.newCountNum < LIMIT_10 && !newItem.isHaveZero) {
							inflateViewOnlyFirstCharacter(newItem);
						} else {
							inflateViewTwoCharacter(newItem);
						}
					}
				}
			}
		}
	};


	/**
	 * Constructor for AdBanner
	 * 
	 * @param context
	 *            The android activity context
	 * @param postionId
	 *            The specific position id in server
	 */
	public AdBanner(Context context,int postionId) {
		// Builds this view, then a centered LinearLayout, then a wrap-content FrameLayout. That
		// frame holds the banner wrapper and the badge layered on top of it.
		super(context,postionId);
		// Init layout view
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		// Stays hidden until the handler gets its first message.
		setVisibility(View.GONE);
		
		// This view handles the tap itself, and onTouchEvent forwards the pressed state to the
		// image.
		setOnClickListener(this);
		/** Init image banner */
		LinearLayout linearLayout = new LinearLayout(getContext());
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(layoutParam);
		linearLayout.setGravity(Gravity.CENTER);

		FrameLayout viewGroup = new FrameLayout(context);
		viewGroup.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(viewGroup);

		/** Init view new count item */
		mLinearLayoutNewCount = new LinearLayout(context);

		// The badge sits at the top-right of the frame.
		FrameLayout.LayoutParams pr = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		mLinearLayoutNewCount.setLayoutParams(pr);
		mLinearLayoutNewCount.setGravity(Gravity.CENTER);
		// Starts invisible. The handler later sets it to VISIBLE or GONE, depending on the count.
		mLinearLayoutNewCount.setVisibility(View.INVISIBLE);

		mImageViewFirstNumber = new ImageView(getContext());
		LinearLayout.LayoutParams firstNumberParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mImageViewFirstNumber.setLayoutParams(firstNumberParams);

		mImageViewSecondNumber = new ImageView(getContext());
		LinearLayout.LayoutParams secondNumberParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mImageViewSecondNumber.setLayoutParams(secondNumberParams);

		mLinearLayoutNewCount.addView(mImageViewFirstNumber);
		mLinearLayoutNewCount.addView(mImageViewSecondNumber);

		mImageViewBanner = new ImageView(context);
		LinearLayout.LayoutParams paramsImageBanner = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mImageViewBanner.setLayoutParams(paramsImageBanner);
		FrameLayout.LayoutParams paramsLayoutImageBanner = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mLinearLayoutImBanner = new LinearLayout(getContext());
		mLinearLayoutImBanner.setLayoutParams(paramsLayoutImageBanner);
		mLinearLayoutImBanner.addView(mImageViewBanner);

		viewGroup.addView(mLinearLayoutImBanner);
		// The badge is added after the banner wrapper, so the FrameLayout draws it above the
		// banner.
		viewGroup.addView(mLinearLayoutNewCount);

		addView(linearLayout);
	}


	/*
	 * (non-Javadoc)
	 * @see jp.co.zenledex.ad.sdk.control.AdView#loadAd()
	 */
	@Override
	public void loadAd() {
		// Loading requires an initialized SDK. Otherwise only the callback is notified, with the
		// not-initialized code.
		if (EventSDK.getInstance().isInitialize()) {
			super.loadAd();
			if (initAppSetting()) {
				// Both timers stop before the new load, so the old rotation cannot keep posting
				// images while new data is fetched.
				mTimerSwitchLinkBanner.cancel();
				mTimerSwitchImagesInLinkBanner.cancel();
				// true lets getBannerData return database data that is still within the cache
				// expiry.
				beginLoadAdView(true);
			}
		} else {
			Utilities.logd(TAG, "loadAd() not initialize SDK: 4357");
			notifyCallBack(callBack, EventSDK.CODE_NOT_INITIALIZED);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see jp.co.zenledex.ad.sdk.control.AdView#loadAdCache()
	 */
	@Override
	public void loadAdCache() {
		if (EventSDK.getInstance().isInitialize()) {
			// In this class this does the same as loadAd: it cancels the timers and loads with the
			// cache allowed.
			super.loadAdCache();
			if (initAppSetting()) {
				mTimerSwitchLinkBanner.cancel();
				mTimerSwitchImagesInLinkBanner.cancel();
				beginLoadAdView(true);
			}
		} else {
			Utilities.logd(TAG, "loadAdCache() not initialize SDK: 4357");
			notifyCallBack(callBack, EventSDK.CODE_NOT_INITIALIZED);
		}
	}

	@Override
	public void loadAdForce() {
		// Unlike loadAd, this calls the superclass before the init check and passes false, so
		// getBannerData always asks the server.
		super.loadAdForce();
		if (EventSDK.getInstance().isInitialize()) {
			if (initAppSetting()) {
				mTimerSwitchLinkBanner.cancel();
				mTimerSwitchImagesInLinkBanner.cancel();
				beginLoadAdView(false);
			}
		} else {
			Utilities.logd(TAG, "loadAdForce() not initialize SDK: 4357");
			notifyCallBack(callBack, EventSDK.CODE_NOT_INITIALIZED);
		}
	}


	/**
	 * Stop the timers and clear the image cache
	 */
	@Override
	public void destroy() {
		// The flag is set first, so a timer task already running sees it and stops instead of
		// posting more UI updates.
		isStop = true;
		mTimerSwitchLinkBanner.cancel();
		mTimerSwitchImagesInLinkBanner.cancel();
		mListImageAd.clear();
		System.gc();
	}


	/**
	 * Build StateListDrawable with onOn Image banner & offOn Image banner
	 * 
	 * @param imageOn
	 *            the image on when click
	 * @param imageOff
	 *            the image off when normal
	 * @return the stateListdrawble include onOn and offOn image
	 */
	private StateListDrawable getStateImage(Drawable imageOn, Drawable imageOff) {
		// StateListDrawable uses the first entry that matches. The pressed entry must come before
		// the empty catch-all set, otherwise the on image would never show.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, imageOn);
		states.addState(new int[] { android.R.attr.state_focused }, imageOff);
		states.addState(new int[0], imageOff);
		return states;
	}


	/**
	 * Get drawable from url, if it has been save in buffer, will in buffer
	 * instead using in network
	 * 
	 * @param url
	 *            the url of image
	 * @return Bitmap of image
	 */
	private Bitmap getBitMapImage(String url, Banner linBanner) {

		// Returns the cached bitmap when there is one. Otherwise it downloads the image, scaled to
		// the banner's pixel size when a banner is given, or at natural size for badge images,
		// which pass null. Failed downloads are not cached, so the next tick tries again.
		// WeakHashMap entries can disappear once their key string is no longer referenced
		// elsewhere.
		Bitmap bitmap = null;
		if (mListImageAd.containsKey(url) && (mListImageAd.get(url) != null)) {
			bitmap = mListImageAd.get(url);
		} else {
			if (linBanner == null) {
				bitmap = Utilities.getBitMapFromNetWork(url);
			} else {
				int heightDensityPixel = Utilities.converDptoPx(getContext(),linBanner.getHeight());
				int widthDensityPixel = Utilities.converDptoPx(getContext(),linBanner.getWidth());
				bitmap = Utilities.getBitMapFromNetWork(url, widthDensityPixel,heightDensityPixel);
			}
			if (bitmap != null) {
				mListImageAd.put(url, bitmap);
			}
		}
		return bitmap;
	}


	/**
	 * Passing the view's resources lets the drawable use the screen density.
	 */
	private Drawable createDrawableFromBitmap(Bitmap bitmap) {
		return new BitmapDrawable(getResources(), bitmap);
	}
	
	
	/**
	 * initAppSetting
	 * 
	 * @return false: when appSetting error
	 */
	private boolean initAppSetting() {

		// The setting is read from the database only once and then kept for later loads.
		if (appSetting == null) {
			appSetting = new DatabaseHelper(getContext()).getAppSetting();
		}

		if (appSetting == null) {
			Utilities.logd(TAG, "initAppSetting() NG appsetting error");
			// Without an app setting no load can proceed, so this reports code 259 to the callback
			// and stops the load.
			notifyCallBack(callBack, 259);
			return false;
		} else {
			return true;
		}
	}


	private void beginLoadAdView(final boolean usingCache){
		// Posting to the handler creates and executes the AsyncTask on the main thread, so
		// onPostExecute also runs there.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Boolean, Void, AdBannerData>() {
	
					@Override
					protected AdBannerData doInBackground(Boolean... params) {
	
						boolean usingCache = params[0];
						// Runs on a background thread, because getBannerData may hit the database
						// and the network.
						return getBannerData(usingCache);
					}
	
	
					@Override
					protected void onPostExecute(AdBannerData result) {
						super.onPostExecute(result);
						// On success this notifies the listener, replaces the stopped timer, keeps
						// the data and starts the rotation.
						if (result != null) {
							Utilities.logd(TAG, "onPostExecute(): " + result.toString());
							if (adListener!= null){
								adListener.onReceiveAd(AdBanner.this);
							}
							mTimerSwitchLinkBanner.cancel();
							mTimerSwitchLinkBanner = new Timer();
							mAdBannerData = result;
							// The server interval is in seconds. For example, 15 becomes 15000 ms.
							mLinkBannerInterval = mAdBannerData.getLinkBannerInterval()
									* TIME_CONVERT_SEC_TO_MILISEC;
							mListLinkBanners = mAdBannerData.getListBanner();
							// A positive interval rotates banners repeatedly, starting at once.
							// Zero or less runs one switch, which shows only the first banner.
							if (mLinkBannerInterval > 0) {
								mTimerSwitchLinkBanner.schedule(new TimerTask() {
	
									@Override
									public void run() {
										switchLinkBanner();
									}
	
								}, 0, mLinkBannerInterval);
							} else {
								mTimerSwitchLinkBanner.schedule(new TimerTask() {
	
									@Override
									public void run() {
										switchLinkBanner();
	
									}
	
								}, 0);
							}
							// send banner tracking
							sendBannerTracking(BannerTracking.getTypeImpression());
						} else {
							// Failure reaches only adListener, with code 1025. The callback is not
							// notified here.
							if (adListener!= null){
								Utilities.logd(TAG, "CallBack() to listener: NG1025");
								adListener.onFailedToReceiveAd(AdBanner.this, 1025);
	
							}
						}
					}
				}.execute(usingCache);
			}
		});

	}

	/**
	 * Switch image online when display
	 * 
	 * @param linkBanner
	 *            : the helper store current info of banner
	 */
	private synchronized void switchImagesInLinkBanner(final Banner linkBanner) {

		// Synchronized with inflateImageBannerToView, so a tick cannot run halfway through the
		// timer replacement.
		mTimerSwitchImagesInLinkBanner.cancel();
		mTimerSwitchImagesInLinkBanner = new Timer();

		// The interval is in seconds. For example, 5 shows a new image every 5000 ms, starting
		// immediately, while zero or less shows one image and stops.
		if (linkBanner.getInterval() > 0) {

			mTimerSwitchImagesInLinkBanner.schedule(new TimerTask() {
				@Override
				public void run() {
					inflateImageBannerToView(linkBanner);
				}
			}, 0, linkBanner.getInterval() * TIME_CONVERT_SEC_TO_MILISEC);

		} else {

			mTimerSwitchImagesInLinkBanner.schedule(new TimerTask() {
				@Override
				public void run() {
					inflateImageBannerToView(linkBanner);
				}
			}, 0);

		}
	}

	/**
	 * Inflate image banner to view
	 * 
	 * @param linkBanner
	 *            : the helper store current info of banner
	 */
	private synchronized void inflateImageBannerToView(Banner linkBanner) {

		// Runs on the image timer thread. Once destroy has set isStop, this only cancels the
		// timers again.
		if (isStop) {

			this.destroy();

		} else {

			int currentIndex = linkBanner.getImageOrderCurrent();
	
			BannerImage image = linkBanner.getImageBanner(currentIndex);
	
			// A missing image only moves the order forward, so the next tick tries the next
			// position.
			if (image == null) {
	
				linkBanner.incrementImageOrder();
	
			} else {
	
				Bitmap onImage = getBitMapImage(image.getOnImageUrl(), linkBanner);
				Bitmap offImage = getBitMapImage(image.getOffImageUrl(),linkBanner);
	
				// The drawable needs both the pressed and the normal image. If either download
				// failed, nothing is posted for this tick, but the order still moves forward.
				if (onImage != null && offImage != null) {
	
					StateListDrawable drawable = getStateImage(createDrawableFromBitmap(onImage), createDrawableFromBitmap(offImage));
	
					/** send message to main thread update ui */
					Message msg = mHandler.obtainMessage(MESAGE_HANDER_REFRESH_DRAWABLE, drawable);
					mHandler.sendMessage(msg);
					Message msgSize = mHandler.obtainMessage(MESAGE_HANDER_SWITCH_BANNER, linkBanner);
					mHandler.sendMessage(msgSize);
					Message msgNewFlag = mHandler.obtainMessage(MESAGE_HANDER_FLAG_NEWS);
	
					NewsItem newItem = new NewsItem();
					// Parses the count first, because the new-flag-false branch chooses its layout
					// from newCountNum and isHaveZero.
					convertNewCountNumber(linkBanner.getCountNum(), newItem);
	
					if (linkBanner.isNewFlag()) {
	
						newItem.isNewFlag = true;
						this.setBitmapOvalToNewItem(newItem, appSetting);
						// With the new flag set, the badge shows the glyph at position 10 on an
						// oval background, and the count is ignored.
						setFirstNumberImageToNewItem(newItem, 10);
						msgNewFlag.obj = newItem;
	
					} else {
						newItem.isNewFlag = false;
						getDataWhenNewFlagFalse(newItem, appSetting);
						msgNewFlag.obj = newItem;
					}
					mHandler.sendMessage(msgNewFlag);
	
				}
				// Moves the order forward after every tick, whether or not the images were shown.
				linkBanner.incrementImageOrder();
			}

		}
	}

	/**
	 * Switch to the next link banner when over time
	 */
	private void switchLinkBanner() {

		if (isStop) {

			this.destroy();

		} else {

			// Stops the old banner's image timer before the next banner takes over, so the two
			// cannot show images in turn.
			mTimerSwitchImagesInLinkBanner.cancel();
	
	
			// The index starts at -1, so the first call selects banner 0. It wraps back to 0 after
			// the last banner. The next index is worked out first, so a tap never reads one past
			// the end.
			int nextIndex = mIndexLinkBannerCurrent + 1;
			if (nextIndex >= mListLinkBanners.size()
					|| nextIndex < 0) {
				nextIndex = 0;
			}
			mIndexLinkBannerCurrent = nextIndex;
			// The list is non-null here, because onPostExecute assigns it before scheduling the
			// timer that calls this.
			Banner linkBanner = mListLinkBanners.get(mIndexLinkBannerCurrent);
	
			switchImagesInLinkBanner(linkBanner);
	
		}
	}

	/**
	 * Convert the count string to an integer stored in the item
	 * 
	 * @param countNum
	 * @param item
	 */
	private void convertNewCountNumber(String countNum, NewsItem item) {

		// null, "" and "null" give 0. Strings of three or more characters give 99 without parsing.
		// One or two characters are parsed, and a leading '0' sets isHaveZero. For example, "5"
		// gives 5 without the flag, "05" gives 5 with it, and "ab" fails to parse and leaves 0.
		item.newCountNum = 0;
		if (countNum == null || countNum.equals("") || countNum.equals("null")) {
			item.newCountNum = 0;
		} else if (countNum.length() > 2) {
			item.newCountNum = LIMIT_99;
		} else if (countNum.length() > 0) {

			try {
				item.newCountNum = Integer.valueOf(countNum);
				if (countNum.startsWith("0")) {
					item.isHaveZero = true;
				} else {
					item.isHaveZero = false;
				}
			} catch (NumberFormatException e) {
				Utilities.printStackTrace(TAG, e);
			}
		}

	}

	/**
	 * Return the url of character in url drawable
	 * 
	 * @param position
	 * @return the url, or null when out of range
	 */
	private String getUrlBageCharacterAt(int position) {

		// Returns null when the list is missing or the position is past its end.
		return mListNewBadgeCharacterUrls != null
				&& position < mListNewBadgeCharacterUrls.size() ? mListNewBadgeCharacterUrls.get(position).getContent() : null;

	}

	/**
	 * Set badge data when newFlag is false
	 * 
	 * @param newItem
	 * @param appSetting
	 */
	private void getDataWhenNewFlagFalse(NewsItem newItem, AppSetting appSetting) {
		Utilities.logd(TAG, "getDataWhenNewFlagFalse()");
		// A negative count such as "-1" exits here without drawables. The handler then hides the
		// badge, since the count is below 1.
		if (newItem == null || newItem.newCountNum < 0) {
			Utilities.logd(TAG, "getDataWhenNewFlagFalse(): error");
			return;
		}

		// Mirrors the handler's choice. Below 10 without a leading zero it uses a round background
		// and one digit; below 10 with a leading zero it uses an oval with "0" then the digit; 10
		// to 98 uses an oval with tens and units; 99 or more shows "99".
		if (newItem.newCountNum < LIMIT_99) {
			if (newItem.newCountNum < LIMIT_10) {
				if (newItem.isHaveZero) {
					/** set bitmap oval */
					this.setBitmapOvalToNewItem(newItem, appSetting);
					setFirstNumberImageToNewItem(newItem, 0);
					setSecondNumberImageToNewItem(newItem, newItem.newCountNum);
				} else {
					/** set bitmap round */
					this.setBitmapRoundToNewItem(newItem, appSetting);
					setFirstNumberImageToNewItem(newItem, newItem.newCountNum);
				}

			} else {
				/** set bitmap oval */
				this.setBitmapOvalToNewItem(newItem, appSetting);

				/** split into tens and units */
				int secondNumber = newItem.newCountNum % LIMIT_10;
				setSecondNumberImageToNewItem(newItem, secondNumber);

				// firstNumber
				int firstNumber = (newItem.newCountNum - secondNumber) / LIMIT_10;
				setFirstNumberImageToNewItem(newItem, firstNumber);
			}
		} else {
			setFirstNumberImageToNewItem(newItem, 9);
			setSecondNumberImageToNewItem(newItem, 9);
			this.setBitmapOvalToNewItem(newItem, appSetting);
		}

	}

	/**
	 * Set bitmap to drawable of newItem
	 * 
	 * @param newItem
	 */
	private void setBitmapOvalToNewItem(NewsItem newItem, AppSetting appSetting) {

		// The oval background is used for the new-flag glyph and for every two-glyph badge.
		Bitmap oval = this.getBitMapImage(appSetting.getNewBadgeBackgroundOvalUrl(), null);

		Drawable drawableOval = createDrawableFromBitmap(oval);

		newItem.background = drawableOval;

	}

	/**
	 * Set bitmap round to drawable of newItem
	 * 
	 * @param newItem
	 */
	private void setBitmapRoundToNewItem(NewsItem newItem, AppSetting appSetting) {
		// The round background is used only when one digit without a leading zero is shown.
		Bitmap round = getBitMapImage(appSetting.getNewBadgeBackgroundRoundUrl(), null);
		Drawable drawableRound = createDrawableFromBitmap(round);
		newItem.background = drawableRound;
	}

	/**
	 * Set firstnumber drawable to newItem
	 * 
	 * @param newItem
	 * @param index
	 */
	private void setFirstNumberImageToNewItem(NewsItem newItem, int index) {
		// The digit value is used directly as the index into the glyph url list.
		Bitmap bmFirstNumber = getBitMapImage(getUrlBageCharacterAt(index),null);
		Drawable drawableFirstNumber = createDrawableFromBitmap(bmFirstNumber);
		newItem.firstNumber = drawableFirstNumber;
	}

	/**
	 * set secondNumber drawable to newItem
	 * 
	 * @param newItem
	 * @param index
	 */
	private void setSecondNumberImageToNewItem(NewsItem newItem, int index) {
		Bitmap bmSecondNumber = getBitMapImage(getUrlBageCharacterAt(index),null);
		Drawable drawableSecondNumber = createDrawableFromBitmap(bmSecondNumber);
		newItem.secondNumber = drawableSecondNumber;
	}

	/**
	 * Add view new count when only have first character
	 * 
	 * @param newItem
	 */
	private void inflateViewOnlyFirstCharacter(NewsItem newItem) {
		// Hides the second glyph, so the container wraps a single character. The new-flag glyph
		// gets 8 dp of bottom padding, and a digit gets 5.
		mLinearLayoutNewCount.setBackgroundDrawable(newItem.background);
		mImageViewFirstNumber.setBackgroundDrawable(newItem.firstNumber);
		mImageViewFirstNumber.setVisibility(View.VISIBLE);
		mImageViewSecondNumber.setVisibility(View.GONE);
		mLinearLayoutNewCount.setVisibility(View.VISIBLE);
		if (newItem.isNewFlag) {
			mLinearLayoutNewCount.setPadding(0, 0, 0, Utilities.converDptoPx(getContext(),PADDING8));
		} else {
			mLinearLayoutNewCount.setPadding(0, 0, 0, Utilities.converDptoPx(getContext(),PADDING5));
		}
		makeViewNewCountToTopRightImageBanner();
	}

	/**
	 * Add view new count when have two character
	 * 
	 * @param newItem
	 */
	private void inflateViewTwoCharacter(NewsItem newItem) {
		// Shows both glyphs side by side on the oval background, with 5 dp of bottom padding.
		mLinearLayoutNewCount.setBackgroundDrawable(newItem.background);
		mImageViewFirstNumber.setBackgroundDrawable(newItem.firstNumber);
		mImageViewSecondNumber.setBackgroundDrawable(newItem.secondNumber);
		mImageViewFirstNumber.setVisibility(View.VISIBLE);
		mImageViewSecondNumber.setVisibility(View.VISIBLE);
		mLinearLayoutNewCount.setVisibility(View.VISIBLE);
		mLinearLayoutNewCount.setPadding(0, 0, 0,Utilities.converDptoPx(getContext(), PADDING5));
		makeViewNewCountToTopRightImageBanner();
	}

	/**
	 * Make view new count to center of top ImageView
	 */
	private void makeViewNewCountToTopRightImageBanner() {
		// Waits 100 ms, so the badge has been measured after its visibility change before its size
		// is read.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pads the wrapper by half the badge's height at the top and half its width at the
				// right, so the badge straddles the banner's corner. For example, a 40x30 px badge
				// gives top 15 and right 20.
				mLinearLayoutImBanner.setPadding(0,
						mLinearLayoutNewCount.getHeight() / 2,
						mLinearLayoutNewCount.getWidth() / 2, 0);
			}
		}, DELAY_REFRESH_VIEW);
	}


	/**
	 * Set background image to state images
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches land on this view, not on the image, so the press is forwarded for the image's
		// StateListDrawable to switch between the on and off images.
		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			mImageViewBanner.setPressed(true);
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			mImageViewBanner.setPressed(false);
		}
		// Returning the superclass result lets the normal click handling still fire onClick.
		return super.onTouchEvent(event);
	}

	/**
	 * Handle a click on the banner
	 */
	@Override
	public void onClick(View v) {

		// Clicks are turned off for 1000 ms, so repeated taps do not open several dialogs or send
		// duplicate tracking.
		this.setClickable(false);
		super.onClick(v);
		Utilities.logd(TAG, "onClick()");

		sendBannerTracking(BannerTracking.getTypeTap());

		// Uses the banner now shown, as selected by switchLinkBanner.
		final BannerLinkInfo linkInfo = mListLinkBanners.get(mIndexLinkBannerCurrent).getLinkInfo();
		String type = linkInfo.getNextPageType();

		// Three paths. "cm" opens AdDialogCM. "url" runs the reward/install check and continues in
		// actionWithReturnCode. Any other type opens the in-app web dialog and sends the
		// conversion at once.
		if (type.equals("cm")) {
			openCm(linkInfo);
		} else {
			final String url = linkInfo.getUrl();
			final String advCode = linkInfo.getAdvCode();
			if (type.equals(PARAGRAM_URL)) {
				showProgressDialog();
				Utilities.getRewardAndCheckInstall(appSetting.getAppCode(), appSetting.getUserCode(), advCode,getContext(),new CallBack() {
					@Override
					public void onReturn(int returnCode) {
						actionWithReturnCode(returnCode, url, advCode);
					}
				});
			} else {
				openUrl(linkInfo);
				sendTrackingCpi(advCode);
			}
		}

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setClickable(true);
			}
		}, 1000);
	}


	/**
	 * Posts to the handler, so dismissing the progress dialog and showing error dialogs run on the
	 * main thread whichever thread delivers the callback.
	 */
	private void actionWithReturnCode(final int returnCode, final String url,final String advCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Utilities.logd(TAG, "callbackOpenBrowser(): checkAppIsInstall() " + returnCode);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Codes 1281, 1282, 1283 and 4362 each show a fixed error message.
				if (returnCode == 1281){
					showDialogError("サーバとの通信が切断されました。通信環境の良い場所で再度お試し下さい。","", "Ok");
				} else if (returnCode == 1282){
					showDialogError("広告情報が不正です。","", "Ok");
				} else if (returnCode == 1283) {
					showDialogError("エラーが発生しました。","", "Ok");
				} else if (returnCode == 4362) {
					showDialogError("対象のアプリは既にインストールされています。","", "Ok");
				} else {
					Utilities.logd(TAG, "callbackOpenBrowser(): checkAppIsInstall() package not install");
					openExternalApp(url);
					sendTrackingCpi(advCode);
				}
			}
		});

	}

	private void showDialogError(String message, String title, String btName) {
		// Creates the dialog on first use and afterwards only changes its texts, so one instance
		// serves every error.
		if (mDialogError == null) {
			mDialogError = new DialogError(getContext(), message, title, btName);
		} else {
			mDialogError.setBtName(btName);
			mDialogError.setMessage(message);
			mDialogError.setTitle(title);
		}
		mDialogError.show();
	}


	/**
	 * Open external app from the given URL
	 * 
	 * @param value the external app URL
	 */
	private void openExternalApp(String value) {
		if (value != null) {
			String url;

			// If starts with the callback URL then extract the callback URL query parameter
			if (value.startsWith(CALLBACK_BROWSER)) {
				try {
					Uri uri = Uri.parse(value);
					url = uri.getQueryParameter(PARAGRAM_URL);
				} catch (UnsupportedOperationException e) {
					Utilities.printStackTrace(TAG, e);
					url = value;
				}
			} else {
				url = value;
			}
			// notify listener
			if (adListener != null) {
				// The listener is told before the app is left.
				adListener.onLeaveApplication(this);
			}

			Utilities.openExternalApp(getContext(), url);
		}
	}

	/**
	 * Send conversion for the CPI advertisement
	 * 
	 * @param  advCode the advCode
	 */
	private void sendTrackingCpi(String advCode) {
		// A null or empty adv code sends nothing. Only non-zero results are passed on, so success
		// stays silent.
		if (advCode != null && !advCode.equals("")) {
			sendResultConversion(advCode, new CallBack() {
				@Override
				public void onReturn(int returnCode) {
					if (returnCode != 0){
						notifyCallBack(callBack, returnCode);
					}
				}
			});
		}
	}

	/**
	 * Reuses the dialog after the first tap, so only one progress dialog exists per banner.
	 */
	private void showProgressDialog(){
		if (progressDialog != null){
			progressDialog.show();
		}else{
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
		}
	}

	/**
	 * Open url in in-app browser
	 * 
	 * @param linkInfo
	 */
	private void openUrl(BannerLinkInfo linkInfo) {

		// The window size comes from the link info through createWindow.
		AdWindow window = createWindow(linkInfo);

		final AdDialogWebview dialog = new AdDialogWebview(getContext(), linkInfo.getUrl(), window);

		dialog.setCallback(callBack);

		dialog.show();

	}


	/**
	 * Open CM SDK
	 * 
	 * @param linkInfo
	 */
	private void openCm(BannerLinkInfo linkInfo) {

		// Opens the dialog with the app code, user code and the link's adv code, plus the window
		// built from the link info.
		AdWindow ad = createWindow(linkInfo);

		// Open CM with the AdCode
		AdDialogCM dialog = AdDialogCM.getInstance(getContext(),appSetting.getAppCode(),appSetting.getUserCode(),linkInfo.getAdvCode(),ad);
		dialog.setCallback(callBack);
		dialog.show();

	}

	/**
	 *  Create a AdWindow from BannerLinkInfo
	 *  @param linkInfo 
	 *  @return AdWindow
	 */
	private AdWindow createWindow(BannerLinkInfo linkInfo) {

		// A fullscreen window keeps no size. Every other window type copies the width and height
		// from the link info.
		String windowType = linkInfo.getWindowType();

		AdWindow ad = new AdWindow();
		ad.setWindowType(windowType);

		if (!windowType.equals(AdWindow.TYPE_FULLSCREEN)) {
			ad.setWidth(linkInfo.getWidth());
			ad.setHeight(linkInfo.getHeight());
		}

		return ad;
	}

	/**
	 * Change the adv code (for CPI only)
	 * 
	 * @param advCode
	 * @param window
	 */
	public void changeLinkInfo(String advCode,AdWindow window) {

		// Rewrites the link info of every banner, so any later tap takes the "cm" path with this
		// adv code and window. Before the first load it only logs.
		if (mListLinkBanners == null){

			Utilities.logd(TAG, "banner not initialize");

		}else{

			for (int i = 0; i < mListLinkBanners.size(); i++) {
				Banner banner = mListLinkBanners.get(i);
				BannerLinkInfo linkInfo = banner.getLinkInfo();
				linkInfo.setAdvCode(advCode);
				linkInfo.setNextPageType("cm");
				linkInfo.setWindowType(window.getWindowType().toString());
				linkInfo.setWidth(window.getWidth());
				linkInfo.setHeight(window.getHeight());
			}
		}

	}

	/**
	 * Send banner tracking to the ad server
	 */
	private void sendBannerTracking(final String type) {

		// Runs on its own thread, because it makes a network call. Each call sends exactly one
		// tracking record, with the user code, type, position and current time.
		new Thread() {

			@Override
			public void run() {
				super.run();
				if (appSetting != null) {
					List<BannerTracking> tracking = new ArrayList<BannerTracking>();
					BannerTracking thisBanner = new BannerTracking(appSetting.getUserCode(), type, postionId, System.currentTimeMillis());
					tracking.add(thisBanner);
					JSONObject jSendBannerTrackingResponse = AdServerIF.sendLinkBannerTrackings(appSetting.getAppCode(),appSetting.getUserCode(), tracking);
					// No response means the send failed, so the record is stored locally instead.
					if (jSendBannerTrackingResponse == null) {
						Utilities.logd(TAG,"sendBannerTracking(): ReturnCode: 2305");
						new DatabaseHelper(getContext()).insertBannerTracking(thisBanner);
					} else {
						try {

							if (jSendBannerTrackingResponse.getString("status").equals("NG")) {

								String errorCode = jSendBannerTrackingResponse.getString("error_code");
								Utilities.logd(TAG, "sendLinkBannerTrackings(): NG: "
										+ errorCode);

								// Only a MultipleErrors failure is checked further. Any other NG
								// code drops the record.
								if (errorCode.equals("MultipleErrors")) {

									/**
									 * Save tracking to the local database,
									 * unless the error is InvalidParams or
									 * TooOldData
									 */
									insertBannerTrackingToDbIfNeed(jSendBannerTrackingResponse, tracking,thisBanner);

								}
							} else {
								Utilities.logd(TAG,"sendBannerTracking(): ReturnCode:0");
							}
						} catch (JSONException e) {
							Utilities.logd(TAG, e.getMessage());
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Get bannerInfo from local db or server
	 * 
	 * @param usingCache
	 * @return the banner data, or null on error
	 */
	private AdBannerData getBannerData(boolean usingCache) {
		// Called from doInBackground. With usingCache set it uses the saved row for this position
		// unless that row is older than the expiry setting, and without a row it asks the server.
		// Without usingCache it always asks the server.
		AdBannerData bannerInfoByPosId = null;
		if (appSetting != null) {
			mListNewBadgeCharacterUrls = appSetting.getListNewBadgeCharacterUrls();
			Utilities.logd(TAG, "getBannerData(): check local" + usingCache);
			if (usingCache) {
				bannerInfoByPosId = new DatabaseHelper(getContext()).getBannerInfoByPosId(postionId);
				long timeNow = System.currentTimeMillis();

				if (bannerInfoByPosId == null) {

					bannerInfoByPosId = getBannerDataFromServer();

				} else {

					// Age in whole seconds, kept positive by abs. For example, a row saved 90500
					// ms ago gives 90. Only an age above the expiry forces a fetch, so an age
					// equal to it still uses the cache.
					int timeSaved = (int) (Math.abs(bannerInfoByPosId.getTime() - timeNow) / TIME_CONVERT_SEC_TO_MILISEC);
					Utilities.logd(TAG, "time save " + timeSaved);
					Utilities.logd(TAG, "time setting " + appSetting.getBannerJsonCacheExpires());

					if (timeSaved > appSetting.getBannerJsonCacheExpires()) {

						bannerInfoByPosId = getBannerDataFromServer();

					} else {

						Utilities.logd(TAG, "getBannerData(): use local");
					}

				}
			} else {

				bannerInfoByPosId = getBannerDataFromServer();
			}

		} else {
			Utilities.logd(TAG, "getBannerData(): appsetting error");
		}

		return bannerInfoByPosId;
	}

	/**
	 * Get bannerData from the server
	 * 
	 * @return the first banner data, or null on error
	 */
	private AdBannerData getBannerDataFromServer() {
		Utilities.logd(TAG, "getBannerDataFromServer()");
		List<AdBannerData> listData = null;
		ArrayList<Integer> listPosition = new ArrayList<Integer>();
		listPosition.add(postionId);

		// Asks for this single position only.
		JSONObject result = AdServerIF.getLinkBanners(appSetting.getAppCode(),appSetting.getUserCode(), listPosition);

		if (result != null) {
			listData = JSONConvertor.toAdBanner(result);

			if (listData != null && listData.size() > 0) {
				Utilities.logd(TAG, "getBannerDataFromServer(): OK");
				// save
				new DatabaseHelper(getContext()).insertBannerInfo(result.toString(), appSetting.getUserCode());

				// The request had one position, so the first entry is the one for this view.
				return listData.get(0);
			} else {
				Utilities.logd(TAG, "getBannerDataFromServer(): NG");
				return null;
			}
		} else {

			Utilities.logd(TAG, "getBannerDataFromServer(): NG");
			return null;
		}

	}

	/**
	 * Save if necessary tracking cause server error NG while send tracking
	 * 
	 * @param jObject
	 * @param listTracking
	 * @param thisBanner
	 */
	private void insertBannerTrackingToDbIfNeed(JSONObject jObject,List<BannerTracking> listTracking,BannerTracking thisBanner) {

		try {
			// Only the first error entry is checked. Unless it is InvalidParams or TooOldData, the
			// record is stored locally. A response without "errors" raises JSONException, which is
			// logged, and nothing is saved.
			JSONArray jList = jObject.getJSONArray("errors");

			if (jList != null && jList.length() > 0) {

				String errorCode = jList.getJSONObject(0).getString("error_code");

				if (!errorCode.equals("InvalidParams") && !errorCode.equals("TooOldData")) // save tracking in local database
				{
					Utilities.logd(TAG,"insertBannerTrackingToDbIfNeed() need save to local DB...");
					new DatabaseHelper(getContext()).insertBannerTracking(thisBanner);
				}
			}

		} catch (JSONException e) {
			Utilities.logw(TAG, e.getMessage());
		}
	}

	/**
	 * Send Conversion Api
	 * 
	 * @param advCode
	 * @param callback
	 */
	private void sendResultConversion(final String advCode, final CallBack callback) {
		new Thread() {

			@Override
			public void run() {
				super.run();

				// Without an app setting, code 259 is reported and nothing is sent.
				if (appSetting == null) {

					notifyCallBack(callback,259);

				} else {

					AdStatus adStatus = new AdStatus(appSetting.getUserCode(),advCode, AdStatus.StatusType.tracking.name(),System.currentTimeMillis());

					List<AdStatus> conversions = new ArrayList<AdStatus>();
					conversions.add(adStatus);

					JSONObject jObject = AdServerIF.sendConversions(appSetting.getAppCode(), appSetting.getUserCode(),conversions);

					if (jObject != null) {

						try {
							String status = jObject.getString("status");
							Utilities.logd(TAG, "send convertion on:" + status);

							// Only status "OK" reports 0 and stores the ad status locally. Any
							// other status reports CODE_NG, a parse error reports 1, and no
							// response reports CODE_NO_RESPONSE.
							if (status.equals("OK")) {
								notifyCallBack(callback, 0);
								new DatabaseHelper(getContext()).insertAdStatus(adStatus);
							} else {
								notifyCallBack(callback, EventSDK.CODE_NG);
							}

						} catch (JSONException e) {
							Utilities.printStackTrace(TAG, e);
							Utilities.logd(TAG, "sendConversions() onNG 1");
							notifyCallBack(callback,1);
						}
					} else{
						Utilities.logd(TAG, "sendConversions() onNG 1");
						notifyCallBack(callback, EventSDK.CODE_NO_RESPONSE);
					}
				}
			}
		}.start();

	}


	/**
	 * Badge description built on the timer thread and passed as the message object. The drawables
	 * are already loaded, so the handler only assigns them on the main thread.
	 */
	private class NewsItem {
		boolean isNewFlag;
		int newCountNum;
		Drawable background;
		boolean isHaveZero;
		Drawable firstNumber;
		Drawable secondNumber;
	}

}
