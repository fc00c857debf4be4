/*
 * Builds the screen in onCreate: the engine view first, then two hidden ad slots over it. It then
 * records the screen size and language, sets up sound, attaches the cocos2d director, configures
 * the ad networks and the house, icon and dialog ads from the ad server resource, and starts the
 * title scene last. The lifecycle callbacks pass pause, resume and end to the director and the
 * background music. Scenes call the public methods to show or hide the ad slots, show an
 * interstitial, open the more-apps page or start the ad-removal purchase. The static instance set
 * in onCreate is how MainData reaches the activity.
 */
package com.galridex.naughtylittledevil;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import billing.PurchaseService;

import com.galridex.naughtylittledevil.ads.AdsManager;
import com.galridex.naughtylittledevil.scene.TitleScene;

import java.util.Locale;

import jp.adlantis.android.AdlantisInterstitialAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

/**
 * The launcher activity: a FrameLayout holding the engine's view with the ad layers over it.
 */
public class NaughtyLittleDevil extends Activity {
    private static final int HOUSE_ADS_FREQ = 5;			// 分
    private static final int ICON_ADS_COUNT = 3;
    /**
     * 60 * 24 = 1440 minutes, so the dialog ad comes at most about once a day.
     */
    private static final int DIALOG_ADS_FREQ = 60 * 24;		// 分
    private static final String DIALOG_ADS_TEXT = "New games are out! Take a look?";

    /**
     * Null until onCreate runs; MainData's preference lookups need it set.
     */
    private static NaughtyLittleDevil instance;

    public AdsManager adsManager;

    private FrameLayout layout;
    private CCGLSurfaceView mGLSurfaceView;
    /**
     * Index 0 sits at top centre and index 1 at the centre of the screen; showAdfurikun and
     * hideAdfurikun take 1 or 2.
     */
    private AdfurikunLayout[] adfurikun = new AdfurikunLayout[2];
    private final PurchaseService purchaseService = new PurchaseService();

    public static NaughtyLittleDevil getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything below that may reach the activity through getInstance.
        instance = this;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Must come before TitleScene.scene() at the end, since the scenes scale by Util's values.
        Util.setScreenSize(dm.widthPixels, dm.heightPixels);
        // Only the language code is compared, so Japanese in any region counts.
        MainData.UseJapan = Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());

        // エンジンのビューと広告レイヤー
        layout = new FrameLayout(this);
        mGLSurfaceView = new CCGLSurfaceView(this);
        // Added first so it is drawn beneath the ad layouts added after it.
        layout.addView(mGLSurfaceView);
        for (int i = 0; i < adfurikun.length; i++) {
            adfurikun[i] = new AdfurikunLayout(this, "ADFURIKUN_APP_ID");
            // Each slot stays hidden until a scene calls showAdfurikun.
            adfurikun[i].setVisibility(View.GONE);
            layout.addView(adfurikun[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, i == 0 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER));
        }
        setContentView(layout);

        // Sound is set up before the director starts the first scene, which may play music.
        Global.init(this);
        CCDirector.sharedDirector().attachInView(mGLSurfaceView);

        // 広告
        adsManager = new AdsManager();
        adsManager.init(layout, this);
        adsManager.setAppbank(this, "APPBANK_API_KEY", "1", 10);
        adsManager.setNend(this, "NEND_API_KEY", "2", 10);
        adsManager.setIMobile(this, 1, 2, 3, 10);
        adsManager.setAdmob(this, "ADMOB_PUBLISHER_ID", 10);
        adsManager.setAppc(this, "APPC_MEDIA_KEY", 10);
        adsManager.setAdwhirl(this, "ADWHIRL_KEY", 10);
        adsManager.setWingIt(this, "WINGIT_ID", 10);
        adsManager.setAmoad(this, "AMOAD_SID", 10);
        adsManager.setAdMediation(this, "ADMEDIATION_KEY", 10);
        adsManager.setSmartMad(this, "SMARTMAD_APP_ID", "SMARTMAD_SPACE_ID", 10);
        adsManager.setAdstir(this, "ADSTIR_APP_ID", 1, 10);
        adsManager.setZenledex(this, "ZENLEDEX_APP_CODE", "ZENLEDEX_USER_CODE", 1, 2, 0, 10);

        String host = getString(R.string.ad_server);
        adsManager.setHouseAds(host + "/img/house.png", host + "/page/house.html", HOUSE_ADS_FREQ);
        adsManager.iconAdsCount = ICON_ADS_COUNT;
        // The numbering starts at 1: i = 0 gets icon1.png and app1.html, and i = 2 gets icon3.png
        // and app3.html.
        for (int i = 0; i < ICON_ADS_COUNT; i++) {
            adsManager.setIconAds(this, host + "/img/icon" + (i + 1) + ".png", host + "/page/app" + (i + 1) + ".html", i);
        }
        adsManager.setDialogAds(DIALOG_ADS_TEXT, host + "/page/dialog.html", DIALOG_ADS_FREQ);

        // Started last, once screen size, sound and ads are ready.
        CCDirector.sharedDirector().runWithScene(TitleScene.scene());
    }

    @Override
    protected void onPause() {
        super.onPause();
        CCDirector.sharedDirector().onPause();
        Global.PauseBGM();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCDirector.sharedDirector().onResume();
        Global.ResumeBGM();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The director ends before StopBGM releases the music player.
        CCDirector.sharedDirector().end();
        Global.StopBGM();
    }

    // アドフリくん (1, 2)
    public void showAdfurikun(int slot) {
        // While noAdsFlag is set, the slot stays hidden.
        if (!adsManager.noAdsFlag) {
            // The slot number is 1-based: 1 maps to index 0 at the top and 2 to index 1 at the
            // centre; any other value throws ArrayIndexOutOfBoundsException.
            adfurikun[slot - 1].setVisibility(View.VISIBLE);
        }
    }

    public void hideAdfurikun(int slot) {
        // Hiding ignores noAdsFlag, so a slot can always be closed.
        adfurikun[slot - 1].setVisibility(View.GONE);
    }

    public void showAdlantisInterstitial() {
        if (!adsManager.noAdsFlag) {
            new AdlantisInterstitialAd(this, "ADLANTIS_PUBLISHER_ID").show();
        }
    }

    // その他アプリ: 閉じるボタン付きのWebView
    public void setWebView() {
        // The views are built on the UI thread, so this method may be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                final FrameLayout page = new FrameLayout(NaughtyLittleDevil.this);
                WebView webView = new WebView(NaughtyLittleDevil.this);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("http://" + getString(R.string.ad_server) + "/page/moreapps.html");
                page.addView(webView);

                Button close = new Button(NaughtyLittleDevil.this);
                close.setBackgroundResource(R.drawable.closebutton);
                close.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Removing the page frame drops the WebView and the close button together.
                        layout.removeView(page);
                    }
                });
                // A 50 dp square; at density 2.0 that is 100 px.
                int size = (int) (50 * getResources().getDisplayMetrics().density);
                page.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
                // Added last, so the page covers the engine view and the ad slots.
                layout.addView(page);
            }
        });
    }

    // 広告削除の購入
    public void purchaseProc() {
        purchaseService.purchase(this, "noads", new PurchaseService.Listener() {
            public void onPurchaseFinished(boolean purchased) {
                // Ads change only on a successful purchase; a failed or cancelled one leaves
                // everything as it was.
                if (purchased) {
                    adsManager.setPaid();
                    // The title scene may not exist when the purchase finishes, hence the null
                    // check.
                    if (TitleScene.getInstance() != null) {
                        TitleScene.getInstance().hideAds();
                    }
                }
            }
        });
    }
}
