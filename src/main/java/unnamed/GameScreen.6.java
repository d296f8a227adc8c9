package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas. Nearly all state is static and shared across screens. gameState selects the
 * screen and gameMode the sub-phase of play state 8.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /** 状态栏第一条数值条的当前值。 */
    static int curX;
    /** 状态栏第一条数值条的最大值。 */
    static int mapCols;
    /** 状态栏第二条数值条的当前值。 */
    static int counter;
    /** 状态栏第二条数值条的最大值。 */
    static int maxCounter;
    /** 当前拥有的金币总数。 */
    static int coinCount;
    static boolean paused;
    private static Player[] sounds;
    /** 调试模式开关,开启后在屏幕上显示调试文本。 */
    static boolean debugMode;
    private static int[] barColors;
    private static int[][] barPalettes;
    private static int[][] gaugeColors;
    static TileData[] animations;
    private static AnimState arrowSprite;
    private static AnimState dialogPanel;
    private static AnimState helpSprite;
    private static AnimState shopSprite;
    private static AnimState titleSprite;
    private static AnimState bottomBar;
    private static AnimState backButton;
    private static AnimState exitSprite;
    private static AnimState bgSprite;
    private static AnimState[] fontArray;
    private static AnimState fontD;
    private static AnimState cannonSprite;
    private static AnimState backSprite;
    private static AnimState statusLabel;
    private static AnimState fontE;
    private static AnimState volumeHighSprite;
    static AnimState cursorSprite;
    private static AnimState footerLabel;
    private static AnimState hintPanel;
    private static AnimState iconItem;
    private static AnimState weaponSprite;
    private static AnimState upgradeIcon;
    private static AnimState upgradeCost;
    private static AnimState confirmSprite;
    private static AnimState levelUpSprite;
    private static AnimState coinSprite;
    static AnimState enemySprite;
    private static AnimState levelUpBadge;
    private static AnimState idleSprite;
    private static String debugText;
    private static Image backgroundTile;
    private static Image bgImage;
    private static Image logo6Image;
    private static Image fxImage;
    private static Image bgImage2;
    private static Image hudImage;
    private static Image bigDigits;
    private static Image coinBarImage;
    /** 显示血条的目标对象,为 null 时不显示。 */
    static GameState activeScene;
    static GameState[] actors;
    static GameState cursorSprite2;
    static GameState focusSprite;
    private static GameState[] allActors;
    static int currentIndex2;
    private static int helpPage;
    private static int gameState;
    /** 当前关卡索引。 */
    static int levelIndex;
    /** 当前所在的主关卡。 */
    static int currentLevel;
    static int animIndex;
    private static Image[] tileImages;
    private static int flagsA;
    private static int pendingAction;
    private static int loadProgress;
    private static Image logoImage;
    static TileMap tileMap;
    private static int returnState;
    /** 音效是否开启的全局标志。 */
    static boolean soundEnabled;
    private static int[] loadOrder;
    /** 当前游戏阶段模式,决定屏幕渲染的侧重点。 */
    static byte gameMode;
    private static Image navBgImage;
    static int animTick;
    private static int currentIndex;
    static boolean inMap;
    static boolean pendingPopup;
    /** 转场动画的计数。 */
    static int tickPhase;
    static boolean pendingMenu;
    static GameState dragUnit;
    static boolean showDragUnit;
    private static int clearCounter;
    static int drawCountB;
    private static long freeMemory;
    private static long renderTimeMs;
    private static long drawTimeMs;
    private static int currentDigit;
    static boolean allCleared;
    private static int logoPhase;
    private static int currentMusic;
    private static byte[][] levelBytes;
    private static int rewardTimer;
    private IntroScreen subScreen;
    private static Image bgImage22;
    /**
     * Set per main level just before the exit animation in state 21.
     */
    private static int phase;
    static int nextWave;
    private static int[] weaponTypes;
    private static int[] weaponLevels;
    private static String[] weaponNames;
    private static int saveVersion;
    /** 各武器的当前等级。 */
    public static int[] scores;
    private static int[] maxLevels;
    /** 各武器当前等级的升级进度。 */
    public static int[] bestScores;
    /** 武器升级界面的帧计数。 */
    private static int holdTicks;
    /** 为 true 时一次性投入剩余的升级费用。 */
    private static boolean chargeRequested;
    private static String[] weaponDesc;
    private static String[] encStrings;
    private int decodeIndex = 0;
    private Image image;
    private long decodeKey;
    private static int initState;

    /**
     * Draws one frame and advances the state machine. Input handling, loading and transitions all
     * happen here, so each state's logic runs once per repaint. Before initialization it only
     * converts strings and shows a centered image.
     */
    protected final void paint(Graphics graphics)
    {
        Graphics g;
        Graphics _g;
        Graphics _g1;
        if (initState < 1)
        {
            // 每帧解码一条字符串,共前 20 条
            if (decodeIndex < 20)
            {
                encStrings[decodeIndex] = decodeText(encStrings[decodeIndex]);
                decodeIndex++;
            }

            Graphics g4 = graphics;

            g4.setColor(0);
            g4.fillRect(0, 0, getWidth(), getHeight());
            g4.setColor(0xffffff);
            if (image != null)
                g4.drawImage( image,  getWidth()/ 2, getHeight()/ 2 , 3);
        }
        else
        {
            // Per-frame counters are reset before any drawing.
            clearCounter = 0;
            drawCountB = 0;
            g = graphics;
            clearScreen(graphics, 0x000000);

            switch (gameState)
            {
            case 0:
                _g = g;
                if (logoImage == null)
                {
                    logoImage = loadImage("/jme/logo_0.png");
                    logoPhase = 0;
                }
                
                if (logoImage != null)
                {
                    clearScreen(_g, 0xffffff);
                    _g.drawImage(logoImage, 120, 160, 3);
                    switch (logoPhase)
                    {
                    case 0:
                        // Each logo stays for 1800 ms before the next step.
                        if (timerElapsed(1800L))
                        {
                        	logoImage = loadImage("/jme/logo_1.png");
                            logoPhase = 1;
                        }
                        break;

                    case 1:
                        if (timerElapsed(1800L))
                        {
                        	//初始化加载
                            try
                            {
                                bgImage = loadImage("/jme/8.ani");
                                logo6Image = loadImage("/jme/6.ani");
                                hudImage = loadImage("/jme/24.ani");
                                bigDigits = loadImage("/jme/25.ani");
                                coinBarImage = loadImage("/jme/28.ani");
                                FontData.load("/jme/Font12.dat");
                                loadMusic();
                                initData();
                            }
                            catch (IOException ioexception)
                            {
                                ioexception.printStackTrace();
                            }
                            setState(19);
                            logoImage = null;
                        }
                        break;
                    }
                }
                break;

            case 1:
                _g1 = g;
                clearScreen(graphics, 0);
                if (loadProgress > 100)
                {
                    loadProgress = 100;
                }
                // Each loadOrder entry gets an equal share of the 0..100 progress range, and one
                // animation loads when progress lands on a share boundary. For example, 3 entries
                // give a share of 33, with loads at 0, 33 and 66. At 99 the index would be 3,
                // which the length check skips.
                int progress = 100 / loadOrder.length;
                // Loading one animation per painted frame spreads the work over many frames, so
                // the progress text keeps updating. The null test keeps an entry from being loaded
                // twice.
                if (loadProgress % progress == 0 && loadProgress / progress < loadOrder.length && animations[loadOrder[loadProgress / progress]] == null)
                {
                	//进度每前进一段加载一个尚未加载的动画
                    loadAnimation(loadOrder[loadProgress / progress]);
                }
                setSpriteVisible(bottomBar, true);
                drawWidget(_g1, bottomBar, 64, 296);
                
                // At 100 the sprites are initialized and the title screen is entered. Progress is
                // clamped so it never passes 100 before this check.
                if (loadProgress == 100)
                {
                    initSprites();
                    setState(20);
                }
                else
                {
                    AnimState.drawText(_g1, (new StringBuffer("加载中 ")).append(loadProgress).append("%").toString(), 120, 265, 17);
                }
                if (loadProgress == 0)
                {
                    drawWidget(_g1, backButton, 68, 292);
                }
                else if (loadProgress == 100)
                {
                    drawWidget(_g1, backButton, 68, 292);
                    drawWidget(_g1, exitSprite, 176, 292);
                    // The bar width equals progress minus one, so the bar grows one pixel per
                    // frame.
                    drawGradientLines(_g1, 72, 284, loadProgress - 1, barColors);
                }
                else
                {
                    drawWidget(_g1, backButton, 68, 292);
                    drawGradientLines(_g1, 72, 284, loadProgress - 1, barColors);
                }
               
                loadProgress++;
                break;

            case 2:
                drawMainMenu(g);
                break;

            case 3:
                Graphics _g4 = g;
                drawTopBar(graphics, 20);
                TextRenderer.setColors(0xffffff, 0xffffff);
                AnimState.drawText(_g4, "\u6E38\u620F\u8BBE\u7F6E", 12, 4, 20);
                TextRenderer.resetColors();
                AnimState.drawText(_g4, "\u58F0\u97F3\u8BBE\u7F6E", 120, 80, 17);
                if (soundEnabled)
                {
                    statusLabel.setAction(0);
                    statusLabel.frameIndex = 5;
                    setSpriteVisible(statusLabel, true);
                    drawWidget(_g4, statusLabel, 120, 140);
                    AnimState.drawText(_g4, "\u5F00\u542F", 120, 200, 17);
                    // Music 0 is started only when the settings were opened from state 2. Turning
                    // sound off passes -1 every frame.
                    if (returnState == 2)
                    {
                        playMusic(0);
                    }
                }
                else
                {
                    statusLabel.setAction(1);
                    drawWidget(_g4, statusLabel, 120, 140);
                    AnimState.drawText(_g4, "\u5173\u95ED", 120, 200, 17);
                    playMusic(-1);
                }
                AnimState.drawText(_g4, "\u5173\u95ED\u58F0\u97F3\u4F1A\u8FD0\u884C\u66F4\u6D41\u7545", 122, 230, 17);
                setSpriteVisible(arrowSprite, true);
                arrowSprite.extra = 0;
                drawWidget(_g4, arrowSprite, 160, 208);
                arrowSprite.extra = 2;
                drawWidget(_g4, arrowSprite, 80, 208);
                AnimState.drawText(_g4, "\u786E\u5B9A", 19, 301, 17);
                AnimState.drawText(_g4, "\u8FD4\u56DE", 222, 301, 17);
                // Confirm toggles sound on this screen. Either of the other two inputs returns to
                // the state that opened the settings.
                if (testFlag(0x3050))
                {
                    soundEnabled = !soundEnabled;
                }
                else if (testFlag(0x30020))
                {
                    setState(returnState);
                }
                else if (testFlag(0x40000))
                {
                    setState(returnState);
                }
                break;

            case 5:
            case 12:
                drawHelpMenu(g);
                break;

            case 6:
                drawPage(graphics, "\u5173    \u4E8E");
                break;

            case 7:
                drawInfoScreen(g);
                break;

            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                drawStateDialog(g, gameState);
                break;

            case 9:
                drawPage(graphics, "\u6E38\u620F\u7B80\u4ECB");
                break;

            case 10:
                drawPage(graphics, "\u6E38\u620F\u89C4\u5219");
                break;

            case 11:
                drawPage(graphics, "\u64CD\u4F5C\u8BF4\u660E");
                break;

            case 28:
                drawHelpScreen(g);
                break;

            case 8:
                switch (gameMode)
                {
                case -1: 
                	//显示地图
                    drawScene(g);
                    break;

                case 0: 
                    drawScene(g);
                    if (GameState.index < GameState.entries.length)
                    {
                        drawGameHud(g);
                    }
                    break;

                case 5: 
                    drawScene(g);
                    // The enemy sprite is forced visible only until frame 14. After that it is
                    // drawn without being re-shown.
                    if (enemySprite.frameIndex < 14)
                    {
                        setSpriteVisible(enemySprite, true);
                    }
                    drawWidget(g, enemySprite, 134, 160);
                    break;

                case 19: 
                	//执行出场动画
                    resetSpriteFlags();
                    // tickPhase must start negative (case 21 sets -5). While it is negative, each
                    // bar is -tickPhase * 32 px tall. The first frame, at -4, gives 128 px at the
                    // top and 128 px ending at y = 320. The bars shrink each frame until the scene
                    // is fully shown.
                    tickPhase++;
                    Graphics _g5 = g;
                    if (bgImage22 == null)
                    {
                        bgImage22 = loadImage("/jme/22.ani");
                    }
                    _g5.drawImage(bgImage22, 120, 0, 20);
                    _g5.drawRegion(bgImage22, 0, 0, bgImage22.getWidth(), bgImage22.getHeight(), 2, 0, 0, 20);
                    _g5.drawRegion(logo6Image, 0, 0, logo6Image.getWidth(), logo6Image.getHeight(), 2, 130, 218, 33);
                    focusSprite.setAction(51);
                    focusSprite.extra = 0;
                    ((AnimState) focusSprite).advanceFlag = true;
                    focusSprite.advance(true);
                    drawWidget(_g5, focusSprite, 66, 218);
                    cursorSprite2.setAction(0);
                    cursorSprite2.extra = 2;
                    ((AnimState) cursorSprite2).advanceFlag = true;
                    cursorSprite2.advance(true);
                    drawWidget(_g5, cursorSprite2, 200, 218);
                    if (gameState == 8)
                    {
                        if (testFlag(0x20000))
                        {
                            inMap = false;
                            pendingAction = 0;
                            setState(14);
                            resetKeys(0);
                        }
                        if (testFlag(0x40000))
                        {
                            // The weapon upgrade screen cannot be opened on main levels 0 and 1.
                            // The key state is still reset either way.
                            if (currentLevel != 0 && currentLevel != 1)
                            {
                                //打开武器升级界面
                                setState(31);
                            }
                            resetKeys(0);
                        }
                    }
                    if (tickPhase > 0)
                    {
                        if (GameState.index < GameState.entries.length)
                        {
                            drawGameHud(g);
                        }
                    }
                    else if (tickPhase == 0)
                    {
                        gameMode = -1;
                        allActors[0].setAction(-1);
                    }
                    else
                    {
                        g.setColor(0);
                        // The top bar starts at y = 0. The bottom bar starts at 320 + tickPhase *
                        // 32, so it always ends at the screen bottom.
                        g.fillRect(0, 0, 240, -tickPhase << 5);
                        g.fillRect(0, 320 + (tickPhase << 5), 240, -tickPhase << 5);
                    }
                    
                    // Only actors that have not finished are updated during the exit animation.
                    for (int index = 0; index < allActors.length; index++)
                    {
                        if (!allActors[index].finished)
                        {
                            allActors[index].update();
                        }
                    }

                    break;

                case 20:
                    drawScene(g);
                    Graphics _g6 = g;
                    fillColorRect(g, 0, 2, 130, 240, 58);
                    setSpriteVisible(helpSprite, true);
                    drawWidget(_g6, helpSprite, 120, 190);
                    setSpriteVisible(shopSprite, true);
                    drawWidget(_g6, shopSprite, 113, 181);
                    setSpriteVisible(titleSprite, true);
                    TextRenderer.drawTextAligned(_g6, 0xc, GameState.label, 120, 144, 17);
                    break;

                default:
                    drawScene(g);
                    break;
                }
                // Popup and menu requests are one-shot. The flag is cleared before the transition
                // state is entered.
                if (pendingPopup)
                {
                    pendingPopup = false;
                    clearScreen(g, 0x000000);
                    setState(81);
                }
                if (pendingMenu)
                {
                    pendingMenu = false;
                    setState(82);
                }

                if (showDragUnit)
                {
                    inMap = false;
                    drawBackground(g);
                    switch (GameState.kind)
                    {
                    // Kind 0 holds the dragged unit 50 px above the hero. Kind 1 holds it 30 px
                    // ahead in the hero's facing (extra 0 means +x) and 35 px up.
                    case 0: 
                        dragUnit.posX = getHero(currentIndex2).posX;
                        dragUnit.posY = getHero(currentIndex2).posY - 50;
                        break;

                    case 1: 
                        dragUnit.posX = getHero(currentIndex2).posX + (getHero(currentIndex2).extra == 0 ? 30 : -30);
                        dragUnit.posY = getHero(currentIndex2).posY - 35;
                        break;
                    }
                    dragUnit.update();
                    GameState.drawActor(g, getHero(currentIndex2));
                    GameState.drawActor(g, dragUnit);
                    GameState.drawActor(g, GameState.stateIndex);
                }

                // drawTimeMs measures only the HUD drawing below and is shown in the debug
                // overlay.
                long l = System.currentTimeMillis();
                Graphics _g7 = g;
                
                drawWidget(g, bgSprite, 0, 320);
                if (currentLevel != 0 && currentLevel != 1)
                {
                    drawWidget(_g7, fontD, 240, 320);
                }
                
                setSpriteVisible(cursorSprite, true);
                drawWidget(_g7, cursorSprite, cursorSprite.posX, cursorSprite.posY);
                
                // Bar width is curX scaled to 90 px, and the palette falls from 0 to 2 as the
                // ratio drops. For example, with mapCols 100: curX 51 gives palette 0 and 45 px,
                // curX 21 gives palette 1, and curX 20 gives palette 2 and 18 px.
                if (curX == mapCols)
                {
                    footerLabel.setAction(11);
                    hintPanel.setAction(11);
                    drawWidget(_g7, footerLabel, cursorSprite.posX + 40, cursorSprite.posY - 23);
                    drawWidget(_g7, hintPanel, cursorSprite.posX + 137, cursorSprite.posY - 23);
                    drawGradientLines(_g7, cursorSprite.posX + 43, cursorSprite.posY - 29, 90, barPalettes[0]);
                }
                else if (curX > mapCols / 2)
                {
                    footerLabel.setAction(11);
                    hintPanel.setAction(11);
                    drawWidget(_g7, footerLabel, cursorSprite.posX + 40, cursorSprite.posY - 23);
                    drawGradientLines(_g7, cursorSprite.posX + 43, cursorSprite.posY - 29, (curX * 90) / mapCols, barPalettes[0]);
                }
                else if (curX > mapCols / 5)
                {
                    footerLabel.setAction(10);
                    hintPanel.setAction(10);
                    drawWidget(_g7, footerLabel, cursorSprite.posX + 40, cursorSprite.posY - 23);
                    drawGradientLines(_g7, cursorSprite.posX + 43, cursorSprite.posY - 29, (curX * 90) / mapCols, barPalettes[1]);
                }
                else
                {
                    footerLabel.setAction(9);
                    hintPanel.setAction(9);
                    drawWidget(_g7, footerLabel, cursorSprite.posX + 40, cursorSprite.posY - 23);
                    drawGradientLines(_g7, cursorSprite.posX + 43, cursorSprite.posY - 29, (curX * 90) / mapCols, barPalettes[2]);
                }
                
                drawSmallNumber(_g7, cursorSprite.posX + 84, cursorSprite.posY - 22, curX, mapCols);
                
                // The coin bar shows counter scaled to 87 px of coinBarImage, cropped from the
                // left. For example, 20 of 40 gives 43 px. At zero nothing is drawn, and at the
                // maximum the whole image is drawn.
                if (counter == maxCounter)
                {
                    // Anchor 36 is BOTTOM|LEFT, so the bar sits with its bottom 8 px above the
                    // cursor sprite.
                    _g7.drawImage(coinBarImage, 33, cursorSprite.posY - 8, 36);
                }
                else if (counter > 0)
                {
                    _g7.drawRegion(coinBarImage, 0, 0, (counter * 87) / maxCounter, coinBarImage.getHeight(), 0, 33, cursorSprite.posY - 8, 36);
                }

                drawSmallNumber(_g7, cursorSprite.posX + 77, cursorSprite.posY - 12, counter, maxCounter);
                
                switch (GameState.kind)
                {
                case 0:
                    iconItem.setAction(98);
                    break;

                case 1:
                    iconItem.setAction(99);
                    break;
                }
                drawWidget(_g7, iconItem, cursorSprite.posX + 3, cursorSprite.posY - 4);
                setSpriteVisible(coinSprite, true);
                drawWidget(_g7, coinSprite, coinSprite.posX, coinSprite.posY);
                AnimState.drawText(_g7, (new StringBuffer()).append(coinCount).append("").toString(), coinSprite.posX + 70, coinSprite.posY - 17, 24);
                Graphics _g8 = g;
                switch (currentLevel)
                {
                case 3:
                    switch (levelIndex)
                    {
                    case 22:
                    case 23:
                        if (gameState == 8)
                        {
                            playMusic(6);
                        }
                        break;
                    }
                    break;

                case 2:
                    switch (levelIndex)
                    {
                    case 21:
                        // The boss health bar appears only once the hero passes x 280. Width is hp
                        // scaled to 176 px. For example, hp 50 of 200 gives 44 px with palette 1,
                        // since 50 is above 40 but not above 100.
                        if (activeScene != null && getHero(currentIndex2).posX > 280)
                        {
                            if (activeScene.hp > 0)
                            {
                                _g8.setColor(0xffffff);
                                _g8.drawRect(30, 288, 180, 9);
                                _g8.setColor(0);
                                _g8.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hp > activeScene.maxHp / 2)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hp > activeScene.maxHp / 5)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hp >= 0)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[2]);
                                // A 1 px line in the low palette keeps the bar visible when the
                                // scaled width rounds down to 0. For example, hp 1 of 200 gives 0
                                // px.
                                drawGradientLines(_g8, 32, 290, 1, barPalettes[2]);
                            }
                            if (gameState == 8)
                            {
                                playMusic(6);
                            }
                        }
                        break;
                    }
                    break;

                case 5:
                    switch (levelIndex)
                    {
                    case 29:
                        // In this level the bar appears only in map mode (-1) with the hero past x
                        // 40. The 1 px low-health line is drawn only while hp is above 0.
                        if (activeScene != null && getHero(currentIndex2).posX > 40 && gameMode == -1)
                        {
                            if (activeScene.hp > 0)
                            {
                                _g8.setColor(0xffffff);
                                _g8.drawRect(30, 288, 180, 9);
                                _g8.setColor(0);
                                _g8.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hp > activeScene.maxHp / 2)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hp > activeScene.maxHp / 5)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hp > 0)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(_g8, 32, 290, 1, barPalettes[2]);
                            }
                            if (gameState == 8)
                            {
                                playMusic(6);
                            }
                        }
                        break;
                    }
                    break;

                case 6:
                    switch (levelIndex)
                    {
                    case 29:
                        if (activeScene != null && getHero(currentIndex2).posX > 40 && gameMode == -1)
                        {
                            if (activeScene.hp > 0)
                            {
                                _g8.setColor(0xffffff);
                                _g8.drawRect(30, 288, 180, 9);
                                _g8.setColor(0);
                                _g8.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hp > activeScene.maxHp / 2)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hp > activeScene.maxHp / 5)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hp >= 0)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(_g8, 32, 290, 1, barPalettes[2]);
                            }
                            if (gameState == 8)
                            {
                                playMusic(6);
                            }
                        }
                        break;
                    }
                    break;

                case 7:
                    switch (levelIndex)
                    {
                    case 1:
                        if (activeScene != null && getHero(currentIndex2).posX > 40 && gameMode == -1)
                        {
                            if (activeScene.hp > 0)
                            {
                                _g8.setColor(0xffffff);
                                _g8.drawRect(30, 288, 180, 9);
                                _g8.setColor(0);
                                _g8.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hp > activeScene.maxHp / 2)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hp > activeScene.maxHp / 5)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hp >= 0)
                            {
                                drawGradientLines(_g8, 32, 290, (activeScene.hp * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(_g8, 32, 290, 1, barPalettes[2]);
                            }
                            if (gameState == 8)
                            {
                                playMusic(6);
                            }
                        }
                        break;
                    }
                    break;
                }
                drawTimeMs = System.currentTimeMillis() - l;
                break;

            case 14:
                drawOptionsMenu(g);
                break;

            case 16:
                drawHelpPage(g);
                break;

            case 17:
                paintLevelSelect(g);
                break;

            // State 18 restarts the logo sequence.
            case 18:
                setState(0);
                break;

            case 19:
                Graphics _g10 = g;
                setSpriteVisible(statusLabel, true);
                drawWidget(_g10, statusLabel, 120, 160);
                _g10.setColor(0xffffff);
                AnimState.drawText(_g10, "\u5F00\u542F\u58F0\u97F3\uFF1F", 122, 200, 17);
                AnimState.drawText(_g10, "\u5173\u95ED\u58F0\u97F3\u4F1A\u8FD0\u884C\u66F4\u6D41\u7545", 122, 220, 17);
                _g10.setColor(0x9feee8);
                drawWidget(_g10, fontE, 5, 316);
                drawWidget(_g10, volumeHighSprite, 225, 316);
                // Both answers to the sound prompt go on to loading (state 1). Only soundEnabled
                // differs.
                if (testFlag(0x30020))
                {
                    setState(1);
                    soundEnabled = true;
                    dialogPanel.resetFrame();
                }
                else if (testFlag(0x40000))
                {
                    setState(1);
                    dialogPanel.resetFrame();
                    soundEnabled = false;
                }
                break;

            case 20:
                Graphics _g11 = g;
                if (navBgImage == null)
                {
                    navBgImage = loadImage("/jme/17.ani");
                }
                _g11.drawImage(navBgImage, 0, 0, 20);
                setSpriteVisible(idleSprite, true);
                drawWidget(_g11, idleSprite, 120, 160);
                TextRenderer.setOutline(true);
                // The prompt is drawn on 17 of every 20 ticks, giving a short blink.
                if (animTick % 20 <= 16)
                {
                    AnimState.drawText(_g11, "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 250, 17);
                }
                if (anyFlagSet())
                {
                    setState(2);
                }
                TextRenderer.setOutline(false);
                if (bgImage2 == null)
                {
                    bgImage2 = loadImage("/jme/9.ani");
                }
                _g11.drawImage(bgImage2, 120, 320, 33);
                break;

            case 50:
                subScreen.drawSplash(g);
                break;

            case 51:
                subScreen.drawLogo(g);
                break;

            case 52:
                subScreen.drawExitMenu(g);
                break;

            case 53:
                subScreen.drawExitMenuAlt(g);
                break;

            case 21:
                // Closing transition. tickPhase counts up to 0 while the black bars grow to
                // (tickPhase + 5) * 32 px each. At 0 both are 160 px and cover the 320 px screen.
                // Only after that does the level switch run.
                if (++tickPhase > 0)
                {
                    if (!allCleared)
                    {
                        switch (currentLevel)
                        {
                        case 0:
                            currentLevel = 1;
                            drawLevelIntro(g);
                            loadLevel(currentLevel, false);
                            break;
                        case 1:
                            gameMode = 19;
                            setState(8);
                            phase = 0;
                            // tickPhase = -5 starts the opening animation in mode 19, which
                            // shrinks the bars back open.
                            tickPhase = -5;
                            createBlankImage();
                            break;
                        case 2:
                            gameMode = 19;
                            setState(8);
                            phase = 1;
                            tickPhase = -5;
                            createBlankImage();
                            nextWave = 2;
                            break;
                        case 3:
                            gameMode = 19;
                            setState(8);
                            phase = 2;
                            tickPhase = -5;
                            createBlankImage();
                            nextWave = 4;
                            break;
                        case 4:
                            setState(17);
                            break;
                        case 5:
                            gameMode = 19;
                            setState(8);
                            phase = 3;
                            tickPhase = -5;
                            createBlankImage();
                            nextWave = 5;
                            break;
                        case 6:
                            gameMode = 19;
                            setState(8);
                            phase = 4;
                            tickPhase = -5;
                            createBlankImage();
                            nextWave = 6;
                            break;
                        case 7:
                            setState(28);
                            playMusic(GameTables.levelMusic[0]);
                            helpPage = 0;
                            break;
                        case 8:
                            setState(17);
                            break;
                        }
                        break;
                    }
                    // Once allCleared is set, every level except 0 returns to level select (state
                    // 17).
                    switch (currentLevel)
                    {
                    case 0:
                        currentLevel = 1;
                        drawLevelIntro(g);
                        loadLevel(currentLevel, false);
                        break;

                    default:
                        setState(17);
                        break;
                    }
                }
                else
                {
                    drawScene(g);
                    drawWidget(g, enemySprite, 134, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, (tickPhase + 5) << 5);
                    g.fillRect(0, 320 - ((tickPhase + 5) << 5), 240, (tickPhase + 5) << 5);
                }
                break;

            case 31:
                Graphics _g14 = g;
                holdTicks++;
                drawTopBar(g, 56);
                TextRenderer.setColors(0xffffff, 0xffffff);
                AnimState.drawText(_g14, "\u6B66\u5668\u5347\u7EA7", 12, 4, 20);
                TextRenderer.resetColors();
                AnimState.drawText(_g14, (new StringBuffer()).append(coinCount).append("").toString(), 225, 12, 24);
                drawWidget(_g14, levelUpBadge, 172, 24);
                drawWidget(_g14, weaponSprite, 120, 90);
                switch (weaponTypes[saveVersion])
                {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    upgradeIcon.setAction(weaponTypes[saveVersion]);
                    drawWidget(_g14, upgradeIcon, 120, 90);
                    switch (weaponLevels[saveVersion])
                    {
                    case 0:
                        iconItem.setAction(98);
                        drawWidget(_g14, iconItem, 43, 190);
                        break;

                    case 1:
                        iconItem.setAction(99);
                        drawWidget(_g14, iconItem, 44, 189);
                        break;
                    }
                    break;
                }
                int i3;
                if (levelUpSprite.frameIndex < 3)
                {
                    setSpriteVisible(levelUpSprite, true);
                }
                drawWidget(_g14, levelUpSprite, 120, 218);
                i3 = 0;
                // The gauge and cost logic wait until levelUpSprite reaches frame 3, so no payment
                // can happen during its opening frames.
                if (levelUpSprite.frameIndex >= 3)
                {
                    // At the maximum level the cost shown is that of the current level, with a
                    // full bar. Below it the cost is that of the next level, so the cost tables
                    // need maxLevels + 1 entries.
                    if (scores[saveVersion] == maxLevels[saveVersion])
                    {
                        drawGradientLines(_g14, 50, 215, 139, gaugeColors[0]);
                        switch (weaponTypes[saveVersion])
                        {
                        case 1:
                            i3 = GameTables.weapon1Costs[scores[saveVersion]];
                            break;

                        case 2:
                            i3 = GameTables.weapon2Costs[scores[saveVersion]];
                            break;

                        case 3:
                            i3 = GameTables.weapon3Costs[scores[saveVersion]];
                            break;

                        case 4:
                            i3 = GameTables.weapon4Costs[scores[saveVersion]];
                            break;

                        case 5:
                            i3 = GameTables.weapon5Costs[scores[saveVersion]];
                            break;

                        case 6:
                            i3 = GameTables.weapon6Costs[scores[saveVersion]];
                            break;

                        case 7:
                            i3 = GameTables.weapon7Costs[scores[saveVersion]];
                            break;

                        case 8:
                            i3 = GameTables.weapon8Costs[scores[saveVersion]];
                            break;
                        }
                    }
                    else if (scores[saveVersion] < maxLevels[saveVersion])
                    {
                        switch (weaponTypes[saveVersion])
                        {
                        case 1:
                            i3 = GameTables.weapon1Costs[scores[saveVersion] + 1];
                            break;

                        case 2:
                            i3 = GameTables.weapon2Costs[scores[saveVersion] + 1];
                            break;

                        case 3:
                            i3 = GameTables.weapon3Costs[scores[saveVersion] + 1];
                            break;

                        case 4:
                            i3 = GameTables.weapon4Costs[scores[saveVersion] + 1];
                            break;

                        case 5:
                            i3 = GameTables.weapon5Costs[scores[saveVersion] + 1];
                            break;

                        case 6:
                            i3 = GameTables.weapon6Costs[scores[saveVersion] + 1];
                            break;

                        case 7:
                            i3 = GameTables.weapon7Costs[scores[saveVersion] + 1];
                            break;

                        case 8:
                            i3 = GameTables.weapon8Costs[scores[saveVersion] + 1];
                            break;
                        }
                        drawGradientLines(_g14, 50, 215, 139, gaugeColors[1]);
                        if (bestScores[saveVersion] > 0)
                        {
                            // Progress bar width is progress scaled to 139 px. For example, 250 of
                            // 500 gives 69 px over the full-width background bar.
                            drawGradientLines(_g14, 50, 215, (bestScores[saveVersion] * 139) / i3, gaugeColors[0]);
                        }
                        // The same button that double-presses into a full charge also feeds the
                        // per-frame payment below.
                        if (testFlag(0x30020) && holdTicks > 5)
                        {
                            holdTicks = 0;
                        }
                        else if (testFlag(0x30020) && holdTicks > 0)
                        {
                            chargeRequested = true;
                        }
                        // Input on this button is a double-press test. holdTicks grows by one
                        // every frame on this screen. A press more than 5 frames after the last
                        // reset only restarts the count. A second press within 5 frames sets
                        // chargeRequested and pays the whole remainder at once.
                        if (chargeRequested)
                        {
                            // The one-shot payment is the remaining cost, capped by the coins
                            // held. For example, with cost 500, progress 120 and 300 coins, j3 is
                            // 380, capped to 300. Progress becomes 420 and coins 0. With no coins,
                            // nothing is paid.
                            int j3 = i3 - bestScores[saveVersion];
                            if (coinCount > 0)
                            {
                                if (j3 > coinCount)
                                {
                                    j3 = coinCount;
                                }
                            }
                            else
                            {
                                j3 = 0;
                            }
                            bestScores[saveVersion] = bestScores[saveVersion] + j3;
                            coinCount = coinCount - j3;
                            chargeRequested = false;
                            resetKeys(0);
                        }
                        else if (testSecondaryFlag(0x30020))
                        {
                            // While the secondary flag holds, one hundredth of the cost is paid
                            // per frame, capped by the coins held. For example, a cost of 500 pays
                            // 5 coins a frame.
                            int k3 = i3 / 100;
                            if (coinCount > 0)
                            {
                                if (k3 > coinCount)
                                {
                                    k3 = coinCount;
                                }
                            }
                            else
                            {
                                k3 = 0;
                            }
                            bestScores[saveVersion] = bestScores[saveVersion] + k3;
                            coinCount = coinCount - k3;
                        }
                        // Once progress reaches the cost, the weapon gains a level and progress
                        // starts again from 0.
                        if (bestScores[saveVersion] >= i3)
                        {
                            drawGradientLines(_g14, 50, 215, 139, gaugeColors[0]);
                            scores[saveVersion]++;
                            bestScores[saveVersion] = 0;
                            chargeRequested = false;
                            resetKeys(0);
                        }
                    }
                }
                drawWidget(_g14, upgradeCost, 120, 195);
                setSpriteVisible(confirmSprite, true);
                drawWidget(_g14, confirmSprite, 120, 250);
                setSpriteVisible(arrowSprite, true);
                arrowSprite.extra = 0;
                drawWidget(_g14, arrowSprite, 210, 178);
                arrowSprite.extra = 2;
                drawWidget(_g14, arrowSprite, 30, 178);
                AnimState.drawText(_g14, weaponNames[saveVersion], 75, 175, 20);
                TextRenderer.drawTextAligned(_g14, 0xc, weaponDesc[saveVersion], 120, 272, 3);
                // At the maximum level both sides of the counter show the cost, so it reads as
                // complete. Otherwise it shows progress against cost, plus the next level number.
                if (scores[saveVersion] == maxLevels[saveVersion])
                {
                    TextRenderer.setColors(0xff0000, 0xffffff);
                    AnimState.drawText(_g14, "\u6EE1\u7EA7", 194, 175, 24);
                    TextRenderer.resetColors();
                    AnimState.drawText(_g14, (new StringBuffer()).append(i3).append("").toString(), 112, 194, 24);
                    AnimState.drawText(_g14, "/", 121, 194, 17);
                    AnimState.drawText(_g14, (new StringBuffer()).append(i3).append("").toString(), 130, 194, 20);
                }
                else
                {
                    AnimState.drawText(_g14, (new StringBuffer()).append(bestScores[saveVersion]).append("").toString(), 112, 194, 24);
                    AnimState.drawText(_g14, "/", 121, 194, 17);
                    AnimState.drawText(_g14, (new StringBuffer()).append(i3).append("").toString(), 130, 194, 20);
                    AnimState.drawText(_g14, (new StringBuffer()).append(scores[saveVersion] + 1).append("\u7EA7").toString(), 194, 175, 24);
                }
                if (testFlag(0x1010))
                {
                    saveVersion--;
                    resetKeys(0);
                }
                else if (testFlag(0x2040))
                {
                    saveVersion++;
                    resetKeys(0);
                }
                else if (testFlag(0x40000))
                {
                    setState(8);
                    resetKeys(0);
                }
                // Wraps the weapon index into 0..7 in both directions, so -1 becomes 7 and 8
                // becomes 0. The upgrade arrays must hold at least 8 entries.
                saveVersion = (saveVersion + 8) % 8;
                AnimState.drawText(_g14, "\u5347\u7EA7", 19, 301, 17);
                AnimState.drawText(_g14, "\u8FD4\u56DE", 222, 301, 17);
                break;

            case 81:
                // The level is built only on the first frame of this transition (tickPhase 0), so
                // tile loading and hero placement happen once.
                if (tickPhase == 0)
                {
                    buildLevel();
                    animIndex = 0;
                    tileMap.loadFromBytes(levelBytes[levelIndex]);
                    GameState s;
                    // The hero is moved to the sprite named by its targetId, plus the shared
                    // offset. That sprite is marked linked, so it is known to have been used as
                    // the entry point.
                    if ((s = findSpriteById(getHero(currentIndex2).targetId)) != null)
                    {
                        getHero(currentIndex2).posX = s.posX + GameState.offsetX;
                        getHero(currentIndex2).posY = s.posY + GameState.offsetY;
                        getHero(currentIndex2).posX = getHero(currentIndex2).posX;
                        getHero(currentIndex2).posY = getHero(currentIndex2).posY;
                        s.linked = 1;
                    }
                    actors[levelIndex].resetPosition();
                }
                // After 5 frames the game returns to play state 8 with inMap set. The bars on that
                // frame have negative height and are not drawn.
                if (++tickPhase > 5)
                {
                    drawScene(g);
                    setState(8);
                    inMap = true;
                    g.setColor(0);
                    // (5 - tickPhase) << 5, since shift binds looser than minus. Frames 1..5 give
                    // bars of 128, 96, 64, 32 and 0 px. After 5 the height is negative, and MIDP
                    // fillRect draws nothing.
                    g.fillRect(0, 0, 240, 5 - tickPhase << 5);
                    g.fillRect(0, 320 - (5 - tickPhase << 5), 240, 5 - tickPhase << 5);
                }
                else
                {
                    drawScene(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 5 - tickPhase << 5);
                    g.fillRect(0, 320 - (5 - tickPhase << 5), 240, 5 - tickPhase << 5);
                }
                break;

            case 82:
                if (tickPhase == 0)
                {
                    actors[levelIndex].resetPosition();
                }
                if (++tickPhase > 5)
                {
                    setState(8);
                    gameMode = -1;
                    drawScene(g);
                    if (!inMap)
                    {
                        inMap = true;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 5 - tickPhase << 5);
                    g.fillRect(0, 320 - (5 - tickPhase << 5), 240, 5 - tickPhase << 5);
                }
                else if (tickPhase > 0)
                {
                    drawScene(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 5 - tickPhase << 5);
                    g.fillRect(0, 320 - (5 - tickPhase << 5), 240, 5 - tickPhase << 5);
                }
                else
                {
                    // While tickPhase is 0 or below, the bars close using (tickPhase + 5) * 32.
                    // Above 0 they reopen using (5 - tickPhase) * 32.
                    drawScene(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, tickPhase + 5 << 5);
                    g.fillRect(0, 320 - (tickPhase + 5 << 5), 240, tickPhase + 5 << 5);
                }
                // Only on the first level and map: if the hero is still in action 79 when the
                // screen is fully covered, that action is ended here.
                if (currentLevel == 0 && levelIndex == 0 && tickPhase == 0 && getHero(currentIndex2).actionId == 79)
                {
                    getHero(currentIndex2).finishAction();
                }
                break;

            case 40:
                drawNavigationMap(g);
                break;
            }
            // The debug overlay draws last so it stays above every state.
            if (debugMode)
            {
                g.setColor(0xffff);
                g.drawString(debugText, 0, 40, 20);
                g.drawString((new StringBuffer()).append(freeMemory).append("").toString(), 0, 60, 20);
                g.drawString((new StringBuffer()).append(renderTimeMs).append("").toString(), 0, 80, 20);
                g.drawString((new StringBuffer()).append(drawTimeMs).append("").toString(), 0, 100, 20);
            }
            // Cleared after every initialized frame, so its value never carries into the next
            // frame.
            flagsA = 0;
        }
    }

}
