/*
 * Dialog that plays an advertiser's CM video. show displays a black frame and sizes the window; a
 * background thread then asks the server for the video url, measures the video's ratio and posts
 * play to the main thread. play fits the video view inside the window with that ratio and starts
 * it. When no url is returned, the callback gets a code and the dialog is dismissed on the main
 * thread.
 */
package jp.co.zenledex.ad.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.VideoView;

import jp.co.zenledex.ad.sdk.EventSDK;
import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.net.AdServerIF;
import jp.co.zenledex.ad.sdk.objects.AdWindow;
import jp.co.zenledex.ad.sdk.util.Utilities;

import org.json.JSONObject;

/**
 * CM dialog: plays the CM video of an advertiser, given by the server, in a window sized by its
 * {@link AdWindow}, with a close button. On failure the callback receives 1793 (no answer) or
 * 1797 (NG or no video) and the dialog closes.
 */
public final class AdDialogCM extends Dialog {

	/** Tag logger */
	private static final String TAG = AdDialogCM.class.getSimpleName();

	private final String appCode;
	private final String userCode;
	private final String advCode;
	private final AdWindow window;
	private final VideoView videoView;
	/**
	 * Bound to the main looper, so work posted from the background thread in show touches views on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Read from the background thread started by show, so set it before calling show.
	 */
	private CallBack callback;

	/**
	 * @param context an activity context
	 * @param appCode the app code
	 * @param userCode the user code
	 * @param advCode the advertiser whose CM is played
	 * @param window the window of the dialog
	 * @return a new CM dialog; call show() to play
	 */
	public static AdDialogCM getInstance(Context context, String appCode, String userCode, String advCode,
			AdWindow window) {
		return new AdDialogCM(context, appCode, userCode, advCode, window);
	}

	private AdDialogCM(Context context, String appCode, String userCode, String advCode, AdWindow window) {
		super(context);
		this.appCode = appCode;
		this.userCode = userCode;
		this.advCode = advCode;
		this.window = window;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		videoView = new VideoView(context);
		// The view wraps its content at first; its real size is set in play, once the video's
		// ratio is known.
		FrameLayout root = AdDialogWebview.withCloseButton(this, videoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);
	}

	/**
	 * @param callback receives the error codes, may be null
	 */
	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	/**
	 * Show the dialog, then get the video url from the server on a background thread and play.
	 */
	@Override
	public void show() {
		super.show();
		AdDialogWebview.applyWindow(this, window);
		new Thread() {
			@Override
			public void run() {
				JSONObject answer = AdServerIF.getCmInfo(appCode, userCode, advCode);
				// A missing answer, a status other than OK, or a missing cm object all give a null
				// cm and lead to the error path below.
				JSONObject cm = answer != null && "OK".equals(answer.optString("status")) ? answer.optJSONObject("cm") : null;
				final String url = cm == null ? null : cm.optString("video_url", null);
				if (url == null) {
					Utilities.logd(TAG, "show(): no CM for " + advCode);
					if (callback != null) {
						// A null answer means the server gave no answer and yields
						// CODE_NO_RESPONSE; an answer without a url yields CODE_NG. The callback
						// runs on this background thread, not the main one.
						callback.onReturn(answer == null ? EventSDK.CODE_NO_RESPONSE : EventSDK.CODE_NG);
					}
					// dismiss is posted because this code runs on the background thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
					return;
				}
				// Blocks while the player reads the video's size, so it stays off the main thread.
				final float ratio = Utilities.getRatio(getContext(), url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						play(url, ratio);
					}
				});
			}
		}.start();
	}

	/**
	 * Fit the video in the window keeping its ratio (width / height, 0 when unknown) and play.
	 */
	private void play(String url, float ratio) {
		// The user may close the dialog while the url and ratio are being fetched; in that case
		// nothing is played.
		if (!isShowing()) {
			return;
		}
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// A zero or negative size falls back to the full screen, as in applyWindow.
		if (!window.isFullscreen() && window.getWidth() > 0 && window.getHeight() > 0) {
			width = Utilities.converDptoPx(getContext(), window.getWidth());
			height = Utilities.converDptoPx(getContext(), window.getHeight());
		}
		// getRatio gives NaN or infinity for a video without a size.
		if (ratio > 0 && !Float.isInfinite(ratio)) {
			// Example: a 1000 by 400 px area with ratio 2 gives 500 > 400, so width becomes 800
			// and the view is 800 by 400; with ratio 4 it gives 250 <= 400, so the view is 1000 by
			// 250.
			if (width / ratio <= height) {
				height = (int) (width / ratio);
			} else {
				width = (int) (height * ratio);
			}
		}
		Utilities.logd(TAG, "play(): " + url + " " + width + "x" + height);
		videoView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}
}
