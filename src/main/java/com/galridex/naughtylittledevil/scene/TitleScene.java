/*
 * Builds and runs the title screen as a cocos2d layer. onEnter lays out a background, a looping
 * 20-frame animation, a logo, a nine-item main menu and a hidden ranking-select popup, then shows
 * ad icons half a second later through setAds. While the popup is open, isRankingWindow makes the
 * main-menu handlers (all except onGameFeatButton) return without acting, and a touch that ends
 * outside the popup closes it. The handlers that leave the screen first switch the adsManager
 * flags from icon ads back to banners, then replace the scene. The static _instance and _scene
 * fields expose the current layer and scene to other code.
 */
package com.galridex.naughtylittledevil.scene;

import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;

import com.galridex.naughtylittledevil.Global;
import com.galridex.naughtylittledevil.MainData;
import com.galridex.naughtylittledevil.NaughtyLittleDevil;
import com.galridex.naughtylittledevil.Util;
import com.rankplat.MyRankplat;

import java.util.Locale;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/**
 * メイン画面
 *
 */
public class TitleScene extends CCLayer {
    /**
     * Set by every constructor call and cleared only in onStartButton, so it stays non-null after
     * moving to the help or ranking scene.
     */
    public static TitleScene _instance = null;		// メイン画面のCCLayerのインスタンス
    /**
     * Overwritten by each call to scene(), so it holds the most recently created title scene.
     */
    public static CCScene _scene = null;

    /**
     * Layout positions below are given in base-layout units and converted by Util.pos; they are
     * filled in by initCGPoint at the start of onEnter.
     */
    private CGPoint PosLogo;				// ロゴの座標
    private CGPoint PosAnimation;			// アニメーションの座標
    private CGPoint PosStartButton;			// スタートボタンの座標
    private CGPoint PosRankingButton;		// ランキングボタンの座標
    private CGPoint PosSoundButton;			// サウンドボタンの座標
    private CGPoint PosMoreAppsButton;		// その他アプリボタンの座標
    private CGPoint PosHelpButton;			// ヘルプボタンの座標
    private CGPoint PosShareButton;			// ソーシャルボタンの座標
    private CGPoint PosRankingMenu;			// ランキングメニューの座標
    private CGPoint PosRankingWindow;		// ランキングウィンドウの座標
    private CGPoint PosLocalRankingButton;	// ランキングボタンの座標
    private CGPoint PosWorldRankingButton;	// ランキングボタンの座標
    private CGPoint PosGameFeatButton;
    private CGPoint PosNoAdsButton;			// 広告非表示ボタンの座標

    private CCSprite TitleSprite;

    private CCMenuItemImage NoAdsButton;
    private CCMenuItemImage StartButton;						// スタートボタン
    private CCMenuItemImage RankingButton;						// ランキングボタン
    private CCMenuItemImage SoundOnButton;						// サウンドONボタン
    private CCMenuItemImage SoundOffButton;						// サウンドOFFボタン
    private CCMenuItemImage HelpButton;							// ヘルプボタン
    private CCMenuItemImage MoreAppsButton;						// その他アプリボタン
    private CCMenuItemImage ShareButton;						// ソーシャルボタン
    public CCMenu MAINMENU;

    private CCSprite RankingWindow;								// ランキングウィンドウ
    private CCMenuItemImage LocalRankingButton;					// ランキングボタン
    private CCMenuItemImage WorldRankingButton;					// ランキングボタン
    private CCMenu RankingMenu;									// ランキングメニュー

    /**
     * Captured once in onEnter from the popup's bounding box, in this layer's own coordinates, so
     * it is compared against touch points converted into the same space.
     */
    private CGRect RankingWindowRect;						// ランキングウィンドウの領域
    /**
     * True from openRankingWindow until closeRankingWindow; the main-menu handlers test it so
     * buttons under the popup do nothing while it is open.
     */
    private boolean isRankingWindow;						// ランキングウィンドウ表示判定

    private CCMenuItemImage myGameFeatButton;

    // コンストラクタ
    public TitleScene() {
        // スケール、アライメント設定
        Util.setScaleNode(this);
        Util.setBottomAlignNode(this);

        // メイン画面のCCLayerをインスタンスに設定
        _instance = this;

        // タイマーセット
        schedule("tick");
    }

    // メイン画面のCCLayerを返す
    public static TitleScene getInstance() {
        // Returns null before any TitleScene is built and again after onStartButton has left for
        // game play.
        return _instance;
    }

    public static CCScene getScene(){
        return _scene;
    }

    // メイン画面のCCSceneを生成して返す
    public static CCScene scene() {
        // Each call creates a fresh scene and a fresh layer, and the layer's constructor replaces
        // _instance.
        CCScene scene = CCScene.node();
        _scene = scene;

        TitleScene layer = new TitleScene();
        scene.addChild(layer);

        return scene;
    }

    /**
     * 座標の初期化
     */
    private void initCGPoint() {
        // The logo and the GameFeat button are measured down from the top:
        // ScreenHeight*scaleY_reverse is the screen height in layout units, so with a value of
        // 1136 the logo sits at y = 996. The other positions are fixed distances from the bottom.
        PosLogo = Util.pos(320, Util.ScreenHeight*Util.scaleY_reverse-140);
        PosStartButton = Util.pos(320, 618);
        PosRankingButton = Util.pos(120, 608);
        PosSoundButton = Util.pos(520, 608);
        PosMoreAppsButton = Util.pos(520, 398);
        PosHelpButton = Util.pos(320, 398);
        PosShareButton = Util.pos(340, 270);
        // With TitleSprite anchored at its bottom centre, y = 0 puts the animation's lower edge on
        // the layer's bottom edge.
        PosAnimation = Util.pos(320, 0);
        PosRankingWindow = Util.pos(320, 550);
        PosLocalRankingButton = Util.pos(320, 612);
        PosWorldRankingButton = Util.pos(320, 488);
        PosGameFeatButton = Util.pos(120, Util.ScreenHeight*Util.scaleY_reverse-200);
        PosNoAdsButton = Util.pos(120, 398);
    }

    @Override
    public void onEnter() {
        // The base onEnter runs first so the node is in the running state before children and
        // actions are added below.
        super.onEnter();

        // 座標の初期化
        initCGPoint();

        // BGMの再生
        Global.PlayBGM();
        // サウンドがOFFの場合は停止
        if (!MainData.getFlagSound()) {
            Global.StopBGM();
        }

        NaughtyLittleDevil.getInstance().hideAdfurikun(1);	// アイコンを非表示
        NaughtyLittleDevil.getInstance().hideAdfurikun(2);	// アイコンを非表示

        //
        // CCSprite 領域
        //

        // メイン背景を設置
        CCSprite Background = CCSprite.sprite("bg_home-iphone5.png");
        // Anchoring at the top centre and placing the sprite at the top of the screen makes the
        // background hang from the top edge whatever the screen height.
        Background.setAnchorPoint(0.5f, 1.0f);
        Background.setPosition(Util.pos(Util.g_fBaseImageWidth/2, Util.ScreenHeight*Util.scaleY_reverse));
        this.addChild(Background, 0);

        //
        // タイトルアニメーション用スプライト
        //
        TitleSprite = CCSprite.sprite("home_anime01-hd.png");					// デフォルト画像1を設定
        TitleSprite.setAnchorPoint(0.5f, 0.0f);
        TitleSprite.setPosition(PosAnimation);									// 表示する座標を設定
        // Z-orders keep the layers in order: background 0, animation and logo 100, main menu 200,
        // ranking popup and its menu 300, so the popup draws above every button.
        this.addChild(TitleSprite, 100);
        // アニメーションを設定

        // アニメーション用のCCAnimationを取得し、画像1からコマ順に取得
        CCAnimation TitleAnimation = CCAnimation.animation(null, 0.1f);
        TitleAnimation.addFrame("home_anime01-hd.png");
        TitleAnimation.addFrame("home_anime02-hd.png");
        TitleAnimation.addFrame("home_anime03-hd.png");
        TitleAnimation.addFrame("home_anime04-hd.png");
        TitleAnimation.addFrame("home_anime05-hd.png");
        TitleAnimation.addFrame("home_anime06-hd.png");
        TitleAnimation.addFrame("home_anime07-hd.png");
        TitleAnimation.addFrame("home_anime08-hd.png");
        TitleAnimation.addFrame("home_anime09-hd.png");
        TitleAnimation.addFrame("home_anime10-hd.png");
        TitleAnimation.addFrame("home_anime11-hd.png");
        TitleAnimation.addFrame("home_anime12-hd.png");
        TitleAnimation.addFrame("home_anime13-hd.png");
        TitleAnimation.addFrame("home_anime14-hd.png");
        TitleAnimation.addFrame("home_anime15-hd.png");
        TitleAnimation.addFrame("home_anime16-hd.png");
        TitleAnimation.addFrame("home_anime17-hd.png");
        TitleAnimation.addFrame("home_anime18-hd.png");
        TitleAnimation.addFrame("home_anime19-hd.png");
        TitleAnimation.addFrame("home_anime20-hd.png");
        // ループ再生に設定
        CCAnimate TitleAnimate = CCAnimate.action(TitleAnimation);
        CCRepeatForever TitleRepeat = CCRepeatForever.action(TitleAnimate);
        TitleSprite.runAction(TitleRepeat);

        //
        // タイトルロゴ
        //
        CCSprite Logo;
        // MainData.UseJapan selects the Japanese or English variant of the logo, the share button
        // and the ranking buttons.
        if (!MainData.UseJapan) {
            Logo = CCSprite.sprite("logo_en-hd.png");
        } else {
            Logo = CCSprite.sprite("logo-hd.png");
        }
        Logo.setPosition(PosLogo);
        this.addChild(Logo, 100);

        //
        // ボタン
        //
        HelpButton = CCMenuItemImage.item("btn_help_off-hd.png", "btn_help_on-hd.png", this, "onHelpButton");
        HelpButton.setPosition(PosHelpButton);

        MoreAppsButton = CCMenuItemImage.item("btn_moreapps_off-hd.png", "btn_moreapps_on-hd.png", this, "onMoreAppsButton");
        MoreAppsButton.setPosition(PosMoreAppsButton);

        RankingButton = CCMenuItemImage.item("btn_ranking_off-hd.png", "btn_ranking_on-hd.png", this, "onRankingButton");
        RankingButton.setPosition(PosRankingButton);

        // Sound-on and mute share one position, and exactly one of them is visible at a time. The
        // visible button shows the current state, and tapping it switches to the other state.
        SoundOnButton = CCMenuItemImage.item("btn_sound_off-hd.png", "btn_sound_on-hd.png", this, "onSoundButton");
        SoundOnButton.setPosition(PosSoundButton);

        SoundOffButton = CCMenuItemImage.item("btn_mute_off-hd.png", "btn_mute_on-hd.png", this, "onMuteButton");
        SoundOffButton.setPosition(PosSoundButton);

        StartButton = CCMenuItemImage.item("btn_start_off-hd.png", "btn_start_on-hd.png", this, "onStartButton");
        StartButton.setPosition(PosStartButton);

        myGameFeatButton = CCMenuItemImage.item("btn_gamefeat.png", "btn_gamefeat.png", this, "onGameFeatButton");
        myGameFeatButton.setPosition(PosGameFeatButton);

        NoAdsButton = CCMenuItemImage.item("btn_noads_off-hd.png", "btn_noads_on-hd.png", this, "onNoAdsButton");
        NoAdsButton.setPosition(PosNoAdsButton);

        if (MainData.UseJapan) {
            ShareButton = CCMenuItemImage.item("btn_share_off-hd.png", "btn_share_on-hd.png", this, "onShareButton");
            ShareButton.setAnchorPoint(0.5f, 0.5f);
            // The Japanese share image is shifted 20 units left, so it is centred at x = 320 while
            // the English one sits at x = 340.
            ShareButton.setPosition(PosShareButton.x - 20, PosShareButton.y);
        } else {
            ShareButton = CCMenuItemImage.item("btn_share_off_en-hd.png", "btn_share_on_en-hd.png", this, "onShareButton");
            ShareButton.setAnchorPoint(0.5f, 0.5f);
            ShareButton.setPosition(PosShareButton);
        }

        // メニューにセット
        MAINMENU = CCMenu.menu(StartButton, RankingButton, SoundOnButton, SoundOffButton, MoreAppsButton, HelpButton, ShareButton, myGameFeatButton, NoAdsButton);
        this.addChild(MAINMENU, 200);
        // CCMenu is reset to the origin so the item positions set above count as layer coordinates
        // rather than offsets from the menu's default position.
        MAINMENU.setPosition(0, 0);
        // 購入済みなら広告非表示ボタンも出さない
        if (NaughtyLittleDevil.getInstance().adsManager.isPaid()) {
            // Only the NoAds button is hidden; it remains a member of MAINMENU.
            hideAds();
        }

        //
        // ランキング選択ウィンドウ
        //
        RankingWindow = CCSprite.sprite("bg_ranking_select-hd.png");
        // The popup is positioned before its bounding box is read further down, so
        // RankingWindowRect reflects this position.
        RankingWindow.setPosition(PosRankingWindow);
        this.addChild(RankingWindow, 300);

        // ランキング表示ボタンをセット
        if (MainData.UseJapan) {
            LocalRankingButton = CCMenuItemImage.item("btn_ranking_jp_off-hd.png", "btn_ranking_jp_on-hd.png", this, "onLocalRankingButton");
            WorldRankingButton = CCMenuItemImage.item("btn_world_ranking_jp_off-hd.png", "btn_world_ranking_jp_on-hd.png", this, "onWorldRankingButton");
        } else {
            LocalRankingButton = CCMenuItemImage.item("btn_ranking_en_off-hd.png", "btn_ranking_en_on-hd.png", this, "onLocalRankingButton");
            WorldRankingButton = CCMenuItemImage.item("btn_world_ranking_en_off-hd.png", "btn_world_ranking_en_on-hd.png", this, "onWorldRankingButton");
        }
        LocalRankingButton.setPosition(PosLocalRankingButton);
        WorldRankingButton.setPosition(PosWorldRankingButton);
        RankingMenu = CCMenu.menu(LocalRankingButton, WorldRankingButton);
        this.addChild(RankingMenu, 300);
        RankingMenu.setPosition(0, 0);

        // ランキングウィンドウと上下ランキングボタン非表示
        RankingWindow.setVisible(false);
        RankingMenu.setVisible(false);

        // ランキングウィンドウの当たり判定を設定
        RankingWindowRect = CGRect.make(RankingWindow.getBoundingBox());
        isRankingWindow = false;

        // サウンド設定に応じてON/OFFボタンの表示を切り替え
        if (MainData.getFlagSound()) {
            SoundOffButton.setVisible(false);
        } else {
            SoundOnButton.setVisible(false);
        }

        // タッチを許可にする
        this.setIsTouchEnabled(true);

        // setAds runs 0.5 s after entering, through a delay followed by CCCallFunc, which calls
        // the method by name, so setAds must stay public and keep this exact name.
        runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCCallFunc.action(this, "setAds")));

    }

    public void setAds(){
        // The icon offset is 150 layout units from the top, converted to pixels with the scale
        // factors: with scaleY = 1.5 that gives 225. The x offset is always 0.
        NaughtyLittleDevil.getInstance().adsManager.setZenledexIconPos((int)(0* Util.scaleX),(int)(150*Util.scaleY), Gravity.TOP);
        NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(false);	// バナーを非表示
        NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(true);	// アイコンを表示
        NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(true);	// アイコンを表示
        NaughtyLittleDevil.getInstance().adsManager.webViewIcon.show();
    }

    // ソーシャルボタン押下
    public void onShareButton(Object Sender) {
        // Touch callbacks arrive on the cocos2d thread, so the share intent is built and started
        // inside runOnUiThread on the activity.
        if (!isRankingWindow) {
            NaughtyLittleDevil.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // シェアテキスト設定
                    String desc;
                    // The language is chosen from the device's default locale string, so any
                    // locale such as "ja_JP" gets the Japanese text; this is independent of
                    // MainData.UseJapan.
                    if (Locale.getDefault().toString().startsWith("ja")) {
                        desc = "『"+"けしカスとばし"+"』" + "おススメのパズルアプリです！" + "http://app.example/r/keshikasu/a/";
                    } else {
                        desc = "Let's play『" + "Naughty Little Devil" + "』！" + "http://app.example/r/keshikasu/a/";
                    }

                    // A plain-text ACTION_SEND wrapped in createChooser lets the user pick the
                    // receiving app from a titled chooser.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, desc);
                    NaughtyLittleDevil.getInstance().startActivity(Intent.createChooser(share, "Share This App"));
                }
            });
        }
    }
    // スタートボタン押下
    public void onStartButton(Object Sender) {
        if (!isRankingWindow) {
            // Leaving for game play reverses setAds: icon flags off, the icon web view hidden,
            // banners allowed again. The same sequence appears in onHelpButton and
            // onLocalRankingButton.
            NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(false);	// アイコンを非表示
            NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(false);	// アイコンを非表示
            NaughtyLittleDevil.getInstance().adsManager.webViewIcon.hide();
            NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(true);
            Global.PlayEffButton();
            CCDirector.sharedDirector().replaceScene(GamePlayScene.scene());
            // Cleared after replaceScene has been called, so getInstance returns null while the
            // game-play scene is active.
            _instance = null;
        }
    }

    // ランキングボタン押下
    public void onRankingButton(Object Sender) {
        if (!isRankingWindow) {
            openRankingWindow();
        }
    }

    // サウンドOFFボタン押下
    public void onSoundButton(Object Sender) {
        // Wired to SoundOnButton, which is visible while sound is on; it turns sound off, stops
        // the BGM and swaps in the mute button.
        if (!isRankingWindow) {
            Global.PlayEffButton();
            MainData.setSoundOff();
            Global.StopBGM();
            SoundOnButton.setVisible(false);
            SoundOffButton.setVisible(true);
        }
    }

    // サウンドONボタン押下
    public void onMuteButton(Object Sender) {
        // Wired to SoundOffButton, the mute image; it turns sound on, restarts the BGM and swaps
        // the sound-on button back in.
        if (!isRankingWindow) {
            Global.PlayEffButton();
            MainData.setSoundOn();
            Global.PlayBGM();
            SoundOnButton.setVisible(true);
            SoundOffButton.setVisible(false);
        }
    }

    // その他アプリボタン押下
    public void onMoreAppsButton(Object Sender) {
        if (!isRankingWindow) {
            Global.PlayEffButton();
            // Hands control to the activity's setWebView; the scene is not replaced, so this layer
            // stays active underneath.
            NaughtyLittleDevil.getInstance().setWebView();
        }
    }

    // ヘルプボタン押下
    public void onHelpButton(Object Sender) {
        if (!isRankingWindow) {
            NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(false);	// アイコンを非表示
            NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(false);	// アイコンを非表示
            NaughtyLittleDevil.getInstance().adsManager.webViewIcon.hide();
            NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(true);
            Global.PlayEffButton();
            CCDirector.sharedDirector().replaceScene(HelpScene.scene());
        }
    }

    // 広告非表示ボタン押下
    public void onNoAdsButton(Object Sender) {
        if (!isRankingWindow) {
            Global.PlayEffButton();
            // The purchase flow is delegated to the activity; this handler does not hide the
            // button itself.
            NaughtyLittleDevil.getInstance().purchaseProc();
        }
    }

    // ゲームフィーチャーボタン
    public void onGameFeatButton(Object Sender) {
        // The activity is passed as the context for the GameFeat screen. This handler does not
        // check isRankingWindow.
        GameFeatAppController.show(NaughtyLittleDevil.getInstance() ,"YOUR_GAMEFEAT_APP_KEY");
    }

    // 広告非表示ボタン削除
    public void hideAds() {
        // Public so code outside onEnter can also hide the button; it only changes visibility.
        NoAdsButton.setVisible(false);
    }

    @Override
    public boolean ccTouchesEnded(MotionEvent event) {
        // ランキングウィンドウ表示時
        if (isRankingWindow) {
            // Android reports touches with the origin at the top left. convertToGL flips them to
            // cocos2d's bottom-left origin, and convertToNodeSpace maps them into this scaled,
            // aligned layer, the same space as RankingWindowRect.
            CGPoint gl = CCDirector.sharedDirector().convertToGL(event.getX(), event.getY());
            CGPoint p = convertToNodeSpace(gl.x, gl.y);
            CGRect Rect = CGRect.make(p.x, p.y, 1, 1);
            // A 1x1 rectangle at the touch point stands in for the point. For example, a touch
            // converted to (320, 100) misses a popup centred at (320, 550) and closes it, while a
            // touch inside leaves it open for the ranking buttons.
            if (!CGRect.intersects(Rect, RankingWindowRect)) {
                closeRankingWindow();
            }
        }
        // Handling is always passed on to the base class, whether or not the popup was closed.
        return super.ccTouchesEnded(event);
    }

    // ランキングウィンドウを開く
    private void openRankingWindow() {
        // Icon ad flags are turned off while the popup is open and restored by closeRankingWindow;
        // unlike the scene-leaving handlers, the icon web view is not hidden here.
        NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(false);	// アイコンを非表示
        NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(false);	// アイコンを非表示
        RankingWindow.setVisible(true);
        RankingMenu.setVisible(true);
        isRankingWindow = true;
    }

    // ランキングウィンドウを閉じる
    private void closeRankingWindow() {
        NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(true);	// アイコンを表示
        NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(true);	// アイコンを表示
        RankingWindow.setVisible(false);
        RankingMenu.setVisible(false);
        isRankingWindow = false;
    }

    // ローカルランキングボタン押下
    public void onLocalRankingButton(Object Sender) {
        // Reached from the popup's menu, so it does not check isRankingWindow; it switches the ads
        // to banners and leaves for RankingScene.
        NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(false);	// アイコンを非表示
        NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(false);	// アイコンを非表示
        NaughtyLittleDevil.getInstance().adsManager.webViewIcon.hide();
        NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(true);
        Global.PlayEffButton();
        CCDirector.sharedDirector().replaceScene(RankingScene.scene());
    }
    // 世界ランキングボタン押下
    public void onWorldRankingButton(Object Sender) {
        // Shows the leaderboard from the MyRankplat singleton with the activity as context; the
        // scene and the open popup stay as they are.
        MyRankplat.getInstance().showLeaderboard(NaughtyLittleDevil.getInstance());
    }

    // 定期処理
    public void tick(float dt) {
        // Scheduled every frame by the constructor; it returns early when the layer is hidden and
        // otherwise does nothing.
        if (!this.getVisible()) {
            return;
        }

    }
}
