/*
 * Runs the game on one MIDP Canvas: run repaints about every 60 ms, and paint dispatches on
 * gameState to menus, dialogs, the loading screen or the play view. Key events set bits in
 * pressedKeys and heldKeys through keyToMask; screens read them with testFlag and
 * testSecondaryFlag, and paint clears pressedKeys after each frame. setState keeps the previous
 * state in returnState for back navigation. loadLevel parses a level, drawLoading fetches its
 * assets one step per frame, and buildLevel turns scriptData into the actors that drawScene
 * updates and draws. All byte readers and writeInt share the cursor bufferPos.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import app.game.GameMidlet;

// Drives the game screens: confirmation dialogs and state changes, tile layer drawing and the
// level loading screen.
public final class GameScreen extends Canvas implements Runnable {

    /**
     * Holds the fourth SHA-1 chaining word. sha1Init seeds it, sha1Block adds each block's result
     * to it, and sha1Finish writes it out as digest bytes 12 to 15.
     */
    private int mode;

    /**
     * Current hero health. The HUD in gameState 8 scales it against heroMaxHp to a 90-pixel bar,
     * and every level start or restart resets it to heroMaxHp. In the replay dialog a value of 0
     * makes the back key go to level select (state 17).
     */
    static int heroHp;

    static int heroMaxHp;

    /**
     * Second HUD gauge, drawn as a slice of coinBarImage that is 87 pixels wide at full value,
     * with digits next to counterMax. It is reset to counterMax whenever a level starts or
     * restarts.
     */
    static int counter;

    static int counterMax;

    /**
     * Coins held. The weapon upgrade screen (state 31) moves them into upgradeProgress and never
     * takes them below 0. fillSaveBuffer stores this as the fifth int.
     */
    static int coinCount;

    static boolean paused;

    /**
     * Eight MIDI players indexed by track number. loadMusic fills them and leaves null where
     * GameData.musicPaths has no file; playMusic checks for null before starting or stopping one.
     */
    static Player[] sounds;

    /**
     * Turns on the debug overlays: tile boxes and values in drawTileLayer and timing text at the
     * end of paint. In drawScene the right soft key then steps to the next map instead of running
     * that frame's update.
     */
    static boolean debugMode;

    static String currentLabel;

    /**
     * Six line colours for the progress bar of the two loading screens. drawGradientLines draws
     * one line per entry, so the bar is six pixels tall.
     */
    private static int[] barColors = {0xA0F0FF, 0x70D8FF, 0x40C0FF, 0x20A0E8, 0x1080D0, 0x0060B0};
    /**
     * Health bar palettes chosen by ratio: row 0 above half of the maximum, row 1 above a fifth,
     * and row 2 otherwise. Used for the hero bar and the boss bars in gameState 8.
     */
    private static int[][] barPalettes = {
        {0x9CFF9C, 0x5CF05C, 0x28D828, 0x10B810, 0x089808, 0x007800},
        {0xFFFF99, 0xFFF060, 0xFFE030, 0xF0C800, 0xD0A800, 0xB08800},
        {0xFF9C9C, 0xFF6060, 0xF03030, 0xD81010, 0xB80808, 0x900000}};

    /**
     * Keeps the game loop in run going. GameScreen(int) sets it to true.
     */
    public static boolean running;

    /**
     * Animation data by id in 120 slots; slot n comes from /jme/n.ani. loadAnimation fills an
     * empty slot, releaseUnusedAnimations empties the slots a level does not list, and sprites
     * pick their data by indexing this array with their state.
     */
    static TileData[] animations;

    private static AnimState dialogPanel, confirmDialog, bottomBar, backButton, exitSprite, fontE;
    private static AnimState[] menuButtons;

    private static AnimState[] buttons;

    private static AnimState hintPanel;
    /**
     * The last actor of state 34, 39, 60 or 61 that buildLevel met in the current map. The boss
     * health bars in gameState 8 read its hitPoints and maxHp, and drawScene draws it on layer 5.
     */
    static GameState activeScene;
    /**
     * Twenty bullet sprites of state 102, created parked at action -88. drawScene updates every
     * slot each frame and draws each one according to its layer field.
     */
    static GameState[] bulletPool;
    /**
     * One slot per map of the level. actors[levelIndex] is that map's state-99 actor: its x and y
     * are the scroll offset subtracted from every world position, and its width and height size
     * the visible area. If the slot is null, drawScene clears the screen and draws nothing else.
     */
    static GameState[] actors;
    /**
     * The second hero slot, which getHero returns for any index other than 0. buildLevel creates
     * it on animation 101 at x -200, outside the 240-pixel screen.
     */
    static GameState cursorSprite2;
    /**
     * The hero, returned by getHero(0). buildLevel takes the first state-0 actor of the map, or
     * makes a default one when there is none. Setting this to null before buildLevel is what
     * forces a new hero.
     */
    static GameState focusSprite;
    /**
     * Registry of state-19 actors by id, with 100 slots, so that a map visited again reuses the
     * same button objects and their state. loadLevel and loadLevelFile start it empty.
     */
    private static GameState[] buttonSprites;

    /**
     * Actors of the current map in scriptData order, rebuilt by buildLevel; initActors replaces
     * them with a small fixed set. The update and draw loops read every element, so no slot may be
     * null.
     */
    private static GameState[] allActors;

    /**
     * Chooses the hero through getHero: 0 gives focusSprite and any other value gives
     * cursorSprite2.
     */
    static int heroIndex;

    /**
     * Page index within GameData.storyIntro or GameData.finalDialogue. It advances every 200
     * frames or on a key press.
     */
    private static int helpPage;

    /**
     * Current map within the level. It indexes levelBytes, scriptData, actors, levelFlags and the
     * navigation frame arrays, so it must stay below levelCount.
     */
    static int levelIndex;
    /**
     * Current level, used as an index into GameData.resourcePaths, GameData.saveKeys,
     * collisionMaps and GameTables.levelMusic. The default constructor sets it to 9.
     */
    static int currentLevel;

    /**
     * Shared read and write cursor for every byte-array reader, decodeImage, parseFrames and
     * writeInt. Each user resets it to 0 before starting a new buffer, so reads from two buffers
     * must never interleave.
     */
    static int bufferPos;
    private static Image[] tileImages;

    /**
     * Loading percentage for gameState 1 and 7, capped at 100 at the start of each frame.
     * drawLoading advances it by 100 / progressSteps per frame, and gameState 1 advances it by 1.
     */
    private static int loadProgress;

    /**
     * Tile map of the current map. Every caller sets bufferPos to 0 right before
     * tileMap.loadFromBytes(levelBytes[levelIndex]).
     */
    static TileMap tileMap = new TileMap();

    /**
     * Maps from resource slot 3 of the level. drawScene draws layer 0 of the first one as a fixed
     * backdrop, using spriteImages[0].
     */
    private static TileMap[] tileMaps;

    /**
     * Tile images per layer: drawTileLayer draws tileSheets[type][tile] for layer type of tileMap.
     */
    private static Image[][] tileSheets;

    /**
     * Image sets from resource slot 2. Only set 0 is drawn, in the backdrop pass of drawScene.
     */
    private static Image[][] spriteImages;

    /**
     * Largest first value (event id) seen in any script entry. Progress arrays get maxDataIndex +
     * 1 bytes so that every id is a valid index. The value only grows, including across levels.
     */
    private static int maxDataIndex;

    /**
     * Left edge of each map on the navigation map, from parseFrames or readFrameLayout; frameYs
     * holds the top edges.
     */
    private static int[] frameXs;

    /**
     * Width of each map's navigation frame image. frameH holds the heights, and frameData[i] has
     * frameW[i] * frameH[i] bytes.
     */
    private static int[] frameW;

    private static int[] frameH;

    /**
     * Navigation frame images built by buildImages. They are drawn only for maps marked in
     * levelFlags.
     */
    private static Image[] frameImages;

    private static byte[][] frameData;

    /**
     * The gameState before the last real change. setState sets it, and the back keys in dialogs,
     * pages and settings return to it.
     */
    private static int returnState;

    /**
     * Progress bytes per level, one slot per level up to currentIndex. Each slot comes from the
     * record GameData.saveKeys[level] when that record holds at least 10 bytes; otherwise it is a
     * new array filled with -101.
     */
    static byte[][] collisionMaps;

    /**
     * Progress bytes per map, the same length as collisionMaps[currentLevel]. It is refilled with
     * -101 whenever a level loads or restarts.
     */
    static byte[] collisionMap;

    /**
     * Frame counter of a story page. Text fades in over frames 1 to 19, holds, fades out after
     * frame 180, and the page turns at 200.
     */
    private static int fadeTimer;


    /**
     * Wrapped text lines shared by the help pages, the credits page, the story pages and the
     * loading hints.
     */
    private static String[] helpLines;

    /**
     * Frame counter raised once per pass of the loop in run. Blinking prompts show while animTick
     * % 20 is 16 or less, which is 17 of every 20 frames.
     */
    static int animTick;

    /**
     * Number of loading steps for a level: one per animation in levelIds plus 8 for the other
     * parts. loadLevel sets it.
     */
    private static int progressSteps;

    /**
     * Animation ids the level needs, read first from its script file. drawLoading loads them in
     * order, and releaseUnusedAnimations keeps them.
     */
    private static short[] levelIds;

    /**
     * When true, drawScene runs the update pass before drawing. Menus and transitions clear it so
     * the scene stays frozen while they are shown.
     */
    static boolean inMap;

    /**
     * Transition counter. States 81 and 82 step it up from 0 and switch to play after 5, and the
     * level-end state 21 and gameMode 19 count it up from -5.
     */
    static int tickPhase;

    /**
     * Number of image draws in the current frame, reset at the start of each paint.
     * transformedDrawCount counts the rotated or mirrored ones.
     */
    private static int drawCount;

    static int transformedDrawCount;

    private static int digitCount;

    /**
     * Replay mode, entered from the main menu's level select entry. While it is set, progress goes
     * through loadStateFallback and saveState instead of loadState and the current record,
     * finished levels return to level select, and level select also opens slots whose levelStates
     * entry is 2.
     */
    static boolean allCleared;

    /**
     * Raw tile map bytes for each map of the level, read in loading step 1. A map's bytes are
     * parsed into tileMap when that map is entered.
     */
    private static byte[][] levelBytes;

    private static short levelCount;

    /**
     * Holds the random index, 0 to 12, into GameData.hints that loadLevel picks for the loading
     * screen text.
     */
    private static int rewardTimer ;

    /**
     * Level select state per slot: 0 draws the lock icon, 1 can be entered, and 2 can be entered
     * only in allCleared mode (otherwise its name gets a suffix). A new game opens only slot 0.
     */
    static byte[] levelStates = new byte[8];

    /**
     * Upgrade level per weapon slot, from 0 up to maxLevels. It selects the entry of the weapon's
     * GameTables cost table.
     */
    public static int[] upgradeLevels = new int[8];

    /**
     * Coins paid toward the next level of each weapon. Reaching the cost raises upgradeLevels and
     * resets this to 0.
     */
    public static int[] upgradeProgress = new int[8];

    /**
     * Serialized progress. fillSaveBuffer builds it at 500 bytes, loadState reads it from the
     * record, and saveState patches it.
     */
    public static byte[] saveBuffer;

    /**
     * Decides where the main menu's continue entry goes: -1 resumes savedLevel at savedLevelIndex,
     * 0 loads level 1, and 1 to 8 open level select with the cursor on a matching slot.
     */
    public static int lastLevel;

    /**
     * Highest level reached, raised in fillSaveBuffer. A value above 0 unlocks the level select
     * entry.
     */
    public static int highestLevel;

    /**
     * Hero position read from the save; -1 in savedHeroX means there is no position to apply.
     * buildLevel uses it for a default hero and on level 7.
     */
    static int savedHeroX;

    static int savedHeroY;

    /**
     * Level and map read from the save. The continue path loads savedLevel and resumes at
     * savedLevelIndex.
     */
    static int savedLevel;

    static int savedLevelIndex;

    /**
     * Visited flags for up to 9 levels of up to 4 maps each. drawScene marks the current map, the
     * navigation map draws only marked ones, and the save stores one byte per flag, 36 bytes in
     * all.
     */
    private static boolean levelFlags[][] = new boolean[9][4];

    /**
     * Seven flags read through isLevelCleared. loadLevel and the replay dialog set fixed patterns
     * for levels 0 and 1, and loadLevel sets all flags true for later levels.
     */
    public static boolean levelCleared[] = {true, true, true, true, true, true, true};

	private static AnimState settingsPanel;

	private static AnimState backSprite;

	/**
	 * 80x80 black tile with alpha 0xDE from createBackgroundTile, tiled to darken the screen.
	 */
	private static Image backgroundTile;

	/**
	 * 20x20 translucent tile from createBlankImage, tiled over state-98 actors.
	 */
	private static Image blankImage;

	private static Image bgImage;

	/**
	 * Strip of 5-pixel glyphs for drawSmallNumber: digit d starts at x 5 * d, and a separator
	 * glyph sits at x 50.
	 */
	private static Image hudImage;

	/**
	 * Strip of 14x17 digit glyphs for drawScoreNumber; digit d starts at x 14 * d.
	 */
	private static Image bigDigits;

	/**
	 * Twenty particle sprites on animation 27, made by createParticles.
	 */
	static GameState[] backSprites;

	/**
	 * Ten parked effect sprites of state 108. effectSprites holds twenty more of state 36.
	 */
	static GameState[] effectPool;

	static GameState[] effectSprites;

	/**
	 * Ten slots that start empty; drawScene updates only the entries that are not null.
	 */
	static GameState[] dynamicSprites;

	/**
	 * The current screen, which paint dispatches on. Change it only through setState so that
	 * returnState and the menu highlights stay correct.
	 */
	private static int gameState;

	/**
	 * Cursor of the help menu, 0 to 2. It also indexes menuButtons and GameData.mainMenuTitles.
	 */
	private static int menuSelection;

	/**
	 * True while the current map has a state-10 actor. drawScene then uses its darkened view and
	 * updates GameState.lockIcon.
	 */
	private static boolean hasSpecialEvent;

	/**
	 * Cursor of the pause menu, 0 to 4.
	 */
	private static int pendingAction;

	/**
	 * Pan of the navigation map in pixels; mapOffsetY is its vertical pair. Both carry over
	 * between visits.
	 */
	private static int mapOffsetX;

	private static int mapOffsetY;

	/**
	 * Screen position of the hero marker on the navigation map: the hero position in 20-pixel
	 * units plus the map frame position and the pan. cameraY is its vertical pair.
	 */
	private static int cameraX;

	private static int cameraY;

	private static int[] frameYs;

	/**
	 * First line of helpLines shown on a scrolling page.
	 */
	private static int helpScrollIndex;

	private static Image helpImage;

	static int pendingCue;

	/**
	 * Milliseconds taken by the last update pass of drawScene. renderTimeMs holds the draw pass,
	 * and logicTimeMs holds the actor updates alone.
	 */
	private static long updateTimeMs;

	private static long renderTimeMs;

	private static int currentDigit;

	private static long logicTimeMs;

	private int touchTargetedMode;

    private static AnimState cannonSprite;

    private static AnimState idleSprite;

    private static AnimState optionCursor;
    private static Image logo6Image;

    private static Image fxImage;

    private static Image bgImage2;

    private static Image coinBarImage;

    /**
     * True after loadState or loadStateFallback has read a save. It enables the continue entry and
     * makes the new-game entry ask for confirmation first.
     */
    private static boolean continueUnlocked;

    /**
     * Cached colours of the current map from TileMap.buildColors, one pixel per tile. The cache is
     * dropped when the navigation map closes.
     */
    private static int[] mapPixels;

    /**
     * Start time armed by timerElapsed; 0 means the timer is not yet armed.
     */
    private static long seed;

    /**
     * 20x20 pixel arrays of the tile image set, 400 ints each, kept after the images themselves
     * are dropped.
     */
    static int[][] tilePixels;

    /**
     * Main menu cursor, 0 to 7, shown as the middle of three visible entries.
     */
    private static byte mainMenuSelection;

    /**
     * Height of the whole navigation map, which limits vertical panning; frameWidth limits
     * horizontal panning.
     */
    private static int frameHeight;

    private static int frameWidth;

    /**
     * Set by setState(2) when highestLevel is above 0. It lets the cursor stop on the level select
     * entry.
     */
    private static boolean levelSelectUnlocked;

    /**
     * Music on or off, chosen at gameState 19 and toggled in settings. playMusic starts nothing
     * while it is false.
     */
    static boolean soundEnabled;

    private static Image navBgImage;

    /**
     * Number of slots in collisionMaps, used by initData and the default constructor.
     */
    private static int currentIndex = 9;

    /**
     * Index of the track that is playing, or -1 for none.
     */
    private static int currentMusic = -1;

    /**
     * Level select cursor, 0 to 7. It indexes levelStates, itemPositions, navTable and
     * levelIndexes.
     */
    static int levelCursor;
	private static AnimState bgSprite;
	private static AnimState fontD;
	static AnimState cursorSprite;
	static GameState[] itemSprites;
	/**
	 * Key bits pressed since the last frame; paint clears it after every frame.
	 */
	private static int pressedKeys;
	/**
	 * Key bits currently held down. A key release clears its bit, so this serves continuous
	 * actions such as panning and paying.
	 */
	private static int heldKeys;
	/**
	 * Script entries per map: scriptData[map][entry] is a list of values that starts with an id
	 * and a state. buildLevel and initSprite build actors from it.
	 */
	private static short[][][] scriptData;
    private static AnimState arrowSprite;
    private static AnimState anim57;
    private static AnimState helpSprite;
    private static AnimState shopSprite;
    private static AnimState titleSprite;
    private static AnimState anim66;
    private static AnimState statusLabel;
    private static AnimState volumeHighSprite;
    private static AnimState footerLabel;
    private static AnimState iconItem;
    private static AnimState weaponSprite;
    private static AnimState upgradeIcon;
    private static AnimState upgradeCost;
    private static AnimState confirmSprite;
    private static AnimState levelUpSprite;
    private static AnimState coinSprite;
    static AnimState enemySprite;
    private static AnimState levelUpBadge;
    private static AnimState titleBar;
    private static AnimState cursor;
    private static AnimState itemLabel;
    private static AnimState anim93;
    private static Image lockedIcon;
    /**
     * Created in the two playing constructors, seeded with the clock; randomRange needs it.
     */
    static Random random;
    /**
     * Animation ids that releaseUnusedAnimations always keeps, and that gameState 1 loads before
     * createAnimations, which uses 100, 104, 105, 110, 111 and 112.
     */
    private static int[] loadOrder = {100, 104, 105, 110, 111, 112, 0, 27, 36, 101, 102};
    /**
     * Sub-mode of gameState 8: -1 is plain play, 0 adds the message box, 5 adds the enemySprite
     * animation, 19 is the gameMode 19 sequence, and 20 adds a labelled panel. initGame resets it
     * to -1.
     */
    static byte gameMode;
    /**
     * Held unit drawn above the hero while showDragUnit is set; it uses animation 102.
     */
    static GameState dragUnit;
    private static Thread thread;
    private static AnimState overlayAnim;
    /**
     * Handles the screens of gameState 50 to 53. Only GameScreen(int) creates it.
     */
    private IntroScreen subScreen;
    public static boolean levelFinished;
    private int pointerX;
    private int pointerY;
    /**
     * Upgrade gauge colours: row 0 for the filled part and row 1 for the empty track.
     */
    private static int[][] gaugeColors = {
        {0xFFF0A0, 0xFFE070, 0xFFD040, 0xF0B820, 0xE0A010, 0xC08000},
        {0x606060, 0x505050, 0x404040, 0x383838, 0x303030, 0x282828}};
    private static String debugText;
    private static Image logoImage;
    /**
     * Set outside paint to start a map change. paint then clears the screen and enters state 81.
     */
    static boolean pendingPopup;
    /**
     * Set outside paint to re-enter the map through state 82.
     */
    static boolean pendingMenu;
    /**
     * While set, paint darkens the play view, stops scene updates, and draws the hero, dragUnit
     * and GameState.stateIndex above the darkening.
     */
    static boolean showDragUnit;
    private static long freeMemory;
    private static long drawTimeMs;
    /**
     * Which of the two logo images gameState 0 is showing.
     */
    private static int logoPhase;
    /**
     * Backdrop of gameMode 19, loaded on first use.
     */
    private static Image bgImage22;
    /**
     * Phase 0 to 4 of gameMode 19, choosing the slice of GameData.stageTable that initActors uses.
     */
    private static int phase;
    /**
     * Weapon type per slot, 1 to 8. It picks the upgradeIcon action and which GameTables cost
     * table applies.
     */
    private static int[] weaponTypes = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Icon choice per weapon slot: 0 shows iconItem action 98 and 1 shows action 99.
     */
    private static int[] weaponLevels = {0, 0, 0, 0, 1, 1, 1, 1};
    private static String[] weaponNames = {"武器一", "武器二", "武器三", "武器四", "武器五", "武器六", "武器七", "武器八"};
    private static int weaponIndex;
    /**
     * Top upgrade level per weapon. Cost tables are read at indices up to this value, so each
     * table needs maxLevels + 1 entries.
     */
    private static int[] maxLevels = {3, 3, 3, 3, 3, 3, 3, 3};
    /** 武器升级界面的帧计数。 */
    private static int holdTicks;
    /** 为 true 时一次性投入剩余的升级费用。 */
    private static boolean chargeRequested;
    /**
     * Description per weapon slot, shown under the upgrade gauge.
     */
    private static String[] weaponDesc = {"第一种武器，升级可提高威力。", "第二种武器，升级可提高威力。",
        "第三种武器，升级可提高威力。", "第四种武器，升级可提高威力。",
        "第五种武器，升级可提高威力。", "第六种武器，升级可提高威力。",
        "第七种武器，升级可提高威力。", "第八种武器，升级可提高威力。"};
    /**
     * Startup strings. loadResources fills them from the decrypted data, paint passes the first 20
     * through decodeText one per frame, and verifyHash7, verifyHash17 and verifyHash19 hash
     * entries 7, 17 and 19.
     */
    private static String[] encStrings;
    /**
     * Next encStrings entry for paint to decode during startup.
     */
    private int decodeIndex = 0;
    /**
     * Image shown in the middle of the screen during startup, built from the decrypted data.
     */
    private Image image;
    /**
     * Number of bits hashed so far by the SHA-1 code; sha1Block adds 512 per block.
     */
    private long decodeKey;
    /**
     * Startup stage. Below 1, currentMillis returns 0, openResource returns null, run runs its
     * startup loop and paint shows only the startup image. markReady raises it, and hideNotify
     * raises it again when it is exactly 1.
     */
    private static int initState;
    /**
     * Level number for each level select slot: slot 0 opens level 1 and slot 7 opens level 8.
     */
    private static int[] levelIndexes = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Top-left corner of each of the eight level select slots, laid out as two columns of four
     * rows.
     */
    private static int[][] itemPositions = {{50, 53}, {144, 53}, {50, 117}, {144, 117}, {50, 181}, {144, 181}, {50, 245}, {144, 245}};
    /**
     * Cursor moves per level select slot, given as {up, down, left, right} offsets. From slot 0,
     * up adds 6 to reach slot 6 in the bottom row; from slot 3, up adds -2 to reach slot 1. Left
     * and right switch between the two columns.
     */
    private static int[][] navTable = {{6, 2, 1, 1}, {6, 2, -1, -1}, {-2, 2, 1, 1}, {-2, 2, -1, -1},
        {-2, 2, 1, 1}, {-2, 2, -1, -1}, {-2, -6, 1, 1}, {-2, -6, -1, -1}};
    /**
     * Titles indexed by level number 0 to 8. levelHints is shown instead for locked slots.
     */
    private static String[] levelNames = {"序章", "第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关"};
    private static String[] levelHints = {"序章尚未开放", "第一关尚未开放", "第二关尚未开放", "第三关尚未开放", "第四关尚未开放",
        "第五关尚未开放", "第六关尚未开放", "第七关尚未开放", "第八关尚未开放"};
    private static int mapIndex3;
    private static int auxCounter;
    /**
     * Set by hideNotify and cleared by showNotify on the UI thread, and read by the loop thread,
     * hence volatile. While it is true the loop draws nothing.
     */
    private static volatile boolean pauseFlag;
    /**
     * Duration of the last repaint in milliseconds; run sleeps for the rest of 60 ms.
     */
    private static long lastFrameDuration;
    /**
     * Startup frame length in milliseconds; the startup constructor sets it to 64.
     */
    private int frameDelay;
    /**
     * Startup duration in milliseconds. The startup loop runs until baseOffset reaches it, which
     * is 2048 / 64 = 32 shown frames.
     */
    private long endTime;
    /**
     * Startup time, advanced by frameDelay per shown frame. The verifyHash methods subtract it
     * from their hashes.
     */
    private static long baseOffset;
    /**
     * Required value of the encrypted blob's first byte.
     */
    private byte cipherMode = 2;
    /**
     * RC4 state table of 256 bytes.
     */
    private final byte[] buffer = new byte[256];
    /**
     * RC4 index i, kept between rc4Crypt calls; count holds j.
     */
    private int index;
    private int count;
    /**
     * SHA-1 chaining words: sha1H0, sha1H1, limit, mode and sha1H4 hold the five digest words in
     * that order.
     */
    private int sha1H0;
    private int sha1H1;
    private int limit;
    private int sha1H4;
    /**
     * Number of bytes waiting in hashBuffer for a full 64-byte block.
     */
    private int hashBufferLen;
    private byte[] hashBuffer;
    /**
     * SHA-1 message schedule of 80 words.
     */
    private int[] hashWords;
	
	/**
	 * The owning MIDlet, used to get the Display and to end the app when the startup data fails.
	 */
	private static MIDlet midlet;
	private static int T;
	/**
	 * The encrypted startup blob, then its decrypted payload. It is cleared once the startup image
	 * is built.
	 */
	private static byte[] data;
	//////////////////////////////////////////////////////////////
	// === Expected hash values (anti-tamper) ===
	private static long expectedHash7 = 3173054L;
	private static long expectedHash17 = 162494330L;
	private static long expectedHash19 = 420516988L;

    /**
     * Draws the shared confirmation dialog for gameState 23 to 27 and acts on its keys. While
     * confirmDialog is at action -1, each case sets it to 12 (14 for state 26). Labels are drawn
     * and keys read only when the action equals 13 (15 for state 26). 0x40000 is the right soft
     * key and backs out; 0x30020 is the left soft key, fire or 5, and confirms.
     */
    private static void drawStateDialog(Graphics graphics, int state) {
        switch(state) {
            case 23: // '\027'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                // State 23: confirming restarts the current level from map 0 after reloading saved
                // progress.
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u91CD\u73A9\u672C\u5173", 120, 130, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, Graphics.TOP | Graphics.HCENTER);
                    if(testFlag(0x40000)) {
                        // When heroHp is 0, backing out goes to state 17 rather than to returnState.
                        if(heroHp == 0) {
                            setState(17);
                        } else {
                            setState(returnState);
                        }
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        // Progress is reloaded before the level restarts, so stats gained since
                        // the last save are replaced. In allCleared mode the saveBuffer already in
                        // memory is read instead of the record.
                        GameState.resetTimer = 0;
                        if(!GameScreen.allCleared)
                            loadState();
                        else
                            loadStateFallback();
                        // A stored progress record of at least 10 bytes is used as it is; anything
                        // shorter counts as no record.
                        byte abyte1[] = AnimState.loadRecord(GameData.saveKeys[currentLevel]);
                        if(abyte1 != null && abyte1.length >= 10) {
                            collisionMaps[currentLevel] = abyte1;
                        } else {
                            // no usable saved record: start from a map filled with -101
                            collisionMaps[currentLevel] = new byte[maxDataIndex + 1];
                            // Every slot ends as -101, the fill value used for progress arrays
                            // throughout this file.
                            for(int i = 0; i < collisionMaps[currentLevel].length; i++) {
                                ((collisionMaps[currentLevel])[i]) = 0;
                                ((collisionMaps[currentLevel])[i]) = -101;
                            }
                        }
                        // collisionMap is a new per-map array of the same length, always refilled
                        // with -101 rather than copied from the level record.
                        collisionMap = new byte[collisionMaps[currentLevel].length];
                        for(int j = 0; j < collisionMap.length; j++) {
                            (collisionMap[j]) = 0;
                            (collisionMap[j]) = -101;
                        }
                        // The three shared GameState animations are set to action -1 so none
                        // carries over into the restarted level.
                        if(GameState.activeAnim != null) {
                            GameState.activeAnim.setAction(-1);
                        }
                        if(GameState.buttonAnim != null) {
                            GameState.buttonAnim.setAction(-1);
                        }
                        if(GameState.barAnim != null) {
                            GameState.barAnim.setAction(-1);
                        }
                        // Unlike loadLevel there is no default branch here, so levels above 1 keep
                        // their current levelCleared flags.
                        switch(currentLevel) {
                            case 0: // '\0'
                                levelCleared = (new boolean[]{
                                    false, false, false, false, false, false, false
                                });
                                break;
                            case 1: // '\001'
                                levelCleared = (new boolean[]{
                                    true, true, true, false, false, false, true
                                });
                                break;
                        }
                        // Restarting restores heroHp from heroMaxHp and counter from
                        // counterMax.
                        heroHp = heroMaxHp;
                        GameScreen.counter = counterMax;
                        // A restart always begins at map 0 and parses that map's tiles again.
                        levelIndex = 0;
                        GameScreen.bufferPos = 0;
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        heroIndex = 0;
                        GameScreen.focusSprite = null;
                        // A new actors array drops the camera actor of every map, so buildLevel
                        // registers the new map's state-99 actor.
                        actors = new GameState[actors.length];
                        GameScreen.activeScene = null;
                        // initGame rebuilds the pools, and buildLevel calls it again before
                        // building the actors.
                        paused = true;
                        GameState.dirtyFlag = false;
                        // On level 7, savedHeroX is set to -1 so buildLevel does not move the hero
                        // to a stored position.
                        if(currentLevel == 7) {
                            savedHeroX = -1;
                        }
                        initGame();
                        buildLevel();
                        // Play resumes through state 82, which opens with a shutter transition.
                        // Clearing both key masks stops the confirm press from carrying into play.
                        inMap = false;
                        tickPhase = 0;
                        setState(82);
                        resetKeys(0);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(12);
                }
                break;

            // State 24: confirming ends the MIDlet through GameMidlet.instance.destroyApp(true).
            case 24: // '\030'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 130, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, Graphics.TOP | Graphics.HCENTER);
                    if(testFlag(0x40000)) {
                        setState(returnState);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        GameMidlet.instance.destroyApp(true);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(12);
                }
                break;

            // State 25: confirming returns to the main menu, where setState(2) reloads the save.
            case 25: // '\031'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355", 120, 130, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, Graphics.TOP | Graphics.HCENTER);
                    if(testFlag(0x40000)) {
                        setState(returnState);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        setState(2);
                        confirmDialog.setAction(-1);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(12);
                }
                break;

            // State 26 uses dialog actions 14 and 15 instead of 12 and 13 and draws wrapped text.
            // Confirming wipes all progress and starts the story at page 0.
            case 26: // '\032'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 15) {
                    TextRenderer.drawWrappedText(graphics, 12, "\u5F00\u59CB\u65B0\u6E38\u620F\u4F1A\u8986\u76D6\u539F\u6709\u6E38\u620F\u5B58\u6863\uFF0C\u662F\u5426\u7EE7\u7EED\u6B64\u64CD\u4F5C\uFF1F", 66, 100, 20, 100);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, Graphics.TOP | Graphics.HCENTER);
                    if(testFlag(0x40000)) {
                        setState(returnState);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        // A new game replaces all progress. It creates a fresh 500-byte save
                        // buffer, starts heroHp, heroMaxHp, counter and counterMax at 100, and
                        // sets the counters and the eight-entry upgrade tables to 0. Only the first
                        // entry of levelStates is set to 1.
                        saveBuffer = new byte[500];
                        heroHp = 100;
                        heroMaxHp = 100;
                        counter = 100;
                        counterMax = 100;
                        coinCount = 0;
                        savedHeroX = 0;
                        savedHeroY = 0;
                        savedLevel = 0;
                        savedLevelIndex = 0;
                        highestLevel = 0;
                        upgradeLevels = (new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0
                        });
                        upgradeProgress = (new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0
                        });
                        GameState.dirtyFlag = false;
                        lastLevel = 0;
                        levelStates = (new byte[] {
                            1, 0, 0, 0, 0, 0, 0, 0
                        });
                        for(int j = 0; j < levelFlags.length; j++) {
                            for(int k = 0; k < levelFlags[j].length; k++) {
                                levelFlags[j][k] = false;
                            }
                        }
                        // After the fields are reset, AnimState.resetGame runs and both heroes are
                        // cleared, so the next buildLevel creates new ones.
                        AnimState.resetGame();
                        confirmDialog.setAction(-1);
                        GameScreen.focusSprite = null;
                        GameScreen.cursorSprite2 = null;
                        heroIndex = 0;
                        loadText(GameData.storyIntro[0]);
                        helpPage = 0;
                        fadeTimer = 0;
                        // State 16 plays the story pages and loads level 0 after the last one.
                        setState(16);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(14);
                }
                break;

            // State 27: confirming retries the current level, and the back key goes to the main
            // menu.
            case 27: // '\033'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u518D\u8BD5\u4E00\u6B21", 120, 130, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(graphics, "\u53D6\u6D88", 173, 161, Graphics.TOP | Graphics.HCENTER);
                    if(testFlag(0x40000)) {
                        setState(2);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {

                        GameState.resetTimer = 0;
                        if(GameState.activeAnim != null) {
                            GameState.activeAnim.setAction(-1);
                        }
                        if(GameState.buttonAnim != null) {
                            GameState.buttonAnim.setAction(-1);
                        }
                        if(GameState.barAnim != null) {
                            GameState.barAnim.setAction(-1);
                        }
                        if(!GameScreen.allCleared)
                            loadState();
                        else
                            loadStateFallback();
                        byte abyte2[] = AnimState.loadRecord(GameData.saveKeys[currentLevel]);
                        if(abyte2 != null && abyte2.length >= 10) {
                            collisionMaps[currentLevel] = abyte2;
                        } else {
                            // no usable saved record: start from a map filled with -101
                            collisionMaps[currentLevel] = new byte[maxDataIndex + 1];
                            for(int k = 0; k < collisionMaps[currentLevel].length; k++) {
                                ((collisionMaps[currentLevel])[k]) = 0;
                                ((collisionMaps[currentLevel])[k]) = -101;
                            }
                        }
                        collisionMap = new byte[collisionMaps[currentLevel].length];
                        for(int l = 0; l < collisionMap.length; l++) {
                            (collisionMap[l]) = 0;
                            (collisionMap[l]) = -101;
                        }
                        // Retry resumes at savedLevelIndex only when savedLevel matches the
                        // current level; otherwise it starts over at 0. In the first case
                        // savedLevelIndex must be a valid index into levelBytes.
                        if(savedLevel == currentLevel) {
                            GameScreen.levelIndex = savedLevelIndex;
                        } else {
                            GameScreen.levelIndex = 0;
                        }
                        GameScreen.bufferPos = 0;
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        heroHp = heroMaxHp;
                        GameScreen.counter = counterMax;
                        // Clearing skipIntro and pendingIndex matches what loadLevel does; the
                        // restart in state 23 leaves them unchanged.
                        GameState.skipIntro = false;
                        GameState.pendingIndex = -1;
                        heroIndex = 0;
                        GameScreen.focusSprite = null;
                        actors = new GameState[actors.length];
                        GameScreen.activeScene = null;
                        paused = true;
                        initGame();
                        buildLevel();
                        inMap = false;
                        tickPhase = 0;
                        setState(82);
                        resetKeys(0);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(12);
                }
                break;
        }
    }

    /**
     * Draws the visible tiles of tileMap layer type. originX and originY are the world pixel at
     * the viewport's top-left and pick the first row and column. Each tile lands at its world
     * position minus the camera actor's position plus x. With 16-pixel tiles, originCol 0 and the
     * camera at x 40, column 5 draws at 5 * 16 - 40 + 0 = 40. Only layer types 0 and 1 are drawn,
     * and slots holding -1 are empty.
     */
    public static void drawTileLayer( Graphics graphics, int type, int x, int y, int originX, int originY, int tileW, int tileH) {
        MapLayer layer = tileMap.layers[type];
        if((layer.type == 1 ) || (layer.type == 0  )) {
            int originPx = layer.originCol * layer.tileWidth;
            int originPy = layer.originRow * layer.tileHeight;
            // tileW and tileH are the viewport size in pixels, not the tile size. Rows run from
            // the first visible row to one past the viewport, capped at layer.rowCount. For example,
            // with originY 50, a viewport of 320 and 16-pixel tiles, rows 3 to 23 are drawn.
            for(int k = originY / layer.tileHeight; k < originY / layer.tileHeight + tileH / layer.tileHeight + 1 && k < layer.rowCount; k++) {
                for(int l = originX / layer.tileWidth; l < originX / layer.tileWidth + tileW / layer.tileWidth + 1 && l < layer.colCount; l++) {
                    if(layer.tiles[k][l] != -1) {
                        short tile = layer.tiles[k][l];
                        int px = l * layer.tileWidth + originPx;
                        int py = k * layer.tileHeight + originPy;
                        // kinds picks the MIDP Sprite transform: 0 draws as is, 1 uses
                        // TRANS_MIRROR, 2 uses TRANS_MIRROR_ROT180 and 3 uses TRANS_ROT180. Plain
                        // draws count in drawCount and transformed ones in transformedDrawCount.
                        switch(layer.bits[k][l]) {
                            case 0: // '\0'
                                // The position of actors[levelIndex] is the scroll offset, so that
                                // entry must be non-null whenever a layer is drawn.
                                graphics.drawImage(tileSheets[type][tile], px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, Graphics.TOP | Graphics.LEFT);
                                drawCount++;
                                break;

                            case 1: // '\001'
                                graphics.drawRegion(tileSheets[type][tile], 0, 0, tileSheets[type][tile].getWidth(), tileSheets[type][tile].getHeight(), Sprite.TRANS_MIRROR, px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, Graphics.TOP | Graphics.LEFT);
                                transformedDrawCount++;
                                break;

                            case 2: // '\002'
                                graphics.drawRegion(tileSheets[type][tile], 0, 0, tileSheets[type][tile].getWidth(), tileSheets[type][tile].getHeight(), Sprite.TRANS_MIRROR_ROT180, px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, Graphics.TOP | Graphics.LEFT);
                                transformedDrawCount++;
                                break;

                            case 3: // '\003'
                                graphics.drawRegion(tileSheets[type][tile], 0, 0, tileSheets[type][tile].getWidth(), tileSheets[type][tile].getHeight(), Sprite.TRANS_ROT180, px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, Graphics.TOP | Graphics.LEFT);
                                transformedDrawCount++;
                                break;
                        }
                        // The debug overlay frames each tile at 20x20 and prints the value
                        // queryEntry returns for its column and row.
                        if(debugMode) {
                            graphics.setColor(0xffffff);
                            graphics.drawRect(px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, 20, 20);
                            graphics.drawString((new StringBuffer()).append(queryEntry(l, k)).append("").toString(), px - (actors[levelIndex]).x + x, py - (actors[levelIndex]).y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

            }
        }
    }

    /**
     * Loading screen for gameState 7. It loads one part of the level each time loadProgress is a
     * multiple of step: the first levelIds.length steps load animations in order, and later steps
     * are chosen by progressSteps minus the step number. With 4 animations, progressSteps is 12
     * and step is 8: progress 0 to 24 loads the animations, 32 does nothing, 40 builds frame
     * images, 48 runs initGame, 72 reads tileMaps, 80 loads sprite images, 88 loads level bytes
     * and 96 loads tile sheets.
     */
    private static void drawLoading(Graphics graphics) {
        clearScreen(graphics, 0);
        drawTopBar(graphics, 561);
        // The cap matters only after the last step overshoots: 96 + 8 gives 104, which shows as
        // 100 on the next frame. 100 is not a multiple of 8, so nothing is loaded twice.
        if(loadProgress > 100) {
            loadProgress = 100;
        }
        int step = 100 / progressSteps;
        if(loadProgress % step == 0) {
            if(loadProgress / step < levelIds.length) {
                if(animations[levelIds[loadProgress / step]] == null) {
                    loadAnimation(levelIds[loadProgress / step]);
                }
            } else {
                // after the animations, each step loads one more part of the level
                switch(progressSteps - loadProgress / step) {
                    // Case 0 is always reached: integer division keeps progressSteps * step at or
                    // below 100, so the cap never skips it.
                    case 0: // '\0'
                        // Loads the tile sheets and the tile image set from resource slots 0 and
                        // 6.
                        tileSheets = loadImageSheets(GameData.resourcePaths[currentLevel][0], true);
                        loadImageSet(GameData.resourcePaths[currentLevel][6]);
                        break;

                    case 6: // '\006'
                        initGame();
                        break;

                    case 3: // '\003'
                        tileMaps = loadEntryTable(GameData.resourcePaths[currentLevel][3]);
                        break;

                    case 2: // '\002'
                        spriteImages = loadImageSheets(GameData.resourcePaths[currentLevel][2], true);
                        break;

                    case 1:
                        // Reads the level's map bytes: a 32-bit value that is skipped, a byte with
                        // the map count, then for each map a 32-bit length and that many bytes.
                        // The current map is parsed immediately.
                        InputStream inpStm = openResource(new Object().getClass(), GameData.resourcePaths[currentLevel][1]);
                        DataInputStream dataInpStm = new DataInputStream(inpStm);
                        readInt32Stream(dataInpStm);
                        bufferPos = 0;
                        levelBytes = new byte[levelCount = (short) readUnsignedByteStream(dataInpStm)][];
                        for(int i = 0; i < levelCount; i++) {
                            int mapNum = readInt32Stream(dataInpStm);
                            levelBytes[i] = new byte[mapNum];
                            try {
                                dataInpStm.readFully(levelBytes[i]);
                            } catch (IOException ioexception) {
                                ioexception.printStackTrace();
                            }
                        }
                        bufferPos = 0;
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        try {
                            dataInpStm.close();
                            inpStm.close();
                        } catch (IOException ioexception1) {
                            ioexception1.printStackTrace();
                        }
                        break;

                    case 7: // '\007'
                        // Needs the frame data and sizes from parseFrames, which loadLevel ran
                        // before entering this state.
                        buildImages();
                        break;
                }
            }
        }
        setSpriteVisible(bottomBar, true);
        drawWidget(graphics, bottomBar, 64, 290);
        TextRenderer.setColors(0xffffff, 0xffffff);
        AnimState.drawText(graphics, "\u5C0F \u8D34 \u58EB", 12, 4, Graphics.TOP | Graphics.LEFT);
        TextRenderer.resetColors();
        for(int i = 0; i < helpLines.length; i++) {
            TextRenderer.drawTextAligned(graphics, 12, helpLines[i], 48, 80 + i * 18, Graphics.TOP | Graphics.LEFT);
        }
        // At 100 the screen waits; any key builds the map and starts play through state 82 with
        // full health.
        if(loadProgress == 100) {
            if(animTick % 20 <= 16) {
                AnimState.drawText(graphics, "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 250, Graphics.TOP | Graphics.HCENTER);
            }
            if(GameScreen.anyFlagSet()) {
                buildLevel();
                inMap = false;
                tickPhase = 0;
                setState(82);
                resetKeys(0);
                heroHp = heroMaxHp;
                GameScreen.counter = counterMax;
                // lastLevel -1 goes into the save, so the main menu's continue entry later resumes
                // this level at savedLevel and savedLevelIndex, which fillSaveBuffer writes from
                // currentLevel and levelIndex.
                GameScreen.lastLevel = -1;
                // The level's progress bytes are stored under the level's own record key before
                // the main save.
                AnimState.saveRecord(collisionMaps[currentLevel], GameData.saveKeys[currentLevel]);

                        fillSaveBuffer();

                // Outside allCleared mode the whole new buffer becomes the current record. In
                // allCleared mode saveState patches only the stats and upgrades in the stored
                // record, and saveBuffer is then rebuilt in memory without being stored.
                if(!GameScreen.allCleared) {
                    AnimState.saveRecord(saveBuffer, "BXZS_CUR");
                } else {
                    saveState();
                    fillSaveBuffer();
                }
            }
        } else {
            AnimState.drawText(graphics, (new StringBuffer()).append("\u52A0\u8F7D\u4E2D ").append(loadProgress).append("%").toString(), 120, 250, Graphics.TOP | Graphics.HCENTER);
        }
        // The bar is drawn loadProgress - 1 pixels wide over six colour lines. At 0 only
        // backButton shows; at 100 exitSprite is drawn as well.
        if(loadProgress == 0) {
            drawWidget(graphics, backButton, 68, 286);
        } else
        if(loadProgress == 100) {
            drawWidget(graphics, backButton, 68, 286);
            drawWidget(graphics, exitSprite, 176, 286);
            drawGradientLines(graphics, 72, 278, loadProgress - 1, barColors);
        } else {
            drawWidget(graphics, backButton, 68, 286);
            drawGradientLines(graphics, 72, 278, loadProgress - 1, barColors);
        }
        loadProgress += step;
    }

    /**
     * Turns each map's frameData into an opaque frameW x frameH RGB image, with one colour for 0
     * bytes and another for every other value. frameData[i] must hold exactly frameW[i] *
     * frameH[i] bytes, as parseFrames makes it.
     */
    private static void buildImages() {
        for(int i = 0; i < frameXs.length; i++) {
            int pixels[] = new int[frameW[i] * frameH[i]];
            for(int j = 0; j < frameData[i].length; j++) {
                if(frameData[i][j] == 0) {
                    pixels[j] = 1122884;
                } else {
                    pixels[j] = 13429759;
                }
            }
            frameImages[i] = Image.createRGBImage(pixels, frameW[i], frameH[i], false);
        }
    }

    /**
     * Fixed first frame of the loading screen. Callers draw it just before loadLevel, which spends
     * the rest of the frame parsing.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        clearScreen(graphics, 0);
        drawTopBar(graphics, 561);
        setSpriteVisible(bottomBar, true);
        drawWidget(graphics, bottomBar, 64, 290);
        TextRenderer.setColors(0xffffff, 0xffffff);
        AnimState.drawText(graphics, "\u5C0F \u8D34 \u58EB", 12, 4, Graphics.TOP | Graphics.LEFT);
        TextRenderer.resetColors();
        if(loadProgress != 100) {
            AnimState.drawText(graphics, "\u52A0\u8F7D\u4E2D 0%", 120, 250, Graphics.TOP | Graphics.HCENTER);
        }
        drawWidget(graphics, backButton, 68, 286);
    }


	/**
	 * Updates and draws the play view. When inMap is set, it first runs one update pass over the
	 * hero, camera actor, actors, pools and effects and handles the play keys. It then draws the
	 * backdrop, tile layers 0 to 2 and actors interleaved by group and layer, then the darkened
	 * special view, with effects on top. The camera actor actors[levelIndex] supplies the scroll
	 * offset for everything in world space.
	 */
	private static void drawScene(Graphics g) {
		clearScreen(g, 0);
		long t1, t2;

		// The map is marked visited before any early return, so the navigation map and the save
		// see it even when nothing is drawn.
		levelFlags[currentLevel][levelIndex] = true;

		if (actors[levelIndex] == null)
			return;
		if (inMap) {

			t1 = 0L;
			t2 = t1;
			final long pickup_start = currentMillis();

			pendingCue = 6;
			// Debug stepping: the right soft key moves to the next map, rebuilds it, and places
			// the hero at the bottom centre of the first state-9 actor. After the last map it
			// wraps to map 0.
			if (testFlag(262144) && debugMode) {
				if (++levelIndex < actors.length) {
					bufferPos = 0;
					tileMap.loadFromBytes(levelBytes[levelIndex]);
					// Clearing this slot lets buildLevel take the new map's state-99 actor as its
					// camera.
					actors[levelIndex] = null;
					activeScene = null;
					buildLevel();
					GameState hero = null;
					for (int i = 0; i < allActors.length; ++i)
						if (allActors[i].state == 9) {
							hero = allActors[i];
							break;
						}
					getHero(heroIndex).x = hero.x + hero.width / 2;
					getHero(heroIndex).y = hero.y + hero.height - 1;
					resetKeys(0);
				} else {
					levelIndex = 0;
					bufferPos = 0;
					tileMap.loadFromBytes(levelBytes[levelIndex]);
					focusSprite = null;
					GameState[] actors2 = new GameState[actors.length];
					actors = actors2;
					activeScene = null;
					buildLevel();
				}
			} else {

				t1 = 0L;
				t2 = t1;
				final long update_start = currentMillis();

				// The done flags are cleared first. The loop below then skips any actor whose flag
				// has been set again during this pass.
				resetSpriteFlags();

				getHero(heroIndex).done = false;
				if (GameState.sharedEffect != null)
					GameState.sharedEffect.update();
				if (getHero(heroIndex) != null &&
						!getHero(heroIndex).done)
					getHero(heroIndex).update();
				if (actors[levelIndex] != null)
					actors[levelIndex].update();
				for (int i = 0; i < allActors.length; ++i) {

					// State-39 actors always update. Other actors are skipped when they are in
					// state 0 or 101 (the states buildLevel gives the two hero sprites, which
					// update above), when they are parked at action -88, or when they are already
					// done.
					if (allActors[i].state == 39) {
						allActors[i].update();
					} else if (allActors[i].state != 0 &&
							allActors[i].state != 101 &&
							allActors[i].action != -88 &&
							!allActors[i].done)
						allActors[i].update();
				}
				for (int i = 0; i < bulletPool.length; ++i)
					bulletPool[i].update();
				for (int i = 0; i < backSprites.length; ++i)
					backSprites[i].update();
				for (int i = 0; i < effectSprites.length; ++i)
					effectSprites[i].update();
				for (int i = 0; i < effectPool.length; ++i)
					effectPool[i].update();
				for (int i = 0; i < dynamicSprites.length; ++i)
					if (dynamicSprites[i] != null)
						dynamicSprites[i].update();
				if (GameState.flashEffect != null)
					GameState.flashEffect.update();
				if (GameState.dustEffect != null)
					GameState.dustEffect.update();
				if (GameState.shadowFx != null)
					GameState.shadowFx.update();
				if (GameState.dustCloud != null)
					GameState.dustCloud.update();
				if (hasSpecialEvent && GameState.lockIcon != null)
					GameState.lockIcon
							.update();

				t1 = 0L;
				t2 = t1;

				logicTimeMs = currentMillis() -
						update_start;
				// Play keys are read only in gameState 8. The left soft key opens the pause menu
				// (14), the right soft key opens the weapon upgrade screen (31) except on levels 0
				// and 1, and the # key opens the navigation map (40).
				if (gameState == 8) {
					if (testFlag(131072)) {
						inMap = false;
						pendingAction = 0;
						setState(14);
						resetKeys(0);
					}
					if (testFlag(262144)) {
						if (currentLevel == 0 || currentLevel == 1)
							;
						else
							setState(31);
						resetKeys(0);
					}
					if (testFlag(1024)) {
						inMap = false;
						// The marker is placed from the hero position in 20-pixel units, then the
						// pan is shifted so the marker sits at screen (120, 160). A hero at x 400
						// on a frame at x 30 with no pan gives 50; the pan then grows by 70 and
						// the marker lands on 120.
						cameraX =
								getHero(heroIndex).x / 20 + frameXs[levelIndex] + mapOffsetX;
						cameraY =
								getHero(heroIndex).y / 20 + frameYs[levelIndex] + mapOffsetY - 1;
						// Level 7 map 1 wraps horizontally, so the column is taken modulo the map
						// width.
						if (currentLevel == 7 && levelIndex == 1) {
							short cols = tileMap.layers[0].colCount;
							cameraX = getHero(heroIndex).x / 20 % cols +
									frameXs[levelIndex] + mapOffsetX;
						}
						if (cameraX < 120) {
							int diff = 120 - cameraX;
							cameraX += diff;
							mapOffsetX += diff;
						} else if (cameraX > 120) {
							int diff = cameraX - 120;
							cameraX -= diff;
							mapOffsetX -= diff;
						}
						if (cameraY < 160) {
							int diff = 160 - cameraY;
							cameraY += diff;
							mapOffsetY += diff;
						} else if (cameraY > 160) {
							int diff = cameraY - 160;
							cameraY -= diff;
							mapOffsetY -= diff;
						}
						setState(40);
						resetKeys(0);
					}
				}
			}

			t1 = 0L;
			t2 = t1;

			updateTimeMs = currentMillis() -
					pickup_start;
		}

		t1 = 0L;
		t2 = t1;
		final long draw_start = currentMillis();

		// Fixed backdrop: layer 0 of tileMaps[0] is drawn in screen space over the camera's width
		// and height, using images from spriteImages[0]. It does not scroll.
		if (actors[levelIndex] != null) {
			int w = actors[levelIndex].width;
			int h = actors[levelIndex].height;
			MapLayer layer = tileMaps[0].layers[0];
			Image imgs[][] = spriteImages;
			if (layer.type == 1 || layer.type == 0) {
				int originX = layer.originCol * layer.tileWidth;
				int originY = layer.originRow * layer.tileHeight;
				for (int y = (0) / layer.tileHeight; y <
						(0) / layer.tileHeight + h / layer.tileHeight + 1 && y <
						layer.rowCount; ++y) {
					for (int x = (0) / layer.tileWidth; x <
							(0) / layer.tileWidth + w / layer.tileWidth + 1 && x <
							layer.colCount; ++x) {
						if (layer.tiles[y][x] != -1) {
							short type2 = layer.tiles[y][x];
							int sx = x * layer.tileWidth + originX;
							int sy = y * layer.tileHeight + originY;
							// Flip codes map to Sprite transforms: 1 to TRANS_MIRROR, 2 to
							// TRANS_MIRROR_ROT180, and 3 to TRANS_ROT180. transformedDrawCount
							// counts only the transformed draws.
							switch (layer.bits[y][x]) {
								case 1:
									transformedDrawCount++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											Sprite.TRANS_MIRROR, sx, sy,
											Graphics.TOP | Graphics.LEFT);
									break;
								case 2:
									transformedDrawCount++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											Sprite.TRANS_MIRROR_ROT180, sx, sy,
											Graphics.TOP | Graphics.LEFT);
									break;
								case 3:
									transformedDrawCount++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											Sprite.TRANS_ROT180, sx, sy,
											Graphics.TOP | Graphics.LEFT);
									break;
								default:
									g.drawImage(imgs[0][type2], sx,
											sy, Graphics.TOP | Graphics.LEFT);
									break;
							}
						}
					}
				}
			}
		}
		// drawCount grows by one for the whole backdrop pass, not once per tile.
		drawCount++;
		if (actors[levelIndex] == null)
			return;

		// Sprites of group -1 are drawn beneath every tile layer.
		drawSprites(g, -1);

		for (int i = 0; i < tileMap.layers.length; ++i) {
			if (i <= 2) {
				// Layer 0 scrolls at three quarters of the camera speed: it is shifted right by a
				// quarter of the camera x, and its columns start at the matching world x. With the
				// camera at x 400 the shift is 100 and columns start at world x 300, which lands
				// at screen x 0.
				if (i == 0) {
					int wx = actors[levelIndex].x -
							(actors[levelIndex].x >> 2);
					int wy = actors[levelIndex].y;
					drawTileLayer(g, i, actors[levelIndex].x >> 2, 0, wx,
							wy, actors[levelIndex].width, actors[levelIndex].height);
				} else if (currentLevel == 7 && levelIndex == 1) {
					// this stage wraps horizontally: draw the layer twice, side by side
					int mapPixelW = tileMap.layers[0].colCount * tileMap.layers[0].tileWidth;
					drawTileLayer(g, i, mapPixelW * ((actors[levelIndex].x + mapPixelW - 1) / mapPixelW) -
							mapPixelW, 0, actors[levelIndex].x % mapPixelW,
							actors[levelIndex].y, actors[levelIndex].width, actors[levelIndex].height);
					drawTileLayer(g, i, mapPixelW * ((actors[levelIndex].x + mapPixelW - 1) / mapPixelW), 0, 0, actors[levelIndex].y,
							actors[levelIndex].width, actors[levelIndex].height);
				}

				else {
					drawTileLayer(g, i, 0, 0, actors[levelIndex].x, actors[levelIndex].y,

							actors[levelIndex].width, actors[levelIndex].height);
				}
				// Group 0 sprites are drawn between layers 0 and 1 and group 1 sprites after layer
				// 1, so groups act as depth slots between tile layers.
				if (i == 0)
					drawSprites(g, 0);
				if (i == 1) {
					drawSprites(g, 1);
				}
			}
		}

		// Depth slots 2 to 7: first the bullets and particles on that layer, then the sprites of
		// that group. In slot 5 the hero is drawn here when GameState.heroOnTop is set, and
		// activeScene is drawn when its own layer is 5.
		for (int layer = 2; layer < 8; layer++) {
			for (int i = 0; i < bulletPool.length; i++) {
				if (bulletPool[i].layer == layer)
					GameState.drawActor(g, bulletPool[i]);
			}
			for (int i = 0; i < backSprites.length; i++) {
				if (backSprites[i].layer == layer)
					GameState.drawActor(g, backSprites[i]);
			}
			switch (layer) {
				case 5:
					drawSprites(g, layer);
					if (GameState.heroOnTop)
						GameState.drawActor(g, getHero(heroIndex));
					if (activeScene != null &&
							activeScene.layer == 5)
						GameState.drawActor(g, activeScene);
					break;
				default:
					drawSprites(g, layer);
					break;
			}
		}

		// The backdrop is anchored bottom-centre at world point (250, 220). It is mirrored
		// once the hero passes x 250.
		if ((currentLevel == 0 || currentLevel == 1) && levelIndex == 0)
			if (getHero(heroIndex).x > 250) {
				g.drawRegion(bgImage, 0, 0, bgImage.getWidth(),
						bgImage.getHeight(), Sprite.TRANS_MIRROR, 250 -
								actors[levelIndex].x, 220 - actors[levelIndex].y,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawImage(bgImage, 250 -
								actors[levelIndex].x, 220 -
								actors[levelIndex].y,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		// Bullets on layer 0 are drawn after the backdrop image, above the tiles.
		for (int i = 0; i < bulletPool.length; i++) {
			if (bulletPool[i].layer == 0)
				GameState.drawActor(g, bulletPool[i]);
		}
		// State-28 actors, which drawSprites skips in group 0, are drawn at this depth.
		for (int i = 0; i < allActors.length; i++) {
			if (allActors[i].state == 28)
				GameState.drawActor(g, allActors[i]);
		}
		// A map with a state-10 actor gets the darkened view, drawn in this order: hero, group 8,
		// state-98 areas, the darkening, then state 10, 16 and 26 actors and the hero once more on
		// top.
		if (hasSpecialEvent) {

			if (!GameState.heroOnTop)
				GameState.drawActor(g, getHero(heroIndex));

			drawSprites(g, 8);

			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state ==
						98) {
					// Covers the actor's rectangle with 20x20 translucent tiles, skipping tiles
					// that start 20 or more pixels off the left or top edge or at or beyond the
					// right or bottom edge. _y -= -20 steps by +20.
					for (int _y = allActors[i].y; _y < allActors[i].y +
							allActors[i].height; _y -= -20) {
						for (int _x = allActors[i].x; _x < allActors[i].x +
								allActors[i].width; _x -= -20) {
							if (animTick % 2 == 0) {
								if (_x - actors[levelIndex].x >
										-20 && _x - actors[levelIndex].x <
										240 && _y - actors[levelIndex].y >
										-20 && _y - actors[levelIndex].y < 320)
									g.drawImage(blankImage, _x -
											actors[levelIndex].x, _y -
											actors[levelIndex].y,
											Graphics.TOP | Graphics.LEFT);

							} else if (_x - actors[levelIndex].x >
									-20 && _x - actors[levelIndex].x <
									240 && _y - actors[levelIndex].y >
									-20 && _y - actors[levelIndex].y < 320)
								g.drawImage(blankImage, _x -
										actors[levelIndex].x, _y -
										actors[levelIndex].y, Graphics.TOP | Graphics.LEFT);
						}
					}
					GameState.drawActor(g, allActors[i]);
				}
			}
			// Without wideView the whole screen is darkened.
			if (!GameState.wideView) {
				drawBackground(g);

			} else {
				if (hasSpecialEvent && GameState.wideView && GameState.lockIcon != null) {
					GameState.drawActor(g, GameState.lockIcon);
				}
				// With wideView, a 160x160 window around the hero stays clear. Tiles fill the
				// columns right of x + 80 and left of x - 80, and full rows above y - 80 and below
				// y + 80, where y is 20 pixels above the hero's y. A hero at screen (120, 180)
				// leaves x 40 to 200, y 80 to 240 undarkened.
				final int real_cx = getHero(heroIndex).x - actors[levelIndex].x;
				final int real_cy = getHero(heroIndex).y - actors[levelIndex].y - 20;
				for (int startX = real_cx + 80; startX < 240; startX += 80) {
					for (int startY = real_cy - 80; startY < real_cy + 80; startY += 80) {
						g.drawImage(backgroundTile, startX, startY, Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
				for (int startX = real_cx - 160; startX > -80; startX -= 80) {
					for (int startY = real_cy - 80; startY < real_cy + 80; startY += 80) {
						g.drawImage(backgroundTile, startX, startY, Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
				for (int startY = real_cy + 80; startY < 320; startY += 80) {
					for (int startX = 0; startX < 240; startX += 80) {
						g.drawImage(backgroundTile, startX, startY, Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
				for (int startY = real_cy - 160; startY > -80; startY -= 80) {
					for (int startX = 0; startX < 240; startX += 80) {
						g.drawImage(backgroundTile, startX, startY, Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
			}

			// These states are drawn above the darkening so they stay visible.
			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state == 10 ||
						allActors[i].state == 16 ||
						allActors[i].state == 26)
					GameState.drawActor(g, allActors[i]);
			}
			GameState.drawActor(g, getHero(heroIndex));
		} else {
			if (!GameState.heroOnTop) {
				GameState.drawActor(g, getHero(heroIndex));
			}
			drawSprites(g, 8);

			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state ==
						98)

				{
					for (int _y = allActors[i].y; _y < allActors[i].y +
							allActors[i].height; _y -= -20) {
						for (int _x = allActors[i].x; _x < allActors[i].x +
								allActors[i].width; _x -= -20) {
							if (animTick % 2 == 0) {
								if (_x - actors[levelIndex].x >
										-20 && _x - actors[levelIndex].x <
										240 && _y - actors[levelIndex].y >
										-20 && _y - actors[levelIndex].y < 320)
									g.drawImage(blankImage, _x -
											actors[levelIndex].x, _y -
											actors[levelIndex].y,
											Graphics.TOP | Graphics.LEFT);

							} else if (_x - actors[levelIndex].x >
									-20 && _x - actors[levelIndex].x <
									240 && _y - actors[levelIndex].y >
									-20 && _y - actors[levelIndex].y < 320)
								g.drawImage(blankImage, _x -
										actors[levelIndex].x, _y -
										actors[levelIndex].y, Graphics.TOP | Graphics.LEFT);
						}
					}
					GameState.drawActor(g, allActors[i]);
				}
			}
		}
		// Top of the stack, in order: layer-8 bullets, effects, dynamic sprites, each actor's
		// front part, then the shared flash, dust and shadow effects and the effect pool.
		for (int i = 0; i < bulletPool.length; i++) {
			if (bulletPool[i].layer == 8)
				GameState.drawActor(g, bulletPool[i]);
		}

		for (int i = 0; i < effectSprites.length; i++)
			GameState.drawActor(g, effectSprites[i]);
		for (int i = 0; i < dynamicSprites.length; i++)
			GameState.drawActor(g, dynamicSprites[i]);

		for (int i = 0; i < allActors.length; i++) {
			GameState.drawCharacterFront(g, allActors[i]);
		}

		if (GameState.flashEffect != null)
			GameState.drawActor(g, GameState.flashEffect);

		if (GameState.dustCloud != null)
			GameState.drawActor(g, GameState.dustCloud);

		if (GameState.shadowFx != null)
			GameState.drawActor(g, GameState.shadowFx);
		for (int i = 0; i < effectPool.length; i++)
			GameState.drawActor(g, effectPool[i]);

		t1 = 0L;
		t2 = t1;

		renderTimeMs = currentMillis() -
				draw_start;
	}

	// The message box of the current GameState entry.
	private static void drawGameHud(Graphics g) {
		// fillColorRect takes color, x, y, width and height, so this fills a black strip across
		// the screen from y 240 to 297. The message wraps at 220 pixels starting at y 244.
		fillColorRect(g, 0, 0, 240, 240, 57);
		TextRenderer.drawWrappedText(g, 12, GameState.entries[GameState.index], 10, 244, 220, 50);
	}

	/**
	 * Draws two numbers in 5-pixel glyphs around x: the separator glyph at x, exp as three
	 * zero-padded digits to its right, and lvl right-aligned to its left without leading zeros.
	 * For lvl 45 and exp 100 the glyphs are 4 at x - 10, 5 at x - 5, the separator at x, then 1,
	 * 0, 0.
	 */
	private static void drawSmallNumber(Graphics g, int x, int y, int lvl, int exp) {
		g.drawRegion(hudImage, 50, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp / 100 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 5, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp / 10 % 10 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 10, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp % 10 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 15, y, Graphics.BOTTOM | Graphics.LEFT);
		// The hundreds digit shows only when it is non-zero, and the tens digit when it or the
		// hundreds digit is. A negative lvl skips the units digit.
		if (lvl / 100 > 0)
			g.drawRegion(hudImage, lvl / 100 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 15, y, Graphics.BOTTOM | Graphics.LEFT);
		if (lvl / 10 % 10 > 0 || lvl / 100 > 0)
			g.drawRegion(hudImage, lvl / 10 % 10 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 10, y, Graphics.BOTTOM | Graphics.LEFT);
		if (lvl >= 0)
			g.drawRegion(hudImage, lvl % 10 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 5, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Centres num on world x. tx is x plus half of 14 pixels per digit, and digits are drawn right
	 * to left from there, each 14x17, minus the camera offset. For 305 at x 100 the right edges
	 * fall at 121, 107 and 93, before the camera shift.
	 */
	public static void drawScoreNumber(Graphics g, int x, int y, int num) {
		digitCount = String.valueOf(num).length();
		int tx = x + (14 * digitCount >> 1);
		for (int i = 0; i < digitCount; i++) {
			currentDigit = num % 10;
			g.drawRegion(bigDigits, 14 * currentDigit, 0, 14, 17, Sprite.TRANS_NONE,
					tx - i * 14 - actors[levelIndex].x,
					y - actors[levelIndex].y, Graphics.VCENTER | Graphics.RIGHT);
			num /= 10;
		}
	}

	/**
	 * Help menu for gameState 5 (from the main menu) and 12 (from the pause menu). Up and down
	 * wrap over three entries, and the right soft key goes back to where the state came from.
	 * Confirm opens page 9, 10 or 11 with the matching GameData.helpTexts wrapped to 170 pixels.
	 */
	private static void drawHelpMenu(Graphics g) {

		drawTopBar(g, 20);

		TextRenderer.setColors(16777215, 16777215);
		AnimState.drawText(g, "\u6e38\u620f\u5e2e\u52a9", 12, 4, Graphics.TOP | Graphics.LEFT);
		TextRenderer.resetColors();

		for (int i = 0; i < 3; i++) {
			setSpriteVisible(menuButtons[i], true);
			drawWidget(g, menuButtons[i], 120, 115 + i * 30);
			AnimState.drawText(g, GameData.mainMenuTitles[i], 120,
					115 + i * 30 + 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		AnimState.drawText(g, "\u786e\u5b9a", 19, 301, Graphics.TOP | Graphics.HCENTER);
		AnimState.drawText(g, "\u8fd4\u56de", 222, 301, Graphics.TOP | Graphics.HCENTER);
		if (testFlag(16388)) {
			// The entry being left gets action 69 and the new entry gets action 5.
			menuButtons[menuSelection].setAction(69);
			switch (menuSelection) {
				case 0:
					menuSelection = 2;
					break;
				case 1:
				case 2:
					--menuSelection;
					break;
			}
			menuButtons[menuSelection].setAction(5);
		} else if (testFlag(33024)) {
			menuButtons[menuSelection].setAction(69);
			switch (menuSelection) {
				case 0:
				case 1:
					++menuSelection;
					break;
				case 2:
					menuSelection = 0;
					break;
			}
			menuButtons[menuSelection].setAction(5);
		} else if (testFlag(262144)) {
			switch (gameState) {
				case 5:
					setState(2);
					menuSelection = 0;
					return;
				case 12:
					setState(14);
					menuSelection = 0;
					return;
			}
		} else if (testFlag(196640)) {
			switch (menuSelection) {
				case 0:
					setState(9);
					break;
				case 1:
					setState(10);
					break;
				case 2:
					setState(11);
					break;
			}
			int selected = menuSelection;
			helpLines = TextRenderer.wrapText(GameData.helpTexts[selected],
					12, 170);
			helpScrollIndex = 0;
		}
	}

	/**
	 * Draws a bar of one line per colour, so its height is colorFrames.length. drawLine includes
	 * both end points, so width w covers w + 1 pixels, and width 0 still draws one pixel per line.
	 */
	private static void drawGradientLines(Graphics g, int x, int y, int width, int[] colorFrames) {
		for (int i = 0; i < colorFrames.length; i++) {
			g.setColor(colorFrames[i]);
			g.drawLine(x, y + i, x + width, y + i);
		}
	}

	// The common screen frame: a title band and a soft-key band, with the title widget.
	private static void drawTopBar(Graphics g, int style) {
		// Black top band from y 0 to 28 and black soft-key band from y 297 to 320.
		fillColorRect(g, 0, 0, 0, 240, 28);
		fillColorRect(g, 0, 0, 297, 240, 23);
		drawWidget(g, titleBar, 121, 12);
	}

	// A text page: helpLines from helpScrollIndex under the title; up/down scroll, back returns.
	private static void drawPage(Graphics g, String title) {
		drawTopBar(g, 20);
		TextRenderer.setColors(0xffffff, 0xffffff);
		AnimState.drawText(g, title, 12, 4, Graphics.TOP | Graphics.LEFT);
		TextRenderer.resetColors();
		// At most 12 lines, at 20-pixel spacing from y 50.
		for (int i = helpScrollIndex; i < helpLines.length && i < helpScrollIndex + 12; i++) {
			AnimState.drawText(g, helpLines[i], 35, 50 + (i - helpScrollIndex) * 20, Graphics.TOP | Graphics.LEFT);
		}
		AnimState.drawText(g, "\u8fd4\u56de", 222, 301, Graphics.TOP | Graphics.HCENTER);
		if (testFlag(16388) && helpScrollIndex > 0) {
			helpScrollIndex--;
		} else if (testFlag(33024) && helpScrollIndex < helpLines.length - 1) {
			helpScrollIndex++;
		} else if (testFlag(262144)) {
			setState(returnState);
		}
	}

	/**
	 * Story pages for gameState 16. Each page of GameData.storyIntro lasts 200 frames with its
	 * text fading in and out; 5 or fire turns the page early, 0 skips the rest, and after the last
	 * page level 0 starts loading.
	 */
	private static void drawHelpPage(Graphics g) {
		TextRenderer.setOutline(false);
		if (helpImage == null)
			helpImage = loadImage("/jme/23.ani");
		g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawCount++;
		if (++fadeTimer < 20) {
			// The fade value goes into the top byte of the base colour. Frame 1 gives 12 and frame
			// 19 gives 228; from frame 181 it falls from 228 to 12 at frame 199.
			TextRenderer.setBaseColor(fadeTimer * 12 << 24);
		} else if (fadeTimer > 180) {
			TextRenderer.setBaseColor((200 - fadeTimer) * 12 << 24);
		} else {
			TextRenderer.resetBaseColor();
		}
		for (int i = 0; i < helpLines.length; i++) {
			if (i < helpScrollIndex + 12) {
				// Each line sits at y 140 + 20 * (i - helpScrollIndex), for up to 12 lines.
				int y = (20 + (i - helpScrollIndex) * 20) + 120;
				AnimState.drawText(g, helpLines[i], 50, y, Graphics.TOP | Graphics.LEFT);
			}

		}

		TextRenderer.resetBaseColor();
		if (animTick % 20 <= 16) {
			AnimState.drawText(g, "\u6309\uff15\u952e\u7ffb\u9875", 120, 280, Graphics.TOP | Graphics.HCENTER);
			AnimState.drawText(g, "\u6309\uff10\u952e\u8df3\u8fc7", 120, 300, Graphics.TOP | Graphics.HCENTER);
		}
		if (fadeTimer >= 200) {
			fadeTimer = 0;
			helpPage++;
			if (helpPage < GameData.storyIntro.length)
				loadText(GameData.storyIntro[helpPage]);
			else {
				helpImage = null;
				drawLoadingScreen(g);
				loadLevel(0, false);
				return;
			}
		}
		// Key 0 (mask 1) skips straight to loading level 0; 5 or fire (65568) turns the page.
		if (testFlag(1)) {
			helpImage = null;

			drawLoadingScreen(g);
			loadLevel(0, false);
		} else if (testFlag(65568)) {
			fadeTimer = 0;
			helpPage++;
			if (helpPage < GameData.storyIntro.length) {
				loadText(GameData.storyIntro[helpPage]);
			} else {
				helpImage = null;

				drawLoadingScreen(g);
				loadLevel(0, false);
			}
		}
	}

    /**
     * Closing story for gameState 28. It uses the same page timing as drawHelpPage over
     * GameData.finalDialogue and ends in level select (state 17) rather than a level load.
     */
    private static void drawHelpScreen(Graphics graphics) {
        TextRenderer.setOutline(false);
        if (helpImage == null) {
            helpImage = GameScreen.loadImage("/jme/23.ani");
        }
        graphics.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        ++drawCount;
        ++fadeTimer;
        if (fadeTimer < 20) {
            TextRenderer.setBaseColor(fadeTimer * 12 << 24);
        } else if (fadeTimer > 180) {
            TextRenderer.setBaseColor((200 - fadeTimer) * 12 << 24);
        } else {
            TextRenderer.resetBaseColor();
        }
        for (int i = 0; i < helpLines.length && i < helpScrollIndex + 12; ++i) {
            int n = 20 + 20 * (i - helpScrollIndex);
            AnimState.drawText(graphics, helpLines[i], 50, n + 120, Graphics.TOP | Graphics.LEFT);
        }
        TextRenderer.resetBaseColor();
        if (animTick % 20 <= 16) {
            AnimState.drawText(graphics, "\u6309\uff15\u952e\u7ffb\u9875", 120, 280, Graphics.TOP | Graphics.HCENTER);
            AnimState.drawText(graphics, "\u6309\uff10\u952e\u8df3\u8fc7", 120, 300, Graphics.TOP | Graphics.HCENTER);
        }
        if (fadeTimer >= 200) {
            fadeTimer = 0;
            ++helpPage;
            if (helpPage >= GameData.finalDialogue.length) {
                helpImage = null;
                GameScreen.setState(17);
                return;
            }
            GameScreen.loadText(GameData.finalDialogue[helpPage]);
        }
        if (GameScreen.testFlag(1)) {
            helpImage = null;
            GameScreen.setState(17);
            return;
        }
        if (GameScreen.testFlag(65568)) {
            fadeTimer = 0;
            ++helpPage;
            if (helpPage >= GameData.finalDialogue.length) {
                helpImage = null;
                GameScreen.setState(17);
                return;
            }
            GameScreen.loadText(GameData.finalDialogue[helpPage]);
        }
    }

    /**
     * Pause menu for gameState 14 with five entries: resume, replay dialog 23, settings 3, help 12
     * and main-menu dialog 25. The right soft key also resumes. Both key masks are cleared at the
     * end of every frame, so held keys never repeat here.
     */
    private static void drawOptionsMenu(Graphics graphics) {
        GameScreen.drawScene(graphics);
        GameScreen.clearScreen(graphics, 0);
        GameScreen.drawTopBar(graphics, 54);
        AnimState.drawText(graphics, "\u786e\u5b9a", 19, 301, Graphics.TOP | Graphics.HCENTER);
        AnimState.drawText(graphics, "\u8fd4\u56de", 222, 301, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < GameData.pauseMenuItems.length; ++i) {
            GameScreen.setSpriteVisible(GameScreen.menuButtons[i], true);
            GameScreen.drawWidget(graphics, GameScreen.menuButtons[i], 120, 85 + i * 30);
            AnimState.drawText(graphics, GameData.pauseMenuItems[i], 120, 85 + i * 30 + 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (GameScreen.testFlag(16388)) {
            GameScreen.menuButtons[pendingAction].setAction(69);
            // The cursor wraps over 0..4 regardless of pauseMenuItems.length, so menuButtons needs
            // at least five entries.
            switch (pendingAction) {
                case 4: {
                    --pendingAction;
                    break;
                }
                case 3: {
                    --pendingAction;
                    break;
                }
                case 2: {
                    --pendingAction;
                    break;
                }
                case 1: {
                    --pendingAction;
                    break;
                }
                case 0: {
                    pendingAction = 4;
                    break;
                }
            }
            GameScreen.menuButtons[pendingAction].setAction(5);
        } else if (GameScreen.testFlag(33024)) {
            GameScreen.menuButtons[pendingAction].setAction(69);
            switch (pendingAction) {
                case 4: {
                    pendingAction = 0;
                    break;
                }
                case 3: {
                    ++pendingAction;
                    break;
                }
                case 2: {
                    ++pendingAction;
                    break;
                }
                case 1: {
                    ++pendingAction;
                    break;
                }
                case 0: {
                    ++pendingAction;
                    break;
                }
            }
            GameScreen.menuButtons[pendingAction].setAction(5);
        } else if (GameScreen.testFlag(262144)) {
            GameScreen.inMap = true;
            GameScreen.setState(8);
        } else if (GameScreen.testFlag(196640)) {
            switch (pendingAction) {
                case 0: {
                    GameScreen.inMap = true;
                    GameScreen.setState(8);
                    break;
                }
                case 1: {
                    GameScreen.setState(23);
                    break;
                }
                case 2: {
                    GameScreen.setState(3);
                    break;
                }
                case 3: {
                    GameScreen.setState(12);
                    menuSelection = 0;
                    break;
                }
                case 4: {
                    GameScreen.setState(25);
                }
            }
        }
        GameScreen.resetKeys(0);
    }

    /**
     * Main menu for gameState 2. It shows the previous, current and next entries of
     * GameData.mainMenuItems, greys the two entries matched by their text while they are locked,
     * moves the cursor, and acts on confirm.
     */
    private static void drawMainMenu(Graphics graphics) {
        if (navBgImage == null) {
            navBgImage = GameScreen.loadImage("/jme/17.ani");
        }
        if (fxImage == null) {
            fxImage = GameScreen.loadImage("/jme/13.ani");
        }
        graphics.drawImage(navBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameScreen.setSpriteVisible(idleSprite, true);
        GameScreen.drawWidget(graphics, idleSprite, 120, 160);
        GameScreen.setSpriteVisible(optionCursor, true);
        GameScreen.drawWidget(graphics, optionCursor, 120, 165);
        graphics.drawImage(fxImage, 5, 254, Graphics.TOP | Graphics.LEFT);
        // This second copy of fxImage is drawn rotated at (125, 247).
        graphics.drawRegion(fxImage, 0, 0, fxImage.getWidth(), fxImage.getHeight(), Sprite.TRANS_ROT180, 125, 247, Graphics.TOP | Graphics.LEFT);
        int n = 0;
        TextRenderer.setOutline(true);
        // Entries wrap: with the cursor on 0, index -1 becomes the last item.
        for (int i = mainMenuSelection - 1; i < mainMenuSelection + 2; ++i) {
            if (GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length].equals("\u7ee7\u7eed\u6e38\u620f") && !continueUnlocked) {
                TextRenderer.setColors(6710886, 6710886);
            } else if (GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length].equals("\u9009\u62e9\u5173\u5361") && !levelSelectUnlocked) {
                TextRenderer.setColors(6710886, 6710886);
            } else if (i == mainMenuSelection) {
                TextRenderer.resetColors();
            } else {
                TextRenderer.setColors(9611195, 17544);
            }
            AnimState.drawText(graphics, GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length], 120, 230 + n * 30 + 1, Graphics.VCENTER | Graphics.HCENTER);
            ++n;
        }
        TextRenderer.resetColors();
        TextRenderer.setOutline(false);
        if (GameScreen.testFlag(16388)) {
            GameScreen.menuButtons[mainMenuSelection].setAction(69);
            // Up moves over indices 0..7 and wraps 0 to 7, skipping 1 while continueUnlocked is
            // false and 2 while levelSelectUnlocked is false; menuButtons must hold at least eight
            // entries.
            switch (mainMenuSelection) {
                case 0: {
                    mainMenuSelection = 7;
                    break;
                }
                case 1: {
                    mainMenuSelection = 0;
                    break;
                }
                case 2: {
                    if (continueUnlocked) {
                        mainMenuSelection = 1;
                        break;
                    }
                    mainMenuSelection = 0;
                    break;
                }
                case 3: {
                    if (levelSelectUnlocked) {
                        mainMenuSelection = 2;
                        break;
                    }
                    if (continueUnlocked) {
                        mainMenuSelection = 1;
                        break;
                    }
                    mainMenuSelection = 0;
                    break;
                }
                case 4: {
                    mainMenuSelection = 3;
                    break;
                }
                case 5: {
                    mainMenuSelection = 4;
                    break;
                }
                case 6: {
                    mainMenuSelection = 5;
                    break;
                }
                case 7: {
                    mainMenuSelection = 6;
                    break;
                }
            }
            GameScreen.menuButtons[mainMenuSelection].setAction(5);
        } else if (GameScreen.testFlag(33024)) {
            GameScreen.menuButtons[mainMenuSelection].setAction(69);
            // Down mirrors up. From 0 it skips to 2 when continueUnlocked is false, and to 3 when
            // level select is also locked.
            switch (mainMenuSelection) {
                case 0: {
                    if (continueUnlocked) {
                        mainMenuSelection = 1;
                        break;
                    }
                    if (levelSelectUnlocked) {
                        mainMenuSelection = 2;
                        break;
                    }
                    mainMenuSelection = 3;
                    break;
                }
                case 1: {
                    if (levelSelectUnlocked) {
                        mainMenuSelection = 2;
                        break;
                    }
                    mainMenuSelection = 3;
                    break;
                }
                case 2: {
                    ++mainMenuSelection;
                    break;
                }
                case 3: {
                    ++mainMenuSelection;
                    break;
                }
                case 4: {
                    ++mainMenuSelection;
                    break;
                }
                case 5: {
                    ++mainMenuSelection;
                    break;
                }
                case 6: {
                    ++mainMenuSelection;
                    break;
                }
                case 7: {
                    mainMenuSelection = 0;
                    break;
                }
            }
            GameScreen.menuButtons[mainMenuSelection].setAction(5);
        } else if (GameScreen.testFlag(196640)) {
            // Confirm: entry 1 continues from the save, 2 opens level select in allCleared mode, 3
            // exits, 4 opens settings, 5 help, 6 credits, and 7 the sub-screen's exit menu.
            switch (mainMenuSelection) {
                case 0: {
                    // With continueUnlocked the first entry goes to state 26; otherwise both heroes
                    // are cleared and the story intro starts from page 0.
                    if (continueUnlocked) {
                        GameScreen.setState(26);
                        break;
                    }
                    focusSprite = null;
                    cursorSprite2 = null;
                    heroIndex = 0;
                    GameScreen.loadText(GameData.storyIntro[0]);
                    helpPage = 0;
                    fadeTimer = 0;
                    GameScreen.setState(16);
                    break;
                }
                case 1: {
                    loadState();
                    // lastLevel values 3 and 8 place the level select cursor on 4 and 7; every
                    // other value places it on its own number.
                    switch (lastLevel) {
                        // -1 resumes level savedLevel, then clears savedLevel so it is not reused.
                        case -1: {
                            GameScreen.drawLoadingScreen(graphics);
                            GameScreen.loadLevel(savedLevel, true);
                            savedLevel = 0;
                            break;
                        }
                        case 0: {
                            GameScreen.drawLoadingScreen(graphics);
                            GameScreen.loadLevel(1, false);
                            break;
                        }
                        case 1: {
                            GameScreen.setState(17);
                            levelCursor = 1;
                            break;
                        }
                        case 2: {
                            GameScreen.setState(17);
                            levelCursor = 2;
                            break;
                        }
                        case 4: {
                            GameScreen.setState(17);
                            levelCursor = 4;
                            break;
                        }
                        case 3: {
                            GameScreen.setState(17);
                            levelCursor = 4;
                            break;
                        }
                        case 5: {
                            GameScreen.setState(17);
                            levelCursor = 5;
                            break;
                        }
                        case 6: {
                            GameScreen.setState(17);
                            levelCursor = 6;
                            break;
                        }
                        case 7: {
                            GameScreen.setState(17);
                            levelCursor = 7;
                            break;
                        }
                        case 8: {
                            GameScreen.setState(17);
                            levelCursor = 7;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    GameScreen.setState(17);
                    allCleared = true;
                    break;
                }
                case 3: {
                    Shutdown.prepare();
                    Shutdown.release();
                    GameMidlet.instance.destroyApp(true);
                    break;
                }
                case 4: {
                    GameScreen.setState(3);
                    backSprite.setAction(10);
                    break;
                }
                case 5: {
                    GameScreen.setState(5);
                    menuSelection = 0;
                    break;
                }
                case 6: {
                    GameScreen.helpLines = TextRenderer.wrapText(GameData.creditsText, 12, 170);
                    GameScreen.helpScrollIndex = 0;
                    GameScreen.setState(6);
                    break;
                }
                case 7: {
                    GameScreen.setState(52);
                    break;
                }
            }
        }
        if (bgImage2 == null) {
            bgImage2 = GameScreen.loadImage("/jme/9.ani");
        }
        // The image sits centered on the bottom edge of the 240x320 screen.
        graphics.drawImage(bgImage2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Navigation map for gameState 40. It shows the scene darkened, each visited map's frame image
     * at its position plus the pan, the current map's tile colours, and a pulsing circle at the
     * hero. Held direction keys pan 5 pixels per frame; confirm, back or # return to play.
     */
    private static void drawNavigationMap(Graphics graphics) {
        GameScreen.clearScreen(graphics, 0);
        GameScreen.drawScene(graphics);
        GameScreen.drawBackground(graphics);
        cameraX = GameScreen.getHero(heroIndex).x / 20 + frameXs[levelIndex] + mapOffsetX;
        cameraY = GameScreen.getHero(heroIndex).y / 20 + frameYs[levelIndex] + mapOffsetY - 1;
        if (currentLevel == 7 && levelIndex == 1) {
            short s = tileMap.layers[0].colCount;
            cameraX = GameScreen.getHero(heroIndex).x / 20 % s + frameXs[levelIndex] + mapOffsetX;
        }
        for (int i = 0; i < levelCount; ++i) {
            if (!levelFlags[currentLevel][i]) continue;
            graphics.drawImage(frameImages[i], frameXs[i] + mapOffsetX, frameYs[i] + mapOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        if (mapPixels == null) {
            mapPixels = TileMap.buildColors();
        }
        graphics.drawRGB(mapPixels, 0, tileMap.layers[0].colCount, frameXs[levelIndex] + mapOffsetX, frameYs[levelIndex] + mapOffsetY, tileMap.layers[0].colCount, tileMap.layers[0].rowCount, false);
        graphics.setColor(16776960);
        // The circle shrinks from 10 to 2 pixels over five frames, then repeats.
        switch (animTick % 5) {
            case 0: {
                graphics.drawArc(cameraX - 5, cameraY - 5, 10, 10, 0, 360);
                break;
            }
            case 1: {
                graphics.drawArc(cameraX - 4, cameraY - 4, 8, 8, 0, 360);
                break;
            }
            case 2: {
                graphics.drawArc(cameraX - 3, cameraY - 3, 6, 6, 0, 360);
                break;
            }
            case 3: {
                graphics.drawArc(cameraX - 2, cameraY - 2, 4, 4, 0, 360);
                break;
            }
            case 4: {
                graphics.drawArc(cameraX - 1, cameraY - 1, 2, 2, 0, 360);
            }
        }
        // Pan limits keep the map's edges at or past the screen centre. Up stops once mapOffsetY
        // is 160 or more, and down stops once mapOffsetY + frameHeight is 160 or less.
        if (GameScreen.testSecondaryFlag(16388)) {
            if (mapOffsetY < 160) {
                mapOffsetY += 5;
            }
        } else if (GameScreen.testSecondaryFlag(33024)) {
            if (mapOffsetY + frameHeight > 160) {
                mapOffsetY -= 5;
            }
        } else if (GameScreen.testSecondaryFlag(4112)) {
            if (mapOffsetX < 120) {
                mapOffsetX += 5;
            }
        } else if (GameScreen.testSecondaryFlag(8256)) {
            if (mapOffsetX + frameWidth > 120) {
                mapOffsetX -= 5;
            }
        } else if (GameScreen.testFlag(459808)) {
            // Dropping mapPixels makes the next visit rebuild the colours of whichever map is
            // current then.
            mapPixels = null;
            GameScreen.inMap = true;
            GameScreen.setState(8);
            GameScreen.resetKeys(0);
        }
        GameScreen.drawTopBar(graphics, 20);
        TextRenderer.setColors(16777215, 16777215);
        AnimState.drawText(graphics, "\u536b\u661f\u5bfc\u822a", 12, 4, Graphics.TOP | Graphics.LEFT);
        TextRenderer.resetColors();
        AnimState.drawText(graphics, "\u786e\u5b9a", 19, 301, Graphics.TOP | Graphics.HCENTER);
        AnimState.drawText(graphics, "\u8fd4\u56de", 222, 301, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Loads the same images, font and music as the logo state, then calls initData. An IOException
     * from the font load skips everything after it.
     */
    public static void preload() {
        try {
            bgImage = GameScreen.loadImage("/jme/8.ani");
            logo6Image = GameScreen.loadImage("/jme/6.ani");
            hudImage = GameScreen.loadImage("/jme/24.ani");
            bigDigits = GameScreen.loadImage("/jme/25.ani");
            coinBarImage = GameScreen.loadImage("/jme/28.ani");
            FontData.load("/jme/Font12.dat");
            GameScreen.loadMusic();
            GameScreen.initData();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    private static void drawSprites(Graphics graphics, int group) {
        for (int i = 0; i < allActors.length; ++i) {
            // Type 0 and type 101 actors are never drawn, and only actors in the given group are
            // considered.
            if (allActors[i].state == 0 || allActors[i].state == 101 || allActors[i].group != group) continue;
            switch (group) {
                case 5: {
                    if (allActors[i] == GameScreen.getHero(heroIndex)) break;
                    GameState.drawActor(graphics, allActors[i]);
                    break;
                }
                case 0: {
                    if (allActors[i].state == 28) break;
                    GameState.drawActor(graphics, allActors[i]);
                    break;
                }
                default: {
                    GameState.drawActor(graphics, allActors[i]);
                }
            }
        }
    }

    /**
     * Creates one MIDI player per track from GameData.musicPaths, prefetched and set to loop
     * forever (-1) at volume 40. Errors are printed, and the loop moves on to the next track.
     */
    private static void loadMusic() {
        for (int n = 0; n < 8; ++n) {
            if (GameData.musicPaths[n] == null) {
                GameScreen.sounds[n] = null;
            } else {
                try {
                    GameScreen.sounds[n] = Manager.createPlayer(GameScreen.openResource(new Object().getClass(), GameData.musicPaths[n]), "audio/midi");
                    GameScreen.sounds[n].prefetch();
                    GameScreen.sounds[n].setLoopCount(-1);
                    ((VolumeControl)((Controllable)GameScreen.sounds[n]).getControl("VolumeControl")).setLevel(40);
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                catch (MediaException mediaException) {
                    mediaException.printStackTrace();
                }
            }
        }
    }

    /**
     * Track -1 stops the current track. A new track stops the old one and, only with sound
     * enabled, starts the new one and records it. With sound off it only stops the old track, and
     * currentMusic keeps that track's index.
     */
    static void playMusic(int track) {
        try {
            if (track == -1) {
                if (currentMusic >= 0 && sounds[currentMusic] != null) {
                    sounds[currentMusic].stop();
                }
                currentMusic = -1;
                return;
            }
            if (track != currentMusic) {
                if (currentMusic >= 0 && sounds[currentMusic] != null) {
                    sounds[currentMusic].stop();
                }
                if (soundEnabled) {
                    currentMusic = track;
                    if (sounds[currentMusic] != null) {
                        sounds[currentMusic].start();
                    }
                }
            }
        }
        catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
        }
        catch (MediaException mediaException) {
            mediaException.printStackTrace();
        }
    }

    /**
     * Moves the widget to x, y and draws its current frame, actionFrames[action][frameIndex],
     * passing extra to drawFrame. A null widget or an action below 0 draws nothing, which is how
     * setAction(-1) hides a widget.
     */
    private static void drawWidget(Graphics graphics, AnimState animState, int x, int y) {
        if (animState == null) {
            return;
        }
        animState.x = x;
        animState.y = y;
        if (animState.data != null && animState.action >= 0) {
            animState.data.drawFrame(graphics, animState.x, animState.y, animState.data.actionFrames[animState.action][animState.frameIndex], animState.extra);
        }
    }

    private static void drawBackground(Graphics graphics) {
        // Twelve 80x80 tiles cover the 240x320 screen; backgroundTile is the translucent black
        // tile from createBackgroundTile, so this darkens what is already drawn.
        for (int i = 0; i < 240; i += 80) {
            for (int j = 0; j < 320; j += 80) {
                graphics.drawImage(backgroundTile, i, j, Graphics.TOP | Graphics.LEFT);
                ++drawCount;
            }
        }
    }

    /**
     * Fills with black. The arguments after graphics are color, x, y, width and height.
     */
    private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
    }

    private static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Returns the tile value of tileMap at column x, row y.
     */
    public static int queryEntry(int x, int y) {
        return tileMap.getTile(x, y);
    }

    // Maps a device key code to its bit in the key mask.
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
                return 512;
            }
            case KEY_STAR: {
                return 2048;
            }
            case KEY_POUND: {
                return 1024;
            }
            // Negative codes are device key codes: -1 to -5 give the up, down, left, right and
            // fire bits. Screens test combined masks, for example 16388 for -1 or 2, 33024 for -2
            // or 8, 4112 for -3 or 4, 8256 for -4 or 6, and 196640 for the left soft key, fire or
            // 5.
            case -1: {
                return 16384;
            }
            case -2: {
                return 32768;
            }
            // Three codes each map to the left soft key bit 131072, and three to the right soft
            // key bit 262144, covering device codes that differ.
            case -21: 
            case -6: 
            case 21: {
                return 131072;
            }
            case -22: 
            case -7: 
            case 22: {
                return 262144;
            }
            case -5: {
                return 65536;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
        }
        return 0;
    }

    public static GameState getHero(int index) {
        // Any index other than 0 returns cursorSprite2.
        if (index == 0) {
            return focusSprite;
        }
        return cursorSprite2;
    }

    /**
     * Linear search: the first actor with the id wins, and null is returned when none matches.
     */
    public static GameState findSpriteById(int id) {
        for (int i = 0; i < allActors.length; ++i) {
            if (allActors[i].id != id) continue;
            return allActors[i];
        }
        return null;
    }

    private static void initData() {
        // collisionMaps is sized from currentIndex, which must be set before this runs; animations
        // must exist before loadAnimation and createAnimations use it.
        collisionMaps = new byte[currentIndex][];
        animations = new TileData[120];
        GameScreen.loadAnimation(100);
        GameScreen.createAnimations();
    }

    /**
     * Bullets start on animation 102, so that slot must be loaded. The effect-pool sprites get no
     * data here.
     */
    private static void createSpritePools() {
        bulletPool = new GameState[20];
        for (int i = 0; i < bulletPool.length; ++i) {
            GameScreen.bulletPool[i] = new GameState();
            GameScreen.bulletPool[i].state = 102;
            GameScreen.bulletPool[i].setAction(-88);
            GameScreen.bulletPool[i].data = animations[102];
        }
        effectPool = new GameState[10];
        for (int i = 0; i < effectPool.length; ++i) {
            GameScreen.effectPool[i] = new GameState();
            GameScreen.effectPool[i].state = 108;
            GameScreen.effectPool[i].setAction(-88);
        }
    }

    // Builds an 80x80 semi-transparent black tile.
    private static void createBackgroundTile() {
        int[] pixels = new int[6400];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0;
            pixels[i] |= 0xDE000000;
        }
        backgroundTile = Image.createRGBImage(pixels, 80, 80, true);
    }

    /**
     * Twenty effect sprites on animation 36, parked at action -88.
     */
    private static void createEffects() {
        effectSprites = new GameState[20];
        for (int i = 0; i < effectSprites.length; ++i) {
            GameScreen.effectSprites[i] = new GameState();
            GameScreen.effectSprites[i].state = 36;
            GameScreen.effectSprites[i].setAction(-88);
            GameScreen.effectSprites[i].data = animations[36];
        }
    }

    /**
     * Reads a length-prefixed block, then parses a count byte and that many TileMaps from it, each
     * continuing at the shared bufferPos. The 32-bit length is built from two stream shorts. A
     * failed read gives 0, which makes an empty block and no maps.
     */
    private static TileMap[] loadEntryTable(String path) {
        InputStream inputStream = GameScreen.openResource(new Object().getClass(), path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[] bytes = new byte[GameScreen.readInt32Stream(dataInputStream)];
        try {
            dataInputStream.readFully(bytes);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        bufferPos = 0;
        TileMap[] maps = new TileMap[GameScreen.readUnsignedByte(bytes)];
        for (int i = 0; i < maps.length; ++i) {
            maps[i] = new TileMap();
            maps[i].loadFromBytes(bytes);
        }
        try {
            dataInputStream.close();
            inputStream.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return maps;
    }

    /**
     * Reads a tile image set: a 32-bit marker and a short. Only marker 999999 is followed by
     * another int, a tile count and the tiles, each a 32-bit length plus encoded bytes. Tiles are
     * decoded, copied into 20x20 pixel arrays, and the images dropped.
     */
    private static void loadImageSet(String path) {
        if (path == null || path.equals("")) {
            return;
        }
        InputStream inputStream = GameScreen.openResource(new Object().getClass(), path);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int marker = GameScreen.readInt32Stream(dataInputStream);
        GameScreen.readShortStream(dataInputStream);
        // 999999 marks a file holding a set of 20x20 tile images.
        if (marker == 999999) {
            GameScreen.readInt32Stream(dataInputStream);
            int tileCount;
            tilePixels = new int[tileCount = GameScreen.readShortStream(dataInputStream)][];
            tileImages = new Image[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                int length = GameScreen.readInt32Stream(dataInputStream);
                byte[] bytes = new byte[length];
                bufferPos = 0;
                try {
                    dataInputStream.readFully(bytes, 0, length);
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                GameScreen.tileImages[i] = GameScreen.decodeImage(bytes);
                GameScreen.tilePixels[i] = new int[400];
                GameScreen.tileImages[i].getRGB(GameScreen.tilePixels[i], 0, 20, 0, 0, 20, 20);
                GameScreen.tileImages[i] = null;
            }
        }
        try {
            dataInputStream.close();
            inputStream.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

	/**
	 * Reads a count byte and that many image sets, each with a header of a 32-bit marker and a
	 * short. Marker 999999 makes the set share the earlier set at the short's index and is
	 * followed by a tile pixel list, as in loadImageSet. Otherwise the short is the image count,
	 * and each image is a 32-bit length plus bytes for decodeImage.
	 */
	private static Image[][] loadImageSheets(String path, boolean flag)
	{
		InputStream input = openResource(new Object().getClass(), path);
		DataInputStream data = new DataInputStream(input);
		int setCount = readUnsignedByteStream(data);
		Image[][] sets = new Image[setCount][];

		for (int set = 0; set < setCount; ++set)
		{
			int marker = readInt32Stream(data);
			int size = readShortStream(data);
			if (marker == 999999)
			{
				// Marker entry: reuses an earlier set and loads the 20x20 tile pixels
				sets[set] = sets[size];
				int tileCount = readShortStream(data);
				tilePixels = new int[tileCount][];
				tileImages = new Image[tileCount];

				for (int tile = 0; tile < tileCount; ++tile)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					// bufferPos is the shared read offset and is reset for each new byte buffer.
					bufferPos = 0;

					try
					{
						data.readFully(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					tileImages[tile] = decodeImage(bytes);
					tilePixels[tile] = new int[400];
					tileImages[tile].getRGB(tilePixels[tile], 0, 20, 0, 0, 20, 20);
					tileImages[tile] = null;
				}
			}
			else
			{
				sets[set] = new Image[size];

				for (int image = 0; image < size; ++image)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					bufferPos = 0;

					try
					{
						data.readFully(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					sets[set][image] = decodeImage(bytes);
				}
			}
		}

		try
		{
			data.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return sets;
	}

	/**
	 * Stream form of the frame header, used by the default constructor's loader: three skipped
	 * shorts, the map's width and height, a count, and one signed position pair per frame. Any
	 * exception returns quietly, leaving the arrays filled as far as reading got.
	 */
	private static void readFrameLayout(DataInputStream data)
	{
		try
		{
			data.readShort();
			data.readShort();
			data.readShort();
			frameWidth = data.readShort();
			frameHeight = data.readShort();
			int count = data.readShort();
			frameXs = new int[count];
			frameYs = new int[count];

			for (int i = 0; i < count; ++i)
			{
				int frameX = data.readShort();
				int frameY = data.readShort();
				frameXs[i] = frameX;
				frameYs[i] = frameY;
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * bufferPos is not reset here, so reading starts wherever it currently stands. Each frame is
	 * stored inline as frameW * frameH bytes after its four header values.
	 */
	private static void parseFrames(byte[] bytes)
	{
		// The first three values are read only to move past them.
		readUnsignedShort(bytes);
		readUnsignedShort(bytes);
		readUnsignedShort(bytes);
		frameWidth = readUnsignedShort(bytes);
		frameHeight = readUnsignedShort(bytes);
		int count = readUnsignedShort(bytes);
		frameXs = new int[count];
		frameYs = new int[count];
		frameW = new int[count];
		frameH = new int[count];
		frameImages = new Image[count];
		frameData = new byte[count][];

		for (int i = 0; i < count; ++i)
		{
			int frameX = readUnsignedShort(bytes);
			int frameY = readUnsignedShort(bytes);
			frameXs[i] = frameX;
			frameYs[i] = frameY;
			frameW[i] = readUnsignedShort(bytes);
			frameH[i] = readUnsignedShort(bytes);
			frameData[i] = new byte[frameW[i] * frameH[i]];
			// A 16x8 frame copies 128 bytes starting at bufferPos, and the next line moves
			// bufferPos past them so the next header is read next.
			System.arraycopy(bytes, bufferPos, frameData[i], 0, frameW[i] * frameH[i]);
			bufferPos += frameW[i] * frameH[i];
		}
	}

	/**
	 * Stream form of loadLevel's parse, for the default constructor: animation ids, the script
	 * entries per map, then the frame layout without frame pixels, then the level's progress
	 * arrays. Any throwable leaves through rethrow unchanged, even though only IOException is
	 * declared.
	 */
	private static void loadLevelFile(String path) throws IOException
	{
		try
		{
			buttonSprites = new GameState[100];
			InputStream input = openResource(new Object().getClass(), path);
			DataInputStream data = new DataInputStream(input);
			int idCount = readShortStream(data);
			levelIds = new short[idCount];

			for (int i = 0; i < idCount; ++i)
			{
				levelIds[i] = (short) readShortStream(data);
			}

			int levelCount = readUnsignedByteStream(data);
			actors = new GameState[levelCount];
			scriptData = new short[levelCount][][];

			for (int level = 0; level < levelCount; ++level)
			{
				int entryCount = readShortStream(data);
				scriptData[level] = new short[entryCount][];

				for (int entry = 0; entry < entryCount; ++entry)
				{
					int valueCount = readShortStream(data);
					scriptData[level][entry] = new short[valueCount];

					for (int value = 0; value < valueCount; ++value)
					{
						scriptData[level][entry][value] = (short) readShortStream(data);
						if (value == 0 && scriptData[level][entry][value] > maxDataIndex)
						{
							maxDataIndex = scriptData[level][entry][value];
						}
					}
				}
			}

			readFrameLayout(data);
			data.close();
			byte[] saved = AnimState.loadRecord(GameData.saveKeys[currentLevel]);
			if (saved == null || saved.length < 10)
			{
				collisionMaps[currentLevel] = new byte[maxDataIndex + 1];

				for (int i = 0; i < collisionMaps[currentLevel].length; ++i)
				{
					collisionMaps[currentLevel][i] = 0;
					collisionMaps[currentLevel][i] = -101;
				}
			}
			else
			{
				collisionMaps[currentLevel] = saved;
			}

			collisionMap = new byte[collisionMaps[currentLevel].length];

			for (int i = 0; i < collisionMap.length; ++i)
			{
				collisionMap[i] = 0;
				collisionMap[i] = -101;
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	/**
	 * Reloads one sprite's fields from the first script entry of the current map whose id matches,
	 * then sets its start position and calls refresh. If nothing matches, the sprite is untouched.
	 * Entries of state 97 set only the state, and state 28 reads its variable layout from index 2.
	 */
	public static void initSprite(GameState sprite)
	{
		for (int entry = 0; entry < scriptData[levelIndex].length; ++entry)
		{
			int index = 0;
			if (scriptData[levelIndex][entry][index++] == sprite.id)
			{
				sprite.state = scriptData[levelIndex][entry][index++];
				if (sprite.state != 97)
				{
					if (sprite.state == 28)
					{
						sprite.counter = scriptData[levelIndex][entry][index++];
						sprite.x = scriptData[levelIndex][entry][index++];
						sprite.y = scriptData[levelIndex][entry][index++];
						sprite.width = scriptData[levelIndex][entry][index++];
						sprite.height = scriptData[levelIndex][entry][index++];
						sprite.rangeMax = scriptData[levelIndex][entry][index++];
						sprite.rangeMin = scriptData[levelIndex][entry][index++];
						sprite.linkCount = scriptData[levelIndex][entry][index++];
						sprite.links = new short[sprite.linkCount];

						for (int link = 0; link < sprite.links.length; ++link)
						{
							sprite.links[link] = scriptData[levelIndex][entry][index++];
						}
					}
					else
					{
						// Fixed layout, so the entry needs at least 54 values. Unlike buildLevel,
						// angle (22) and persistent (54) are not read here, so they keep their
						// current values.
						sprite.x = scriptData[levelIndex][entry][2];
						sprite.y = scriptData[levelIndex][entry][3];
						sprite.width = scriptData[levelIndex][entry][4];
						sprite.height = scriptData[levelIndex][entry][5];
						sprite.offsetX = scriptData[levelIndex][entry][6];
						sprite.offsetY = scriptData[levelIndex][entry][7];
						sprite.rangeMax = scriptData[levelIndex][entry][8];
						sprite.rangeMin = scriptData[levelIndex][entry][9];
						sprite.delay = scriptData[levelIndex][entry][10];
						sprite.hitPoints = scriptData[levelIndex][entry][11];
						sprite.damage = scriptData[levelIndex][entry][12];
						sprite.timer = scriptData[levelIndex][entry][16];
						sprite.interval = scriptData[levelIndex][entry][17];
						sprite.duration = scriptData[levelIndex][entry][18];
						sprite.radius = scriptData[levelIndex][entry][19];
						sprite.linkCount = scriptData[levelIndex][entry][20];
						sprite.direction = scriptData[levelIndex][entry][21];
						sprite.targetX = scriptData[levelIndex][entry][23];
						sprite.targetY = scriptData[levelIndex][entry][24];
						sprite.strength = scriptData[levelIndex][entry][27];
						sprite.behavior = scriptData[levelIndex][entry][28];
						sprite.score = scriptData[levelIndex][entry][29];
						sprite.layer = scriptData[levelIndex][entry][30];
						sprite.group = scriptData[levelIndex][entry][31];
						sprite.frame = scriptData[levelIndex][entry][32];
						sprite.kind = scriptData[levelIndex][entry][33];
						sprite.distance = scriptData[levelIndex][entry][34];
						sprite.cooldown = scriptData[levelIndex][entry][35];
						sprite.jumpPower = scriptData[levelIndex][entry][36];
						sprite.spawnType = scriptData[levelIndex][entry][39];
						sprite.priority = scriptData[levelIndex][entry][40];
						sprite.dropItem = scriptData[levelIndex][entry][41];
						sprite.bonus = scriptData[levelIndex][entry][42];
						sprite.reward = scriptData[levelIndex][entry][44];
						sprite.counter = scriptData[levelIndex][entry][45];
						sprite.visible = scriptData[levelIndex][entry][46] == 1;
						sprite.solid = scriptData[levelIndex][entry][47] == 1;
						sprite.flipped = scriptData[levelIndex][entry][49] == 1;
						sprite.active = scriptData[levelIndex][entry][51] == 1;
						sprite.action = scriptData[levelIndex][entry][52];
						sprite.effect = scriptData[levelIndex][entry][53];
					}
				}

				sprite.startX = sprite.x;
				sprite.startY = sprite.y;
				sprite.refresh();
				break;
			}
		}

	}

	/**
	 * Builds allActors for the current map from scriptData, one actor per entry, with values 0 and
	 * 1 as id and state. State 97 entries list a path, state 28 entries a link list, and all
	 * others use fixed positions up to index 54. Some states also register the actor as the hero,
	 * the special event, a shared button, activeScene or the camera.
	 */
	private static void buildLevel()
	{
		initGame();
		activeScene = null;
		hasSpecialEvent = false;
		allActors = null;
		allActors = new GameState[scriptData[levelIndex].length];

		for (int actor = 0; actor < scriptData[levelIndex].length; ++actor)
		{
			allActors[actor] = new GameState();
			int index = 0;
			allActors[actor].id = scriptData[levelIndex][actor][index++];
			allActors[actor].state = scriptData[levelIndex][actor][index++];
			// State 97 needs 8 + 2 * pointCount values: id, state, x, y, width, height, layer and
			// count, then x and y for each point.
			if (allActors[actor].state == 97)
			{
				allActors[actor].x = scriptData[levelIndex][actor][index++];
				allActors[actor].y = scriptData[levelIndex][actor][index++];
				allActors[actor].width = scriptData[levelIndex][actor][index++];
				allActors[actor].height = scriptData[levelIndex][actor][index++];
				allActors[actor].layer = scriptData[levelIndex][actor][index++];
				short pointCount = scriptData[levelIndex][actor][index++];
				allActors[actor].pathPoints = new int[pointCount][2];

				for (int point = 0; point < pointCount; ++point)
				{
					allActors[actor].pathPoints[point][0] = scriptData[levelIndex][actor][index++];
					allActors[actor].pathPoints[point][1] = scriptData[levelIndex][actor][index++];
				}
			}
			else if (allActors[actor].state == 28)
			{
				allActors[actor].counter = scriptData[levelIndex][actor][index++];
				allActors[actor].x = scriptData[levelIndex][actor][index++];
				allActors[actor].y = scriptData[levelIndex][actor][index++];
				allActors[actor].width = scriptData[levelIndex][actor][index++];
				allActors[actor].height = scriptData[levelIndex][actor][index++];
				allActors[actor].rangeMax = scriptData[levelIndex][actor][index++];
				allActors[actor].rangeMin = scriptData[levelIndex][actor][index++];
				allActors[actor].linkCount = scriptData[levelIndex][actor][index++];
				allActors[actor].links = new short[allActors[actor].linkCount];

				for (int link = 0; link < allActors[actor].links.length; ++link)
				{
					allActors[actor].links[link] = scriptData[levelIndex][actor][index++];
				}
			}
			else
			{
				allActors[actor].x = scriptData[levelIndex][actor][2];
				allActors[actor].y = scriptData[levelIndex][actor][3];
				allActors[actor].width = scriptData[levelIndex][actor][4];
				allActors[actor].height = scriptData[levelIndex][actor][5];
				allActors[actor].offsetX = scriptData[levelIndex][actor][6];
				allActors[actor].offsetY = scriptData[levelIndex][actor][7];
				allActors[actor].rangeMax = scriptData[levelIndex][actor][8];
				allActors[actor].rangeMin = scriptData[levelIndex][actor][9];
				allActors[actor].delay = scriptData[levelIndex][actor][10];
				allActors[actor].hitPoints = scriptData[levelIndex][actor][11];
				allActors[actor].damage = scriptData[levelIndex][actor][12];
				allActors[actor].timer = scriptData[levelIndex][actor][16];
				allActors[actor].interval = scriptData[levelIndex][actor][17];
				allActors[actor].duration = scriptData[levelIndex][actor][18];
				allActors[actor].radius = scriptData[levelIndex][actor][19];
				allActors[actor].linkCount = scriptData[levelIndex][actor][20];
				allActors[actor].direction = scriptData[levelIndex][actor][21];
				allActors[actor].angle = scriptData[levelIndex][actor][22];
				allActors[actor].targetX = scriptData[levelIndex][actor][23];
				allActors[actor].targetY = scriptData[levelIndex][actor][24];
				allActors[actor].strength = scriptData[levelIndex][actor][27];
				allActors[actor].behavior = scriptData[levelIndex][actor][28];
				allActors[actor].score = scriptData[levelIndex][actor][29];
				allActors[actor].layer = scriptData[levelIndex][actor][30];
				allActors[actor].group = scriptData[levelIndex][actor][31];
				allActors[actor].frame = scriptData[levelIndex][actor][32];
				allActors[actor].kind = scriptData[levelIndex][actor][33];
				allActors[actor].distance = scriptData[levelIndex][actor][34];
				allActors[actor].cooldown = scriptData[levelIndex][actor][35];
				allActors[actor].jumpPower = scriptData[levelIndex][actor][36];
				allActors[actor].spawnType = scriptData[levelIndex][actor][39];
				allActors[actor].priority = scriptData[levelIndex][actor][40];
				allActors[actor].dropItem = scriptData[levelIndex][actor][41];
				allActors[actor].bonus = scriptData[levelIndex][actor][42];
				allActors[actor].reward = scriptData[levelIndex][actor][44];
				allActors[actor].counter = scriptData[levelIndex][actor][45];
				allActors[actor].visible = scriptData[levelIndex][actor][46] == 1;
				allActors[actor].solid = scriptData[levelIndex][actor][47] == 1;
				allActors[actor].flipped = scriptData[levelIndex][actor][49] == 1;
				allActors[actor].active = scriptData[levelIndex][actor][51] == 1;
				allActors[actor].action = scriptData[levelIndex][actor][52];
				allActors[actor].effect = scriptData[levelIndex][actor][53];
				allActors[actor].persistent = scriptData[levelIndex][actor][54] == 1;
				switch (allActors[actor].state)
				{
					case 0:
						// Only the first state-0 entry becomes the focus sprite and gets the two
						// item sprites (actions 68 and 69) and an off-screen cursor at x = -200.
						// Later state-0 entries are replaced by the hero at heroIndex.
						if (focusSprite == null)
						{
							focusSprite = allActors[actor];
							itemSprites = new GameState[2];
							itemSprites[0] = new GameState();
							itemSprites[0].data = animations[allActors[actor].state];
							itemSprites[0].action = 68;
							itemSprites[0].state = 0;
							itemSprites[1] = new GameState();
							itemSprites[1].data = animations[allActors[actor].state];
							itemSprites[1].action = 69;
							itemSprites[1].state = 0;
							cursorSprite2 = new GameState();
							cursorSprite2.data = animations[101];
							cursorSprite2.setAction(0);
							cursorSprite2.state = 101;
							cursorSprite2.x = -200;
						}
						else
						{
							allActors[actor] = null;
							allActors[actor] = getHero(heroIndex);
						}
						break;
					// A state-10 actor switches drawScene to its darkened view and resets the
					// shared special-event fields.
					case 10:
						hasSpecialEvent = true;
						GameState.specialTarget = null;
						GameState.specialTriggered = false;
						GameState.specialTimer = 200;
						break;
					case 19:
						// Reuse an already registered button with the same id, else register this one
						boolean isNew = true;

						for (int slot = 0; slot < buttonSprites.length; ++slot)
						{
							if (buttonSprites[slot] != null && buttonSprites[slot].id == allActors[actor].id)
							{
								allActors[actor] = buttonSprites[slot];
								isNew = false;
								break;
							}
						}

						if (isNew)
						{
							for (int slot = 0; slot < buttonSprites.length; ++slot)
							{
								if (buttonSprites[slot] == null)
								{
									buttonSprites[slot] = allActors[actor];
									break;
								}
							}
						}
						break;
					// When several such actors exist, the last one in entry order becomes
					// activeScene.
					case 34:
					case 39:
					case 60:
					case 61:
						activeScene = allActors[actor];
						break;
					// State-98 areas need animation 107.
					case 98:
						loadAnimation(107);
						break;
					// The first state-99 actor met for a map becomes that map's camera. Later
					// builds of the same map put that same camera object back into the list.
					case 99:
						if (actors[levelIndex] == null)
						{
							actors[levelIndex] = allActors[actor];
						}
						else
						{
							allActors[actor] = actors[levelIndex];
						}
						break;
					default:
						break;
				}

				// Animation data comes from the slot matching the state. An actor whose slot is
				// empty gets no data.
				if (animations[allActors[actor].state] != null)
				{
					allActors[actor].data = animations[allActors[actor].state];
				}
			}

			// The start position is taken after any swap, so reused heroes, buttons and cameras
			// get their current position as their start.
			allActors[actor].startX = allActors[actor].x;
			allActors[actor].startY = allActors[actor].y;
			allActors[actor].refresh();
		}

		// With no state-0 entry, a default 20x50 focus sprite with strength 5 is made. A pending
		// savedHeroX/savedHeroY position is used once and then both are set to -1.
		if (focusSprite == null)
		{
			focusSprite = new GameState();
			focusSprite.height = 50;
			focusSprite.width = 20;
			focusSprite.strength = 5;
			focusSprite.data = animations[0];
			itemSprites = new GameState[2];
			itemSprites[0] = new GameState();
			itemSprites[0].data = animations[0];
			itemSprites[0].action = 68;
			itemSprites[0].state = 0;
			itemSprites[1] = new GameState();
			itemSprites[1].data = animations[0];
			itemSprites[1].action = 69;
			itemSprites[1].state = 0;
			cursorSprite2 = new GameState();
			cursorSprite2.data = animations[101];
			cursorSprite2.setAction(0);
			cursorSprite2.state = 101;
			cursorSprite2.x = -200;
			if (savedHeroX != -1)
			{
				focusSprite.x = savedHeroX;
				savedHeroX = -1;
				focusSprite.y = savedHeroY;
				savedHeroY = -1;
			}

			focusSprite.refresh();
		}

		// This runs after the fallback above, so the check can only pass when the focus sprite
		// came from the level data and savedHeroX was not consumed.
		if (currentLevel == 7)
		{
			if (savedHeroX > 100 && !allCleared)
			{
				focusSprite.x = savedHeroX;
				focusSprite.y = savedHeroY;
				cursorSprite2.setAction(49);
			}
		}
	}

	/**
	 * Wraps story text to 140 pixels and scrolls back to the top.
	 */
	private static void loadText(String text)
	{
		helpLines = TextRenderer.wrapText(text, 12, 140);
		helpScrollIndex = 0;
	}

	/**
	 * 20x20 tile with alpha 0x99, laid over state-98 areas.
	 */
	private static void createBlankImage()
	{
		int[] pixels = new int[400];

		for (int i = 0; i < pixels.length; ++i)
		{
			pixels[i] = 0;
			pixels[i] |= 0x99183250;
		}

		blankImage = Image.createRGBImage(pixels, 20, 20, true);
	}

	private static void createDynamicSprites()
	{
		dynamicSprites = new GameState[10];
	}

	/**
	 * True if any bit of mask is set in pressedKeys. A mask of 0 is always false.
	 */
	public static final boolean testFlag(int mask)
	{
		return (pressedKeys & mask) != 0;
	}

	/**
	 * True if any bit of mask is still held down.
	 */
	public static final boolean testSecondaryFlag(int mask)
	{
		return (heldKeys & mask) != 0;
	}

	/**
	 * True if any key was pressed since the last frame.
	 */
	public static final boolean anyFlagSet()
	{
		return pressedKeys != 0;
	}

	/**
	 * Loads every animation file that exists, skipping 100, which the constructor loads first.
	 */
	private static void loadAllAnimations()
	{
		for (int index = 0; index < animations.length; ++index)
		{
			if (index != 100)
			{
				loadAnimation(index);
			}
		}
	}

	/**
	 * Loads /jme/<index>.ani once. TileData.load reads the header, followed by a frame count and,
	 * per frame, a 32-bit length and bytes for decodeImage. For index 27 the path is /jme/27.ani.
	 * A filled slot is left as it is, and a missing file leaves the slot null.
	 */
	private static void loadAnimation(int index)
	{
		if (animations[index] == null)
		{
			InputStream input = openResource(new Object().getClass(), new StringBuffer().append("/jme/").append(index).append(".ani").toString());
			if (input != null)
			{
				DataInputStream data = new DataInputStream(input);
				animations[index] = TileData.load(data);
				int frameCount = readShortStream(data);
				animations[index].frames = new Image[frameCount];

				for (int frame = 0; frame < frameCount; ++frame)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					bufferPos = 0;

					try
					{
						data.readFully(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					animations[index].frames[frame] = decodeImage(bytes);
				}

				try
				{
					data.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}


    /**
     * Starts loading level newLevel. It resets the hero and shared state, parses script file slot
     * 7 of the level into levelIds, scriptData and the navigation frames, sets up the progress
     * arrays, then enters gameState 7, where drawLoading fetches the rest. resume continues at the
     * saved map instead of map 0.
     */
    private static void loadLevel(int newLevel, boolean resume) {
        GameState.skipIntro = false;
        GameState.pendingIndex = -1;
        GameState.resetTimer = 0;
        // Levels 0 and 1 get their own levelCleared patterns; every later level starts with all
        // flags true.
        switch (newLevel) {
            case 0:
                levelCleared = new boolean[]{false, false, false, false, false, false, false};
                break;
            case 1:
                levelCleared = new boolean[]{true, true, true, false, false, false, true};
                break;
            default:
                levelCleared = new boolean[]{true, true, true, true, true, true, true};
                break;
        }
        heroIndex = 0;
        focusSprite = null;
        cursorSprite2 = null;
        heroHp = heroMaxHp;
        counter = counterMax;
        currentLevel = newLevel;
        // Resuming takes the pending levelIndex once and then marks it consumed with -1. A fresh
        // start always begins at levelIndex 0.
        if (resume) {
            levelIndex = savedLevelIndex;
            savedLevelIndex = -1;
        } else {
            levelIndex = 0;
        }
        paused = true;
        try {
            String fileName = GameData.resourcePaths[currentLevel][7];
            buttonSprites = new GameState[100];
            InputStream stream = openResource(new Object().getClass(), fileName);
            DataInputStream dataStream = new DataInputStream(stream);
            // The whole script file is one 32-bit length followed by that many bytes, read in one
            // go and parsed with the byte readers.
            byte[] data = new byte[readInt32Stream(dataStream)];
            dataStream.readFully(data);
            bufferPos = 0;
            int animationCount = readUnsignedShort(data);
            levelIds = new short[animationCount];
            for (int i = 0; i < animationCount; i++) {
                levelIds[i] = (short) readUnsignedShort(data);
            }
            int scriptCount = readUnsignedByte(data);
            actors = new GameState[scriptCount];
            scriptData = new short[scriptCount][][];
            for (int i = 0; i < scriptCount; i++) {
                int entryCount = readUnsignedShort(data);
                scriptData[i] = new short[entryCount][];
                for (int j = 0; j < entryCount; j++) {
                    int valueCount = readUnsignedShort(data);
                    scriptData[i][j] = new short[valueCount];
                    for (int k = 0; k < valueCount; k++) {
                        scriptData[i][j][k] = (short) readUnsignedShort(data);
                        // the first value of each entry is an event id
                        if (k == 0 && scriptData[i][j][k] > maxDataIndex) {
                            // maxDataIndex only ever grows here. A new progress array has maxDataIndex
                            // + 1 slots so every event id can index it; ids up to 40 give 41
                            // slots.
                            maxDataIndex = scriptData[i][j][k];
                        }
                    }
                }
            }
            // Frame records follow the scripts in the same block, so parseFrames continues from
            // the current bufferPos.
            parseFrames(data);
            dataStream.close();
            stream.close();
            byte[] saved;
            if ((saved = AnimState.loadRecord(GameData.saveKeys[currentLevel])) != null && saved.length >= 10) {
                collisionMaps[currentLevel] = saved;
            } else {
                collisionMaps[currentLevel] = new byte[maxDataIndex + 1];
                for (int i = 0; i < collisionMaps[currentLevel].length; i++) {
                    collisionMaps[currentLevel][i] = -101;
                }
            }
            collisionMap = new byte[collisionMaps[currentLevel].length];
            for (int i = 0; i < collisionMap.length; i++) {
                collisionMap[i] = -101;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The eight steps after the animations cover the non-animation parts of drawLoading.
        progressSteps = levelIds.length + 8;
        setState(7);
        // Picks one of 13 hints, 0 to 12 inclusive, as the loading text.
        rewardTimer = randomRange(0, 12);
        helpLines = TextRenderer.wrapText(GameData.hints[rewardTimer], 12, 140);
        loadProgress = 0;
        // This must follow the parse, since it keeps only the ids read into levelIds plus
        // loadOrder.
        releaseUnusedAnimations();
        navBgImage = null;
        System.gc();
    }

    /**
     * Builds every menu and HUD widget from animations 100, 104, 105, 110, 111 and 112 and gives
     * each one its starting action. extra is passed on to drawFrame, so widgets that share an
     * action, such as backButton and exitSprite, differ only in it. These ids must be loaded
     * first, as gameState 1 does.
     */
    private static void createAnimations() {
        (statusLabel = new AnimState()).data = animations[100];
        statusLabel.state = 100;
        statusLabel.setAction(0);
        (fontE = new AnimState()).data = animations[100];
        fontE.state = 100;
        fontE.setAction(94);
        (volumeHighSprite = new AnimState()).data = animations[100];
        volumeHighSprite.state = 100;
        volumeHighSprite.setAction(95);
        (backSprite = new AnimState()).data = animations[100];
        backSprite.state = 100;
        backSprite.setAction(10);
        (anim66 = new AnimState()).data = animations[100];
        anim66.state = 100;
        anim66.setAction(66);
        (dialogPanel = new AnimState()).data = animations[100];
        dialogPanel.state = 100;
        (confirmDialog = new AnimState()).data = animations[100];
        confirmDialog.state = 100;
        (settingsPanel = new AnimState()).data = animations[100];
        settingsPanel.state = 100;
        (anim57 = new AnimState()).data = animations[100];
        anim57.state = 100;
        anim57.setAction(57);
        (helpSprite = new AnimState()).data = animations[105];
        helpSprite.setAction(12);
        (shopSprite = new AnimState()).data = animations[105];
        shopSprite.setAction(13);
        (bottomBar = new AnimState()).data = animations[100];
        bottomBar.state = 100;
        bottomBar.setAction(3);
        (backButton = new AnimState()).data = animations[100];
        backButton.state = 100;
        backButton.setAction(4);
        (exitSprite = new AnimState()).data = animations[100];
        exitSprite.state = 100;
        exitSprite.extra = 2;
        exitSprite.setAction(4);
        (footerLabel = new AnimState()).data = animations[100];
        footerLabel.state = 100;
        footerLabel.setAction(11);
        (hintPanel = new AnimState()).data = animations[100];
        hintPanel.state = 100;
        hintPanel.extra = 2;
        hintPanel.setAction(11);
        (iconItem = new AnimState()).data = animations[100];
        iconItem.setAction(98);
        (weaponSprite = new AnimState()).data = animations[104];
        weaponSprite.setAction(0);
        (upgradeIcon = new AnimState()).data = animations[104];
        upgradeIcon.setAction(1);
        (upgradeCost = new AnimState()).data = animations[100];
        upgradeCost.state = 100;
        upgradeCost.setAction(86);
        (confirmSprite = new AnimState()).data = animations[100];
        confirmSprite.state = 100;
        confirmSprite.setAction(39);
        (levelUpSprite = new AnimState()).data = animations[100];
        levelUpSprite.state = 100;
        levelUpSprite.setAction(37);
        (coinSprite = new AnimState()).data = animations[100];
        coinSprite.state = 100;
        coinSprite.setAction(46);
        coinSprite.x = 226;
        coinSprite.y = 20;
        (enemySprite = new AnimState()).data = animations[100];
        enemySprite.state = 100;
        enemySprite.setAction(8);
        (cursor = new AnimState()).data = animations[100];
        cursor.state = 100;
        cursor.setAction(60);
        (levelUpBadge = new AnimState()).data = animations[100];
        levelUpBadge.setAction(61);
        (titleBar = new AnimState()).data = animations[100];
        titleBar.setAction(62);
        (itemLabel = new AnimState()).data = animations[110];
        // One entry per menu label. setState indexes this array with mainMenuSelection, menuSelection and
        // pendingAction, so each must stay below GameData.menuLabels.length.
        menuButtons = new AnimState[GameData.menuLabels.length];
        for (int i = 0; i < menuButtons.length; i++) {
            menuButtons[i] = new AnimState();
            menuButtons[i].data = animations[100];
            menuButtons[i].state = 100;
            menuButtons[i].setAction(7);
        }
        (buttons = new AnimState[2])[0] = new AnimState();
        buttons[0].data = animations[100];
        buttons[0].setAction(58);
        buttons[0].extra = 1;
        buttons[1] = new AnimState();
        buttons[1].data = animations[100];
        buttons[1].setAction(58);
        (cannonSprite = new AnimState()).data = animations[100];
        cannonSprite.setAction(45);
        (arrowSprite = new AnimState()).data = animations[100];
        arrowSprite.setAction(84);
        (bgSprite = new AnimState()).data = animations[100];
        bgSprite.setAction(89);
        (fontD = new AnimState()).extra = 2;
        fontD.data = animations[100];
        fontD.setAction(90);
        (titleSprite = new AnimState()).data = animations[100];
        titleSprite.state = 100;
        titleSprite.setAction(-1);
        (cursorSprite = new AnimState()).data = animations[100];
        cursorSprite.state = 100;
        cursorSprite.setAction(63);
        cursorSprite.x = 0;
        cursorSprite.y = 0;
        cursorSprite.mode = 0;
        (overlayAnim = new AnimState()).data = animations[111];
        overlayAnim.state = 111;
        (anim93 = new AnimState()).data = animations[100];
        anim93.state = 100;
        anim93.setAction(93);
        lockedIcon = loadImage("/jme/20.ani");
        (idleSprite = new AnimState()).data = animations[112];
        idleSprite.state = 112;
        idleSprite.setAction(0);
        (optionCursor = new AnimState()).data = animations[112];
        optionCursor.state = 112;
        optionCursor.setAction(1);
    }

    // big-endian 24-bit value
    private static int readInt24(byte[] data) {
        return readUnsignedShort(data) << 8 | readUnsignedByte(data);
    }

    /**
     * Only a byte of exactly 1 reads as true.
     */
    private static boolean readBoolean(byte[] data) {
        if (readUnsignedByte(data) == 1) {
            return true;
        }
        return false;
    }

    public static int readUnsignedByte(byte[] data) {
        // Reading past the end returns 0 without moving bufferPos, so truncated data decodes as
        // zeros instead of throwing.
        if (bufferPos < data.length) {
            return data[bufferPos++] & 0xff;
        }
        return 0;
    }

    /**
     * A failed or exhausted stream reads as 0, so truncated files parse as zeros.
     */
    private static int readUnsignedByteStream(DataInputStream stream) {
        try {
            return stream.readByte() & 0xff;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads a 16-bit length and that many bytes, then decodes them as UTF-8 with one to three
     * bytes per char. The bytes 0xE4 0xB8 0xAD become (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
     */
    public static String decodeUTF8(byte[] data) {
        int length;
        if ((length = readUnsignedShort(data)) == -1) {
            return "ERROR";
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readUnsignedByte(data);
        }
        if (length > bytes.length) {
            return null;
        }
        char[] chars = new char[length];
        int pos = 0;
        int count = 0;
        int ascii;
        // plain ASCII prefix
        while (pos < length && (ascii = bytes[pos] & 0xff) <= 127) {
            pos++;
            chars[count++] = (char) ascii;
        }
        while (pos < length) {
            int value;
            switch ((value = bytes[pos] & 0xff) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    pos++;
                    chars[count++] = (char) value;
                    continue;
                case 12:
                case 13:
                    {
                        pos += 2;
                        byte second = bytes[pos - 1];
                        chars[count++] = (char) ((value & 0x1f) << 6 | second & 0x3f);
                        continue;
                    }
                case 14:
                    {
                        pos += 3;
                        byte second = bytes[pos - 2];
                        byte third = bytes[pos - 1];
                        chars[count++] = (char) ((value & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                        continue;
                    }
                default:
                    continue;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Two big-endian shorts; reads past the end give zeros.
     */
    public static int readInt32(byte[] data) {
        return readUnsignedShort(data) << 16 | readUnsignedShort(data);
    }

    public static int readInt32Stream(DataInputStream stream) {
        return readShortStream(stream) << 16 | readShortStream(stream);
    }

    /**
     * Inclusive at both ends: randomRange(0, 12) calls nextInt(13) and returns a value from 0 to
     * 12.
     */
    public static int randomRange(int min, int max) {
        return random.nextInt(max + 1 - min) + min;
    }

    /**
     * Big-endian; past the end both bytes read as 0.
     */
    public static int readUnsignedShort(byte[] data) {
        return readUnsignedByte(data) << 8 | readUnsignedByte(data);
    }

    /**
     * Unsigned 16 bits from the stream. Callers cast to short where they want signed values.
     */
    private static int readShortStream(DataInputStream stream) {
        return readUnsignedByteStream(stream) << 8 | readUnsignedByteStream(stream);
    }

    // format 3: palette of 24-bit colours, format 6: palette of 32-bit colours, format 8: encoded image
    private static Image decodeImage(byte[] data) {
        // Decoding always starts at byte 0 of data, resetting the shared cursor.
        bufferPos = 0;
        int format;
        if ((format = readUnsignedByte(data)) == 3) {
            int bitsPerPixel = readUnsignedByte(data);
            int mask = 0;
            switch (bitsPerPixel) {
                case 4:
                    mask = 15;
                    break;
                case 6:
                    mask = 63;
                    break;
                case 8:
                    mask = 255;
                    break;
                default:
                    break;
            }
            int colorCount = readUnsignedByte(data);
            int[] palette = new int[colorCount + 1];
            // Palette index 0 is 0x00FFFFFF, which is fully transparent once createRGBImage
            // processes alpha. Colours 1 and up get alpha 0xFF.
            palette[0] = 16777215;
            for (int i = 1; i < colorCount + 1; i++) {
                palette[i] = readInt24(data) | 0xff000000;
            }
            int width = readUnsignedShort(data);
            int height = readUnsignedShort(data);
            int[] pixels = new int[width * height];
            switch (bitsPerPixel) {
                case 4:
                    {
                        // 4 bits per pixel: two pixels per byte, high nibble first.
                        int packed = 0;
                        for (int i = 0; i < pixels.length; i++) {
                            if (i % 2 == 0) {
                                packed = readUnsignedByte(data);
                                pixels[i] = palette[(packed & 0xf0) >> 4];
                            } else {
                                pixels[i] = palette[packed & 0xf];
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        // 6 bits per pixel: four pixels per 24-bit group, at shifts 18, 12, 6 and
                        // 0. The group 0x041083 gives palette indices 1, 1, 2 and 3.
                        int packed = 0;
                        for (int i = 0; i < pixels.length; i++) {
                            switch (i % 4) {
                                case 0:
                                    packed = readInt24(data);
                                    pixels[i] = palette[packed >> 18 & mask];
                                    break;
                                case 1:
                                    pixels[i] = palette[packed >> 12 & mask];
                                    break;
                                case 2:
                                    pixels[i] = palette[packed >> 6 & mask];
                                    break;
                                case 3:
                                    pixels[i] = palette[packed & mask];
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                // 8 bits per pixel: one palette index per byte.
                case 8:
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = palette[readUnsignedByte(data) & 0xff];
                    }
                    break;
                default:
                    break;
            }
            return Image.createRGBImage(pixels, width, height, true);
        }
        if (format == 6) {
            int bitsPerPixel = readUnsignedByte(data);
            int mask = 0;
            switch (bitsPerPixel) {
                case 4:
                    mask = 15;
                    break;
                case 6:
                    mask = 63;
                    break;
                case 8:
                    mask = 255;
                    break;
                default:
                    break;
            }
            int colorCount = readUnsignedByte(data);
            int[] palette = new int[colorCount + 1];
            palette[0] = 16777215;
            for (int i = 1; i < colorCount + 1; i++) {
                // Format 6 reads each colour as a full 32-bit ARGB value, so colours can carry
                // their own alpha.
                palette[i] = readInt32(data);
            }
            int width = readUnsignedShort(data);
            int height = readUnsignedShort(data);
            int[] pixels = new int[width * height];
            switch (bitsPerPixel) {
                case 4:
                    {
                        int packed = 0;
                        for (int i = 0; i < pixels.length; i++) {
                            if (i % 2 == 0) {
                                packed = readUnsignedByte(data);
                                pixels[i] = palette[(packed & 0xf0) >> 4];
                            } else {
                                pixels[i] = palette[packed & 0xf];
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        int packed = 0;
                        for (int i = 0; i < pixels.length; i++) {
                            switch (i % 4) {
                                case 0:
                                    packed = readInt24(data);
                                    pixels[i] = palette[packed >> 18 & mask];
                                    break;
                                case 1:
                                    pixels[i] = palette[packed >> 12 & mask];
                                    break;
                                case 2:
                                    pixels[i] = palette[packed >> 6 & mask];
                                    break;
                                case 3:
                                    pixels[i] = palette[packed & mask];
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 8:
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = palette[readUnsignedByte(data) & 0xff];
                    }
                    break;
                default:
                    break;
            }
            return Image.createRGBImage(pixels, width, height, true);
        }
        if (format == 8) {
            // Format 8 passes all bytes after the format byte to Image.createImage. Any other
            // format returns null.
            return Image.createImage(data, bufferPos, data.length - bufferPos);
        }
        return null;
    }

    // PNG resources, including the single images stored under .ani names.
    public static Image loadImage(String path) {
        try {
            // Returns null when the image cannot be created from the stream.
            return Image.createImage(openResource(new Object().getClass(), path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Clears done on each actor so it can update once this frame.
     */
    private static void resetSpriteFlags() {
        for (int i = 0; i < allActors.length; i++) {
            allActors[i].done = false;
        }
    }

    // drops every animation that is neither always kept nor used by the current level
    private static void releaseUnusedAnimations() {
        for (int index = 0; index < animations.length; index++) {
            boolean used = false;
            for (int i = 0; i < loadOrder.length; i++) {
                if (loadOrder[i] == index) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                for (int i = 0; i < levelIds.length; i++) {
                    if (levelIds[i] == index) {
                        used = true;
                        break;
                    }
                }
            }
            if (!used) {
                animations[index] = null;
            }
        }
    }

    /**
     * Mode 0 clears both masks and mode 2 clears only the held keys; mode 1 and any other value
     * change nothing.
     */
    public static final void resetKeys(int mode) {
        switch (mode) {
            case 0:
                heldKeys = 0;
                pressedKeys = 0;
                return;
            case 1:
                return;
            case 2:
                heldKeys = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Setting the current gameState again does nothing, so returnState keeps the gameState before it.
     * Otherwise every menu entry is reset to action 7, the selected entry of the new menu is set
     * to action 5, and the commands are refreshed.
     */
    public static void setState(int newState) {
        if (newState == gameState) {
            return;
        }
        returnState = gameState;
        gameState = newState;
        if (menuButtons != null) {
            for (int i = 0; i < menuButtons.length; i++) {
                menuButtons[i].setAction(7);
            }
        }
        switch (gameState) {
            // Entering the main menu always leaves allCleared mode and reloads the save, which
            // also sets continueUnlocked.
            case 2:
                allCleared = false;
                loadState();
                if (highestLevel > 0) {
                    levelSelectUnlocked = true;
                } else {
                    levelSelectUnlocked = false;
                }
                // Coming back from gameState 25 with the second choice taken moves the main menu
                // selection to entry 1.
                if (returnState == 25 && continueUnlocked) {
                    mainMenuSelection = 1;
                }
                menuButtons[mainMenuSelection].setAction(5);
                break;
            // Menus restore their cursor highlight from the stored selection.
            case 5:
            case 12:
                menuButtons[menuSelection].setAction(5);
                break;
            case 14:
                menuButtons[pendingAction].setAction(5);
                break;
            default:
                break;
        }
        updateCommands();
    }

    /**
     * Each listed gameState sets its command set. States not listed return without calling
     * showCommands, so the previous commands stay.
     */
    private static void updateCommands() {
        switch (gameState) {
            case 2:
            case 5:
            case 6:
            case 20:
                showCommands(0);
                return;
            case 7:
                showCommands(-1);
                return;
            case 8:
                // When gameMode is 19, gameState 8 falls through to no commands. Otherwise levels 0–1
                // use set 3, levels 2–4 use set 4, and later levels use set 5.
                if (gameMode != 19) {
                    switch (currentLevel) {
                        case 0:
                        case 1:
                            showCommands(3);
                            return;
                        case 2:
                        case 3:
                        case 4:
                            showCommands(4);
                            return;
                        default:
                            showCommands(5);
                            return;
                    }
                }
                break;
            case 9:
            case 10:
            case 11:
                // Entered from gameState 12, these states show no commands instead of set 0.
                if (returnState != 12) {
                    showCommands(0);
                    return;
                }
                break;
            case 12:
            case 14:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 31:
            case 40:
                break;
            case 16:
                showCommands(1);
                return;
            case 17:
                showCommands(2);
                return;
            case 28:
                showCommands(7);
                return;
            default:
                return;
        }
        showCommands(-1);
    }

    // The soft-key labels are drawn by each screen, so no Command set is installed.
    private static void showCommands(int set) {
    }

    /**
     * Rebuilds level objects in the same order the constructor uses. Slot 102 must still be loaded
     * for the dragUnit's frame data.
     */
    private static void initGame() {
        createBackgroundTile();
        createParticles();
        createSpritePools();
        createDynamicSprites();
        createEffects();
        createBlankImage();
        (dragUnit = new GameState()).state = 102;
        dragUnit.data = animations[102];
        levelFinished = false;
        // -1 is the value for no pending event; updateCommands compares gameMode against 19.
        gameMode = -1;
        enemySprite.tick = 0;
    }

    private static void createParticles() {
        // A fixed pool of 20 backSprites, all on animation 27, so slot 27 must be loaded when this
        // runs.
        backSprites = new GameState[20];
        for (int i = 0; i < backSprites.length; i++) {
            backSprites[i] = new GameState();
            backSprites[i].state = 27;
            backSprites[i].setAction(-88);
            backSprites[i].data = animations[27];
            backSprites[i].speed = 5;
        }
    }

    /**
     * Sets advanceFlag and, when visible is true, calls update once. Screens call this every frame
     * for each widget that should animate.
     */
    private static void setSpriteVisible(AnimState anim, boolean visible) {
        if (anim == null) {
            return;
        }
        anim.advanceFlag = visible;
        if (visible) {
            anim.update();
        }
    }

    /**
     * Default constructor. It loads the resources of level slot 9 directly rather than through
     * drawLoading, loads every animation, builds the widgets, pools and first map, then starts
     * play in gameState 8 on a new loop thread.
     */
    public GameScreen() {
        sounds = new Player[8];
        AnimState.resetCounter();
        currentLevel = 9;
        inMap = true;
        setFullScreenMode(true);
        try {
            FontData.load("/jme/Font12.dat");
        } catch (IOException e) {}
        collisionMaps = new byte[currentIndex][];
        animations = new TileData[120];
        loadAnimation(100);
        long startTime = currentMillis();
        try {
            tileSheets = loadImageSheets(GameData.resourcePaths[currentLevel][0], true);
            loadImageSet(GameData.resourcePaths[currentLevel][6]);
            spriteImages = loadImageSheets(GameData.resourcePaths[currentLevel][2], true);
            String fileName = GameData.resourcePaths[currentLevel][3];
            InputStream stream = openResource(new Object().getClass(), fileName);
            DataInputStream dataStream;
            // The map file here is a count byte followed by that many TileMaps, read straight from
            // the stream.
            TileMap[] loadedMaps = new TileMap[readUnsignedByteStream(dataStream = new DataInputStream(stream))];
            for (int i = 0; i < loadedMaps.length; i++) {
                loadedMaps[i] = new TileMap();
                loadedMaps[i].load(dataStream);
            }
            dataStream.close();
            tileMaps = loadedMaps;
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadAllAnimations();
        createAnimations();
        createBackgroundTile();
        createParticles();
        createSpritePools();
        createDynamicSprites();
        createEffects();
        createBlankImage();
        try {
            loadLevelFile(GameData.resourcePaths[currentLevel][7]);
            buildLevel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String.valueOf(currentMillis() - startTime);
        levelCleared = new boolean[]{true, true, true, true, true, true, true};
        // The gameState is set before the thread starts, so the first pass of the loop sees gameState 8
        // and its commands.
        setState(8);
        random = new Random(currentMillis());
        (thread = new Thread(this)).start();
    }

    /**
     * Starts at the IntroScreen logo (gameState 51) with a loop thread. running is set before the
     * thread starts, so the loop runs.
     */
    public GameScreen(int mode) {
        subScreen = new IntroScreen();
        sounds = new Player[8];
        running = true;
        setFullScreenMode(true);
        setState(51);
        random = new Random(currentMillis());
        (thread = new Thread(this)).start();
    }

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Pressed bits build up until resetKeys(0). A key pressed and released between two frames
        // still shows in pressedKeys.
        pressedKeys |= keyToMask(keyCode);
        heldKeys |= pressedKeys;
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        int mask = keyToMask(keyCode);
        // Only the held mask is cleared on release; pressedKeys keeps the bit.
        heldKeys &= ~mask;
    }

    /**
     * Draws one frame. Before startup is ready, it decodes one startup string per frame and shows
     * the startup image. After that it resets the draw counters, clears to black and dispatches on
     * gameState, then draws the debug text and clears pressedKeys so each press counts for only
     * one frame.
     */
    protected final void paint(Graphics g)
    {
        if (initState < 1)
        {
            // 每帧解码一条字符串,共前 20 条
            if (decodeIndex < 20)
            {
                encStrings[decodeIndex] = decodeText(encStrings[decodeIndex]);
                decodeIndex++;
            }


            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (image != null)
                g.drawImage( image,  getWidth()/ 2, getHeight()/ 2 , Graphics.VCENTER | Graphics.HCENTER);
        }
        else
        {
            drawCount = 0;
            transformedDrawCount = 0;
            clearScreen(g, 0x000000);

            switch (gameState)
            {
            // Logo state: two logo images, each shown for 1800 ms through timerElapsed. After the
            // second, the shared images, font, music and initData are loaded, and the sound
            // question (19) follows.
            case 0:
                if (logoImage == null)
                {
                    logoImage = loadImage("/jme/logo_0.png");
                    logoPhase = 0;
                }
                
                if (logoImage != null)
                {
                    clearScreen(g, 0xffffff);
                    g.drawImage(logoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    switch (logoPhase)
                    {
                    case 0:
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

            // Boot loading: loadProgress rises by 1 per frame, and every 9 percent loads the next
            // id of loadOrder, since 100 / 11 is 9, so ids load at 0, 9, ..., 90. At 100 the
            // widgets are built and gameState 20 waits for a key.
            case 1:
                clearScreen(g, 0);
                if (loadProgress > 100)
                {
                    loadProgress = 100;
                }
                int progress = 100 / loadOrder.length;
                if (loadProgress % progress == 0 && loadProgress / progress < loadOrder.length && animations[loadOrder[loadProgress / progress]] == null)
                {
                	//进度每前进一段加载一个尚未加载的动画
                    loadAnimation(loadOrder[loadProgress / progress]);
                }
                setSpriteVisible(bottomBar, true);
                drawWidget(g, bottomBar, 64, 296);
                
                if (loadProgress == 100)
                {
                    createAnimations();
                    setState(20);
                }
                else
                {
                    AnimState.drawText(g, (new StringBuffer("加载中 ")).append(loadProgress).append("%").toString(), 120, 265, Graphics.TOP | Graphics.HCENTER);
                }
                if (loadProgress == 0)
                {
                    drawWidget(g, backButton, 68, 292);
                }
                else if (loadProgress == 100)
                {
                    drawWidget(g, backButton, 68, 292);
                    drawWidget(g, exitSprite, 176, 292);
                    drawGradientLines(g, 72, 284, loadProgress - 1, barColors);
                }
                else
                {
                    drawWidget(g, backButton, 68, 292);
                    drawGradientLines(g, 72, 284, loadProgress - 1, barColors);
                }
               
                loadProgress++;
                break;

            case 2:
                drawMainMenu(g);
                break;

            // Settings: left, right, 4 or 6 (0x3050) flip the sound setting, and confirm or back
            // return to returnState. Music track 0 plays while sound is on and the previous state
            // was the main menu.
            case 3:
                drawTopBar(g, 20);
                TextRenderer.setColors(0xffffff, 0xffffff);
                AnimState.drawText(g, "\u6E38\u620F\u8BBE\u7F6E", 12, 4, Graphics.TOP | Graphics.LEFT);
                TextRenderer.resetColors();
                AnimState.drawText(g, "\u58F0\u97F3\u8BBE\u7F6E", 120, 80, Graphics.TOP | Graphics.HCENTER);
                if (soundEnabled)
                {
                    statusLabel.setAction(0);
                    statusLabel.frameIndex = 5;
                    setSpriteVisible(statusLabel, true);
                    drawWidget(g, statusLabel, 120, 140);
                    AnimState.drawText(g, "\u5F00\u542F", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    if (returnState == 2)
                    {
                        playMusic(0);
                    }
                }
                else
                {
                    statusLabel.setAction(1);
                    drawWidget(g, statusLabel, 120, 140);
                    AnimState.drawText(g, "\u5173\u95ED", 120, 200, Graphics.TOP | Graphics.HCENTER);
                    playMusic(-1);
                }
                AnimState.drawText(g, "\u5173\u95ED\u58F0\u97F3\u4F1A\u8FD0\u884C\u66F4\u6D41\u7545", 122, 230, Graphics.TOP | Graphics.HCENTER);
                setSpriteVisible(arrowSprite, true);
                arrowSprite.extra = 0;
                drawWidget(g, arrowSprite, 160, 208);
                arrowSprite.extra = 2;
                drawWidget(g, arrowSprite, 80, 208);
                AnimState.drawText(g, "\u786E\u5B9A", 19, 301, Graphics.TOP | Graphics.HCENTER);
                AnimState.drawText(g, "\u8FD4\u56DE", 222, 301, Graphics.TOP | Graphics.HCENTER);
                // Each press flips the setting once, because pressedKeys is cleared after every
                // frame.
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
                drawPage(g, "\u5173    \u4E8E");
                break;

            case 7:
                drawLoading(g);
                break;

            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                drawStateDialog(g, gameState);
                break;

            case 9:
                drawPage(g, "\u6E38\u620F\u7B80\u4ECB");
                break;

            case 10:
                drawPage(g, "\u6E38\u620F\u89C4\u5219");
                break;

            case 11:
                drawPage(g, "\u64CD\u4F5C\u8BF4\u660E");
                break;

            case 28:
                drawHelpScreen(g);
                break;

            // Play: gameMode chooses the extras drawn over the scene, followed by pending
            // transitions, the held unit and the HUD.
            case 8:
                switch (gameMode)
                {
                case -1: 
                	//显示地图
                    drawScene(g);
                    break;

                // gameMode 0 adds the message box while GameState.index is within the entries.
                case 0: 
                    drawScene(g);
                    if (GameState.index < GameState.entries.length)
                    {
                        drawGameHud(g);
                    }
                    break;

                // gameMode 5 advances enemySprite until frame 14 and then holds it there.
                case 5: 
                    drawScene(g);
                    if (enemySprite.frameIndex < 14)
                    {
                        setSpriteVisible(enemySprite, true);
                    }
                    drawWidget(g, enemySprite, 134, 160);
                    break;

                case 19: 
                	//执行出场动画
                    resetSpriteFlags();
                    // tickPhase starts at -5 when coming from state 21. While it is negative,
                    // black bars at the top and bottom, each -tickPhase * 32 pixels tall, shrink
                    // as it counts up: 128 pixels at -4 and 32 at -1. At 0 the mode returns to -1
                    // and the first actor's action is cleared.
                    tickPhase++;
                    if (bgImage22 == null)
                    {
                        bgImage22 = loadImage("/jme/22.ani");
                    }
                    g.drawImage(bgImage22, 120, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(bgImage22, 0, 0, bgImage22.getWidth(), bgImage22.getHeight(), Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(logo6Image, 0, 0, logo6Image.getWidth(), logo6Image.getHeight(), Sprite.TRANS_MIRROR, 130, 218, Graphics.BOTTOM | Graphics.HCENTER);
                    focusSprite.setAction(51);
                    focusSprite.extra = 0;
                    focusSprite.advanceFlag = true;
                    focusSprite.advance(true);
                    drawWidget(g, focusSprite, 66, 218);
                    cursorSprite2.setAction(0);
                    cursorSprite2.extra = 2;
                    cursorSprite2.advanceFlag = true;
                    cursorSprite2.advance(true);
                    drawWidget(g, cursorSprite2, 200, 218);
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
                        g.fillRect(0, 0, 240, -tickPhase << 5);
                        g.fillRect(0, 320 + (tickPhase << 5), 240, -tickPhase << 5);
                    }
                    
                    for (int index = 0; index < allActors.length; index++)
                    {
                        if (!allActors[index].done)
                        {
                            allActors[index].update();
                        }
                    }

                    break;

                // gameMode 20 draws a black panel from y 130 to 188, with two widgets and
                // GameState.label.
                case 20:
                    drawScene(g);
                    fillColorRect(g, 0, 2, 130, 240, 58);
                    setSpriteVisible(helpSprite, true);
                    drawWidget(g, helpSprite, 120, 190);
                    setSpriteVisible(shopSprite, true);
                    drawWidget(g, shopSprite, 113, 181);
                    setSpriteVisible(titleSprite, true);
                    TextRenderer.drawTextAligned(g, 0xc, GameState.label, 120, 144, Graphics.TOP | Graphics.HCENTER);
                    break;

                default:
                    drawScene(g);
                    break;
                }
                // pendingPopup and pendingMenu are set elsewhere and handled here, after the scene
                // is drawn.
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
                    switch (GameState.heldKind)
                    {
                    // heldKind 0 holds the unit 50 pixels above the hero. heldKind 1 holds it 30
                    // pixels to the side: to the right when the hero's extra is 0, to the left
                    // otherwise.
                    case 0: 
                        dragUnit.x = getHero(heroIndex).x;
                        dragUnit.y = getHero(heroIndex).y - 50;
                        break;

                    case 1: 
                        dragUnit.x = getHero(heroIndex).x + (getHero(heroIndex).extra == 0 ? 30 : -30);
                        dragUnit.y = getHero(heroIndex).y - 35;
                        break;
                    }
                    dragUnit.update();
                    GameState.drawActor(g, getHero(heroIndex));
                    GameState.drawActor(g, dragUnit);
                    GameState.drawActor(g, GameState.stateIndex);
                }

                // drawTimeMs measures the HUD and boss bar part of the frame.
                long l = System.currentTimeMillis();
                
                drawWidget(g, bgSprite, 0, 320);
                if (currentLevel != 0 && currentLevel != 1)
                {
                    drawWidget(g, fontD, 240, 320);
                }
                
                // The HUD is laid out relative to cursorSprite, which createAnimations places at
                // 0, 0.
                setSpriteVisible(cursorSprite, true);
                drawWidget(g, cursorSprite, cursorSprite.x, cursorSprite.y);
                
                // Bar width is heroHp scaled to 90 px, and the palette falls from 0 to 2 as the
                // ratio drops. For example, with heroMaxHp 100: heroHp 51 gives palette 0 and 45 px,
                // heroHp 21 gives palette 1, and heroHp 20 gives palette 2 and 18 px.
                if (heroHp == heroMaxHp)
                {
                    footerLabel.setAction(11);
                    hintPanel.setAction(11);
                    drawWidget(g, footerLabel, cursorSprite.x + 40, cursorSprite.y - 23);
                    drawWidget(g, hintPanel, cursorSprite.x + 137, cursorSprite.y - 23);
                    drawGradientLines(g, cursorSprite.x + 43, cursorSprite.y - 29, 90, barPalettes[0]);
                }
                else if (heroHp > heroMaxHp / 2)
                {
                    footerLabel.setAction(11);
                    hintPanel.setAction(11);
                    drawWidget(g, footerLabel, cursorSprite.x + 40, cursorSprite.y - 23);
                    drawGradientLines(g, cursorSprite.x + 43, cursorSprite.y - 29, (heroHp * 90) / heroMaxHp, barPalettes[0]);
                }
                else if (heroHp > heroMaxHp / 5)
                {
                    footerLabel.setAction(10);
                    hintPanel.setAction(10);
                    drawWidget(g, footerLabel, cursorSprite.x + 40, cursorSprite.y - 23);
                    drawGradientLines(g, cursorSprite.x + 43, cursorSprite.y - 29, (heroHp * 90) / heroMaxHp, barPalettes[1]);
                }
                else
                {
                    footerLabel.setAction(9);
                    hintPanel.setAction(9);
                    drawWidget(g, footerLabel, cursorSprite.x + 40, cursorSprite.y - 23);
                    drawGradientLines(g, cursorSprite.x + 43, cursorSprite.y - 29, (heroHp * 90) / heroMaxHp, barPalettes[2]);
                }
                
                drawSmallNumber(g, cursorSprite.x + 84, cursorSprite.y - 22, heroHp, heroMaxHp);
                
                // The coin bar shows counter / counterMax of 87 pixels: 50 of 100 gives 43 pixels,
                // and 0 draws nothing.
                if (counter == counterMax)
                {
                    // The bar sits with its bottom 8 px above the cursor sprite.
                    g.drawImage(coinBarImage, 33, cursorSprite.y - 8, Graphics.BOTTOM | Graphics.LEFT);
                }
                else if (counter > 0)
                {
                    g.drawRegion(coinBarImage, 0, 0, (counter * 87) / counterMax, coinBarImage.getHeight(), Sprite.TRANS_NONE, 33, cursorSprite.y - 8, Graphics.BOTTOM | Graphics.LEFT);
                }

                drawSmallNumber(g, cursorSprite.x + 77, cursorSprite.y - 12, counter, counterMax);
                
                switch (GameState.heldKind)
                {
                case 0:
                    iconItem.setAction(98);
                    break;

                case 1:
                    iconItem.setAction(99);
                    break;
                }
                drawWidget(g, iconItem, cursorSprite.x + 3, cursorSprite.y - 4);
                setSpriteVisible(coinSprite, true);
                drawWidget(g, coinSprite, coinSprite.x, coinSprite.y);
                AnimState.drawText(g, (new StringBuffer()).append(coinCount).append("").toString(), coinSprite.x + 70, coinSprite.y - 17, Graphics.TOP | Graphics.RIGHT);
                // On some maps of levels 2, 3, 5, 6 and 7 the music switches to track 6. Except on
                // level 3, a 176-pixel bar also shows activeScene's hitPoints once the hero passes
                // a set x. With 30 of 100 the bar uses palette 1 and is 52 pixels wide.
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
                        if (activeScene != null && getHero(heroIndex).x > 280)
                        {
                            if (activeScene.hitPoints > 0)
                            {
                                g.setColor(0xffffff);
                                g.drawRect(30, 288, 180, 9);
                                g.setColor(0);
                                g.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hitPoints > activeScene.maxHp / 2)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hitPoints > activeScene.maxHp / 5)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hitPoints >= 0)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(g, 32, 290, 1, barPalettes[2]);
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
                        if (activeScene != null && getHero(heroIndex).x > 40 && gameMode == -1)
                        {
                            if (activeScene.hitPoints > 0)
                            {
                                g.setColor(0xffffff);
                                g.drawRect(30, 288, 180, 9);
                                g.setColor(0);
                                g.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hitPoints > activeScene.maxHp / 2)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hitPoints > activeScene.maxHp / 5)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hitPoints > 0)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(g, 32, 290, 1, barPalettes[2]);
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
                        if (activeScene != null && getHero(heroIndex).x > 40 && gameMode == -1)
                        {
                            if (activeScene.hitPoints > 0)
                            {
                                g.setColor(0xffffff);
                                g.drawRect(30, 288, 180, 9);
                                g.setColor(0);
                                g.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hitPoints > activeScene.maxHp / 2)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hitPoints > activeScene.maxHp / 5)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hitPoints >= 0)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(g, 32, 290, 1, barPalettes[2]);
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
                        if (activeScene != null && getHero(heroIndex).x > 40 && gameMode == -1)
                        {
                            if (activeScene.hitPoints > 0)
                            {
                                g.setColor(0xffffff);
                                g.drawRect(30, 288, 180, 9);
                                g.setColor(0);
                                g.fillRect(32, 290, 177, 6);
                            }
                            if (activeScene.hitPoints > activeScene.maxHp / 2)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[0]);
                            }
                            else if (activeScene.hitPoints > activeScene.maxHp / 5)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[1]);
                            }
                            else if (activeScene.hitPoints >= 0)
                            {
                                drawGradientLines(g, 32, 290, (activeScene.hitPoints * 176) / activeScene.maxHp, barPalettes[2]);
                                drawGradientLines(g, 32, 290, 1, barPalettes[2]);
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

            // State 18 only passes on to the logo state.
            case 18:
                setState(0);
                break;

            // Sound question: confirm turns sound on and the right soft key turns it off; both
            // then go to boot loading (state 1).
            case 19:
                setSpriteVisible(statusLabel, true);
                drawWidget(g, statusLabel, 120, 160);
                g.setColor(0xffffff);
                AnimState.drawText(g, "\u5F00\u542F\u58F0\u97F3\uFF1F", 122, 200, Graphics.TOP | Graphics.HCENTER);
                AnimState.drawText(g, "\u5173\u95ED\u58F0\u97F3\u4F1A\u8FD0\u884C\u66F4\u6D41\u7545", 122, 220, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0x9feee8);
                drawWidget(g, fontE, 5, 316);
                drawWidget(g, volumeHighSprite, 225, 316);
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

            // Title screen after boot loading: a blinking prompt, and any key opens the main menu.
            case 20:
                if (navBgImage == null)
                {
                    navBgImage = loadImage("/jme/17.ani");
                }
                g.drawImage(navBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                setSpriteVisible(idleSprite, true);
                drawWidget(g, idleSprite, 120, 160);
                TextRenderer.setOutline(true);
                if (animTick % 20 <= 16)
                {
                    AnimState.drawText(g, "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 250, Graphics.TOP | Graphics.HCENTER);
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
                g.drawImage(bgImage2, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            // States 50 to 53 belong to subScreen, which only GameScreen(int) creates.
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

            // Level end: tickPhase counts up to 1 while black bars, each (tickPhase + 5) * 32
            // pixels tall, grow from the top and bottom over the scene. Then currentLevel decides
            // the next step.
            case 21:
                if (++tickPhase > 0)
                {
                    if (!allCleared)
                    {
                        // In story mode each level has its own follow-up: level 0 loads level 1;
                        // levels 1, 2, 3, 5 and 6 run gameMode 19 with phases 0 to 4; 4 and 8 go
                        // to level select; and 7 goes to the closing story. In allCleared mode
                        // only level 0 leads on to another level.
                        switch (currentLevel)
                        {
                        case 0:
                            currentLevel = 1;
                            drawLoadingScreen(g);
                            loadLevel(currentLevel, false);
                            break;
                        case 1:
                            gameMode = 19;
                            setState(8);
                            phase = 0;
                            tickPhase = -5;
                            initActors();
                            break;
                        case 2:
                            gameMode = 19;
                            setState(8);
                            phase = 1;
                            tickPhase = -5;
                            initActors();
                            levelCursor = 2;
                            break;
                        case 3:
                            gameMode = 19;
                            setState(8);
                            phase = 2;
                            tickPhase = -5;
                            initActors();
                            levelCursor = 4;
                            break;
                        case 4:
                            setState(17);
                            break;
                        case 5:
                            gameMode = 19;
                            setState(8);
                            phase = 3;
                            tickPhase = -5;
                            initActors();
                            levelCursor = 5;
                            break;
                        case 6:
                            gameMode = 19;
                            setState(8);
                            phase = 4;
                            tickPhase = -5;
                            initActors();
                            levelCursor = 6;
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
                    switch (currentLevel)
                    {
                    case 0:
                        currentLevel = 1;
                        drawLoadingScreen(g);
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

            // Weapon upgrade screen. The cost is the next level's entry in the weapon's table, or
            // the current entry at the top level. Holding confirm pays cost / 100 per frame, and
            // pressing confirm again within five frames of a press pays everything that remains at
            // once. Reaching the cost raises the level and starts the gauge over.
            case 31:
                holdTicks++;
                drawTopBar(g, 56);
                TextRenderer.setColors(0xffffff, 0xffffff);
                AnimState.drawText(g, "\u6B66\u5668\u5347\u7EA7", 12, 4, Graphics.TOP | Graphics.LEFT);
                TextRenderer.resetColors();
                AnimState.drawText(g, (new StringBuffer()).append(coinCount).append("").toString(), 225, 12, Graphics.TOP | Graphics.RIGHT);
                drawWidget(g, levelUpBadge, 172, 24);
                drawWidget(g, weaponSprite, 120, 90);
                switch (weaponTypes[weaponIndex])
                {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    upgradeIcon.setAction(weaponTypes[weaponIndex]);
                    drawWidget(g, upgradeIcon, 120, 90);
                    switch (weaponLevels[weaponIndex])
                    {
                    case 0:
                        iconItem.setAction(98);
                        drawWidget(g, iconItem, 43, 190);
                        break;

                    case 1:
                        iconItem.setAction(99);
                        drawWidget(g, iconItem, 44, 189);
                        break;
                    }
                    break;
                }
                int cost;
                // Gauges and payments wait until levelUpSprite has reached frame 3.
                if (levelUpSprite.frameIndex < 3)
                {
                    setSpriteVisible(levelUpSprite, true);
                }
                drawWidget(g, levelUpSprite, 120, 218);
                cost = 0;
                if (levelUpSprite.frameIndex >= 3)
                {
                    if (upgradeLevels[weaponIndex] == maxLevels[weaponIndex])
                    {
                        drawGradientLines(g, 50, 215, 139, gaugeColors[0]);
                        switch (weaponTypes[weaponIndex])
                        {
                        case 1:
                            cost = GameTables.weapon1Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 2:
                            cost = GameTables.weapon2Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 3:
                            cost = GameTables.weapon3Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 4:
                            cost = GameTables.weapon4Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 5:
                            cost = GameTables.weapon5Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 6:
                            cost = GameTables.weapon6Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 7:
                            cost = GameTables.weapon7Costs[upgradeLevels[weaponIndex]];
                            break;

                        case 8:
                            cost = GameTables.weapon8Costs[upgradeLevels[weaponIndex]];
                            break;
                        }
                    }
                    else if (upgradeLevels[weaponIndex] < maxLevels[weaponIndex])
                    {
                        switch (weaponTypes[weaponIndex])
                        {
                        case 1:
                            cost = GameTables.weapon1Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 2:
                            cost = GameTables.weapon2Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 3:
                            cost = GameTables.weapon3Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 4:
                            cost = GameTables.weapon4Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 5:
                            cost = GameTables.weapon5Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 6:
                            cost = GameTables.weapon6Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 7:
                            cost = GameTables.weapon7Costs[upgradeLevels[weaponIndex] + 1];
                            break;

                        case 8:
                            cost = GameTables.weapon8Costs[upgradeLevels[weaponIndex] + 1];
                            break;
                        }
                        drawGradientLines(g, 50, 215, 139, gaugeColors[1]);
                        if (upgradeProgress[weaponIndex] > 0)
                        {
                            // Filled part of the 139-pixel gauge: 120 paid of 500 gives 33 pixels.
                            drawGradientLines(g, 50, 215, (upgradeProgress[weaponIndex] * 139) / cost, gaugeColors[0]);
                        }
                        // A press more than five frames after the last one only resets holdTicks
                        // to 0. A press one to five frames later requests the one-shot payment.
                        if (testFlag(0x30020) && holdTicks > 5)
                        {
                            holdTicks = 0;
                        }
                        else if (testFlag(0x30020) && holdTicks > 0)
                        {
                            chargeRequested = true;
                        }
                        if (chargeRequested)
                        {
                            // The one-shot payment is the remaining cost, capped by the coins
                            // held. For example, with cost 500, progress 120 and 300 coins, the
                            // payment is 380, capped to 300. Progress becomes 420 and coins 0.
                            // With no coins, nothing is paid.
                            int payment = cost - upgradeProgress[weaponIndex];
                            if (coinCount > 0)
                            {
                                if (payment > coinCount)
                                {
                                    payment = coinCount;
                                }
                            }
                            else
                            {
                                payment = 0;
                            }
                            upgradeProgress[weaponIndex] = upgradeProgress[weaponIndex] + payment;
                            coinCount = coinCount - payment;
                            chargeRequested = false;
                            resetKeys(0);
                        }
                        else if (testSecondaryFlag(0x30020))
                        {
                            // With a cost of 500, a held key pays 5 coins per frame.
                            int payment = cost / 100;
                            if (coinCount > 0)
                            {
                                if (payment > coinCount)
                                {
                                    payment = coinCount;
                                }
                            }
                            else
                            {
                                payment = 0;
                            }
                            upgradeProgress[weaponIndex] = upgradeProgress[weaponIndex] + payment;
                            coinCount = coinCount - payment;
                        }
                        if (upgradeProgress[weaponIndex] >= cost)
                        {
                            drawGradientLines(g, 50, 215, 139, gaugeColors[0]);
                            upgradeLevels[weaponIndex]++;
                            upgradeProgress[weaponIndex] = 0;
                            chargeRequested = false;
                            resetKeys(0);
                        }
                    }
                }
                drawWidget(g, upgradeCost, 120, 195);
                setSpriteVisible(confirmSprite, true);
                drawWidget(g, confirmSprite, 120, 250);
                setSpriteVisible(arrowSprite, true);
                arrowSprite.extra = 0;
                drawWidget(g, arrowSprite, 210, 178);
                arrowSprite.extra = 2;
                drawWidget(g, arrowSprite, 30, 178);
                AnimState.drawText(g, weaponNames[weaponIndex], 75, 175, Graphics.TOP | Graphics.LEFT);
                TextRenderer.drawTextAligned(g, 0xc, weaponDesc[weaponIndex], 120, 272, Graphics.VCENTER | Graphics.HCENTER);
                if (upgradeLevels[weaponIndex] == maxLevels[weaponIndex])
                {
                    TextRenderer.setColors(0xff0000, 0xffffff);
                    AnimState.drawText(g, "\u6EE1\u7EA7", 194, 175, Graphics.TOP | Graphics.RIGHT);
                    TextRenderer.resetColors();
                    AnimState.drawText(g, (new StringBuffer()).append(cost).append("").toString(), 112, 194, Graphics.TOP | Graphics.RIGHT);
                    AnimState.drawText(g, "/", 121, 194, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(g, (new StringBuffer()).append(cost).append("").toString(), 130, 194, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    AnimState.drawText(g, (new StringBuffer()).append(upgradeProgress[weaponIndex]).append("").toString(), 112, 194, Graphics.TOP | Graphics.RIGHT);
                    AnimState.drawText(g, "/", 121, 194, Graphics.TOP | Graphics.HCENTER);
                    AnimState.drawText(g, (new StringBuffer()).append(cost).append("").toString(), 130, 194, Graphics.TOP | Graphics.LEFT);
                    AnimState.drawText(g, (new StringBuffer()).append(upgradeLevels[weaponIndex] + 1).append("\u7EA7").toString(), 194, 175, Graphics.TOP | Graphics.RIGHT);
                }
                if (testFlag(0x1010))
                {
                    weaponIndex--;
                    resetKeys(0);
                }
                else if (testFlag(0x2040))
                {
                    weaponIndex++;
                    resetKeys(0);
                }
                else if (testFlag(0x40000))
                {
                    setState(8);
                    resetKeys(0);
                }
                // Wraps the weapon cursor: -1 becomes 7 and 8 becomes 0.
                weaponIndex = (weaponIndex + 8) % 8;
                AnimState.drawText(g, "\u5347\u7EA7", 19, 301, Graphics.TOP | Graphics.HCENTER);
                AnimState.drawText(g, "\u8FD4\u56DE", 222, 301, Graphics.TOP | Graphics.HCENTER);
                break;

            // Map change. On the first frame it builds the new map, places the hero at the entry
            // actor named by the hero's targetId plus the entry offsets, marks that actor linked,
            // and resets the camera. Black bars of (5 - tickPhase) * 32 pixels then open over five
            // frames, and once tickPhase passes 5 play resumes.
            case 81:
                if (tickPhase == 0)
                {
                    buildLevel();
                    bufferPos = 0;
                    tileMap.loadFromBytes(levelBytes[levelIndex]);
                    GameState s;
                    if ((s = findSpriteById(getHero(heroIndex).targetId)) != null)
                    {
                        getHero(heroIndex).x = s.x + GameState.entryOffsetX;
                        getHero(heroIndex).y = s.y + GameState.entryOffsetY;
                        getHero(heroIndex).startX = getHero(heroIndex).x;
                        getHero(heroIndex).startY = getHero(heroIndex).y;
                        s.linked = 1;
                    }
                    actors[levelIndex].resetPosition();
                }
                if (++tickPhase > 5)
                {
                    drawScene(g);
                    setState(8);
                    inMap = true;
                    g.setColor(0);
                    // At tickPhase 6 the heights are negative, and MIDP's fillRect draws nothing
                    // for them.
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

            // Map entry without a map change: resets the camera, then opens the bars as in state
            // 81. A negative tickPhase first shows bars of (tickPhase + 5) * 32 pixels.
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
                    drawScene(g);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, tickPhase + 5 << 5);
                    g.fillRect(0, 320 - (tickPhase + 5 << 5), 240, tickPhase + 5 << 5);
                }
                if (currentLevel == 0 && levelIndex == 0 && tickPhase == 0 && getHero(heroIndex).action == 79)
                {
                    getHero(heroIndex).finishAction();
                }
                break;

            case 40:
                drawNavigationMap(g);
                break;
            }
            if (debugMode)
            {
                g.setColor(0xffff);
                g.drawString(debugText, 0, 40, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer()).append(freeMemory).append("").toString(), 0, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer()).append(renderTimeMs).append("").toString(), 0, 80, Graphics.TOP | Graphics.LEFT);
                g.drawString((new StringBuffer()).append(drawTimeMs).append("").toString(), 0, 100, Graphics.TOP | Graphics.LEFT);
            }
            // Pressed keys last one frame: clearing them here means every testFlag in the next
            // frame sees only new presses.
            pressedKeys = 0;
        }
    }


    /**
     * Builds the actor list for the current phase from the matching rows of the stage table.
     */
    private static void initActors() {
        int itemIndex = 0;
        switch (phase) {
            // Rows used: phase 0 uses rows 0 to 5, phase 1 rows 6 to 12, phase 2 rows 13 to 17,
            // phase 3 rows 18 to 21 and phase 4 rows 22 to 28. Each row gives x, y, width and
            // height. Every actor starts inactive in state 91 on layer 19 with no target.
            case 0:
                allActors = new GameState[6];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].x = GameData.stageTable[itemIndex][0];
                    allActors[itemIndex].y = GameData.stageTable[itemIndex][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex][3];
                    allActors[itemIndex].targetId = -1;
                    allActors[itemIndex].timer = 0;
                    itemIndex++;
                }
                return;
            case 1:
                allActors = new GameState[7];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].x = GameData.stageTable[itemIndex + 6][0];
                    allActors[itemIndex].y = GameData.stageTable[itemIndex + 6][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 6][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 6][3];
                    allActors[itemIndex].targetId = -1;
                    allActors[itemIndex].timer = 0;
                    itemIndex++;
                }
                return;
            case 2:
                allActors = new GameState[5];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].x = GameData.stageTable[itemIndex + 13][0];
                    allActors[itemIndex].y = GameData.stageTable[itemIndex + 13][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 13][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 13][3];
                    allActors[itemIndex].targetId = -1;
                    allActors[itemIndex].timer = 0;
                    itemIndex++;
                }
                return;
            case 3:
                allActors = new GameState[4];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].x = GameData.stageTable[itemIndex + 18][0];
                    allActors[itemIndex].y = GameData.stageTable[itemIndex + 18][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 18][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 18][3];
                    allActors[itemIndex].targetId = -1;
                    allActors[itemIndex].timer = 0;
                    itemIndex++;
                }
                return;
            case 4:
                allActors = new GameState[7];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].x = GameData.stageTable[itemIndex + 22][0];
                    allActors[itemIndex].y = GameData.stageTable[itemIndex + 22][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 22][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 22][3];
                    allActors[itemIndex].targetId = -1;
                    allActors[itemIndex].timer = 0;
                    itemIndex++;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Paints the level select menu and handles its navigation and selection keys.
     *
     * @param g the graphics context to paint into
     */
    private static void paintLevelSelect(Graphics g) {
        if (navBgImage == null) {
            navBgImage = loadImage("/jme/17.ani");
        }
        g.drawImage(navBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Black title band and soft-key band, as in drawTopBar but 25 pixels tall at the bottom.
        fillColorRect(g, 0, 0, 0, 240, 28);
        fillColorRect(g, 0, 0, 297, 240, 25);
        drawWidget(g, titleBar, 121, 12);
        // The title shows the level name when the slot can be entered, the name with a suffix for
        // a completed level outside allCleared mode, and the locked hint otherwise.
        if (levelStates[levelCursor] == 1) {
            TextRenderer.drawTextAligned(g, 12, levelNames[levelIndexes[levelCursor]], 15, 8, Graphics.TOP | Graphics.LEFT);
        } else if (levelStates[levelCursor] == 2) {
            if (allCleared) {
                TextRenderer.drawTextAligned(g, 12, levelNames[levelIndexes[levelCursor]], 15, 8, Graphics.TOP | Graphics.LEFT);
            } else {
                String levelName = new StringBuffer().append(levelNames[levelIndexes[levelCursor]]).append("(\u5df2\u5b8c\u6210)").toString();
                TextRenderer.drawTextAligned(g, 12, levelName, 15, 8, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            TextRenderer.drawTextAligned(g, 12, levelHints[levelIndexes[levelCursor]], 15, 8, Graphics.TOP | Graphics.LEFT);
        }
        int slot = 0;
        while (slot < itemPositions.length) {
            itemLabel.setAction(slot);
            drawWidget(g, itemLabel, itemPositions[slot][0], itemPositions[slot][1] - 1);
            // Locked slots get the lock icon, and the frame colour marks which slots can be
            // entered now.
            if (levelStates[slot] == 0) {
                g.drawImage(lockedIcon, itemPositions[slot][0], itemPositions[slot][1] - 1, Graphics.TOP | Graphics.LEFT);
            }
            if (levelStates[slot] == 1) {
                g.setColor(57546);
            } else if (levelStates[slot] == 2) {
                if (allCleared) {
                    g.setColor(57546);
                } else {
                    g.setColor(11776947);
                }
            } else {
                g.setColor(11776947);
            }
            g.drawRect(itemPositions[slot][0], itemPositions[slot][1] - 1, 46, 28);
            slot++;
        }
        setSpriteVisible(cursor, true);
        drawWidget(g, cursor, itemPositions[levelCursor][0] + 23, itemPositions[levelCursor][1] + 16);
        dialogPanel.setAction(2);
        setSpriteVisible(dialogPanel, true);
        drawWidget(g, dialogPanel, 120, 314);
        AnimState.drawText(g, "\u786e\u5b9a", 19, 301, Graphics.TOP | Graphics.HCENTER);
        AnimState.drawText(g, "\u9000\u51fa", 222, 301, Graphics.TOP | Graphics.HCENTER);
        // navTable entries are offsets added to levelCursor, and only one key is handled per frame.
        // The table must keep levelCursor within the range of levelStates and itemPositions.
        if (testFlag(4112)) {
            levelCursor += navTable[levelCursor][2];
        } else if (testFlag(8256)) {
            levelCursor += navTable[levelCursor][3];
        } else if (testFlag(16388)) {
            levelCursor += navTable[levelCursor][0];
        } else if (testFlag(33024)) {
            levelCursor += navTable[levelCursor][1];
        } else if (testFlag(196640)) {
            if (levelStates[levelCursor] == 1) {
                drawLoadingScreen(g);
                GameState.dirtyFlag = false;
                loadLevel(levelIndexes[levelCursor], false);
                navBgImage = null;
                return;
            }
            if (levelStates[levelCursor] == 2 && allCleared) {
                drawLoadingScreen(g);
                GameState.dirtyFlag = false;
                loadLevel(levelIndexes[levelCursor], false);
                navBgImage = null;
            }
        } else if (testFlag(262144)) {
            setState(25);
        }
    }

    /**
     * Main loop executed on a background thread. Repaints the screen and sleeps to keep the
     * target frame rate.
     */
    public final void run() {
        long frameDeadline;
        // Before startup is ready, the loop repaints only while the canvas is shown, adding
        // frameDelay to baseOffset per frame and sleeping for the rest of each frame; with 64 and
        // 2048 that is 32 shown frames. After that, markReady sets initState to 1 and runGame
        // hands over to the MIDlet.
        if (initState < 1) {
            while (baseOffset < endTime) {
                if (isShown()) {
                    frameDeadline = System.currentTimeMillis();
                    init();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - frameDeadline);
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception _ex) {
                        }
                        baseOffset += frameDelay;
                    } else {
                        baseOffset += frameDelay;
                    }
                }
            }
            markReady();
            try {
                runGame();
            } catch (Exception _ex) {
            }
        } else {
            pauseFlag = false;
            // Game loop: at least 60 ms per frame, or about 16 frames a second. While pauseFlag is
            // set the loop keeps spinning without repainting.
            while (running) {
                if (!pauseFlag) {
                    animTick++;
                    frameDeadline = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    lastFrameDuration = System.currentTimeMillis() - frameDeadline;
                    debugText = String.valueOf(lastFrameDuration);
                    try {
                        if (lastFrameDuration < 60L) {
                            Thread.sleep(60L - lastFrameDuration);
                        }
                    } catch (Exception _ex) {
                    }
                }
            }
        }
    }

    /**
     * Called when the canvas is hidden from the user. Pauses game and stops music.
     */
    public final void hideNotify() {
        // The first hide after startup, with initState at 1, only raises initState; later hides
        // pause the game.
        if (initState != 1) {
            super.hideNotify();
            // Hiding during play opens the pause menu, so showNotify returns to a menu rather than
            // to live play.
            if (gameState == 8 || gameState == 81) {
                inMap = false;
                pendingAction = 0;
                setState(14);
                resetKeys(0);
            }
            // Music keeps playing during the two loading states.
            if (gameState == 7 || gameState == 1) {
            } else {
                playMusic(-1);
            }
            pauseFlag = true;
        } else {
            initState++;
        }
    }

    /**
     * Called when the canvas becomes visible again. Resumes game and music.
     */
    public final void showNotify() {
        super.showNotify();
        // Only play and the closing story restart music here; other states start their own music
        // from their screen code.
        if (soundEnabled && gameState != 7 && gameState != 1) {
            updateStateSound();
        }
        pauseFlag = false;
    }

    // Music of the current state, after hideNotify stopped it.
    private static void updateStateSound() {
        switch (gameState) {
            case 8:
                playMusic(GameTables.levelMusic[currentLevel]);
                break;
            case 28:
                playMusic(GameTables.levelMusic[0]);
                break;
        }
    }

    // Serializes the current progress into a new 500-byte save buffer.
    public static void fillSaveBuffer()
    {
         // The buffer is fixed at 500 bytes. Ten ints, both upgrade tables at 4 bytes per entry, two
         // more ints, one byte per level state and one per level flag must all fit, or a write
         // throws.
         int i = 0;
        bufferPos = i;
        saveBuffer = new byte[500];
        writeInt(saveBuffer, heroHp);
        writeInt(saveBuffer, heroMaxHp);
        writeInt(saveBuffer, counter);
        writeInt(saveBuffer, counterMax);
        writeInt(saveBuffer, coinCount);
        writeInt(saveBuffer, getHero(heroIndex).x);
        writeInt(saveBuffer, getHero(heroIndex).y);
        writeInt(saveBuffer, currentLevel);
        writeInt(saveBuffer, levelIndex);
        // Raises highestLevel to currentLevel before it is written, which changes the field as well
        // as the save.
        if (currentLevel > highestLevel) highestLevel = currentLevel;
        writeInt(saveBuffer, highestLevel);
        // Layout that loadState reads back: ten ints from offset 0 (heroHp, heroMaxHp, counter,
        // counterMax, coinCount, hero x and y, currentLevel, levelIndex, highestLevel), upgrade
        // levels at 40, upgrade progress at 72, the flag at 104, lastLevel at 108, level states at
        // 112, and visit flags from 120 to 155. That is 156 of the 500 bytes.
        i = 0;
        while (i < upgradeLevels.length)
        {
              writeInt(saveBuffer, upgradeLevels[i]);

            i++;
        }
        i = 0;
        while (i < upgradeProgress.length)
        {
              writeInt(saveBuffer, upgradeProgress[i]);

            i++;
        }
        writeInt(saveBuffer, GameState.dirtyFlag ? 1 : 0);
        writeInt(saveBuffer, lastLevel);
        i = 0;
        while (i < levelStates.length)
        {
              saveBuffer[bufferPos++] = levelStates[i];
            i++;
        }
        i = 0;
        while (i < levelFlags.length)
        {
            int j = 0;
            while (j < levelFlags[i].length)
            {
                   saveBuffer[bufferPos++] = levelFlags[i][j] ? (byte)1 : (byte)0;
                j++;
            }
            i++;
        }
    }
    private static void writeInt(byte[] buffer, int value)
    {
        byte[] tmp = new byte[4];
        tmp[0] = (byte)(value >>> 24);
        tmp[1] = (byte)(value >> 16);
        tmp[2] = (byte)(value >> 8);
        tmp[3] = (byte)value;
        // bufferPos is a shared write cursor. Each call advances it by 4, and callers must reset
        // it before starting a buffer. The order is big-endian, e.g. 258 is written as 0, 0, 1, 2.
        buffer[bufferPos++] = tmp[0];
        buffer[bufferPos++] = tmp[1];
        buffer[bufferPos++] = tmp[2];
        buffer[bufferPos++] = tmp[3];
    }
    public static void loadState() {
  continueUnlocked=false;
  // Reads the record named BXZS_CUR, the same name that drawLoading, saveState and saveAll write.
  saveBuffer=AnimState.loadRecord("BXZS_CUR");

  // Defaults used when no save exists.
  heroHp=     100;
  heroMaxHp=   100;
  counter=  100;
  counterMax=100;
  coinCount=  0;
  savedHeroX=0;
  savedHeroY=0;
  savedLevel=0;
  savedLevelIndex=0;
  highestLevel=0;
  for(int j=0;j<upgradeLevels.length;j++) upgradeLevels[j]=0;
  for(int j=0;j<upgradeProgress.length;j++) upgradeProgress[j]=0;
  GameState.dirtyFlag=false;
  // levelStates and levelFlags are not part of the defaults, so without a save they keep their
  // current values.
  lastLevel=-1;

  // A record of fewer than 10 bytes counts as no save, and the defaults above stay in place.
  // continueUnlocked records that a save was read.
  if(saveBuffer!=null&&saveBuffer.length>9){
   continueUnlocked=true;
   bufferPos=0;
   // Field order mirrors fillSaveBuffer write order.
   heroHp=readInt32(saveBuffer);
   heroMaxHp=readInt32(saveBuffer);
   counter=readInt32(saveBuffer);
   counterMax=readInt32(saveBuffer);
   coinCount=readInt32(saveBuffer);
   savedHeroX=readInt32(saveBuffer);
   savedHeroY=readInt32(saveBuffer);
   savedLevel=readInt32(saveBuffer);
   savedLevelIndex=readInt32(saveBuffer);
   highestLevel=readInt32(saveBuffer);
   for(int j=0;j<upgradeLevels.length;j++) upgradeLevels[j]=readInt32(saveBuffer);
   for(int j=0;j<upgradeProgress.length;j++) upgradeProgress[j]=readInt32(saveBuffer);
   GameState.dirtyFlag=readInt32(saveBuffer)==1;
   lastLevel=readInt32(saveBuffer);
   // Records shorter than the full 156-byte layout read as zeros past their end, because the byte
   // readers return 0 beyond the array.
   for(int j=0;j<levelStates.length;j++) levelStates[j]=(byte)readUnsignedByte(saveBuffer);
   for(int j=0;j<levelFlags.length;j++)
    for(int k=0;k<levelFlags[j].length;k++) levelFlags[j][k]=readBoolean(saveBuffer);
  }
 }
 /**
  * Same defaults and field order as loadState, but it reads the saveBuffer already in memory and
  * needs more than 100 bytes. allCleared mode calls it instead of loadState.
  */
 private static void loadStateFallback() {
  continueUnlocked=false;

  // Defaults used when the current save buffer holds no full save.
  heroHp=     100;
  heroMaxHp=   100;
  counter=  100;
  counterMax=100;
  coinCount=  0;
  savedHeroX=0;
  savedHeroY=0;
  savedLevel=0;
  savedLevelIndex=0;
  highestLevel=0;
  for(int j=0;j<upgradeLevels.length;j++) upgradeLevels[j]=0;
  for(int j=0;j<upgradeProgress.length;j++) upgradeProgress[j]=0;
  GameState.dirtyFlag=false;
  lastLevel=-1;

  if(saveBuffer!=null&&saveBuffer.length>100){
   continueUnlocked=true;
   bufferPos=0;
   heroHp=readInt32(saveBuffer);
   heroMaxHp=readInt32(saveBuffer);
   counter=readInt32(saveBuffer);
   counterMax=readInt32(saveBuffer);
   coinCount=readInt32(saveBuffer);
   savedHeroX=readInt32(saveBuffer);
   savedHeroY=readInt32(saveBuffer);
   savedLevel=readInt32(saveBuffer);
   savedLevelIndex=readInt32(saveBuffer);
   highestLevel=readInt32(saveBuffer);
   for(int j=0;j<upgradeLevels.length;j++) upgradeLevels[j]=readInt32(saveBuffer);
   for(int j=0;j<upgradeProgress.length;j++) upgradeProgress[j]=readInt32(saveBuffer);
   GameState.dirtyFlag=readInt32(saveBuffer)==1;
   lastLevel=readInt32(saveBuffer);
   for(int j=0;j<levelStates.length;j++) levelStates[j]=(byte)readUnsignedByte(saveBuffer);
   for(int j=0;j<levelFlags.length;j++)
    for(int k=0;k<levelFlags[j].length;k++) levelFlags[j][k]=readBoolean(saveBuffer);
  }
 }

// Rewrites the stats and upgrade tables in the stored record, skipping the other fields.
public static void saveState()
{
// The stored record is patched in place and must hold at least 104 bytes, which is where the
// upgrade progress ends.
saveBuffer = AnimState.loadRecord("BXZS_CUR");
        bufferPos = 0;
        writeInt(saveBuffer, heroHp);
        writeInt(saveBuffer, heroMaxHp);
        writeInt(saveBuffer, counter);
        writeInt(saveBuffer, counterMax);
        writeInt(saveBuffer, coinCount);
        // Skips the five ints from hero x to highestLevel, 20 bytes, landing on the upgrade levels
        // at offset 40.
        bufferPos = (bufferPos = (bufferPos = (bufferPos = (bufferPos += 4) + 4) + 4) + 4) + 4;
        int i = 0;
        while (i < upgradeLevels.length)
        {
              writeInt(saveBuffer, upgradeLevels[i]);
            i++;
        }
        i = 0;
        while (i < upgradeProgress.length)
        {
              writeInt(saveBuffer, upgradeProgress[i]);
            i++;
        }
        // Skips the flag and lastLevel ints.
        bufferPos = (bufferPos += 4) + 4;
        i = 0;
        // These loops only move bufferPos. Nothing is written after the upgrade tables, so the
        // stored level states and flags keep their bytes.
        while (i < levelStates.length)
        {
                bufferPos += 4;
            i++;
        }
        i = 0;
        while (i < levelFlags.length)
        {
            int j = 0;
            while (j < levelFlags[i].length)
            {
                bufferPos++;
                j++;
            }
            i++;
        }

        AnimState.saveRecord(saveBuffer, "BXZS_CUR");
    }

    // Stores the blank progress record resetGame leaves, creating it where the store was empty.
    public static void saveAll() {
        AnimState.saveRecord(new byte[] {0}, "BXZS_CUR");
    }

    /**
     * Returns whether the level at the given index has been completed.
     *
     * @param index the level index
     * @return true if the level is cleared
     */
    public static boolean isLevelCleared(int index) {
        // index must be 0 to 6, the seven entries levelCleared always has.
        return levelCleared[index];
    }

    /**
     * Sets up RC4 cipher state. Initializes the S-box from the given key.
     *
     * @param key the encryption key bytes
     */
    private void rc4Setup(byte[] key) {
        for (int k = 0; k < 256; ++k) {
            this.buffer[k] = (byte) k;
        }

        int i = 0;

        for (int k = 0; k < 256; ++k) {
            // + binds tighter than &, so the whole sum is masked to 0..255, and signed bytes still
            // give the correct value modulo 256. A 20-byte key repeats every 20 positions.
            i = i + this.buffer[k] + key[k % key.length] & 255;
            byte tmp = this.buffer[k];
            this.buffer[k] = this.buffer[i];
            this.buffer[i] = tmp;
        }

        this.index = 0;
        this.count = 0;
    }

    /**
     * Computes a 32-bit polynomial hash (seed 147) of the given string.
     *
     * @param s the input string
     * @return the resulting hash value
     */
    private static final int hashString(String s) {
        // Processes the bytes from last to first as hash = hash * 147 XOR byte, with bytes
        // sign-extended. For "A" (byte 65): 147 * 147 = 21609, and 21609 XOR 65 gives 21544.
        // getBytes uses the platform's default encoding.
        byte[] bytes = s.getBytes();
        int hash = 147;

        try {
            int length = bytes.length;

            while (length > 0) {
                --length;
                hash = hash * 147 ^ bytes[length];
            }
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * Returns the current system time in milliseconds, or 0 while initState is below 1.
     *
     * @return current time in milliseconds
     */
    public static long currentMillis() {
        return initState >= 1 ? System.currentTimeMillis() : 0L;
    }

    // True once ms have passed since the timer was armed; it is then armed again.
    private static boolean timerElapsed(long ms) {
        long now = currentMillis();
        // The first call only arms the timer. With 1800 ms, a call at 1000 arms it, a call at 2500
        // returns false, and a call at 2800 returns true and re-arms at 2800.
        if (seed == 0L) {
            seed = now;
        }
        if (now - seed < ms) {
            return false;
        }
        seed = now;
        return true;
    }

    /**
     * Opens a named resource (classpath-style path) as an InputStream for reading.
     *
     * @param CSPara    caller class for resolving resources
     * @param pathPara path of the resource within the packaged archive
     * @return an InputStream for the resource, or null if not found or while initState is
     *         below 1
     */
    public static InputStream openResource(Class CSPara, String pathPara) {
        if (initState < 1) {
            return null;
        } else {
            // Callers pass new Object().getClass(), which is Object.class. Paths starting with /
            // resolve from the root of the archive.
            if (CSPara != null) {
                return CSPara.getResourceAsStream(pathPara);
            } else {
                if (!pathPara.startsWith("/")) {
                    pathPara = new StringBuffer().append("/").append(pathPara).toString();
                }

                return "".getClass().getResourceAsStream(pathPara);
            }
        }
    }

    /**
     * Decodes a string stored in obfuscated form: each char is decreased by one and XORed
     * with its position.
     *
     * @param s the encoded string
     * @return the decoded string
     */
    private String decodeText(String s) {
        char[] chars = new char[s.length()];
        int pos = (char) 0;
        s.getChars(0, s.length(), chars, 0);

        for (int k = 0; k < chars.length; ++k) {
            chars[k] = (char) (chars[k] - 1 ^ pos++);
        }

        return new String(chars);
    }

    /**
     * XORs bytes in combination with the RC4 keystream.
     *
     * @param src source byte array to encrypt/decrypt
     * @param srcpos start offset within src
     * @param out destination byte array
     * @param outpos start offset within out
     * @param n number of bytes to transform
     */
    private void rc4Crypt(byte[] src, int srcpos,
            byte[] out, int outpos, int n) {
        int i = this.index;
        int j = this.count;

        for(int a = 0; a < n; ++a) {
            i = i + 1 & 255;
            j = j + this.buffer[i] & 255;
            byte tmp = this.buffer[i];
            this.buffer[i] = this.buffer[j];
            this.buffer[j] = tmp;
            int k = this.buffer[i] + this.buffer[j] & 255;
            out[outpos + a] = (byte) (src[srcpos + a] ^ this.buffer[k]);
        }

        this.index = i;
        this.count = j;
    }

    /**
     * Initializes a SHA-1 hash computation and allocates the working buffers.
     */
    private final void sha1Init() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.limit = -1732584194;
        this.mode = 271733878;
        this.sha1H4 = -1009589776;
        this.decodeKey = 0L;
        this.hashBufferLen = 0;
        this.hashBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Writes a 32-bit integer into a byte array at the given offset (big-endian).
     *
     * @param bytePara the target byte array
     * @param indexPara the starting offset
     * @param val the 32-bit value to write
     */
    private static void writeIntAt(byte[] bytePara, int indexPara, int val) {
        // Writes big-endian at a fixed offset, and unlike writeInt it leaves bufferPos untouched.
        bytePara[indexPara] = (byte) (val >>> 24);
        bytePara[indexPara + 1] = (byte) (val >>> 16);
        bytePara[indexPara + 2] = (byte) (val >>> 8);
        bytePara[indexPara + 3] = (byte) val;
    }

    /**
     * Processes one 512-bit SHA-1 block from the input array starting at the given offset.
     *
     * @param arrayPara the input byte array
     * @param offsetTmp the offset within the array
     */
    private void sha1Block(byte[] arrayPara, int offsetTmp) {
        int[] words = this.hashWords;

        int t;
        for (t = 0; t < 16; ++t) {
            words[t] = arrayPara[offsetTmp] << 24
                    | (arrayPara[offsetTmp + 1] & 255) << 16
                    | (arrayPara[offsetTmp + 2] & 255) << 8
                    | arrayPara[offsetTmp + 3] & 255;
            offsetTmp += 4;
        }

        for (t = 16; t < 80; ++t) {
            int x = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = x << 1 | x >>> 31;
        }

        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.limit;
        int d = this.mode;
        int e = this.sha1H4;

        for (t = 0; t < 20; ++t) {
            int rotA = a << 5 | a >>> 27;
            int f = b & c | ~b & d;
            int temp = rotA + f + e + words[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (t = 20; t < 40; ++t) {
            int rotA = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int temp = rotA + f + e + words[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (t = 40; t < 60; ++t) {
            int rotA = a << 5 | a >>> 27;
            int f = b & c | b & d | c & d;
            int temp = rotA + f + e + words[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (t = 60; t < 80; ++t) {
            int rotA = a << 5 | a >>> 27;
            int f = b ^ c ^ d;
            int temp = rotA + f + e + words[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.sha1H0 += a;
        this.sha1H1 += b;
        this.limit += c;
        this.mode += d;
        this.sha1H4 += e;
        this.decodeKey += 512L;
    }

    /**
     * Finalizes the SHA-1 computation, pads the input, and writes the final digest to the
     * output buffer.
     *
     * @param out the target byte array for the digest
     * @param offset the offset within the output array
     */
    private final void sha1Finish(byte[] out, int offset) {
        byte[] block = this.hashBuffer;
        int padLen;
        if (block != null) {
            padLen = this.hashBufferLen;
            long bitLen = this.decodeKey + (padLen << 3);
            block[padLen++] = -128;

            if (padLen > 56) {
                while (padLen < 64) {
                    block[padLen++] = 0;
                }

                this.sha1Block(block, 0);
                padLen = 0;
            }

            while (padLen < 56) {
                block[padLen++] = 0;
            }

            writeIntAt(block, 56, (int) (bitLen >> 32));
            writeIntAt(block, 60, (int) bitLen);
            this.sha1Block(block, 0);
            this.hashBuffer = null;
            this.hashWords = null;
        }

        writeIntAt(out, offset, this.sha1H0);
        writeIntAt(out, offset + 4, this.sha1H1);
        writeIntAt(out, offset + 8, this.limit);
        writeIntAt(out, offset + 12, this.mode);
        writeIntAt(out, offset + 16, this.sha1H4);
    }

    /**
     * Returns the 20-byte SHA-1 digest of all data fed to {@link #sha1Update}.
     *
     * @return the 20-byte digest
     */
    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Feeds input data into the SHA-1 hash. Buffers partial blocks for later processing.
     *
     * @param byteArray input byte array
     * @param offsetPara start offset within the array
     * @param lengthPara number of bytes to hash
     */
    private final void sha1Update(byte[] byteArray, int offsetPara, int lengthPara) {
        int fill;
        if (this.hashBufferLen > 0) {
            fill = 64 - this.hashBufferLen;
            if (lengthPara >= fill) {
                System.arraycopy(byteArray, offsetPara,
                        this.hashBuffer, this.hashBufferLen, fill);
                this.sha1Block(this.hashBuffer, 0);
                this.hashBufferLen = 0;
                offsetPara += fill;
                lengthPara -= fill;
            }
        }

        while (lengthPara >= 64) {
            this.sha1Block(byteArray, offsetPara);
            offsetPara += 64;
            lengthPara -= 64;
        }

        System.arraycopy(byteArray, offsetPara,
                this.hashBuffer, this.hashBufferLen, lengthPara);
        this.hashBufferLen += lengthPara;
    }

	
	// === Encrypted byte blob ===
	//////////////////////////////////////////////
	public static Displayable currentScreen() {
	    Display display = Display.getDisplay(midlet);
	    
	    Displayable current = display.getCurrent();
	    
	    if (current == null) return null;
	    
	    return (initState < 1) ? null : display.getCurrent();
	}
	
	///////////////////////////////////////////////////////////
	private void markReady() {
		++initState;
	}
	
    // Read 32-bit int (big-endian) from payload
    private static int readInt(byte[] b, int o) {
        return ((b[o]&0xFF)<<24) | ((b[o+1]&0xFF)<<16) | ((b[o+2]&0xFF)<<8) | (b[o+3]&0xFF);
    }
    ///////////////////////////////////////////////////////////
    
    private byte[] decryptBlob(byte[] keyMaterial, byte[] blob) {
    	
    	// 1) Basic header checks
        int totalLen = blob.length;
        if (totalLen < 36) {
            throw new IllegalArgumentException();
        }
        if (blob[0] != cipherMode) { 
            throw new IllegalArgumentException();
        }

        // 2) Derive RC4 key: SHA1(blob[1..7] + keyMaterial)
        sha1Init();
        sha1Update(blob, 1, 7);                   // indices 1..7
        sha1Update(keyMaterial, 0, keyMaterial.length);
        byte[] sha1 = sha1Digest();
        rc4Setup(sha1);

        // 3) RC4-decrypt everything after the 8-byte header (content + 20-byte digest)
        byte[] dec = new byte[totalLen - 8];
        rc4Crypt(blob, 8, dec, 0, totalLen - 8);  // RC4 from offset 8

        // 4) INTEGRITY: SHA-1 over (header + decrypted content) must equal the decrypted trailing digest
        byte[] calc;
				
			sha1Init();
			sha1Update(blob, 0, 8);              // header 0..7
			sha1Update(dec, 0, totalLen - 28);   // decrypted content
			calc = sha1Digest();
			for (int k = 0; k < 20; k++) {
				if (calc[k] != dec[totalLen - 28 + k]) throw new IllegalArgumentException();
							// ^^^ decrypted digest sits at the end of dec
					}
       // 5) Parse inner payload: first 8 bytes = length (BE32) + marker (0xFFFFFFFF)
        int plainLen = readInt(dec, 0);
        int magic    = readInt(dec, 4);
        byte[] out = new byte[plainLen];
        if (magic != 0xFFFFFFFF) throw new IllegalArgumentException();

        // 6) Return inner data (skip first 8 bytes of the decrypted inner payload)
        //    dec layout: [len(4)][marker(4)] [plaintext ...] [digest(20)]
        System.arraycopy(dec, 8, out, 0, totalLen - 36);
        return out;
    
    }
    
    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];

            // Build the 16-byte key material from two decoded halves
            System.arraycopy(decodeText("15722h?f").getBytes(), 0, key, 0, 8);
           		System.arraycopy(decodeText("2de14871").getBytes(), 0, key, 8, 8);
           		
            return decryptBlob(key, data);
            
        } catch (Exception e) {
            return null;
        }
    }
 /////////////////////////////////////////////////////////////   
    private void loadResources() {
        try {
            data = loadEncryptedData();
            int offset = 0;

            for (int i = 0; i < encStrings.length; ++i) {
            	
                int len = (data[offset] & 0xFF) << 24 |
                          (data[offset + 1] & 0xFF) << 16 |
                          (data[offset + 2] & 0xFF) << 8 |
                          (data[offset + 3] & 0xFF);
                
           		encStrings[i]= ""+len;

                offset += 4;
           }
            image = Image.createImage(data, 80, data.length - 80);
            data=null;
            
            if (image == null) {
            midlet.notifyDestroyed();
            }
           
        } catch (Exception ignored) {
        	
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Black copies drawn one pixel up, left, right and down, with white on top, give an outline.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
   public void runGame() throws Exception {
        
          ((GameMidlet) midlet).init();
          ((GameMidlet) midlet).resume();
          
      }
    
  private void init() {
	}
  
	public static boolean verifyHash19() {

        return expectedHash19 != (long) (hashString(encStrings[19]) - baseOffset);
    }
	
	
	public static boolean verifyHash7() {

        return expectedHash7 != (long) (hashString(encStrings[7]) - baseOffset);
    }
	
	public static boolean verifyHash17() {

        return expectedHash17 != (long) (hashString(encStrings[17]) - baseOffset);
    }
	
	public GameScreen(MIDlet owner, int mode) {
		 
		 frameDelay = 64;
		 endTime = 2048L;
		 baseOffset = 0L;
		 midlet = owner;
		
		 loadResources();

		 this.setFullScreenMode(true);
		 
		 Display.getDisplay(midlet).setCurrent(this); 

				
	 }
	 
	  public void startLoop() {
		  
	        new Thread(this).start();
	        
	    }

	// Rethrows any throwable without declaring it
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
