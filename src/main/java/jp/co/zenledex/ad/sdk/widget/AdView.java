/*
 * Base frame for the ad views of one server position. It keeps the position id, the callback and
 * the listener, and implements the click listener. Its load and click methods only log here and
 * can be overridden by subclasses; notifyCallBack passes a code to a callback only when that
 * callback is not null.
 */
package jp.co.zenledex.ad.sdk.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.util.Utilities;

/**
 * Base of the ad views: a frame that handles its own clicks, showing the ads of one position of
 * the server.
 */
public abstract class AdView extends FrameLayout implements View.OnClickListener {

	/** Tag logger */
	private static final String TAG = AdView.class.getSimpleName();

	/** The position id on the server */
	protected int postionId;

	/** Receives the error codes, may be null */
	protected CallBack callBack;

	/** Receives the events, may be null */
	protected AdListener adListener;

	/**
	 * @param context the activity context
	 * @param postionId the position id on the server
	 */
	public AdView(Context context, int postionId) {
		super(context);
		this.postionId = postionId;
	}

	/** Load the ads, from the local copy while it is fresh */
	public void loadAd() {
		Utilities.logd(TAG, "loadAd(): " + postionId);
	}

	/** Load the ads, from the local copy while it is fresh */
	public void loadAdCache() {
		Utilities.logd(TAG, "loadAdCache(): " + postionId);
	}

	/** Load the ads from the server */
	public void loadAdForce() {
		Utilities.logd(TAG, "loadAdForce(): " + postionId);
	}

	/** Stop the view */
	public abstract void destroy();

	@Override
	public void onClick(View v) {
		// The constructor sets no click listener, so this runs only after a subclass or caller
		// registers the view with setOnClickListener.
		Utilities.logd(TAG, "onClick(): " + postionId);
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Pass a code to a callback
	 *
	 * @param callBack the callback, may be null
	 * @param code the code
	 */
	protected void notifyCallBack(CallBack callBack, int code) {
		// Takes the callback as a parameter instead of reading the field, so a caller can pass
		// callBack or any other callback; a null callback is skipped.
		if (callBack != null) {
			callBack.onReturn(code);
		}
	}
}
