/*
 * Runs one match of a timing game: the player throws rubble at an enemy that sits in a box, and
 * presses hide to get through each round. GameTick adds frame time to a timer that moves through
 * phases 0 to 3. Phase 0 lasts the FreeTime entry for the current round, and phases 1 and 2 last
 * 0.3 seconds each. Pressing hide freezes the timer through myPauseFlag and then restarts the
 * round at phase 0, so a round survives only if hide is pressed before phase 2 runs out. Reaching
 * phase 3 ends the match as a loss, while the tenth hide press ends it with the hit count as the
 * result score.
 */
package com.galridex.naughtylittledevil.scene;

import android.util.Log;

import com.galridex.naughtylittledevil.Global;
import com.galridex.naughtylittledevil.MainData;
import com.galridex.naughtylittledevil.NaughtyLittleDevil;
import com.galridex.naughtylittledevil.Util;

import java.util.Random;

import jp.co.zenledex.ad.sdk.EventSDK;
import jp.co.zenledex.ad.sdk.callback.CallBack;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCJumpTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItemImage;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCLabelAtlas;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class GamePlayScene extends CCLayer{
	
	/**
	 * Points at the most recently constructed scene; getInstance returns it, or null before any
	 * scene has been built.
	 */
	public static GamePlayScene _instance = null;
	
	//** Sprite //
	//** Background
	private CCSprite 				Background, PauseBackground;
	private CCSprite 				Head, PauseWindow, HitsImage;
	private CCMenuItemImage 	PauseButton;
	private CCMenuItemImage 	PauseHomeButton, PauseResumeButton;
	private CCMenuItemImage 	ThrowButton, HiddenButton;
	private CCMenu 				GameMenu, PauseMenu;
	private CCLabel 			EnemyName;
	
	//** Enemy
	private CCLabelAtlas 		TextScore;
	private CCSprite 			Player1, Player2;
	private CCSprite 			Enemy1, Enemy2, Enemy3;
	private CCAnimation 		PlayerThrowAnimation;
	
	private int					RoundCounter;
	/**
	 * Ring buffer of up to 100 thrown rubble sprites; KasuCounter is the next slot to fill and
	 * wraps from 99 back to 0.
	 */
	private CCSprite[]          Kasu = new CCSprite[100];
	private int					KasuCounter;
	
	
	private CGPoint 				PosHead, PosScore;
	private CGPoint				PosThrowButton, PosHiddenButton, PosPauseButton;
	private CGPoint				PosEnemy, PosPlayer, PosHit;
	private CGPoint				PosPauseWindow, PosPauseResumeButton, PosPauseHomeButton;
	private CGPoint                PosEnemyName;
		
	/**
	 * Phase-0 wait in whole seconds for each of the ten rounds, indexed by RoundCounter;
	 * RandomFreeTime fills it with values from 1 to 5 that total 30.
	 */
	private int[]				FreeTime = new int[10];
	/**
	 * Seconds spent in the current phase, summed from frame deltas and reset at each phase change;
	 * it stops growing while myPauseFlag is set.
	 */
	private float				PhaseTimeCounter;
	private int					Phase;
	
	private int					myRandomCharacter;
	private int					myHitCounter;
	/**
	 * Set during pause and during the one-second hide; while it is true GameTick neither refreshes
	 * the score nor advances PhaseTimeCounter, which freezes the phase machine.
	 */
	private boolean				myPauseFlag;
	
	private boolean				nextScene = false;
	
	Random arc4random = new Random();
	
/****************** CTOR ******************/
	public GamePlayScene()
	{
		Util.setScaleNode(this);
		Util.setBottomAlignNode(this);
		
		_instance = this;
		
		// Registers GameTick to run each frame until one of the exits unschedules it before
		// replacing the scene.
		schedule("GameTick");
	}
	
	public static GamePlayScene getInstance()
	{
		return _instance;
	}
	
	public static CCScene scene() 
	{
	    CCScene scene = CCScene.node();
	    CCLayer layer = new GamePlayScene();
	    scene.addChild(layer);
	    return scene;
	}
	
    /**
     * 初期化CGPointタイプ
     */
    private void initCGPoint() {
        // Offsets subtracted from Util.ScreenHeight * Util.scaleY_reverse are measured down from
        // the same top edge the background hangs from, so the header, pause button and pause
        // window follow the screen height; the other points are fixed from the bottom.
        PosHead = Util.pos(280, Util.ScreenHeight * Util.scaleY_reverse - 70);
        PosScore = Util.pos(226, Util.ScreenHeight * Util.scaleY_reverse - 54);
        PosThrowButton = Util.pos(160, 160);
        PosHiddenButton = Util.pos(480, 160);
        PosPauseButton = Util.pos(590, Util.ScreenHeight * Util.scaleY_reverse - 70);
        PosEnemy = Util.pos(380, 548);
        PosPlayer = Util.pos(158, 400);
        PosHit = Util.pos(270, Util.ScreenHeight * Util.scaleY_reverse - 80);
        PosEnemyName = Util.pos(340, Util.ScreenHeight * Util.scaleY_reverse - 70);
        PosPauseWindow = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 450);
        PosPauseResumeButton = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 450);
        PosPauseHomeButton = Util.pos(320, Util.ScreenHeight * Util.scaleY_reverse - 750);
    }
    
/****************** onEnter ******************/
	public void onEnter()
	{
		// Order matters: setupMenus reads the positions built by initCGPoint, and createGame must
		// follow setupMenus because StartGame writes into EnemyName.
		super.onEnter();
        // 初期化Pointタイプ
        initCGPoint();
        // セットアップMenu
	    setupMenus();
        // ゲーム設定を作成
	    createGame();
	    
	    NaughtyLittleDevil.getInstance().hideAdfurikun(1);
	    NaughtyLittleDevil.getInstance().hideAdfurikun(2);
	}

/****************** setupMenus ******************/
	private void setupMenus()
	{	    
		Global.PlayGameBGM();
		
		Background = CCSprite.sprite("bg_game-iphone5.png");
		// Anchored at its top center and placed on the top edge, so the image lines up with the
		// header whatever the screen height.
		Background.setAnchorPoint(0.5f, 1.0f);
		Background.setPosition(Util.pos(Util.g_fBaseImageWidth / 2.0f, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(Background, 0);
		
		Head = CCSprite.sprite("bg_head-hd.png");
		Head.setPosition(PosHead);
		addChild(Head, 110);
		
		PauseButton = CCMenuItemImage.item("btn_pause_off-hd.png", "btn_pause_on-hd.png", this, "onPauseButton");
		PauseButton.setPosition(PosPauseButton);
		
		// Picks the English button art unless MainData.UseJapan is set.
		if (!MainData.UseJapan) 
		{
		    ThrowButton = CCMenuItemImage.item("btn_throw_off_en-hd.png", "btn_throw_on_en-hd.png", this, "onThrowButton");
            HiddenButton = CCMenuItemImage.item("btn_hidden_off_en-hd.png", "btn_hidden_on_en-hd.png", this, "onHiddenButton");
        }
        else
        {
            ThrowButton = CCMenuItemImage.item("btn_throw_off-hd.png", "btn_throw_on-hd.png", this, "onThrowButton");
            HiddenButton = CCMenuItemImage.item("btn_hidden_off-hd.png", "btn_hidden_on-hd.png", this, "onHiddenButton");
        }
		ThrowButton.setPosition(PosThrowButton);
		HiddenButton.setPosition(PosHiddenButton);
		GameMenu = CCMenu.menu(PauseButton, ThrowButton, HiddenButton);
		addChild(GameMenu, 200);
		GameMenu.setPosition(0, 0);
		
		// Digit atlas with 66 by 86 glyphs starting at '0'; the initial text is replaced on the
		// first unpaused GameTick.
		TextScore = CCLabelAtlas.label("0123", "obj_number_head-hd.png", 66, 86, '0');
		TextScore.setAnchorPoint(1.0f, 0.5f);
		TextScore.setPosition(PosScore);
		addChild(TextScore, 110);
		
		HitsImage = CCSprite.sprite("obj_hits_head-hd.png");
		HitsImage.setPosition(PosHit);
		addChild(HitsImage, 110);
		
		// Placeholder text; StartGame overwrites it with the chosen enemy's name.
		EnemyName = CCLabel.makeLabel("VS Miyuki", "DroidSans", 40);
		EnemyName.setAnchorPoint(0.0f, 0.5f);
		EnemyName.setPosition(PosEnemyName);
		addChild(EnemyName, 110);
		
		// The pause overlay at z 300 sits above the game menu at z 200 and starts hidden;
		// onPauseButton shows it and onPauseResumeButton hides it again.
		PauseBackground = CCSprite.sprite("bg_home-iphone5.png");
		PauseBackground.setAnchorPoint(0.5f, 1.0f);
		PauseBackground.setPosition(Util.pos(Util.g_fBaseImageWidth / 2.0f, Util.ScreenHeight * Util.scaleY_reverse));
		addChild(PauseBackground, 300);
		PauseBackground.setVisible(false);
		
		PauseWindow = CCSprite.sprite("bg_pause-hd.png");
		PauseWindow.setPosition(PosPauseWindow);
		addChild(PauseWindow, 300);
		PauseWindow.setVisible(false);
		
		PauseHomeButton = CCMenuItemImage.item("btn_home_off-hd.png", "btn_home_on-hd.png", this, "onPauseHomeButton");
		PauseHomeButton.setPosition(PosPauseHomeButton);
		PauseResumeButton = CCMenuItemImage.item("btn_resume_off-hd.png", "btn_resume_on-hd.png", this, "onPauseResumeButton");
		PauseResumeButton.setPosition(PosPauseResumeButton);
		PauseMenu = CCMenu.menu(PauseHomeButton, PauseResumeButton);
		addChild(PauseMenu, 300);
		PauseMenu.setPosition(0, 0);
		PauseMenu.setVisible(false);
		
		// Both player poses share one position, so hiding only swaps which one is visible.
		Player1 = CCSprite.sprite("obj_payer01-hd.png");
		Player1.setPosition(PosPlayer);
		addChild(Player1, 101);
		Player2 = CCSprite.sprite("obj_payer_hidden-hd.png");
		Player2.setPosition(PosPlayer);
		addChild(Player2, 101);
		Player2.setVisible(false);
	}
	
	/**
	 * Builds the three enemy poses for the character picked in createGame: Enemy1 for the box,
	 * Enemy2 for phase 1 and Enemy3 for the losing reveal. Only the values 0 and 1 are handled,
	 * which matches nextInt(2) in createGame.
	 */
	private void StartGame()
	{
		switch(myRandomCharacter)
		{
		case 0:
			Enemy1 = CCSprite.sprite("obj_boy01-hd.png");
			Enemy2 = CCSprite.sprite("obj_boy02-hd.png");
			Enemy3 = CCSprite.sprite("obj_boy03-hd.png");
	        EnemyName.setString("vs KENJI");
	        // ケンジ
	        Enemy1.setPosition(PosEnemy.x, PosEnemy.y - 10);
	        Enemy2.setPosition(PosEnemy.x, PosEnemy.y - 10);
            Enemy3.setPosition(PosEnemy);
		break;
		case 1:
            Enemy1 = CCSprite.sprite("obj_girl01-hd.png");
            Enemy2 = CCSprite.sprite("obj_girl02-hd.png");
            Enemy3 = CCSprite.sprite("obj_girl03-hd.png");
            EnemyName.setString("vs MIYUKI");
            Enemy1.setPosition(PosEnemy);
            Enemy2.setPosition(PosEnemy);
            Enemy3.setPosition(PosEnemy);
		break;
		}	

		addChild(Enemy1, 100);
		addChild(Enemy2, 100);
		addChild(Enemy3, 100);
		Enemy2.setVisible(false);
		Enemy3.setVisible(false);	
	} 
	
	/**
	 * Removes every slot's sprite from the layer, including sprites left over from earlier wraps,
	 * and restarts filling at slot 0.
	 */
	private void ResetRubble()
	{
	    for (int j=0; j<100; j++)
	    {
	        removeChild(Kasu[j], true);
	    }
		KasuCounter = 0;
	}
	
	/**
	 * Lifts the rubble in slots 0 through KasuCounter by 40 units as part of the losing reveal;
	 * empty slots are skipped.
	 */
	private void MoveRubbleUp()
	{
	    for (int j=0; j<=KasuCounter; j++)
        {
	        if (Kasu[j] != null)
	            Kasu[j].setPosition(Kasu[j].getPosition().x, Kasu[j].getPosition().y + 40);
       }
	}
	
    /**
     * Applies the visual side of a phase change. Phase 0 also clears all rubble for the new round,
     * and phase 3 starts the losing sequence.
     */
    private void ChangeEnemyToPhase(int number)
	{
	    switch(number)
		{
		case 0: // Capper in Box
		    Enemy1.setVisible(true);
		    Enemy2.setVisible(false);
	        ResetRubble();
		break;
		case 1: // Capper in Evil
            Enemy1.setVisible(false);
            Enemy2.setVisible(true);
		break;
		case 2: // Capper in Box
            Enemy1.setVisible(true);
            Enemy2.setVisible(false);
		break;
        case 3: // Devil in Box
            // GameTick sets Phase to 3 before calling here, so this test holds on that path.
            if (Phase != 0)
            {
                // Touch is disabled so neither hide nor throw can be pressed during the one-second
                // reveal before the result scene.
                GameMenu.setIsTouchEnabled(false);
                
            	MoveRubbleUp();
                runAction(CCSequence.actions(
                                CCCallFunc.action(this, "ActionShowPhase2Enemy"),
                                CCDelayTime.action(1f),
                                CCCallFunc.action(this, "ActionGotoResultScene")
                  ));
            }
        break;
		}
	}
	
	public void ActionShowPhase2Enemy()
	{   
        Global.PlayEffectTable();
        Enemy1.setVisible(false);
        Enemy2.setVisible(false);
        Enemy3.setVisible(true);
	}
	
	/**
	 * Loss exit: sets the game-over flag, stops the tick so no further phase logic runs, and shows
	 * the result scene.
	 */
	public void ActionGotoResultScene()
	{   
	    MainData.GameOverFlag = true;
	    unschedule("GameTick");
        CCDirector.sharedDirector().replaceScene(ResultScene.scene());
	}
   	
	/**
	 * Shows the current hit count read from myHitCounter.
	 */
	private void SetTextScore(int number)
	{
	    TextScore.setString(String.format("%d", myHitCounter));
	}

	/**
	 * Each press counts a round. The tenth press ends the match as a win, and earlier presses run
	 * the one-second hide that restarts the phase cycle.
	 */
	public void onHiddenButton(Object sender)
	{
	    Global.PlayEffectHide();
	    RoundCounter++;
	    // Stopping at 10 also keeps RoundCounter within the ten entries of FreeTime for the next
	    // phase-0 check.
	    if (RoundCounter == 10)
	    {
            MainData.myResultScore = myHitCounter; 
            MainData.GameOverFlag = false;
            unschedule("GameTick");
            CCDirector.sharedDirector().replaceScene(ResultScene.scene());
            
            // The score report is posted to the Android UI thread. It runs only when EventSDK is
            // initialized, and any exception it throws is caught and dropped.
            NaughtyLittleDevil.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(EventSDK.getInstance().isInitialize())
                        {
                            EventSDK.getInstance().sendGameScores(Integer.toString(myHitCounter), 11L,
                            new CallBack() {						
                                @Override
                                public void onReturn(final int reason) { Log.d("sdk_test", "score sent"); }
                            });
                        }
                    }
                    catch(Exception e)
                    {
                        
                    }
                }
            });
	    }
	    else
	    {
	        // HiddenStep1 runs at once and HiddenStep2 one second later.
	        runAction(CCSequence.actions(
            CCCallFunc.action(this, "HiddenStep1"),
            CCDelayTime.action(1f),
            CCCallFunc.action(this, "HiddenStep2")
	        ));
	    }
	}
	
	/**
	 * Freezes the phase timer and locks the menu, then shows the hiding pose.
	 */
	public void HiddenStep1()
	{
        myPauseFlag = true;
        GameMenu.setIsTouchEnabled(false);
        Player1.setVisible(false);
        Player2.setVisible(true);
	}
	
	/**
	 * Restores the normal pose and restarts the round at phase 0 with a zero timer, which also
	 * clears the rubble, before unlocking input.
	 */
	public void HiddenStep2()
	{
	    Player1.setVisible(true);
	    Player2.setVisible(false);
	    ChangeEnemyToPhase(0);
	    PhaseTimeCounter = 0;
	    Phase = 0;
	    GameMenu.setIsTouchEnabled(true);
	    myPauseFlag = false;
	}
	
	/**
	 * Plays a three-frame throw at 0.1 seconds a frame, adds one rubble sprite to the ring buffer
	 * and counts a hit in any phase.
	 */
	public void onThrowButton(Object sender)
	{
	    Global.PlayEffectThrow();
	    PlayerThrowAnimation = CCAnimation.animation(null, 0.1f);
	    PlayerThrowAnimation.addFrame("obj_payer01-hd.png");
	    PlayerThrowAnimation.addFrame("obj_payer02-hd.png");
	    PlayerThrowAnimation.addFrame("obj_payer01-hd.png");
	    Player1.runAction(CCAnimate.action(PlayerThrowAnimation, false));
        // Picks obj_kasu01..03. nextInt(3) gives 0..2. A wrapped slot's old rubble leaves first.
        removeChild(Kasu[KasuCounter], true);
        Kasu[KasuCounter] = CCSprite.sprite(String.format("obj_kasu0%d-hd.png", (arc4random.nextInt(3) + 1)));
        Kasu[KasuCounter].setPosition(Util.pos(220, 300));
        addChild(Kasu[KasuCounter], 101);
        // Jumps once, 30 units high, over 0.1 seconds to a random target with x from 320 to 459
        // and y from 580 to 779.
        Kasu[KasuCounter].runAction(CCJumpTo.action(0.1f, Util.pos(arc4random.nextInt(140) + 320, arc4random.nextInt(200) + 580), 30, 1));
        myHitCounter++;
        // Advances to the next slot; after slot 99 the next throw reuses slot 0.
        if (KasuCounter < 99)
            KasuCounter++;
        else
            KasuCounter = 0;
	}

	/**
	 * Blocks the game menu and freezes the timer until resume, while the tick stays scheduled.
	 */
	public void onPauseButton(Object sender)
	{
	    Global.PlayEffButton();
	    myPauseFlag = true;
	    GameMenu.setIsTouchEnabled(false);
	    PauseBackground.setVisible(true);
	    PauseWindow.setVisible(true);
	    PauseMenu.setVisible(true);
	}
	
	/**
	 * Stops the tick before leaving for the title screen and allows house ads there.
	 */
	public void onPauseHomeButton(Object sender)
	{
	    Global.PlayEffButton();
        NaughtyLittleDevil.getInstance().adsManager.setCanShowHouseAds(true);
        unschedule("GameTick");
        CCDirector.sharedDirector().replaceScene(TitleScene.scene());
	}
	
	public void onPauseResumeButton(Object sender)
	{
	    Global.PlayEffButton();
        myPauseFlag = false;
        GameMenu.setIsTouchEnabled(true);
        PauseBackground.setVisible(false);
        PauseWindow.setVisible(false);
        PauseMenu.setVisible(false);
	}
	
	private void createGame()
	{
		// nextInt(2) gives 0 or 1, which selects the enemy StartGame builds; the choice is also
		// stored in MainData.
		myRandomCharacter = arc4random.nextInt(2);
		MainData.myRandomCharacter = myRandomCharacter;
		myHitCounter = 0;
		Phase = 0;
		PhaseTimeCounter = 0;
		RoundCounter = 0;
		RandomFreeTime();  
		StartGame();
	}
	
	/**
	 * Redraws all ten values, each from 1 to 5, until they sum to 30. Ten draws of 3 are accepted,
	 * while a draw totalling 29 is discarded in full.
	 */
	private void RandomFreeTime()
	{
	    int SumTime;
	    // Make Randam to Fit if 30 Sec
	    do
	    {
	        SumTime = 0;
	        for (int j=0; j<10; j++)
	        {
	            FreeTime[j] = arc4random.nextInt(5) + 1;
	            SumTime = SumTime + FreeTime[j];
	        }
	    }
	    while (SumTime != 30);
	}
	
	/**
	 * The phase checks run even while paused, but with the timer frozen none of them can newly
	 * fire. Once Phase is 3 no branch matches, and the reveal sequence takes over.
	 */
	public void GameTick(float delta)
	{   // this method is called every frame //
        
        if (myPauseFlag == false)
        {  
            // Score //
            SetTextScore(myHitCounter);
            // TimeCounter //
            PhaseTimeCounter = PhaseTimeCounter + delta;
        }
        
        // ~Phase SetUp //
        // Phase 0  Box(Freetime)
        // Phase 1  Box Evil（0.3sec)
        // Phase 2  Evil Box (0.3sec)
        // Phase 3  Wait for 1sec -> link Result Scene
        
        if (Phase == 0)
        {
            // With FreeTime[0] = 2, the enemy stays boxed until 2 seconds of unpaused frames have
            // added up.
            if (PhaseTimeCounter >= FreeTime[RoundCounter])
            {
                PhaseTimeCounter = 0;
                Phase = 1;
                ChangeEnemyToPhase(1);
            }
        }
        else if (Phase == 1)
        {
            if (PhaseTimeCounter >= 0.3f)
            {
                PhaseTimeCounter = 0;
                Phase = 2;
                 ChangeEnemyToPhase(2);
            }
        }
        else if (Phase == 2)
        {
            // The counter is not reset here because phase 3 has no timed branch.
            if (PhaseTimeCounter >= 0.3)
            {
                Phase = 3;
                ChangeEnemyToPhase(3);
            }
        }
	}
}
