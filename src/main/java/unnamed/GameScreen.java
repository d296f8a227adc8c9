package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import app.game.GameMidlet;

// Drives the game screens: confirmation dialogs and state changes, tile layer drawing and the
// level loading screen.
public final class GameScreen extends Canvas implements Runnable {

    private int mode;

    static int curX;

    static int levelStartY;

    static int counter;

    static int ambientVolume;

    static int coinCount;

    static boolean paused;

    private static Player[] sounds;

    static boolean debugMode;

    static String currentLabel;

    private static int[] barColors;
    private static int[][] barPalettes;

    public static boolean running;

    static TileData[] animations;

    private static AnimState dialogPanel, confirmDialog, bottomBar, backButton, exitSprite, fontE;
    private static AnimState[] fontArray;

    private static AnimState[] buttons;

    private static AnimState hintPanel;
    static GameState activeScene;
    static GameState[] bulletPool;
    static GameState[] actors;
    static GameState cursorSprite2;
    static GameState focusSprite;
    private static GameState[] buttonSprites;

    private static GameState[] allActors;

    static int currentIndex2;

    private static int helpPage;

    static int levelIndex;
    static int currentLevel;

    static int animIndex;
    private static Image[] tileImages;

    private static int loadProgress;

    static TileMap tileMap;

    private static TileMap[] tileMaps;

    private static Image[][] tileImages2;

    private static Image[][] spriteImages;

    private static int maxDataIndex;

    private static int[] frameXs;

    private static int[] frameW;

    private static int[] frameH;

    private static Image[] frameImages;

    private static byte[][] frameData;

    private static int returnState;

    static byte[][] collisionMaps;

    static byte[] collisionMap;

    private static int fadeTimer;


    private static String[] helpLines;

    static int animTick;

    private static int progressSteps;

    private static short[] levelIds;

    static boolean inMap;

    static int tickPhase;

    private static int clearCounter;

    static int drawCountB;

    private static int digitCount;

    static boolean allCleared;

    private static byte[][] levelBytes;

    private static short levelCount;

    private static int rewardTimer ;

    static byte[] levelStates;

    public static int[] scores;

    public static int[] bestScores;

    public static byte[] saveBuffer;

    public static int lastLevel;

    public static int bestScore;

    static int bonusCount;

    static int missCount;

    static int comboCount;

    static int hitCount;

    private static boolean levelFlags[][];

    public static boolean levelCleared[];

    /**
     * Draws the confirmation dialogs for states 23 to 27. Each dialog opens over two frames: while
     * its action is -1 it is started at 12 (14 for state 26), and only once it reaches 13 (15) is
     * the text drawn and are keys read. The 0x40000 test backs out; the 0x30020 test carries out
     * the dialog's choice.
     */
    private static void drawStateDialog(Graphics graphics, int state) {
        switch(state) {
            case 23: // '\027'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u91CD\u73A9\u672C\u5173", 120, 130, 17);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, 17);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, 17);
                    if(testFlag(0x40000)) {
                        // When curX is 0, backing out goes to state 17 rather than to returnState.
                        if(curX == 0) {
                            setState(17);
                        } else {
                            setState(returnState);
                        }
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        GameState.resetTimer = 0;
                        // allCleared picks which saved state is reloaded before the level
                        // restarts.
                        if(!GameScreen.allCleared)
                            loadState();
                        else
                            loadStateFallback();
                        byte abyte1[] = AnimState.loadRecord(GameData.saveKeys[currentLevel]);
                        // A missing record, or one shorter than 10 bytes, counts as no record.
                        if(abyte1 != null && abyte1.length >= 10) {
                            collisionMaps[currentLevel] = abyte1;
                        } else {
                            // no usable saved record: start from a map filled with -101
                            collisionMaps[currentLevel] = new byte[maxDataIndex + 1];
                            for(int i = 0; i < collisionMaps[currentLevel].length; i++) {
                                ((collisionMaps[currentLevel])[i]) = 0;
                                ((collisionMaps[currentLevel])[i]) = -101;
                            }
                        }
                        // The working map is always a fresh map of -101 with the same length,
                        // never a copy of the stored record.
                        collisionMap = new byte[collisionMaps[currentLevel].length];
                        for(int j = 0; j < collisionMap.length; j++) {
                            (collisionMap[j]) = 0;
                            (collisionMap[j]) = -101;
                        }
                        if(GameState.activeAnim != null) {
                            GameState.activeAnim.setAction(-1);
                        }
                        if(GameState.buttonAnim != null) {
                            GameState.buttonAnim.setAction(-1);
                        }
                        if(GameState.barAnim != null) {
                            GameState.barAnim.setAction(-1);
                        }
                        // Only levels 0 and 1 reset levelCleared; other levels keep the current
                        // array.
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
                        // Restarting restores curX from levelStartY and counter from
                        // ambientVolume.
                        curX = levelStartY;
                        GameScreen.counter = ambientVolume;
                        // levelIndex must be reset before loadFromBytes, which reads
                        // levelBytes[levelIndex].
                        levelIndex = 0;
                        GameScreen.animIndex = 0;
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        currentIndex2 = 0;
                        GameScreen.focusSprite = null;
                        // A new empty array of the same length drops the old actors before
                        // initGame and buildLevel repopulate the scene.
                        actors = new GameState[actors.length];
                        GameScreen.activeScene = null;
                        paused = true;
                        GameState.dirtyFlag = false;
                        if(currentLevel == 7) {
                            bonusCount = -1;
                        }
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

            case 24: // '\030'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u9000\u51FA\u6E38\u620F", 120, 130, 17);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, 17);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, 17);
                    if(testFlag(0x40000)) {
                        setState(returnState);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        // destroyApp(true) ends the MIDlet without a further prompt.
                        GameMidlet.instance.destroyApp(true);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(12);
                }
                break;

            case 25: // '\031'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355", 120, 130, 17);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, 17);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, 17);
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

            case 26: // '\032'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 15) {
                    TextRenderer.drawWrappedText(graphics, 12, "\u5F00\u59CB\u65B0\u6E38\u620F\u4F1A\u8986\u76D6\u539F\u6709\u6E38\u620F\u5B58\u6863\uFF0C\u662F\u5426\u7EE7\u7EED\u6B64\u64CD\u4F5C\uFF1F", 66, 100, 20, 100);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, 17);
                    AnimState.drawText(graphics, "\u8FD4\u56DE", 173, 161, 17);
                    if(testFlag(0x40000)) {
                        setState(returnState);
                        confirmDialog.setAction(-1);
                    } else
                    if(testFlag(0x30020)) {
                        // A new game replaces all progress. It creates a fresh 500-byte save
                        // buffer, starts curX, levelStartY, counter and ambientVolume at 100, and
                        // sets the counters and the eight-entry score tables to 0. Only the first
                        // entry of levelStates is set to 1.
                        saveBuffer = new byte[500];
                        curX = 100;
                        levelStartY = 100;
                        counter = 100;
                        ambientVolume = 100;
                        coinCount = 0;
                        bonusCount = 0;
                        missCount = 0;
                        comboCount = 0;
                        hitCount = 0;
                        bestScore = 0;
                        scores = (new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0
                        });
                        bestScores = (new int[] {
                            0, 0, 0, 0, 0, 0, 0, 0
                        });
                        GameState.dirtyFlag = false;
                        lastLevel = 0;
                        levelStates = (new byte[] {
                            1, 0, 0, 0, 0, 0, 0, 0
                        });
                        // levelFlags is cleared in place, keeping its shape.
                        for(int j = 0; j < levelFlags.length; j++) {
                            for(int k = 0; k < levelFlags[j].length; k++) {
                                levelFlags[j][k] = false;
                            }
                        }
                        AnimState.resetGame();
                        confirmDialog.setAction(-1);
                        GameScreen.focusSprite = null;
                        GameScreen.cursorSprite2 = null;
                        currentIndex2 = 0;
                        // The story text starts from its first page before the switch to state 16.
                        loadText(GameData.storyIntro[0]);
                        helpPage = 0;
                        fadeTimer = 0;
                        setState(16);
                    }
                } else
                if(confirmDialog.action == -1) {
                    confirmDialog.setAction(14);
                }
                break;

            case 27: // '\033'
                setSpriteVisible(confirmDialog, true);
                drawWidget(graphics, confirmDialog, 120, 180);
                if(confirmDialog.action == 13) {
                    AnimState.drawText(graphics, "\u518D\u8BD5\u4E00\u6B21", 120, 130, 17);
                    AnimState.drawText(graphics, "\u786E\u5B9A", 68, 161, 17);
                    AnimState.drawText(graphics, "\u53D6\u6D88", 173, 161, 17);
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
                        // Retry resumes at hitCount only when comboCount matches the current
                        // level; otherwise it starts over at 0. In the first case hitCount must be
                        // a valid index into levelBytes.
                        if(comboCount == currentLevel) {
                            GameScreen.levelIndex = hitCount;
                        } else {
                            GameScreen.levelIndex = 0;
                        }
                        GameScreen.animIndex = 0;
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        curX = levelStartY;
                        GameScreen.counter = ambientVolume;
                        // Unlike the restart in state 23, retry also clears skipIntro and
                        // pendingIndex, and leaves dirtyFlag and levelCleared unchanged.
                        GameState.skipIntro = false;
                        GameState.pendingIndex = -1;
                        currentIndex2 = 0;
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

    public static void drawTileLayer( Graphics graphics, int type, int x, int y, int originX, int originY, int tileW, int tileH) {
        MapLayer layer = tileMap.layers[type];
        // Only layer types 0 and 1 are drawn; any other layer type draws nothing.
        if((layer.layerType == 1 ) || (layer.layerType == 0  )) {
            // The layer's offset in tiles is converted to pixels and added to every tile position.
            int originPx = layer.originX * layer.tileW;
            int originPy = layer.originY * layer.tileH;
            // tileW and tileH are the viewport size in pixels, not the tile size. Rows run from
            // the first visible row to one past the viewport, capped at layer.rows. For example,
            // with originY 50, a viewport of 320 and 16-pixel tiles, rows 3 to 23 are drawn.
            for(int k = originY / layer.tileH; k < originY / layer.tileH + tileH / layer.tileH + 1 && k < layer.rows; k++) {
                for(int l = originX / layer.tileW; l < originX / layer.tileW + tileW / layer.tileW + 1 && l < layer.cols; l++) {
                    // -1 marks an empty cell.
                    if(layer.tileIds[k][l] != -1) {
                        short tile = layer.tileIds[k][l];
                        int px = l * layer.tileW + originPx;
                        int py = k * layer.tileH + originPy;
                        // kinds picks the MIDP Sprite transform: 0 draws as is, 1 uses
                        // TRANS_MIRROR, 2 uses TRANS_MIRROR_ROT180 and 3 uses TRANS_ROT180. Plain
                        // draws count in clearCounter and transformed ones in drawCountB.
                        switch(layer.kinds[k][l]) {
                            case 0: // '\0'
                                // The position of actors[levelIndex] is the scroll offset, so that
                                // entry must be non-null whenever a layer is drawn. Anchor 20 is
                                // TOP | LEFT.
                                graphics.drawImage(tileImages2[type][tile], px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20);
                                clearCounter++;
                                break;

                            case 1: // '\001'
                                graphics.drawRegion(tileImages2[type][tile], 0, 0, tileImages2[type][tile].getWidth(), tileImages2[type][tile].getHeight(), 2, px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20);
                                drawCountB++;
                                break;

                            case 2: // '\002'
                                graphics.drawRegion(tileImages2[type][tile], 0, 0, tileImages2[type][tile].getWidth(), tileImages2[type][tile].getHeight(), 1, px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20);
                                drawCountB++;
                                break;

                            case 3: // '\003'
                                graphics.drawRegion(tileImages2[type][tile], 0, 0, tileImages2[type][tile].getWidth(), tileImages2[type][tile].getHeight(), 3, px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20);
                                drawCountB++;
                                break;
                        }
                        // The debug overlay outlines a 20-pixel square at the tile's corner and
                        // prints queryEntry for the cell.
                        if(debugMode) {
                            graphics.setColor(0xffffff);
                            graphics.drawRect(px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20, 20);
                            graphics.drawString((new StringBuffer()).append(queryEntry(l, k)).append("").toString(), px - (actors[levelIndex]).posX + x, py - (actors[levelIndex]).posY, 20);
                        }
                    }
                }

            }
        }
    }

    private static void drawLoading(Graphics graphics) {
        clearScreen(graphics, 0);
        drawBar(graphics, 561);
        // Progress overshoots 100 after the increment at the end. The clamp keeps the 100% branch
        // and the bar length in range, and that branch repeats every frame until a key is pressed.
        if(loadProgress > 100) {
            loadProgress = 100;
        }
        // step is the progress added per frame, so progressSteps must be nonzero. With
        // progressSteps 10, step is 10 and loading runs over the frames at 0, 10, ..., 100.
        int step = 100 / progressSteps;
        // Work happens only on frames where progress is a multiple of step. The first
        // levelIds.length of those frames load one animation each, skipping any that are already
        // loaded.
        if(loadProgress % step == 0) {
            if(loadProgress / step < levelIds.length) {
                if(animations[levelIds[loadProgress / step]] == null) {
                    loadAnimation(levelIds[loadProgress / step]);
                }
            } else {
                // after the animations, each step loads one more part of the level
                switch(progressSteps - loadProgress / step) {
                    // The switch counts down from the last step. With progressSteps 10 and two
                    // animations, the parts load as 7, 6, 3, 2, 1 and then 0 at 100%, and other
                    // values load nothing. A case whose step falls inside the animation range
                    // never runs.
                    case 0: // '\0'
                        tileImages2 = loadImageSheets(GameData.resourcePaths[currentLevel][0], true);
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
                        InputStream inpStm = openResource(new Object().getClass(), GameData.resourcePaths[currentLevel][1]);
                        DataInputStream dataInpStm = new DataInputStream(inpStm);
                        readInt32Stream(dataInpStm);
                        animIndex = 0;
                        // Level file layout: a 32-bit value that is read and discarded, an
                        // unsigned byte count of maps (0 to 255), then for each map a 32-bit
                        // length followed by that many bytes.
                        levelBytes = new byte[levelCount = (short) readUnsignedByteStream(dataInpStm)][];
                        for(int i = 0; i < levelCount; i++) {
                            int mapNum = readInt32Stream(dataInpStm);
                            levelBytes[i] = new byte[mapNum];
                            try {
                                dataInpStm.read(levelBytes[i]);
                            } catch (IOException ioexception) {
                                ioexception.printStackTrace();
                            }
                        }
                        animIndex = 0;
                        // levelIndex must be below levelCount here.
                        tileMap.loadFromBytes(levelBytes[levelIndex]);
                        try {
                            dataInpStm.close();
                            inpStm.close();
                        } catch (IOException ioexception1) {
                            ioexception1.printStackTrace();
                        }
                        break;

                    case 7: // '\007'
                        buildImages();
                        break;
                }
            }
        }
        setSpriteVisible(bottomBar, true);
        drawWidget(graphics, bottomBar, 64, 290);
        TextRenderer.setColors(0xffffff, 0xffffff);
        AnimState.drawText(graphics, "\u5C0F \u8D34 \u58EB", 12, 4, 20);
        TextRenderer.resetColors();
        for(int i = 0; i < helpLines.length; i++) {
            TextRenderer.drawTextAligned(graphics, 12, helpLines[i], 48, 80 + i * 18, 20);
        }
        if(loadProgress == 100) {
            if(animTick % 20 <= 16) {
                AnimState.drawText(graphics, "\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 250, 17);
            }
            // Leaving the loading screen builds the level, then stores both the level's collision
            // record and the progress buffer.
            if(GameScreen.anyFlagSet()) {
                buildLevel();
                inMap = false;
                tickPhase = 0;
                setState(82);
                resetKeys(0);
                curX = levelStartY;
                GameScreen.counter = ambientVolume;
                GameScreen.lastLevel = -1;
                AnimState.saveRecord(collisionMaps[currentLevel], GameData.saveKeys[currentLevel]);

                        // fillSaveBuffer runs before the save, so the stored buffer holds the
                        // values set just above, including lastLevel -1.
                        fillSaveBuffer();

                // The buffer is written under "BXZS_CUR" only while not all levels are cleared.
                // Otherwise saveState saves and the buffer is refilled afterwards.
                if(!GameScreen.allCleared) {
                    AnimState.saveRecord(saveBuffer, "BXZS_CUR");
                } else {
                    saveState();
                    fillSaveBuffer();
                }
            }
        } else {
            AnimState.drawText(graphics, (new StringBuffer()).append("\u52A0\u8F7D\u4E2D ").append(loadProgress).append("%").toString(), 120, 250, 17);
        }
        // backButton shows at every stage; exitSprite shows only once loading is complete.
        if(loadProgress == 0) {
            drawWidget(graphics, backButton, 68, 286);
        } else
        if(loadProgress == 100) {
            drawWidget(graphics, backButton, 68, 286);
            drawWidget(graphics, exitSprite, 176, 286);
            // The bar length is loadProgress - 1 pixels, e.g. 99 at 100%.
            drawGradientLines(graphics, 72, 278, loadProgress - 1, barColors);
        } else {
            drawWidget(graphics, backButton, 68, 286);
            drawGradientLines(graphics, 72, 278, loadProgress - 1, barColors);
        }
        loadProgress += step;
    }

    /**
     * Converts each frame's byte data into an image; this runs as one of the loading steps.
     */
    private static void buildImages() {
        // Each frame becomes an opaque RGB image of frameW by frameH pixels. A data byte of 0
        // gives one colour and any other value gives the second. frameData[i] must not be longer
        // than frameW[i] * frameH[i]; shorter data leaves the remaining pixels at 0.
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
     * The static first frame of the loading screen shows 0% unless loading has already finished.
     */
    private static void drawLoadingScreen(Graphics graphics) {
        clearScreen(graphics, 0);
        drawBar(graphics, 561);
        setSpriteVisible(bottomBar, true);
        drawWidget(graphics, bottomBar, 64, 290);
        TextRenderer.setColors(0xffffff, 0xffffff);
        AnimState.drawText(graphics, "\u5C0F \u8D34 \u58EB", 12, 4, 20);
        TextRenderer.resetColors();
        if(loadProgress != 100) {
            AnimState.drawText(graphics, "\u52A0\u8F7D\u4E2D 0%", 120, 250, 17);
        }
        drawWidget(graphics, backButton, 68, 286);
    }

}
