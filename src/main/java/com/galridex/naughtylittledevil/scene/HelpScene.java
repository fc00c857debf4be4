/*
 * Shows a static help screen with a single button back to the title. Positions are computed once
 * per instance from Util, and the help image is chosen from MainData.UseJapan when the layer
 * enters. The home button re-enables house ads before replacing the scene with TitleScene.
 */
package com.galridex.naughtylittledevil.scene;

import com.galridex.naughtylittledevil.Global;
import com.galridex.naughtylittledevil.MainData;
import com.galridex.naughtylittledevil.NaughtyLittleDevil;
import com.galridex.naughtylittledevil.Util;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class HelpScene extends CCLayer 
{
	public static HelpScene 		_instance = null;
    /**
     * Placed a fixed offset below the top value from Util.ScreenHeight * Util.scaleY_reverse,
     * while the home button sits at a fixed height from the bottom.
     */
    private final CGPoint 		    PosText =  Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 346);
    private final CGPoint 		    PosHomeButton = Util.pos(320, 200);
	
	public HelpScene()
	{		
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
		_instance = this;
	}
	
	public static HelpScene getInstance()
	{		
		return _instance;
	}
	
	public static CCScene scene()
	{
		CCScene scene = CCScene.node();
		CCLayer layer = new HelpScene();
		scene.addChild(layer);	    
		return scene;
	}

/****************** onEnter ******************/
	public void onEnter()
	{
		// Nodes are built on each entry rather than in the constructor, and none are kept in
		// fields because nothing changes them afterwards.
		super.onEnter();
		CCSprite 		Background, HelpSprite;
		CCMenuItemImage HomeButton;
		CCMenu 			HelpMenu;
		
		Background = CCSprite.sprite("bg_home-iphone5.png");
        Background.setAnchorPoint(0.5f, 1.0f);
        Background.setPosition(Util.pos(Util.g_fBaseImageWidth / 2.0f, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Background, 0);
		
        if (!MainData.UseJapan) {
            HelpSprite = CCSprite.sprite("text_help_en-hd.png");
        } else {
            HelpSprite = CCSprite.sprite("text_help-hd.png");
        }
		HelpSprite.setPosition(PosText);		
		addChild(HelpSprite, 0);
		
		HomeButton = CCMenuItemImage.item("btn_home_off-hd.png",
							"btn_home_on-hd.png",
							this,
							"onHomeButton");
		HomeButton.setPosition(PosHomeButton);
		HelpMenu = CCMenu.menu(HomeButton);
		// The menu at z 200 stays above the background and text at z 0, and its position is zeroed
		// so item positions act as layer coordinates.
		addChild(HelpMenu, 200);
		HelpMenu.setPosition(0, 0);
	}
	
	public void onHomeButton(Object sender)
	{
		Global.PlayEffButton();
		NaughtyLittleDevil.getInstance().adsManager.setCanShowHouseAds(true);
		CCDirector.sharedDirector().replaceScene(TitleScene.scene());
	}
}
