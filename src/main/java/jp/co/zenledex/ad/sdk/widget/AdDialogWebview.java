/*
 * In-app browser dialog. The constructor builds a web view with JavaScript enabled, reports load
 * errors to the callback, wraps the view with a close button and starts loading at once; show then
 * sizes the window. Its two static helpers, the close-button frame and the window sizing, are also
 * used by AdDialogCM.
 */
package jp.co.zenledex.ad.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.co.zenledex.ad.sdk.callback.CallBack;
import jp.co.zenledex.ad.sdk.objects.AdWindow;
import jp.co.zenledex.ad.sdk.util.Utilities;

/**
 * In-app browser: a dialog with a web view showing the link, sized by its {@link AdWindow},
 * and a close button.
 */
public class AdDialogWebview extends Dialog {

	/** Tag logger */
	private static final String TAG = AdDialogWebview.class.getSimpleName();

	/** Code given to the callback when the page cannot be loaded */
	public static final int CODE_LOAD_ERROR = 1537;

	private final AdWindow window;

	/**
	 * Read by the web view client when an error arrives; loading starts in the constructor, so an
	 * error reported before setCallback is called may reach no one.
	 */
	private CallBack callback;

	/**
	 * @param context an activity context
	 * @param url the page to show
	 * @param window the window of the dialog
	 */
	public AdDialogWebview(Context context, String url, AdWindow window) {
		super(context);
		this.window = window;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// Every reported error passes CODE_LOAD_ERROR to the callback, so more than one error
		// gives more than one call.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Utilities.logd(TAG, "onReceivedError(): " + failingUrl + " " + description);
				if (callback != null) {
					callback.onReturn(CODE_LOAD_ERROR);
				}
			}
		});
		setContentView(withCloseButton(this, webView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
		Utilities.logd(TAG, "load " + url);
		webView.loadUrl(url);
	}

	/**
	 * @param callback receives the error codes, may be null
	 */
	public void setCallback(CallBack callback) {
		this.callback = callback;
	}

	@Override
	public void show() {
		super.show();
		applyWindow(this, window);
	}

	/**
	 * Put the content in a frame with a close button at its top right.
	 */
	static FrameLayout withCloseButton(final Dialog dialog, View content, FrameLayout.LayoutParams params) {
		FrameLayout root = new FrameLayout(dialog.getContext());
		// The content is added first, so the close button added after it draws on top and can
		// still be tapped.
		root.addView(content, params);
		Button close = new Button(dialog.getContext());
		close.setText("\u00d7");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		return root;
	}

	/**
	 * Size the dialog: the whole screen for "fullscreen", else the window's size in dp.
	 */
	static void applyWindow(Dialog dialog, AdWindow window) {
		// A sized window with any zero side also fills the screen: for example, width 300 and
		// height 0 gives a full-screen dialog, while 300 by 250 dp gives those values converted to
		// pixels.
		if (window.isFullscreen() || window.getWidth() <= 0 || window.getHeight() <= 0) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			dialog.getWindow().setLayout(Utilities.converDptoPx(dialog.getContext(), window.getWidth()),
					Utilities.converDptoPx(dialog.getContext(), window.getHeight()));
		}
	}
}
