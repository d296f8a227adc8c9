package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Paints the level select menu, saves and loads progress, and holds the SHA-1
// and RC4 helpers.
public final class GameScreen extends Canvas implements Runnable {

    static int curX;
    static int levelStartY;
    static int counter;
    static int ambientVolume;
    static int coinCount;
    static boolean paused;
    static boolean debugMode2;
    private static int[][] cellTable;
    public static boolean running;
    static ButtonSprite[] buttonSprites;
    private static AnimState dialogPanel;
    private static AnimState backButton;
    private static AnimState statusLabel;
    static AnimState cursorSprite;
    private static AnimState footerLabel;
    private static AnimState hintPanel;
    private static AnimState titleBar;
    private static AnimState cursor;
    private static AnimState itemLabel;
    private static String debugText;
    private static Image backgroundTile;
    private static Image lockedIcon;
    private static GameState[] heroSlots;
    private static GameState[] allActors;
    private static boolean level2Unlocked;
    static int currentIndex2;
    private static int gameState;
    static int levelIndex;
    static int currentLevel;
    static int animIndex;
    private static Image[] tileImages;
    private static int pendingAction;
    static boolean soundEnabled;
    private static Image navBgImage;
    static int perfTimer;
    static boolean inMap;
    static boolean allCleared;
    private static int phase;
    static int nextWave;
    private static int[] levelIndexes;
    static byte[] levelStates;
    private static int[][] itemPositions;
    private static int[][] navTable;
    private static String[] levelNames;
    private static String[] levelHints;
    private static int mapIndex3;
    public static int[] scores;
    public static int[] bestScores;
    private static int auxCounter;
    private static boolean pauseFlag;
    private static long lastFrameDuration;
    public static byte[] saveBuffer;
    public static int lastLevel;
    public static int bestScore;
    static int bonusCount;
    static int missCount;
    static int comboCount;
    static int hitCount;
    private static boolean[][] levelFlags;
    public static boolean[] levelCleared;
    private int frameDelay;
    private long endTime;
    private static long baseOffset;
    private byte cipherMode = 2;
    private final byte[] buffer = new byte[256];
    private int index;
    private int count;
    private int sha1H0;
    private int sha1H1;
    private int limit;
    private int mode;
    private int sha1H4;
    private long decodeKey;
    private int hashBufferLen;
    private byte[] hashBuffer;
    private int[] hashWords;
    private static int initState;

    /**
     * Builds the actor list for the current phase from the matching rows of the stage table.
     */
    private static void initActors() {
        int itemIndex = 0;
        // Each phase takes its own consecutive rows of GameData.stageTable: 0-5, 6-12, 13-17,
        // 18-21 and 22-28. Columns 0 to 3 give posX, posY, width and height. Any other phase
        // leaves allActors unchanged.
        switch (phase) {
            case 0:
                allActors = new GameState[6];
                while (itemIndex < allActors.length) {
                    allActors[itemIndex] = new GameState();
                    allActors[itemIndex].startState = 91;
                    allActors[itemIndex].active = false;
                    allActors[itemIndex].layer = 19;
                    allActors[itemIndex].posX = GameData.stageTable[itemIndex][0];
                    allActors[itemIndex].posY = GameData.stageTable[itemIndex][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex][3];
                    allActors[itemIndex].target = -1;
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
                    allActors[itemIndex].posX = GameData.stageTable[itemIndex + 6][0];
                    allActors[itemIndex].posY = GameData.stageTable[itemIndex + 6][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 6][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 6][3];
                    allActors[itemIndex].target = -1;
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
                    allActors[itemIndex].posX = GameData.stageTable[itemIndex + 13][0];
                    allActors[itemIndex].posY = GameData.stageTable[itemIndex + 13][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 13][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 13][3];
                    allActors[itemIndex].target = -1;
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
                    allActors[itemIndex].posX = GameData.stageTable[itemIndex + 18][0];
                    allActors[itemIndex].posY = GameData.stageTable[itemIndex + 18][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 18][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 18][3];
                    allActors[itemIndex].target = -1;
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
                    allActors[itemIndex].posX = GameData.stageTable[itemIndex + 22][0];
                    allActors[itemIndex].posY = GameData.stageTable[itemIndex + 22][1];
                    allActors[itemIndex].width = GameData.stageTable[itemIndex + 22][2];
                    allActors[itemIndex].height = GameData.stageTable[itemIndex + 22][3];
                    allActors[itemIndex].target = -1;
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
     * @param gPara the graphics context to paint into
     */
    private static void paintLevelSelect(Graphics gPara) {
        // Loaded lazily and set to null when a level starts, so it is reloaded on the next visit
        // to this menu.
        if (navBgImage == null) {
            navBgImage = loadImage("/jme/17.ani");
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gPara.drawImage(navBgImage, 0, 0, 20);
        fillColorRect(gPara, 0, 0, 0, 240, 28);
        fillColorRect(gPara, 0, 0, 297, 240, 25);
        drawWidget(gPara, titleBar, 121, 12);
        // State 1 shows the level name and state 0 shows the hint text. State 2 adds a fixed
        // suffix unless allCleared is set, in which case it looks and acts like state 1.
        if (levelStates[nextWave] == 1) {
            TextRenderer.drawTextAligned(gPara, 12, levelNames[levelIndexes[nextWave]], 15, 8, 20);
        } else if (levelStates[nextWave] == 2) {
            if (allCleared) {
                TextRenderer.drawTextAligned(gPara, 12, levelNames[levelIndexes[nextWave]], 15, 8, 20);
            } else {
                String levelName = new StringBuffer().append(levelNames[levelIndexes[nextWave]]).append("(\u5df2\u5b8c\u6210)").toString();
                TextRenderer.drawTextAligned(gPara, 12, levelName, 15, 8, 20);
            }
        } else {
            TextRenderer.drawTextAligned(gPara, 12, levelHints[levelIndexes[nextWave]], 15, 8, 20);
        }
        int layX = 0;
        while (layX < itemPositions.length) {
            itemLabel.setAction(layX);
            drawWidget(gPara, itemLabel, itemPositions[layX][0], itemPositions[layX][1] - 1);
            // Only state 0 draws lockedIcon over the item.
            if (levelStates[layX] == 0) {
                gPara.drawImage(lockedIcon, itemPositions[layX][0], itemPositions[layX][1] - 1, 20);
            }
            if (levelStates[layX] == 1) {
                gPara.setColor(57546);
            } else if (levelStates[layX] == 2) {
                if (allCleared) {
                    gPara.setColor(57546);
                } else {
                    gPara.setColor(11776947);
                }
            } else {
                gPara.setColor(11776947);
            }
            gPara.drawRect(itemPositions[layX][0], itemPositions[layX][1] - 1, 46, 28);
            layX++;
        }
        setSpriteVisible(cursor, true);
        // Adding 23 centres the cursor on the 46-pixel-wide item frame.
        drawWidget(gPara, cursor, itemPositions[nextWave][0] + 23, itemPositions[nextWave][1] + 16);
        dialogPanel.setAction(2);
        setSpriteVisible(dialogPanel, true);
        drawWidget(gPara, dialogPanel, 120, 314);
        AnimState.drawText(gPara, "\u786e\u5b9a", 19, 301, 17);
        AnimState.drawText(gPara, "\u9000\u51fa", 222, 301, 17);
        // navTable entries are offsets added to nextWave, and only one key is handled per frame.
        // The table must keep nextWave within the range of levelStates and itemPositions.
        if (testFlag(4112)) {
            nextWave += navTable[nextWave][2];
        } else if (testFlag(8256)) {
            nextWave += navTable[nextWave][3];
        } else if (testFlag(16388)) {
            nextWave += navTable[nextWave][0];
        } else if (testFlag(33024)) {
            nextWave += navTable[nextWave][1];
        } else if (testFlag(196640)) {
            if (levelStates[nextWave] == 1) {
                drawLoadingScreen(gPara);
                GameState.hintShown = false;
                loadLevel(levelIndexes[nextWave], false);
                navBgImage = null;
                return;
            }
            if (levelStates[nextWave] == 2 && allCleared) {
                drawLoadingScreen(gPara);
                GameState.hintShown = false;
                loadLevel(levelIndexes[nextWave], false);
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
        if (initState < 1) {
            // Start-up loop. baseOffset advances by one frameDelay per painted frame, however long
            // the frame took, so only frames painted while the canvas is shown count toward
            // endTime.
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
            // Any exception from runGame ends this thread without report.
            markReady();
            try {
                runGame();
            } catch (Exception _ex) {
            }
        } else {
            pauseFlag = false;
            // The main loop aims at one frame per 60 ms; for example, a 15 ms paint is followed by
            // a 45 ms sleep. While pauseFlag is set, the loop neither paints nor sleeps.
            while (running) {
                if (!pauseFlag) {
                    perfTimer++;
                    frameDeadline = System.currentTimeMillis();
                    repaint();
                    lastFrameDuration = System.currentTimeMillis() - frameDeadline;
                    // debugText holds the last paint time in milliseconds.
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
        // While initState is exactly 1, a hide event only bumps initState to 2. Later hides take
        // the full pause path.
        if (initState != 1) {
            super.hideNotify();
            // States 8 and 81 move to state 14, with inMap and pendingAction cleared.
            if (gameState == 8 || gameState == 81) {
                inMap = false;
                pendingAction = 0;
                setState(14);
                resetKeys(0);
            }
            // Music is left alone in states 7 and 1, and showNotify likewise does not restart it
            // there.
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
        // Sound restarts only when it is enabled and the state is neither 7 nor 1.
        if (soundEnabled && gameState != 7 && gameState != 1) {
            updateStateSound();
        }
        pauseFlag = false;
    }

    // Serializes the current progress into a new 500-byte save buffer.
    public static void fillSaveBuffer()
    {
         // The buffer is fixed at 500 bytes. Ten ints, both score tables at 4 bytes per entry, two
         // more ints, one byte per level state and one per level flag must all fit, or a write
         // throws.
         int i = 0;
        animIndex = i;
        saveBuffer = new byte[500];
        writeInt(saveBuffer, curX);
        writeInt(saveBuffer, levelStartY);
        writeInt(saveBuffer, counter);
        writeInt(saveBuffer, ambientVolume);
        writeInt(saveBuffer, coinCount);
        writeInt(saveBuffer, getHero(currentIndex2).xp);
        writeInt(saveBuffer, getHero(currentIndex2).gold);
        writeInt(saveBuffer, currentLevel);
        writeInt(saveBuffer, levelIndex);
        // Raises bestScore to currentLevel before it is written, which changes the field as well
        // as the save.
        if (currentLevel > bestScore) bestScore = currentLevel;
        writeInt(saveBuffer, bestScore);
        i = 0;
        while (i < scores.length)
        {
              writeInt(saveBuffer, scores[i]);

            i++;
        }
        i = 0;
        while (i < bestScores.length)
        {
              writeInt(saveBuffer, bestScores[i]);

            i++;
        }
        writeInt(saveBuffer, GameState.hintShown ? 1 : 0);
        writeInt(saveBuffer, lastLevel);
        i = 0;
        while (i < levelStates.length)
        {
              saveBuffer[animIndex++] = levelStates[i];
            i++;
        }
        i = 0;
        while (i < levelFlags.length)
        {
            int j = 0;
            while (j < levelFlags[i].length)
            {
                   saveBuffer[animIndex++] = levelFlags[i][j] ? (byte)1 : (byte)0;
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
        // animIndex is a shared write cursor. Each call advances it by 4, and callers must reset
        // it before starting a buffer. The order is big-endian, e.g. 258 is written as 0, 0, 1, 2.
        buffer[animIndex++] = tmp[0];
        buffer[animIndex++] = tmp[1];
        buffer[animIndex++] = tmp[2];
        buffer[animIndex++] = tmp[3];
    }
    public static void loadState() {
  level2Unlocked=false;
  saveBuffer=AnimState.loadRecord("BXZS_CUR");

  // Defaults used when no save exists.
  curX=     100;
  levelStartY=   100;
  counter=  100;
  ambientVolume=100;
  coinCount=  0;
  bonusCount=0;
  missCount=0;
  comboCount=0;
  hitCount=0;
  bestScore=0;
  for(int j=0;j<scores.length;j++) scores[j]=0;
  for(int j=0;j<bestScores.length;j++) bestScores[j]=0;
  GameState.hintShown=false;
  lastLevel=-1;

  // A record of fewer than 10 bytes counts as no save, and the defaults above stay in place.
  // level2Unlocked records that a save was read.
  if(saveBuffer!=null&&saveBuffer.length>9){
   level2Unlocked=true;
   animIndex=0;
   // Field order mirrors fillSaveBuffer write order.
   curX=readInt32(saveBuffer);
   levelStartY=readInt32(saveBuffer);
   counter=readInt32(saveBuffer);
   ambientVolume=readInt32(saveBuffer);
   coinCount=readInt32(saveBuffer);
   bonusCount=readInt32(saveBuffer);
   missCount=readInt32(saveBuffer);
   comboCount=readInt32(saveBuffer);
   hitCount=readInt32(saveBuffer);
   bestScore=readInt32(saveBuffer);
   for(int j=0;j<scores.length;j++) scores[j]=readInt32(saveBuffer);
   for(int j=0;j<bestScores.length;j++) bestScores[j]=readInt32(saveBuffer);
   GameState.hintShown=readInt32(saveBuffer)==1;
   lastLevel=readInt32(saveBuffer);
   for(int j=0;j<levelStates.length;j++) levelStates[j]=(byte)readUnsignedByte(saveBuffer);
   for(int j=0;j<levelFlags.length;j++)
    for(int k=0;k<levelFlags[j].length;k++) levelFlags[j][k]=readBoolean(saveBuffer);
  }
 }
 private static void loadStateFallback() {
  level2Unlocked=false;

  // Defaults used when the current save buffer holds no full save.
  curX=     100;
  levelStartY=   100;
  counter=  100;
  ambientVolume=100;
  coinCount=  0;
  bonusCount=0;
  missCount=0;
  comboCount=0;
  hitCount=0;
  bestScore=0;
  for(int j=0;j<scores.length;j++) scores[j]=0;
  for(int j=0;j<bestScores.length;j++) bestScores[j]=0;
  GameState.hintShown=false;
  lastLevel=-1;

  // Only records longer than 100 bytes are read. Otherwise the defaults stay.
  if(saveBuffer!=null&&saveBuffer.length>100){
   level2Unlocked=true;
   animIndex=0;
   curX=readInt32(saveBuffer);
   levelStartY=readInt32(saveBuffer);
   counter=readInt32(saveBuffer);
   ambientVolume=readInt32(saveBuffer);
   coinCount=readInt32(saveBuffer);
   bonusCount=readInt32(saveBuffer);
   missCount=readInt32(saveBuffer);
   comboCount=readInt32(saveBuffer);
   hitCount=readInt32(saveBuffer);
   bestScore=readInt32(saveBuffer);
   for(int j=0;j<scores.length;j++) scores[j]=readInt32(saveBuffer);
   for(int j=0;j<bestScores.length;j++) bestScores[j]=readInt32(saveBuffer);
   GameState.hintShown=readInt32(saveBuffer)==1;
   lastLevel=readInt32(saveBuffer);
   for(int j=0;j<levelStates.length;j++) levelStates[j]=(byte)readUnsignedByte(saveBuffer);
   for(int j=0;j<levelFlags.length;j++)
    for(int k=0;k<levelFlags[j].length;k++) levelFlags[j][k]=readBoolean(saveBuffer);
  }
 }

// Rewrites the stats and score tables in the stored record, skipping the other fields.
public static void saveState()
{
// The record is patched in place, so it must already exist and be long enough for every slot
// written below.
saveBuffer = AnimState.loadRecord("BXZS_CUR");
        animIndex = 0;
        writeInt(saveBuffer, curX);
        writeInt(saveBuffer, levelStartY);
        writeInt(saveBuffer, counter);
        writeInt(saveBuffer, ambientVolume);
        writeInt(saveBuffer, coinCount);
        // Skips 20 bytes, the five int slots after coinCount, so the record keeps what it already
        // held there.
        animIndex = (animIndex = (animIndex = (animIndex = (animIndex += 4) + 4) + 4) + 4) + 4;
        int i = 0;
        while (i < scores.length)
        {
              writeInt(saveBuffer, scores[i]);
            i++;
        }
        i = 0;
        while (i < bestScores.length)
        {
              writeInt(saveBuffer, bestScores[i]);
            i++;
        }
        // Skips 8 more bytes, the two int slots for the hint flag and lastLevel.
        animIndex = (animIndex += 4) + 4;
        i = 0;
        // These loops only move animIndex. Nothing is written after the score tables, so the
        // stored level states and flags keep their bytes.
        while (i < levelStates.length)
        {
                animIndex += 4;
            i++;
        }
        i = 0;
        while (i < levelFlags.length)
        {
            int j = 0;
            while (j < levelFlags[i].length)
            {
                animIndex++;
                j++;
            }
            i++;
        }

        AnimState.saveRecord(saveBuffer, "BXZS_CUR");
    }

    /**
     * Returns whether the level at the given index has been completed.
     *
     * @param index the level index
     * @return true if the level is cleared
     */
    public static boolean isLevelCleared(int index) {
        // An index outside levelCleared throws ArrayIndexOutOfBoundsException.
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
            // & binds looser than +, so the whole sum is masked to 0..255, which also absorbs the
            // signed bytes from buffer and key. An empty key throws ArithmeticException on k % 0.
            i = i + this.buffer[k] + key[k % key.length] & 255;
            byte tmp = this.buffer[k];
            this.buffer[k] = this.buffer[i];
            this.buffer[i] = tmp;
        }

        // index and count keep the RC4 i and j positions between rc4Crypt calls.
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
        // getBytes uses the platform default encoding, so non-ASCII text can hash differently from
        // device to device.
        byte[] bytes = s.getBytes();
        int hash = 147;

        try {
            int length = bytes.length;

            while (length > 0) {
                --length;
                // Walks the bytes from last to first, and each byte is sign-extended. For example,
                // "A" gives 147 * 147 = 21609, and XOR 65 gives 21544. An empty string returns
                // 147.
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
        // Until initState reaches 1, callers always see time 0.
        return initState >= 1 ? System.currentTimeMillis() : 0L;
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
            if (CSPara != null) {
                return CSPara.getResourceAsStream(pathPara);
            } else {
                // With no class given, the lookup goes through String's class, so a relative name
                // would resolve against that class's package. The leading slash makes the path
                // absolute.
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
            // Subtraction binds tighter than ^. For example, "bc" becomes 'a' (98 - 1 ^ 0 = 97)
            // and then 'c' (99 - 1 ^ 1 = 99).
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
        // The keystream continues from the saved positions, so consecutive calls act as one
        // stream. Running the same bytes through again restores them only from the same starting
        // state.
        int i = this.index;
        int j = this.count;

        for(int a = 0; a < n; ++a) {
            i = i + 1 & 255;
            j = j + this.buffer[i] & 255;
            byte tmp = this.buffer[i];
            this.buffer[i] = this.buffer[j];
            this.buffer[j] = tmp;
            // Signed bytes are summed and masked to 0..255 before they are used as an index.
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
        // These are the standard SHA-1 initial values. limit and mode hold the third and fourth
        // state words, and decodeKey counts processed bits.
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
        // Writes big-endian at a fixed offset, and unlike writeInt it leaves animIndex untouched.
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
            // The top byte needs no mask, because shifting it by 24 discards its sign extension.
            words[t] = arrayPara[offsetTmp] << 24
                    | (arrayPara[offsetTmp + 1] & 255) << 16
                    | (arrayPara[offsetTmp + 2] & 255) << 8
                    | arrayPara[offsetTmp + 3] & 255;
            offsetTmp += 4;
        }

        for (t = 16; t < 80; ++t) {
            // Message schedule: each word is the XOR of four earlier words, rotated left by 1.
            int x = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = x << 1 | x >>> 31;
        }

        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.limit;
        int d = this.mode;
        int e = this.sha1H4;

        // Four rounds of 20 steps each, every round with its own function and its standard
        // constant. The negative constants are written as signed ints.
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
        // Each block adds 512 processed bits, which sha1Finish uses for the length field.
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
            // The length in bits is 512 per processed block plus 8 per buffered byte. For example,
            // one full block and 3 buffered bytes give 536.
            long bitLen = this.decodeKey + (padLen << 3);
            // Appends the single 1 bit that starts SHA-1 padding, as the byte 0x80.
            block[padLen++] = -128;

            // The last 8 bytes of a block hold the length. Once the 0x80 byte lands past offset
            // 55, the padding spills into an extra block.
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
            // Dropping the buffers marks the hash as finished. A later call writes the same digest
            // again without padding, and sha1Update needs a fresh sha1Init before any reuse.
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
        // Finishing consumes the hash state, so a new digest needs sha1Init first.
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
        // Tops up a partly filled buffer first. If the input is too short to complete it,
        // everything falls through and is appended below.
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

        // Whole 64-byte blocks are hashed straight from the input without copying.
        while (lengthPara >= 64) {
            this.sha1Block(byteArray, offsetPara);
            offsetPara += 64;
            lengthPara -= 64;
        }

        // A remainder under 64 bytes waits in hashBuffer for the next call or for sha1Finish.
        System.arraycopy(byteArray, offsetPara,
                this.hashBuffer, this.hashBufferLen, lengthPara);
        this.hashBufferLen += lengthPara;
    }

}
