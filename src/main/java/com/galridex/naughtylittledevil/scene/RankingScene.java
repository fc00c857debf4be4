/*
 * Shows the ten locally saved best results as a table of rank, hit count and date. On entering,
 * the layer draws its backgrounds and home button and creates three labels per row. It then reads
 * the stored scores and dates from shared preferences and writes them into those labels, so the
 * labels must exist before the values are shown. If the player's last result matches a stored
 * score, the matching rows are highlighted.
 */
package com.galridex.naughtylittledevil.scene;

import android.content.Context;
import android.content.SharedPreferences;

import com.galridex.naughtylittledevil.Global;
import com.galridex.naughtylittledevil.MainData;
import com.galridex.naughtylittledevil.NaughtyLittleDevil;
import com.galridex.naughtylittledevil.Util;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class RankingScene extends CCLayer
{
	/**
	 * Set by each constructor call, so it holds the layer built most recently; it is null until
	 * the first one is built.
	 */
	public static RankingScene _instance = null;
	
	private CCMenuItemImage ButtonHome;
	private CCSprite Background, RankingBackground;
	private CCMenu RankingMenu;
	
	private final CGPoint PosButtonHome = Util.pos(320, 230);
	private final CGPoint PosBackground = Util.pos(320, 580);
	private final float PosNumber = 110;
	/**
	 * Scores are right-aligned so they end at x 310, and dates are left-aligned from x 330, which
	 * leaves a 20-unit gap between the two columns.
	 */
	private final float PosScore = 310;
	private final float PosDateTime = 330;
	/**
	 * Row i is drawn at y = PosRow - i * PosGap, so the rows run from 740 for rank 1 down to 380
	 * for rank 10.
	 */
	private final float PosRow = 740;
	private final float PosGap = 40;
	
	/**
	 * Parallel arrays indexed by row 0 to 9, where row 0 is rank 1; Hit and DateTime hold the
	 * loaded values, and the label arrays display them.
	 */
	private CCLabel[] Rank = new CCLabel[10];
	private CCLabel[] Score = new CCLabel[10];
	private CCLabel[] Date = new CCLabel[10];
	private int[] Hit = new int[10];
	private String[] DateTime = new String[10];
	
	
	// Constructor
	public RankingScene()
	{
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
		
		_instance = this;
	}
	
	public static RankingScene getInstance()
	{
		return _instance;
	}
	
	public static CCScene scene()
	{
		CCScene scene = CCScene.node();
		RankingScene layer = new RankingScene();
		scene.addChild(layer);

		return scene;
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();
		
		Global.PlayBGM();

		// Background
		Background = CCSprite.sprite("bg_home-iphone5.png");
		Background.setAnchorPoint(0.5f, 1);
		Background.setPosition(Util.pos(Util.g_fBaseImageWidth / 2, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Background, 0);
		
		RankingBackground = CCSprite.sprite("bg_ranking-hd.png");
		RankingBackground.setPosition(PosBackground);
		addChild(RankingBackground, 0);
		
		// Create button
		ButtonHome = CCMenuItemImage.item("btn_home_off-hd.png", "btn_home_on-hd.png", this, "onHomeButton");
		ButtonHome.setPosition(PosButtonHome);
		
		RankingMenu = CCMenu.menu(ButtonHome);
		addChild(RankingMenu, 200);
		RankingMenu.setPosition(0, 0);
		
		// CCLabel
		for (int i = 0; i < 10; i++){
			// The placeholder text is replaced by showRankingData straight after the loop.
			Rank[i] = CCLabel.makeLabel("null", "DroidSans", 40);
			Rank[i].setAnchorPoint(0, 0.5f);
			Rank[i].setPosition(Util.pos(PosNumber, PosRow - (i * PosGap)));
			addChild(Rank[i], 200);
			
			Score[i] = CCLabel.makeLabel("null", "DroidSans", 40);
			Score[i].setAnchorPoint(1, 0.5f);
			Score[i].setPosition(Util.pos(PosScore, PosRow - (i * PosGap)));
			addChild(Score[i], 200);
			
			Date[i] = CCLabel.makeLabel("null", "DroidSans", 40);
			Date[i].setAnchorPoint(0, 0.5f);
			Date[i].setPosition(Util.pos(PosDateTime, PosRow - (i * PosGap)));
			addChild(Date[i], 200);
		}
		
		// Load my ranking
		loadRankingData();
		
		// Show ranking
		showRankingData();
	}
	
	
	public void onHomeButton(Object Sender)
	{
		Global.PlayEffButton();
		NaughtyLittleDevil.getInstance().adsManager.setCanShowHouseAds(true);
		CCDirector.sharedDirector().replaceScene(TitleScene.scene());
	}
	
	
	private void loadRankingData()
	{
		// local save ranking
		SharedPreferences sharedpref = CCDirector.sharedDirector().getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
		for(int i = 0 ; i < 10; i++){
			// Reads keys HISCORE0..HISCORE9 and DATE0..DATE9 from the same "Preference" file that
			// ResultScene.SaveData writes; a missing key gives 0 hits and the all-zero date text.
			Hit[i] = sharedpref.getInt(String.format("HISCORE%d", i), 0);
			DateTime[i] = sharedpref.getString(String.format("DATE%d", i), "0000/00/00");
		}
	}
	
	private void showRankingData()
	{
		for(int i = 0; i < 10; i++){
			Rank[i].setString(String.format("%d", i + 1));
			Score[i].setString(String.format("%dWins", Hit[i]));
			Date[i].setString(DateTime[i]);
			// When the last result is 0 the colours are left unchanged. Otherwise every row whose
			// score equals it turns yellow, so a result of 30 with two stored entries of 30
			// highlights both rows.
			if(MainData.myResultScore != 0){
				if(MainData.myResultScore == Hit[i]){
					Rank[i].setColor(ccColor3B.ccYELLOW);
					Score[i].setColor(ccColor3B.ccYELLOW);
					Date[i].setColor(ccColor3B.ccYELLOW);
				}else{
					Rank[i].setColor(ccColor3B.ccWHITE);
					Score[i].setColor(ccColor3B.ccWHITE);
					Date[i].setColor(ccColor3B.ccWHITE);
				}
			}
		}
	}
}
