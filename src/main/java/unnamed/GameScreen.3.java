package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.game.GameMidlet;

public final class GameScreen
extends Canvas
implements Runnable {
    private int mode;
    static int counter;

    static boolean paused;
    private static Player[] sounds;
    
    static boolean debugMode;
    static String currentLabel;

    private static int[][] barPalettes;

    static Animation[] animations;

    private static AnimState bottomBar;

    private static AnimState[] fontArray;

    private static AnimState cannonSprite;

    private static AnimState backSprite;

    private static AnimState idleSprite;

    private static AnimState optionCursor;

    private static Image backgroundTile;
    private static Image bgImage;
    private static Image logo6Image;

    private static Image fxImage;

    private static Image bgImage2;

    private static Image hudImage;

    private static Image bigDigits;

    private static Image coinBarImage;

    static GameState[] bulletPool;

    static GameState[] effectPool;

    static GameState partnerSprite;

    static GameState focusSprite;

    static GameState[] effectSprites;

    private static GameState[] allActors;

    private static boolean level2Unlocked;

    static int currentIndex2;

    private static int helpPage;

    static int levelIndex;

    static int currentLevel;

    private static int[] mapPixels;

    static int animIndex;

    private static long seed;

    private static int menuSelection;

    private static Image[] tileImages;

    static int[][] tilePixels;

    private static int pendingAction;

    private static byte mainMenuSelection;

    static TileMap tileMap;

    private static int frameHeight;
    
    private static int mapOffsetX;

    private static int mapOffsetY;

    private static int cameraX;

    private static int cameraY;

    private static int frameWidth;

    private static int[] frameXs;
    private static int[] frameYs;

    private static Image[] frameImages;

    static byte[][] collisionMaps;

    private static boolean level3Unlocked;

    static boolean soundEnabled;

    private static int helpScrollIndex;

    private static Image helpImage;

    private static Image navBgImage;

    private static int fadeTimer;

    private static String[] helpLines;

    static int animTick;

    private static int currentIndex;

    static boolean inMap;

    private static int clearCounter;

    static boolean allCleared;

    private static int currentMusic;

    private static short levelCount;

    static int nextWave;

    public static int lastLevel;

    static int comboCount;

    private static boolean[][] levelFlags;

    private static void drawHelpScreen(Graphics graphics) {
        TextRenderer.setOutline(false);
        if (helpImage == null) {
            helpImage = GameScreen.loadImage("/jme/23.ani");
        }
        graphics.drawImage(helpImage, 0, 0, 20);
        ++clearCounter;
        ++fadeTimer;
        if (fadeTimer < 20) {
            // Multiplication binds tighter than the shift, so this is (fadeTimer * 12) << 24: a
            // black base color whose alpha rises by 12 per frame, e.g. fadeTimer 10 gives alpha
            // 120 (0x78) and fadeTimer 19 gives 228.
            TextRenderer.setBaseColor(fadeTimer * 12 << 24);
        } else if (fadeTimer > 180) {
            // Mirror of the fade-in over frames 181 to 199, e.g. fadeTimer 190 gives alpha (200 -
            // 190) * 12 = 120; at 200 the alpha is 0 just before the page advances.
            TextRenderer.setBaseColor((200 - fadeTimer) * 12 << 24);
        } else {
            TextRenderer.resetBaseColor();
        }
        // Line i is drawn at y = 140 + 20 * (i - helpScrollIndex); lines before the scroll index
        // still run through the loop and land above y 140.
        for (int i = 0; i < helpLines.length && i < helpScrollIndex + 12; ++i) {
            int n = 20 + 20 * (i - helpScrollIndex);
            AnimState.drawText(graphics, helpLines[i], 50, n + 120, 20);
        }
        TextRenderer.resetBaseColor();
        // The prompts are shown for 17 of every 20 ticks, which makes them blink.
        if (animTick % 20 <= 16) {
            AnimState.drawText(graphics, "\u6309\uff15\u952e\u7ffb\u9875", 120, 280, 17);
            AnimState.drawText(graphics, "\u6309\uff10\u952e\u8df3\u8fc7", 120, 300, 17);
        }
        // Each dialogue page lasts 200 frames; the last page leaves for state 17 and drops
        // helpImage so the next visit reloads it.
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
        // Mask 1 is key 48 from keyToMask; it leaves the dialogue from any page.
        if (GameScreen.testFlag(1)) {
            helpImage = null;
            GameScreen.setState(17);
            return;
        }
        // 65568 combines the keyToMask bits 65536 (key -5) and 32 (key 53); either one skips to
        // the next page at once, with the same end-of-dialogue handling as the timer.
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

    private static void drawOptionsMenu(Graphics graphics) {
        GameScreen.drawScene(graphics);
        GameScreen.clearScreen(graphics, 0);
        GameScreen.drawLayer(graphics, 54);
        AnimState.drawText(graphics, "\u786e\u5b9a", 19, 301, 17);
        AnimState.drawText(graphics, "\u8fd4\u56de", 222, 301, 17);
        for (int i = 0; i < GameData.pauseMenuItems.length; ++i) {
            GameScreen.setSpriteVisible(GameScreen.fontArray[i], true);
            GameScreen.drawWidget(graphics, GameScreen.fontArray[i], 120, 85 + i * 30);
            AnimState.drawText(graphics, GameData.pauseMenuItems[i], 120, 85 + i * 30 + 1, 3);
        }
        // 16388 is 16384 (key -1) plus 4 (key 50); 33024 below is 32768 (key -2) plus 256 (key
        // 56).
        if (GameScreen.testFlag(16388)) {
            // The entry being left gets action 69 and the new one action 5; both must be set, or
            // two entries stay in the same state.
            GameScreen.fontArray[pendingAction].setAction(69);
            // The cursor wraps over 0..4 regardless of pauseMenuItems.length, so fontArray needs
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
            GameScreen.fontArray[pendingAction].setAction(5);
        } else if (GameScreen.testFlag(33024)) {
            GameScreen.fontArray[pendingAction].setAction(69);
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
            GameScreen.fontArray[pendingAction].setAction(5);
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
        // Keys are cleared every frame so one press acts only once.
        GameScreen.resetKeys(0);
    }

    private static void drawMainMenu(Graphics graphics) {
        if (navBgImage == null) {
            navBgImage = GameScreen.loadImage("/jme/17.ani");
        }
        if (fxImage == null) {
            fxImage = GameScreen.loadImage("/jme/13.ani");
        }
        graphics.drawImage(navBgImage, 0, 0, 20);
        GameScreen.setSpriteVisible(idleSprite, true);
        GameScreen.drawWidget(graphics, idleSprite, 120, 160);
        GameScreen.setSpriteVisible(optionCursor, true);
        GameScreen.drawWidget(graphics, optionCursor, 120, 165);
        graphics.drawImage(fxImage, 5, 254, 20);
        // Transform 3 is Sprite.TRANS_ROT180, so this second copy of fxImage is drawn rotated at
        // (125, 247).
        graphics.drawRegion(fxImage, 0, 0, fxImage.getWidth(), fxImage.getHeight(), 3, 125, 247, 20);
        int n = 0;
        TextRenderer.setOutline(true);
        // Draws a three-entry window centered on the selection; adding length before the modulo
        // keeps i = -1 in range, mapping it to the last item.
        for (int i = mainMenuSelection - 1; i < mainMenuSelection + 2; ++i) {
            // Entries tied to a locked flag are drawn grey (0x666666) whether or not they are
            // selected.
            if (GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length].equals("\u7ee7\u7eed\u6e38\u620f") && !level2Unlocked) {
                TextRenderer.setColors(6710886, 6710886);
            } else if (GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length].equals("\u9009\u62e9\u5173\u5361") && !level3Unlocked) {
                TextRenderer.setColors(6710886, 6710886);
            } else if (i == mainMenuSelection) {
                TextRenderer.resetColors();
            } else {
                TextRenderer.setColors(9611195, 17544);
            }
            AnimState.drawText(graphics, GameData.mainMenuItems[(i + GameData.mainMenuItems.length) % GameData.mainMenuItems.length], 120, 230 + n * 30 + 1, 3);
            ++n;
        }
        TextRenderer.resetColors();
        TextRenderer.setOutline(false);
        if (GameScreen.testFlag(16388)) {
            GameScreen.fontArray[mainMenuSelection].setAction(69);
            // Up moves over indices 0..7 and wraps 0 to 7, skipping 1 while level2Unlocked is
            // false and 2 while level3Unlocked is false; fontArray must hold at least eight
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
                    if (level2Unlocked) {
                        mainMenuSelection = 1;
                        break;
                    }
                    mainMenuSelection = 0;
                    break;
                }
                case 3: {
                    if (level3Unlocked) {
                        mainMenuSelection = 2;
                        break;
                    }
                    if (level2Unlocked) {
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
            GameScreen.fontArray[mainMenuSelection].setAction(5);
        } else if (GameScreen.testFlag(33024)) {
            GameScreen.fontArray[mainMenuSelection].setAction(69);
            // Down uses the same skips as up and wraps 7 to 0.
            switch (mainMenuSelection) {
                case 0: {
                    if (level2Unlocked) {
                        mainMenuSelection = 1;
                        break;
                    }
                    if (level3Unlocked) {
                        mainMenuSelection = 2;
                        break;
                    }
                    mainMenuSelection = 3;
                    break;
                }
                case 1: {
                    if (level3Unlocked) {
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
            GameScreen.fontArray[mainMenuSelection].setAction(5);
        } else if (GameScreen.testFlag(196640)) {
            switch (mainMenuSelection) {
                case 0: {
                    // With level2Unlocked the first entry goes to state 26; otherwise both heroes
                    // are cleared and the story intro starts from page 0.
                    if (level2Unlocked) {
                        GameScreen.setState(26);
                        break;
                    }
                    focusSprite = null;
                    partnerSprite = null;
                    currentIndex2 = 0;
                    GameScreen.loadText(GameData.storyIntro[0]);
                    helpPage = 0;
                    fadeTimer = 0;
                    GameScreen.setState(16);
                    break;
                }
                case 1: {
                    // lastLevel is read only after loadState; values not listed here leave the
                    // state unchanged.
                    loadState();
                    switch (lastLevel) {
                        // -1 resumes level comboCount, then clears comboCount so it is not reused.
                        case -1: {
                            GameScreen.drawLoadingScreen(graphics);
                            GameScreen.loadLevel(comboCount, true);
                            comboCount = 0;
                            break;
                        }
                        case 0: {
                            GameScreen.drawLoadingScreen(graphics);
                            GameScreen.loadLevel(1, false);
                            break;
                        }
                        case 1: {
                            GameScreen.setState(17);
                            nextWave = 1;
                            break;
                        }
                        case 2: {
                            GameScreen.setState(17);
                            nextWave = 2;
                            break;
                        }
                        case 4: {
                            GameScreen.setState(17);
                            nextWave = 4;
                            break;
                        }
                        // Saved levels 3 and 4 both resume at wave 4, and 7 and 8 both at wave 7.
                        case 3: {
                            GameScreen.setState(17);
                            nextWave = 4;
                            break;
                        }
                        case 5: {
                            GameScreen.setState(17);
                            nextWave = 5;
                            break;
                        }
                        case 6: {
                            GameScreen.setState(17);
                            nextWave = 6;
                            break;
                        }
                        case 7: {
                            GameScreen.setState(17);
                            nextWave = 7;
                            break;
                        }
                        case 8: {
                            GameScreen.setState(17);
                            nextWave = 7;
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
                    // Shutdown runs before destroyApp so its work is done while the MIDlet still
                    // exists.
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
                    // Credits are wrapped once here and then scrolled from the top.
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
        // Anchor 33 is HCENTER | BOTTOM, so the image sits centered on the bottom edge of the
        // 240x320 screen.
        graphics.drawImage(bgImage2, 120, 320, 33);
    }

    private static void drawNavigationMap(Graphics graphics) {
        GameScreen.clearScreen(graphics, 0);
        GameScreen.drawScene(graphics);
        GameScreen.drawBackground(graphics);
        // Hero coordinates are divided by 20, the tile size, so each map pixel is one tile; e.g. x
        // = 400 is column 20 of the current frame.
        cameraX = GameScreen.getHero(currentIndex2).x / 20 + frameXs[levelIndex] + mapOffsetX;
        cameraY = GameScreen.getHero(currentIndex2).y / 20 + frameYs[levelIndex] + mapOffsetY - 1;
        // In level 7, frame 1, x wraps modulo the layer width so the marker stays inside the drawn
        // map.
        if (currentLevel == 7 && levelIndex == 1) {
            short s = tileMap.layers[0].width;
            cameraX = GameScreen.getHero(currentIndex2).x / 20 % s + frameXs[levelIndex] + mapOffsetX;
        }
        for (int i = 0; i < levelCount; ++i) {
            if (!levelFlags[currentLevel][i]) continue;
            graphics.drawImage(frameImages[i], frameXs[i] + mapOffsetX, frameYs[i] + mapOffsetY, 20);
        }
        if (mapPixels == null) {
            mapPixels = TileMap.buildColors();
        }
        // The scan length equals the layer width, so mapPixels holds one ARGB value per tile, row
        // by row.
        graphics.drawRGB(mapPixels, 0, tileMap.layers[0].width, frameXs[levelIndex] + mapOffsetX, frameYs[levelIndex] + mapOffsetY, tileMap.layers[0].width, tileMap.layers[0].height, false);
        graphics.setColor(16776960);
        // The marker ring shrinks from 10 to 2 pixels across, repeating every 5 ticks around the
        // hero's map position.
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
        // Only one direction moves per frame; the limits keep the map's top at or above y 160 and
        // its bottom at or below it, and likewise at x 120, so the map always covers the screen
        // center.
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
            // mapPixels is dropped on exit so the next visit rebuilds it from the current map.
            mapPixels = null;
            GameScreen.inMap = true;
            GameScreen.setState(8);
            GameScreen.resetKeys(0);
        }
        GameScreen.drawLayer(graphics, 20);
        TextRenderer.setColors(16777215, 16777215);
        AnimState.drawText(graphics, "\u536b\u661f\u5bfc\u822a", 12, 4, 20);
        TextRenderer.resetColors();
        AnimState.drawText(graphics, "\u786e\u5b9a", 19, 301, 17);
        AnimState.drawText(graphics, "\u8fd4\u56de", 222, 301, 17);
    }

    public static void loadResources2() {
        // Any IOException stops the remaining steps, so a missing font means no music and no
        // initData.
        try {
            bgImage = GameScreen.loadImage("/jme/8.ani");
            logo6Image = GameScreen.loadImage("/jme/6.ani");
            hudImage = GameScreen.loadImage("/jme/24.ani");
            bigDigits = GameScreen.loadImage("/jme/25.ani");
            coinBarImage = GameScreen.loadImage("/jme/28.ani");
            FontLoader.load("/jme/Font12.dat");
            GameScreen.loadMusic();
            GameScreen.initData();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    private static void drawSprites(Graphics graphics, int n) {
        for (int i = 0; i < allActors.length; ++i) {
            // Type 0 and type 101 actors are never drawn, and only actors in group n are
            // considered.
            if (allActors[i].type == 0 || allActors[i].type == 101 || allActors[i].group != n) continue;
            switch (n) {
                case 5: {
                    // In group 5 the current hero is skipped here; in group 0 type 28 is skipped.
                    if (allActors[i] == GameScreen.getHero(currentIndex2)) break;
                    GameState.drawActor(graphics, allActors[i]);
                    break;
                }
                case 0: {
                    if (allActors[i].type == 28) break;
                    GameState.drawActor(graphics, allActors[i]);
                    break;
                }
                default: {
                    GameState.drawActor(graphics, allActors[i]);
                }
            }
        }
    }

    private static void loadMusic() {
        for (int n = 0; n < 8; ++n) {
            if (GameData.musicPaths[n] == null) {
                GameScreen.sounds[n] = null;
            } else {
                try {
                    // Players are prefetched once and loop endlessly (loop count -1) at volume 40
                    // of 100; a failing track leaves its slot unchanged while later tracks still
                    // load. sounds must already hold at least 8 slots.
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

    private static void playMusic(int n) {
        try {
            // -1 stops the current track and leaves no track selected.
            if (n == -1) {
                if (currentMusic >= 0 && sounds[currentMusic] != null) {
                    sounds[currentMusic].stop();
                }
                currentMusic = -1;
                return;
            }
            // Requesting the track already playing does nothing, so the music does not restart.
            if (n != currentMusic) {
                if (currentMusic >= 0 && sounds[currentMusic] != null) {
                    sounds[currentMusic].stop();
                }
                // With sound disabled the old track still stops, but currentMusic keeps its old
                // index, so a later request for that same index is taken as already playing and
                // does not start it.
                if (soundEnabled) {
                    currentMusic = n;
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

    private static void drawWidget(Graphics graphics, AnimState animState, int n, int n2) {
        if (animState == null) {
            return;
        }
        // The position is stored even when nothing is drawn, so later code sees where the widget
        // would be.
        animState.x = n;
        animState.y = n2;
        if (animState.animation != null && animState.action >= 0) {
            animState.animation.drawFrame(graphics, animState.x, animState.y, animState.animation.actionFrames[animState.action][animState.frame], animState.transform);
        }
    }

    private static void drawBackground(Graphics graphics) {
        // Twelve 80x80 tiles cover the 240x320 screen; backgroundTile is the translucent black
        // tile from createBlankImage, so this darkens what is already drawn.
        for (int i = 0; i < 240; i += 80) {
            for (int j = 0; j < 320; j += 80) {
                graphics.drawImage(backgroundTile, i, j, 20);
                ++clearCounter;
            }
        }
    }

    private static void fillColorRect(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(0);
        graphics.fillRect(n2, n3, n4, n5);
    }

    private static void clearScreen(Graphics graphics, int n) {
        graphics.setColor(n);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static int queryEntry(int n, int n2) {
        return tileMap.getTile(n, n2);
    }

    // Maps a device key code to its bit in the key mask.
    private static int keyToMask(int n) {
        switch (n) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case -1: {
                return 16384;
            }
            case -2: {
                return 32768;
            }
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

    public static GameState getHero(int n) {
        // Any index other than 0 returns partnerSprite.
        if (n == 0) {
            return focusSprite;
        }
        return partnerSprite;
    }

    /**
     * Returns the first actor with a matching id, or null when none matches; every allActors slot
     * must be non-null.
     */
    public static GameState findSpriteById(int n) {
        for (int i = 0; i < allActors.length; ++i) {
            if (allActors[i].id != n) continue;
            return allActors[i];
        }
        return null;
    }

    private static void initData() {
        // collisionMaps is sized from currentIndex, which must be set before this runs; animations
        // must exist before loadAnimation and initSprites use it.
        collisionMaps = new byte[currentIndex][];
        animations = new Animation[120];
        GameScreen.loadAnimation(100);
        GameScreen.initSprites();
    }

    private static void initSpritePools() {
        bulletPool = new GameState[20];
        for (int i = 0; i < bulletPool.length; ++i) {
            GameScreen.bulletPool[i] = new GameState();
            GameScreen.bulletPool[i].type = 102;
            GameScreen.bulletPool[i].initFlags(-88);
            // Reads animations[102], so animations must be loaded first; effectPool entries get no
            // animation here.
            GameScreen.bulletPool[i].animation = animations[102];
        }
        effectPool = new GameState[10];
        for (int i = 0; i < effectPool.length; ++i) {
            GameScreen.effectPool[i] = new GameState();
            GameScreen.effectPool[i].type = 108;
            GameScreen.effectPool[i].initFlags(-88);
        }
    }

    // Builds an 80x80 semi-transparent black tile.
    private static void createBlankImage() {
        int[] nArray = new int[6400];
        for (int i = 0; i < nArray.length; ++i) {
            int n = nArray[i];
            nArray[i] = 0;
            // Alpha 0xDE (222 of 255) over black; 6400 is 80 * 80 pixels.
            nArray[i] |= 0xDE000000;
        }
        backgroundTile = Image.createRGBImage(nArray, 80, 80, true);
    }

    private static void initEffectPool() {
        effectSprites = new GameState[20];
        for (int i = 0; i < effectSprites.length; ++i) {
            GameScreen.effectSprites[i] = new GameState();
            GameScreen.effectSprites[i].type = 36;
            GameScreen.effectSprites[i].initFlags(-88);
            GameScreen.effectSprites[i].animation = animations[36];
        }
    }

    private static TileMap[] loadEntryTable(String string) {
        InputStream inputStream = GameScreen.openResource(new Object().getClass(), string);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte[] byArray = new byte[GameScreen.readInt32Stream(dataInputStream)];
        try {
            dataInputStream.read(byArray);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        animIndex = 0;
        // The first value read from the buffer gives the number of maps, which then follow one
        // after another.
        TileMap[] tileMapArray = new TileMap[GameScreen.readUnsignedByte(byArray)];
        for (int i = 0; i < tileMapArray.length; ++i) {
            tileMapArray[i] = new TileMap();
            tileMapArray[i].loadFromBytes(byArray);
        }
        try {
            dataInputStream.close();
            inputStream.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        return tileMapArray;
    }

    private static void loadImageSet(String string) {
        // A null or empty name loads nothing and leaves the tile arrays as they were.
        if (string == null || string.equals("")) {
            return;
        }
        InputStream inputStream = GameScreen.openResource(new Object().getClass(), string);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int n = GameScreen.readInt32Stream(dataInputStream);
        GameScreen.readShortStream(dataInputStream);
        // 999999 marks a file holding a set of 20x20 tile images.
        if (n == 999999) {
            GameScreen.readInt32Stream(dataInputStream);
            int n2;
            tilePixels = new int[n2 = GameScreen.readShortStream(dataInputStream)][];
            tileImages = new Image[n2];
            for (int i = 0; i < n2; ++i) {
                // Each tile is a 32-bit byte length followed by the encoded image.
                int n3 = GameScreen.readInt32Stream(dataInputStream);
                int n4 = 0;
                byte[] byArray = new byte[n3];
                animIndex = 0;
                try {
                    dataInputStream.read(byArray, n4, n3);
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
                GameScreen.tileImages[i] = GameScreen.decodeImage(byArray);
                GameScreen.tilePixels[i] = new int[400];
                // Only the 20x20 ARGB pixels (400 ints) are kept; the Image is dropped, so
                // tileImages entries are null afterwards.
                GameScreen.tileImages[i].getRGB(GameScreen.tilePixels[i], 0, 20, 0, 0, 20, 20);
                GameScreen.tileImages[i] = null;
            }
        }
    }
}
