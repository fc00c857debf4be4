/*
 * Wraps one WebView that shows the icon page from the ad server as a full-width strip over the
 * game. init creates the view and its layout params; setGravity, show and hide use both, so init
 * must run first. Every link the page follows is handed to another app through an ACTION_VIEW
 * intent. show and hide post their change to the UI thread.
 */
package com.galridex.naughtylittledevil.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galridex.naughtylittledevil.R;

/**
 * A strip of icon ads: a WebView showing the ad server's icon page, laid over the game in the root
 * layout. A tapped icon opens its link outside the app.
 */
public class WebViewIcon {
    private static final int HEIGHT_DP = 60;

    private final Activity activity;
    private WebView webView;
    private FrameLayout.LayoutParams params;

    public WebViewIcon(Activity act) {
        // This activity starts the link intents and runs the visibility changes; init builds the
        // views with its own argument.
        activity = act;
    }

    public void init(FrameLayout layout, Activity act) {
        webView = new WebView(act);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, including links within the page, is sent to whatever app
                // handles ACTION_VIEW for that URL; returning true keeps the WebView on the icon
                // page.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.loadUrl("http://" + act.getString(R.string.ad_server) + "/page/webicon.html");
        // Full width and 60 dp high, for example 120 px at density 2.0.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (HEIGHT_DP * act.getResources().getDisplayMetrics().density));
        layout.addView(webView, params);
    }

    public void setGravity(int gravity) {
        // The same params object is applied again so the new gravity takes effect.
        params.gravity = gravity;
        webView.setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void setVisibility(final int visibility) {
        // Posted to the UI thread, so scenes can call show and hide from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webView.setVisibility(visibility);
            }
        });
    }
}
