/*
 * Single entry point of the SDK. initialize fetches the app setting through AdServerIF on a new
 * thread and validates it with JSONConvertor. It stores the setting through DatabaseHelper and
 * only then records the codes and sets initialized. sendGameScores refuses until initialized is
 * set, then sends with the stored codes. Results reach the caller through CallBack on the worker
 * thread, or on the caller's own thread for 4357. AdServerUrl must hold a host first; otherwise
 * every call answers 1793.
 */
package jp.co.zenledex.ad.sdk;

import android.app.Activity;
import android.content.Context;

import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.db.DatabaseHelper;
import jp.co.zenledex.ad.sdk.net.AdServerIF;
import jp.co.zenledex.ad.sdk.net.json.JSONConvertor;
import jp.co.zenledex.ad.sdk.util.Utilities;
import jp.co.zenledex.ad.sdk.widget.AdBanner;
import jp.co.zenledex.ad.sdk.widget.AdView;

import org.json.JSONObject;

/**
 * Entry point of the SDK (single instance): initialization with the app setting from the
 * server, the link banner views and the game scores.
 * <p>
 * Codes given to the callbacks: 0 OK, 4357 SDK not initialized, 1793 no answer from the
 * server, 1797 answer NG or unreadable.
 * </p>
 */
public final class EventSDK {

	/** Tag logger */
	private static final String TAG = EventSDK.class.getSimpleName();

	/** The SDK is not initialized */
	public static final int CODE_NOT_INITIALIZED = 4357;
	/** No answer from the server */
	public static final int CODE_NO_RESPONSE = 1793;
	/** The server answered NG or something unreadable */
	public static final int CODE_NG = 1797;

	/**
	 * Created eagerly; the private constructor keeps it the only instance.
	 */
	private static final EventSDK INSTANCE = new EventSDK();

	/**
	 * volatile because the worker thread writes these fields and callers on other threads read
	 * them.
	 */
	private volatile boolean initialized = false;
	private volatile String appCode;
	private volatile String userCode;

	private EventSDK() {
	}

	/**
	 * @return the single instance
	 */
	public static EventSDK getInstance() {
		return INSTANCE;
	}

	/**
	 * Fetch the app setting on a background thread and store it; the SDK is initialized once it
	 * is stored. The callback is called on that thread with 0, 1793 or 1797.
	 *
	 * @param ctx a context
	 * @param appCode the app code
	 * @param userCode the user code
	 * @param cb the callback, may be null
	 * @param debugMode true to log
	 */
	public void initialize(Context ctx, final String appCode, final String userCode, final CallBack cb,
			boolean debugMode) {
		Utilities.setDebugMode(debugMode);
		// Cleared at the start, so sendGameScores answers 4357 while a new initialize is running,
		// even if an earlier one succeeded.
		initialized = false;
		// The application context is used so the thread does not hold on to the caller's activity.
		final Context context = ctx.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				int code;
				JSONObject answer = AdServerIF.getAppSetting(appCode, userCode);
				if (answer == null) {
					code = CODE_NO_RESPONSE;
				} else {
					// A "status" other than "OK" and a missing "app_setting" both lead to 1797.
					JSONObject setting = "OK".equals(answer.optString("status")) ? answer.optJSONObject("app_setting") : null;
					// The conversion only checks that the setting can be read; its result is
					// dropped and the raw JSON text is what gets stored.
					if (setting == null || JSONConvertor.toAppSetting(appCode, userCode, setting) == null) {
						code = CODE_NG;
					} else {
						// Saved before initialized is set, so anyone who sees true finds the
						// setting in the database.
						new DatabaseHelper(context).saveAppSetting(appCode, userCode, setting.toString());
						EventSDK.this.appCode = appCode;
						EventSDK.this.userCode = userCode;
						// Set after the codes, so a caller that reads true also sees the codes
						// just stored.
						initialized = true;
						code = 0;
					}
				}
				Utilities.logd(TAG, "initialize(): " + code);
				reply(cb, code);
			}
		}.start();
	}

	/**
	 * @return true once the app setting is stored
	 */
	public boolean isInitialize() {
		return initialized;
	}

	/**
	 * @param activity the activity showing the view
	 * @param positionId the position id on the server
	 * @return a new link banner view; call loadAd() to show it
	 */
	public AdView getAdView(Activity activity, int positionId) {
		return new AdBanner(activity, positionId);
	}

	/**
	 * Send a game score on a background thread. The callback is called on that thread with 0,
	 * 4357, 1793 or 1797.
	 *
	 * @param score the score
	 * @param gameId the game id
	 * @param cb the callback, may be null
	 */
	public void sendGameScores(final String score, final long gameId, final CallBack cb) {
		if (!initialized) {
			// Answered synchronously on the caller's thread, before any network call.
			reply(cb, CODE_NOT_INITIALIZED);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject answer = AdServerIF.sendGameScores(appCode, userCode, gameId, score);
				// null gives 1793, a "status" of "OK" gives 0, and anything else gives 1797.
				int code = answer == null ? CODE_NO_RESPONSE : "OK".equals(answer.optString("status")) ? 0 : CODE_NG;
				Utilities.logd(TAG, "sendGameScores(): " + code);
				reply(cb, code);
			}
		}.start();
	}

	/**
	 * A null callback is allowed and means the result is dropped.
	 */
	private static void reply(CallBack cb, int code) {
		if (cb != null) {
			cb.onReturn(code);
		}
	}
}
