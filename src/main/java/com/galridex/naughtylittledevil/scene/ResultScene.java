/*
 * Builds the screen shown after a round, in one of two forms chosen by MainData.GameOverFlag. On
 * game over, a timed action sequence shows a character background first and the result panel two
 * seconds later. On clear, the panel, the hit count and a share button appear at once, and the
 * result is merged into the locally stored top ten. Both forms build a hidden ranking window with
 * local and world buttons; the isRankingWindow flag makes the other result buttons do nothing
 * while it is open, and a touch outside it closes it. Half a second after the panel appears, ad
 * placements are configured and shown.
 */
package com.galridex.naughtylittledevil.scene;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.galridex.naughtylittledevil.Global;
import com.galridex.naughtylittledevil.MainData;
import com.galridex.naughtylittledevil.NaughtyLittleDevil;
import com.galridex.naughtylittledevil.Util;
import com.rankplat.MyRankplat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class ResultScene extends CCLayer
{
	/**
	 * Set by each constructor call, so it refers to the most recently built result layer, or null
	 * before any is built.
	 */
	public static ResultScene _instance = null;
	
	private CCSprite RankingWindow;
	private CCMenuItemImage WorldRankingButton, LocalRankingButton;
	private CCMenu RankingMenu, ResultMenu;
	
	/**
	 * True only while the ranking window is visible; it is checked by the share, retry, home and
	 * ranking handlers and by the touch handler.
	 */
	private boolean isRankingWindow;
	/**
	 * The window's bounding box in this layer's coordinates, captured in createRanking and
	 * compared with touches converted into the same space.
	 */
	private CGRect RankingWindowRect;
	
	private String CurrentDateTime;
	
	// Position clear
	private final CGPoint PosBackgroundClear = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 336);
	
	private final CGPoint PosRetryButtonClear = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 476);
	private final CGPoint PosShareButton = Util.pos(250, Util.ScreenHeight * Util.scaleY_reverse - 196);
	private final CGPoint PosHomeButtonClear = Util.pos(220, Util.ScreenHeight * Util.scaleY_reverse - 696);
	private final CGPoint PosRankingButtonClear = Util.pos(440, Util.ScreenHeight * Util.scaleY_reverse - 696);
	private final CGPoint PosGameFeatButtonClear = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 860);
	
	private final CGPoint PosTextScore = Util.pos(380, Util.ScreenHeight * Util.scaleY_reverse - 316);
	private final CGPoint PosTextHits = Util.pos(440, Util.ScreenHeight * Util.scaleY_reverse - 336);
	
	// Position over
	private final CGPoint PosBackgroundOver = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 356);
	
	private final CGPoint PosRetryButtonOver = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 376);
	private final CGPoint PosHomeButtonOver = Util.pos(220, Util.ScreenHeight * Util.scaleY_reverse - 636);
	private final CGPoint PosRankingButtonOver = Util.pos(440, Util.ScreenHeight * Util.scaleY_reverse - 636);
	private final CGPoint PosGameFeatButtonOver = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 800);
	
	/**
	 * Unlike the result positions, the ranking window and its buttons use fixed y values; the two
	 * buttons sit 62 units above and below the window centre at 550.
	 */
	private CGPoint PosRankingWindow = Util.pos(320, 550);
	private CGPoint PosLocalRankingButton = Util.pos(320, 612);
	private CGPoint PosWorldRankingButton = Util.pos(320, 488);
	
	// Save data
	private int HITS;
	
	
	
	public ResultScene()
	{
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
		
		_instance = this;
	}
	
	public static ResultScene getInstance()
	{
		return _instance;
	}
	
	public static CCScene scene()
	{
		CCScene scene = CCScene.node();
		ResultScene layer = new ResultScene();
		scene.addChild(layer);

		return scene;
	}
	
	@Override
	public void onEnter()
	{
		// Touch handling is switched on before super.onEnter, so ccTouchesEnded is delivered to
		// this layer.
		setIsTouchEnabled(true);
		
		super.onEnter();
		
		if(MainData.GameOverFlag){
			Global.PlayGameOverBGM();
			GameOverScene();
		}
		else{
			Global.PlayBGM();
			GameClearScene();
		}
	}
	
	public void showExtrade()
	{
		SharedPreferences sharedpref = NaughtyLittleDevil.getInstance().getSharedPreferences("preference", Context.MODE_PRIVATE);
		// Counts calls across launches under its own preference key. After incrementing, the
		// interstitial runs when the count modulo 3 is 1, that is on the 1st, 4th and 7th call;
		// the two numbered ad slots are shown every time.
		int cnt = sharedpref.getInt("puyoponyo_amoadsplashcount", 0);
		cnt++;
		SharedPreferences.Editor editor = sharedpref.edit();
		editor.putInt("puyoponyo_amoadsplashcount", cnt);
		editor.commit();
		if(cnt%3 == 1){
			NaughtyLittleDevil.getInstance().showAdlantisInterstitial();
		}

		NaughtyLittleDevil.getInstance().showAdfurikun(1);
		NaughtyLittleDevil.getInstance().showAdfurikun(2);
	}
	
	public void showZenledexBanner()
	{
		// x centres a 342-unit-wide strip and indents it by 20. With ScreenWidth 640 and scaleX 1
		// that gives 320 - 171 + 20 = 169. y is 185 scaled, up from the bottom edge.
		NaughtyLittleDevil.getInstance().adsManager.setZenledexIconPos((int)((Util.ScreenWidth / 2.0f - (Util.scaleX * 342) / 2.0f) + 20 * Util.scaleX), (int)(Util.scaleY * 185), Gravity.BOTTOM);
		NaughtyLittleDevil.getInstance().adsManager.setCanShowIconAds(false);
		NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(true);
	}
	
	
/******************************************************************************************/
/*                                      Game Over Scene                                   */
/******************************************************************************************/	
	private void GameOverScene()
	{
		// Runs initSprite at once, waits 2 seconds, then runs showGameOver; banner ads are
		// switched off in the first step and back on in the last.
		runAction(CCSequence.actions(CCCallFunc.action(this, "initSprite"), 
				CCDelayTime.action(2), 
				CCCallFunc.action(this, "showGameOver")));
	}
	
	public void initSprite()
	{
		NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(false);
		CCSprite Background;
		
		// 0: boy, 1: girl
		switch(MainData.myRandomCharacter){
			case 0:
				Background = CCSprite.sprite("gameover_boy-iphone5.png");
				break;
			case 1:
				Background = CCSprite.sprite("gameover_girl-iphone5.png");
				break;
			default:
				Background = CCSprite.sprite("gameover_boy-hd.png");
				break;
		}
		
		Background.setAnchorPoint(0.5f, 1);
		Background.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Background, 0);
		
	}
	
	public void showGameOver()
	{
		NaughtyLittleDevil.getInstance().adsManager.setCanShowBannerAds(true);
		// Blackout
		CCSprite Blackout = CCSprite.sprite("bg_blackout-iphone.png");
		Blackout.setAnchorPoint(0.5f, 1);
		Blackout.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Blackout, 0);
		
		// Create background
		CCSprite GameOverBG = CCSprite.sprite("bg_gameover-hd.png");
		GameOverBG.setPosition(PosBackgroundOver);
		addChild(GameOverBG, 100);
		
		// Create button
		CCMenuItemImage RetryButton = CCMenuItemImage.item("btn_retry_off-hd.png", "btn_retry_on-hd.png", this, "onRetryButton");
		RetryButton.setPosition(PosRetryButtonOver);
		
		CCMenuItemImage HomeButton = CCMenuItemImage.item("btn_home_off-hd.png", "btn_home_on-hd.png", this, "onHomeButton");
		HomeButton.setPosition(PosHomeButtonOver);
		
		CCMenuItemImage RankingButton = CCMenuItemImage.item("btn_ranking_off-hd.png", "btn_ranking_on-hd.png", this, "onRankingButton");
		RankingButton.setPosition(PosRankingButtonOver);
		
		CCMenuItemImage GameFeatButton = CCMenuItemImage.item("btn_gamefeat.png", "btn_gamefeat.png", this, "onGameFeatButton");
		GameFeatButton.setPosition(PosGameFeatButtonOver);
		
		CCMenu ResultMenu = CCMenu.menu(RetryButton, HomeButton, RankingButton, GameFeatButton);
		addChild(ResultMenu, 200);
		ResultMenu.setPosition(0, 0);
		
		// Create ranking
		createRanking();
		
		// Show banner
		runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCCallFunc.action(this, "showZenledexBanner")));
		runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCCallFunc.action(this, "showExtrade")));
		
	}
/******************************************************************************************/
	
	
/******************************************************************************************/
/*                                     Game Clear Scene                                   */
/******************************************************************************************/	
	private void GameClearScene()
	{
		// preload data
		HITS = MainData.myResultScore;
		
		// Background
		CCSprite Background;
		Background = CCSprite.sprite("bg_home-iphone5.png");
		Background.setAnchorPoint(0.5f, 1);
		Background.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Background, 0);
		
		// Create background & button
		CCSprite GameClear;
		CCMenuItemImage ShareButton;
		// The share button's image follows UseJapan, while the share message itself is chosen by
		// the device locale in onShareButton.
		if(MainData.UseJapan==false){
			GameClear = CCSprite.sprite("bg_clear_en-hd.png");
			ShareButton = CCMenuItemImage.item("btn_share_off_en-hd.png", "btn_share_on_en-hd.png", this, "onShareButton");
		}else{
			GameClear = CCSprite.sprite("bg_clear-hd.png");
			ShareButton = CCMenuItemImage.item("btn_share_off-hd.png", "btn_share_on-hd.png", this, "onShareButton");
		}
		
		GameClear.setPosition(PosBackgroundClear);
		addChild(GameClear, 0);
		
		ShareButton.setPosition(PosShareButton);
		
		// Create button
		CCMenuItemImage RetryButton = CCMenuItemImage.item("btn_retry_off-hd.png", "btn_retry_on-hd.png", this, "onRetryButton");
		RetryButton.setPosition(PosRetryButtonClear);
		
		CCMenuItemImage HomeButton = CCMenuItemImage.item("btn_home_off-hd.png", "btn_home_on-hd.png", this, "onHomeButton");
		HomeButton.setPosition(PosHomeButtonClear);
		
		CCMenuItemImage RankingButton = CCMenuItemImage.item("btn_ranking_off-hd.png", "btn_ranking_on-hd.png", this, "onRankingButton");
		RankingButton.setPosition(PosRankingButtonClear);
		
		CCMenuItemImage GameFeatButton = CCMenuItemImage.item("btn_gamefeat.png", "btn_gamefeat.png", this, "onGameFeatButton");
		GameFeatButton.setPosition(PosGameFeatButtonClear);
		
		ResultMenu = CCMenu.menu(RetryButton, HomeButton, RankingButton, ShareButton, GameFeatButton);
		addChild(ResultMenu, 200);
		ResultMenu.setPosition(0, 0);
		
		// CCLabelAtlas
		CCLabelAtlas TextScore = CCLabelAtlas.label("null", "obj_number_head-hd.png", 66, 86, '0');
		TextScore.setAnchorPoint(1, 0.5f);
		TextScore.setScale(1.1627f);
		TextScore.setPosition(PosTextScore);
		TextScore.setString(String.format("%d", HITS));
		addChild(TextScore, 100);
		
		// Text Hits
		CCSprite TextHits = CCSprite.sprite("obj_hits_clear-hd.png");
		TextHits.setPosition(PosTextHits);
		addChild(TextHits, 100);
		
		// Save data
		SaveData();
		
		// Create ranking
		createRanking();
		
		// Banner
		runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCCallFunc.action(this, "showZenledexBanner")));
		runAction(CCSequence.actions(CCDelayTime.action(0.5f), CCCallFunc.action(this, "showExtrade")));
	}	
	
	private void SaveData()
	{
		// Reads the stored top ten, inserts the current result with today's date and writes all
		// ten entries back in one commit. It runs only on the clear screen, before createRanking.
		SharedPreferences sharedpref = CCDirector.sharedDirector().getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpref.edit();
		
		Log.v("test", "section 1");
		
		// The date text uses the yyyy/MM/dd pattern, the same shape as the default used for empty
		// slots.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		CurrentDateTime = sdf.format(new Date());
		
		int[] hitScore = new int[10];
		String[] DateTime = new String[10];
		
		Log.v("test", "section 2");
		
		for(int i = 0 ; i < 10; i++){
			hitScore[i] = sharedpref.getInt(String.format("HISCORE%d", i), 0);
			DateTime[i] = sharedpref.getString(String.format("DATE%d", i), "0000/00/00");
			
		}
		
		// Result process
		int TempHit = MainData.myResultScore;
		String TempDateTime = CurrentDateTime;
		
		Log.v("test", "section 3");

		// Insertion works by carrying: the first slot whose stored score is strictly lower takes
		// the carried entry, and the displaced entry becomes the carried one for the rest of the
		// loop. With stored scores 50, 30, 10, 0... and a result of 30, the slots become 50, 30,
		// 30, 10, 0.... Ties keep the older entry above, the entry pushed past slot 9 is dropped,
		// and a result of 0 moves nothing.
		for(int i = 0; i < 10; i++){
			if(hitScore[i] < TempHit){
				
				// At i 0 the carried value is still the new result, so it is submitted to the
				// leaderboard only when it beats the stored best.
				if(i == 0){
					MyRankplat.getInstance().setScore(0, TempHit);
					MyRankplat.getInstance().sendScore(TempHit, MyRankplat.RANKPLAT_LEADERBOARD_MODE[0]);
				}
				
				int TempSwap = hitScore[i];
				hitScore[i] = TempHit;
				TempHit = TempSwap;
				
				String TempStringSwap = DateTime[i];
				DateTime[i] = TempDateTime;
				TempDateTime = TempStringSwap;
			}
			Log.i("Result", String.format("%s", hitScore[i]));
		}
		
		Log.v("test", "section 4");
		
		// Save my ranking
		for (int i = 0; i < 10; i++){
			editor.putInt(String.format("HISCORE%d", i), hitScore[i]);
			editor.putString(String.format("DATE%d", i), DateTime[i]);
		}
		
		// Save
		editor.commit();
		
	}
/******************************************************************************************/

	
	public void onShareButton(Object Sender)
	{
		if(isRankingWindow){
		}else{
			// The chooser is started through runOnUiThread rather than directly from the menu
			// callback's thread.
			NaughtyLittleDevil.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					String desc;
					String lang = Locale.getDefault().toString();
					// Picks the message language from the device locale string, so a value such as
					// ja_JP gives the Japanese text.
					if (lang.startsWith("ja"))
						desc = "けしカスとばしで " + MainData.myResultScore + " 回連打！おススメです！ http://game.example/share/";
					else
						desc = "I got " + MainData.myResultScore + " hits in naughty little devil! Try it now! http://game.example/share/";
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, desc);
					NaughtyLittleDevil.getInstance().startActivity(Intent.createChooser(share, "Share This App"));
				}
			});
		}	
	}
	
	@Override
	public boolean ccTouchesEnded(MotionEvent e)
	{
		if(isRankingWindow){
			// Touch positions arrive in view coordinates; converting them to GL and then to this
			// layer's node space puts them in the same space as RankingWindowRect, despite the
			// layer's scaling and alignment.
			CGPoint gl = CCDirector.sharedDirector().convertToGL(e.getX(), e.getY());
			CGPoint p = convertToNodeSpace(gl.x, gl.y);
	        CGRect touch = CGRect.make(p.x, p.y, 1, 1);
			// A 1x1 rect at the touch point is tested against the window: touches inside are
			// ignored and any touch outside closes it. The touch is passed on to the superclass in
			// every case.
			if(CGRect.intersects(touch, RankingWindowRect)){
				
			}else{
				closeRankingWindow();
			}
		}
		return super.ccTouchesEnded(e);
	}
	
	private void createRanking()
	{
		// The window starts hidden and the flag false, so the result buttons respond until the
		// ranking button opens it.
		isRankingWindow = false;
		
		// Create ranking window
		RankingWindow = CCSprite.sprite("bg_ranking_select-hd.png");
		RankingWindow.setPosition(PosRankingWindow);
		// Z order 300 puts the window and its menu above the result menu at 200.
		addChild(RankingWindow, 300);
		
		// Create button
		if(MainData.UseJapan){
			LocalRankingButton = CCMenuItemImage.item("btn_ranking_jp_off-hd.png", "btn_ranking_jp_on-hd.png", this, "onLocalRankingButton");
			WorldRankingButton = CCMenuItemImage.item("btn_world_ranking_jp_off-hd.png", "btn_world_ranking_jp_on-hd.png", this, "onWorldRankingButton");
		}else{
			LocalRankingButton = CCMenuItemImage.item("btn_ranking_en_off-hd.png", "btn_ranking_en_on-hd.png", this, "onLocalRankingButton");
			WorldRankingButton = CCMenuItemImage.item("btn_world_ranking_en_off-hd.png", "btn_world_ranking_en_on-hd.png", this, "onWorldRankingButton");
		}
		
		LocalRankingButton.setPosition(PosLocalRankingButton);
		WorldRankingButton.setPosition(PosWorldRankingButton);
		
		RankingMenu = CCMenu.menu(LocalRankingButton, WorldRankingButton);
		addChild(RankingMenu, 300);
		RankingMenu.setPosition(0, 0);
		
		// Set invisible
		RankingWindow.setVisible(false);
		// The window is positioned before its bounding box is taken next, so the rect lies in
		// layer coordinates even while the window is hidden.
		RankingMenu.setVisible(false);
		
		// Mapping touches of ranking window
		RankingWindowRect = CGRect.make(RankingWindow.getBoundingBox());		
		
		isRankingWindow = false;
	}
	
	
	public void onRetryButton(Object Sender)
	{
		// While the ranking window is open the press is ignored, so a touch outside the window
		// must close it first.
		if(isRankingWindow){
		}else{
			Global.PlayEffButton();
			// The scene is replaced first; then the ad icon and both numbered slots shown by
			// showZenledexBanner and showExtrade are hidden for the new round.
			CCDirector.sharedDirector().replaceScene(GamePlayScene.scene());
			
			NaughtyLittleDevil.getInstance().adsManager.setCanShowZenledexIcon(false);
			NaughtyLittleDevil.getInstance().hideAdfurikun(1);
			NaughtyLittleDevil.getInstance().hideAdfurikun(2);
		}
	}
	
	public void onHomeButton(Object Sender)
	{
		if(isRankingWindow){
			
		}else{
			Global.PlayEffButton();
			// Going home allows house ads again and hides the two numbered ad slots.
			NaughtyLittleDevil.getInstance().adsManager.setCanShowHouseAds(true);
			CCDirector.sharedDirector().replaceScene(TitleScene.scene());
			
			NaughtyLittleDevil.getInstance().hideAdfurikun(1);
			NaughtyLittleDevil.getInstance().hideAdfurikun(2);
			
		}
	}

	public void onRankingButton(Object Sender)
	{
		if(isRankingWindow){
			
		}else{
			openRankingWindow();
		}
	}
	
	public void onGameFeatButton(Object Sender)
	{
		GameFeatAppController.show(NaughtyLittleDevil.getInstance(), "GAMEFEAT_APP_ID");
	}
	
	/**
	 * Only visibility and the flag change; the nodes built in createRanking are reused each time.
	 */
	private void openRankingWindow()
	{
		RankingWindow.setVisible(true);
		RankingMenu.setVisible(true);
		
		isRankingWindow = true;
	}
	
	private void closeRankingWindow()
	{
		RankingWindow.setVisible(false);
		RankingMenu.setVisible(false);
		
		isRankingWindow = false;
	}
	
	public void onLocalRankingButton(Object Sender)
	{
		Global.PlayEffButton();
		// Leaves the result screen for the local table, which reads the entries SaveData wrote.
		CCDirector.sharedDirector().replaceScene(RankingScene.scene());
	}
	
	public void onWorldRankingButton(Object Sender)
	{
		// Opens the online leaderboard over the current activity; no scene is replaced, so this
		// screen stays in place.
		MyRankplat.getInstance().showLeaderboard(NaughtyLittleDevil.getInstance());
	}
}
