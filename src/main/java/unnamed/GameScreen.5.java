package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    static int cameraX;
    static int startCameraX;
    static int cameraY;
    static int startCameraY;
    static boolean levelLoaded;
    private static Player[] players;
    static String statusText;
    private static int[][] colorTable;
    public static boolean optionEnabled;
    static TileData[] animations;
    private static AnimState anim84;
    private static AnimState emptyAnim;
    private static AnimState blankAnim;
    private static AnimState plainAnim;
    private static AnimState anim57;
    private static AnimState iconAnim12;
    private static AnimState iconAnim13;
    private static AnimState hiddenAnim;
    private static AnimState anim3;
    private static AnimState anim4;
    private static AnimState anim4Alt;
    private static AnimState anim89;
    private static AnimState[] menuAnims;
    private static AnimState anim90;
    private static AnimState[] arrowAnims;
    private static AnimState anim45;
    private static AnimState anim10;
    private static AnimState anim66;
    private static AnimState anim0;
    private static AnimState anim94;
    private static AnimState anim95;
    static AnimState cursorAnim;
    private static AnimState anim11;
    private static AnimState anim11Alt;
    private static AnimState anim98;
    private static AnimState badgeAnim0;
    private static AnimState badgeAnim1;
    private static AnimState anim86;
    private static AnimState anim39;
    private static AnimState anim37;
    private static AnimState anim46;
    static AnimState counterAnim;
    private static AnimState anim61;
    private static AnimState anim62;
    private static AnimState anim60;
    private static AnimState effectAnim;
    private static AnimState anim93;
    private static AnimState sheetAnim0;
    private static AnimState sheetAnim1;
    private static Image bufferImage;
    private static Image frameImage;
    private static Image backImage;
    static GameState player;
    static GameState[] objects;
    static GameState[] particles;
    static GameState[] actors;
    static GameState target;
    static GameState focus;
    private static GameState[] spawnSlots;
    private static GameState[] activeObjects;
    private static boolean secondChoice;
    static int levelTime;
    private static int state;
    static int checkpoint;
    static int levelIndex;
    /**
     * Single read cursor shared by every byte-array reader in this class. Each read advances it,
     * and decodeImage and startLevel reset it to 0, so two buffers must never be parsed
     * interleaved.
     */
    static int readPos;
    private static long lastTick;
    private static int menuIndex;
    private static Image[] imageCache;
    private static int keysPressed;
    private static int keysHeld;
    private static int subMenuIndex;
    private static int progress;
    private static byte mainMenuIndex;
    private static TileMap[] maps;
    private static Image[][] tileImages;
    private static Image[][] spriteImages;
    private static int maxEventId;
    private static int previousState;
    static Random random;
    private static short[][][] scripts;
    static byte[][] savedProgress;
    static byte[] currentProgress;
    private static boolean hasItems;
    private static int[] keptAnimations;
    static byte eventCode;
    private static Image tempImage;
    private static String[] hintLines;
    private static int levelCount;
    private static int resourceCount;
    private static short[] usedAnimations;
    static boolean firstRun;
    static GameState marker;
    private static Thread thread;
    private static AnimState overlayAnim;
    private static int pauseTimer;
    static boolean dialogOpen;
    private static int hintIndex;
    private ScreenMenu menu;
    public static int itemCount;
    static int pendingCheckpoint;
    public static boolean[] enabledFeatures;
    public static boolean levelFinished;
    private int pointerX;
    private int pointerY;

    /**
     * Resets per-level state, then parses the level file for `newLevel` in this order: used
     * animation ids, scripts, then level objects. Afterwards it sets up saved and current progress
     * and drops animations the level does not use. `random` must already exist, because the hint
     * index is drawn from it.
     */
    private static void startLevel(int newLevel, boolean resume) {
        GameState.paused = false;
        GameState.targetIndex = -1;
        GameState.spawnTimer = 0;
        switch (newLevel) {
            case 0:
                // Seven feature flags per level. Level 0 enables none, level 1 enables 0, 1, 2 and
                // 6, and every later level enables all.
                enabledFeatures = new boolean[]{false, false, false, false, false, false, false};
                break;
            case 1:
                enabledFeatures = new boolean[]{true, true, true, false, false, false, true};
                break;
            default:
                enabledFeatures = new boolean[]{true, true, true, true, true, true, true};
                break;
        }
        levelTime = 0;
        focus = null;
        target = null;
        cameraX = startCameraX;
        cameraY = startCameraY;
        levelIndex = newLevel;
        // Resuming takes the pending checkpoint once and then marks it consumed with -1. A fresh
        // start always begins at checkpoint 0.
        if (resume) {
            checkpoint = pendingCheckpoint;
            pendingCheckpoint = -1;
        } else {
            checkpoint = 0;
        }
        levelLoaded = true;
        try {
            String fileName = GS.fontPaths[levelIndex][7];
            spawnSlots = new GameState[100];
            InputStream stream = openResource(new Object().getClass(), fileName);
            DataInputStream dataStream = new DataInputStream(stream);
            // The file starts with a 32-bit big-endian length, followed by that many bytes that
            // are parsed from memory.
            byte[] data = new byte[readInt32Stream(dataStream)];
            dataStream.read(data);
            // Required because the byte-array readers share this cursor with whatever was parsed
            // last.
            readPos = 0;
            int animationCount = readUnsignedShort(data);
            usedAnimations = new short[animationCount];
            for (int i = 0; i < animationCount; i++) {
                usedAnimations[i] = (short) readUnsignedShort(data);
            }
            int scriptCount = readUnsignedByte(data);
            actors = new GameState[scriptCount];
            scripts = new short[scriptCount][][];
            for (int i = 0; i < scriptCount; i++) {
                int entryCount = readUnsignedShort(data);
                scripts[i] = new short[entryCount][];
                for (int j = 0; j < entryCount; j++) {
                    int valueCount = readUnsignedShort(data);
                    scripts[i][j] = new short[valueCount];
                    for (int k = 0; k < valueCount; k++) {
                        scripts[i][j][k] = (short) readUnsignedShort(data);
                        // the first value of each entry is an event id
                        if (k == 0 && scripts[i][j][k] > maxEventId) {
                            // maxEventId only ever grows here. A new progress array has maxEventId
                            // + 1 slots so every event id can index it; ids up to 40 give 41
                            // slots.
                            maxEventId = scripts[i][j][k];
                        }
                    }
                }
            }
            readLevelObjects(data);
            dataStream.close();
            stream.close();
            byte[] saved;
            // A stored record is used only if it exists and holds at least 10 bytes. Otherwise a
            // fresh array filled with -101 replaces it.
            if ((saved = AnimState.loadRecord(GS.recordNames[levelIndex])) != null && saved.length >= 10) {
                savedProgress[levelIndex] = saved;
            } else {
                savedProgress[levelIndex] = new byte[maxEventId + 1];
                for (int i = 0; i < savedProgress[levelIndex].length; i++) {
                    savedProgress[levelIndex][i] = -101;
                }
            }
            // The current progress always has the same length as the saved progress for this
            // level, and starts filled with -101.
            currentProgress = new byte[savedProgress[levelIndex].length];
            for (int i = 0; i < currentProgress.length; i++) {
                currentProgress[i] = -101;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, 12 used animations give 20.
        resourceCount = usedAnimations.length + 8;
        // State 7 shows no commands while loading.
        setState(7);
        hintIndex = randomRange(0, 12);
        hintLines = TextRenderer.wrapText(GS.hints[hintIndex], 12, 140);
        progress = 0;
        // This must follow the parse, since it keeps only the ids read into usedAnimations plus
        // keptAnimations.
        releaseUnusedAnimations();
        tempImage = null;
        // Dropping the temporary image before collecting lets its memory be reclaimed now.
        System.gc();
    }

    /**
     * Builds the shared HUD and menu animations. Animation slots 100, 104, 105, 110, 111 and 112
     * must already be loaded, or the states get null frame data. Each state holds its own
     * reference, so releasing a slot later does not affect these.
     */
    private static void createAnimations() {
        (anim0 = new AnimState()).frameData = animations[100];
        anim0.frameIndex = 100;
        anim0.setAction(0);
        (anim94 = new AnimState()).frameData = animations[100];
        anim94.frameIndex = 100;
        anim94.setAction(94);
        (anim95 = new AnimState()).frameData = animations[100];
        anim95.frameIndex = 100;
        anim95.setAction(95);
        (anim10 = new AnimState()).frameData = animations[100];
        anim10.frameIndex = 100;
        anim10.setAction(10);
        (anim66 = new AnimState()).frameData = animations[100];
        anim66.frameIndex = 100;
        anim66.setAction(66);
        (emptyAnim = new AnimState()).frameData = animations[100];
        emptyAnim.frameIndex = 100;
        (blankAnim = new AnimState()).frameData = animations[100];
        blankAnim.frameIndex = 100;
        (plainAnim = new AnimState()).frameData = animations[100];
        plainAnim.frameIndex = 100;
        (anim57 = new AnimState()).frameData = animations[100];
        anim57.frameIndex = 100;
        anim57.setAction(57);
        (iconAnim12 = new AnimState()).frameData = animations[105];
        iconAnim12.setAction(12);
        (iconAnim13 = new AnimState()).frameData = animations[105];
        iconAnim13.setAction(13);
        (anim3 = new AnimState()).frameData = animations[100];
        anim3.frameIndex = 100;
        anim3.setAction(3);
        (anim4 = new AnimState()).frameData = animations[100];
        anim4.frameIndex = 100;
        anim4.setAction(4);
        (anim4Alt = new AnimState()).frameData = animations[100];
        anim4Alt.frameIndex = 100;
        anim4Alt.mode = 2;
        anim4Alt.setAction(4);
        (anim11 = new AnimState()).frameData = animations[100];
        anim11.frameIndex = 100;
        anim11.setAction(11);
        (anim11Alt = new AnimState()).frameData = animations[100];
        anim11Alt.frameIndex = 100;
        anim11Alt.mode = 2;
        anim11Alt.setAction(11);
        (anim98 = new AnimState()).frameData = animations[100];
        anim98.setAction(98);
        (badgeAnim0 = new AnimState()).frameData = animations[104];
        badgeAnim0.setAction(0);
        (badgeAnim1 = new AnimState()).frameData = animations[104];
        badgeAnim1.setAction(1);
        (anim86 = new AnimState()).frameData = animations[100];
        anim86.frameIndex = 100;
        anim86.setAction(86);
        (anim39 = new AnimState()).frameData = animations[100];
        anim39.frameIndex = 100;
        anim39.setAction(39);
        (anim37 = new AnimState()).frameData = animations[100];
        anim37.frameIndex = 100;
        anim37.setAction(37);
        (anim46 = new AnimState()).frameData = animations[100];
        anim46.frameIndex = 100;
        anim46.setAction(46);
        anim46.posX = 226;
        anim46.posY = 20;
        (counterAnim = new AnimState()).frameData = animations[100];
        counterAnim.frameIndex = 100;
        counterAnim.setAction(8);
        (anim60 = new AnimState()).frameData = animations[100];
        anim60.frameIndex = 100;
        anim60.setAction(60);
        (anim61 = new AnimState()).frameData = animations[100];
        anim61.setAction(61);
        (anim62 = new AnimState()).frameData = animations[100];
        anim62.setAction(62);
        (effectAnim = new AnimState()).frameData = animations[110];
        // One entry per menu label. setState indexes this array with mainMenuIndex, menuIndex and
        // subMenuIndex, so each must stay below GS.menuLabels.length.
        menuAnims = new AnimState[GS.menuLabels.length];
        for (int i = 0; i < menuAnims.length; i++) {
            menuAnims[i] = new AnimState();
            menuAnims[i].frameData = animations[100];
            menuAnims[i].frameIndex = 100;
            menuAnims[i].setAction(7);
        }
        (arrowAnims = new AnimState[2])[0] = new AnimState();
        arrowAnims[0].frameData = animations[100];
        arrowAnims[0].setAction(58);
        arrowAnims[0].mode = 1;
        arrowAnims[1] = new AnimState();
        arrowAnims[1].frameData = animations[100];
        arrowAnims[1].setAction(58);
        (anim45 = new AnimState()).frameData = animations[100];
        anim45.setAction(45);
        (anim84 = new AnimState()).frameData = animations[100];
        anim84.setAction(84);
        (anim89 = new AnimState()).frameData = animations[100];
        anim89.setAction(89);
        (anim90 = new AnimState()).mode = 2;
        anim90.frameData = animations[100];
        anim90.setAction(90);
        (hiddenAnim = new AnimState()).frameData = animations[100];
        hiddenAnim.frameIndex = 100;
        hiddenAnim.setAction(-1);
        (cursorAnim = new AnimState()).frameData = animations[100];
        cursorAnim.frameIndex = 100;
        cursorAnim.setAction(63);
        cursorAnim.posX = 0;
        cursorAnim.posY = 0;
        cursorAnim.offset = 0;
        (overlayAnim = new AnimState()).frameData = animations[111];
        overlayAnim.frameIndex = 111;
        (anim93 = new AnimState()).frameData = animations[100];
        anim93.frameIndex = 100;
        anim93.setAction(93);
        frameImage = loadImage("/jme/20.ani");
        (sheetAnim0 = new AnimState()).frameData = animations[112];
        sheetAnim0.frameIndex = 112;
        sheetAnim0.setAction(0);
        (sheetAnim1 = new AnimState()).frameData = animations[112];
        sheetAnim1.frameIndex = 112;
        sheetAnim1.setAction(1);
    }

    // big-endian 24-bit value
    private static int readInt24(byte[] data) {
        return readUnsignedShort(data) << 8 | readUnsignedByte(data);
    }

    private static boolean readBoolean(byte[] data) {
        if (readUnsignedByte(data) == 1) {
            return true;
        }
        return false;
    }

    public static int readUnsignedByte(byte[] data) {
        // Reading past the end returns 0 without moving readPos, so truncated data decodes as
        // zeros instead of throwing.
        if (readPos < data.length) {
            return data[readPos++] & 0xff;
        }
        return 0;
    }

    private static int readUnsignedByteStream(DataInputStream stream) {
        try {
            // Any IOException, including end of stream, is read as 0, so a short stream gives zero
            // lengths and counts.
            return stream.readByte() & 0xff;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads a 16-bit big-endian byte count, then decodes that many bytes as UTF-8 in one-, two-
     * and three-byte forms. Each character uses at least one byte, so count never exceeds length
     * and the chars array is always large enough.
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
                        // Two-byte form: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                        pos += 2;
                        byte second = bytes[pos - 1];
                        chars[count++] = (char) ((value & 0x1f) << 6 | second & 0x3f);
                        continue;
                    }
                case 14:
                    {
                        // Three-byte form: bytes E2 82 AC give (0x2 << 12) | (0x02 << 6) | 0x2C =
                        // 0x20AC.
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

    public static int readInt32(byte[] data) {
        // Big-endian 32-bit value. A high half of 0x8000 or more gives a negative int, for example
        // 0xFF000000 for an opaque palette colour.
        return readUnsignedShort(data) << 16 | readUnsignedShort(data);
    }

    public static int readInt32Stream(DataInputStream stream) {
        return readUnsignedShortStream(stream) << 16 | readUnsignedShortStream(stream);
    }

    public static int randomRange(int min, int max) {
        // Both bounds are inclusive: randomRange(0, 12) yields one of 13 values. max must be at
        // least min, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(max + 1 - min) + min;
    }

    public static int readUnsignedShort(byte[] data) {
        return readUnsignedByte(data) << 8 | readUnsignedByte(data);
    }

    private static int readUnsignedShortStream(DataInputStream stream) {
        return readUnsignedByteStream(stream) << 8 | readUnsignedByteStream(stream);
    }

    // format 3: palette of 24-bit colours, format 6: palette of 32-bit colours, format 8: encoded image
    private static Image decodeImage(byte[] data) {
        readPos = 0;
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
            // Index 0 is 0x00FFFFFF, with an alpha of zero. Because createRGBImage is called with
            // processAlpha true, pixels using index 0 are transparent. Every other entry gets
            // alpha forced to 0xFF.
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
                        int packed = 0;
                        for (int i = 0; i < pixels.length; i++) {
                            if (i % 2 == 0) {
                                packed = readUnsignedByte(data);
                                // Two pixels per byte, high nibble first. If the pixel count is
                                // odd, the low nibble of the last byte is ignored.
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
                                    // Four 6-bit indices are packed in 24 bits, first pixel in the
                                    // top bits. For example, 0xFC0000 >> 18 & 63 gives index 63
                                    // for pixel 0, and the other three are 0.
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
                // Entries are full 32-bit ARGB values taken as stored, so unlike format 3 the
                // alpha comes from the data.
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
            // The rest of the buffer, after the format byte, is handed to the platform image
            // decoder unchanged.
            return Image.createImage(data, readPos, data.length - readPos);
        }
        // Any other format yields null.
        return null;
    }

    private static void deactivateObjects() {
        for (int i = 0; i < activeObjects.length; i++) {
            activeObjects[i].active = false;
        }
    }

    // drops every animation that is neither always kept nor used by the current level
    private static void releaseUnusedAnimations() {
        for (int index = 0; index < animations.length; index++) {
            boolean used = false;
            for (int i = 0; i < keptAnimations.length; i++) {
                if (keptAnimations[i] == index) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                for (int i = 0; i < usedAnimations.length; i++) {
                    if (usedAnimations[i] == index) {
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
     * Mode 0 clears both pressed and held keys, and mode 2 clears only held keys. Mode 1 and any
     * other value change nothing.
     */
    public static final void clearKeys(int mode) {
        switch (mode) {
            case 0:
                keysHeld = 0;
                keysPressed = 0;
                return;
            case 1:
                return;
            case 2:
                keysHeld = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Setting the current state again does nothing, so previousState keeps the state before it.
     * Otherwise every menu entry is reset to action 7, the selected entry of the new menu is set
     * to action 5, and the commands are refreshed.
     */
    public static void setState(int newState) {
        if (newState == state) {
            return;
        }
        previousState = state;
        state = newState;
        if (menuAnims != null) {
            for (int i = 0; i < menuAnims.length; i++) {
                menuAnims[i].setAction(7);
            }
        }
        switch (state) {
            case 2:
                dialogOpen = false;
                refreshMenu();
                if (itemCount > 0) {
                    hasItems = true;
                } else {
                    hasItems = false;
                }
                // Coming back from state 25 with the second choice taken moves the main menu
                // selection to entry 1.
                if (previousState == 25 && secondChoice) {
                    mainMenuIndex = 1;
                }
                menuAnims[mainMenuIndex].setAction(5);
                break;
            case 5:
            case 12:
                menuAnims[menuIndex].setAction(5);
                break;
            case 14:
                menuAnims[subMenuIndex].setAction(5);
                break;
            default:
                break;
        }
        updateCommands();
    }

    /**
     * Each listed state sets its command set. States not listed return without calling
     * showCommands, so the previous commands stay.
     */
    private static void updateCommands() {
        switch (state) {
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
                // When eventCode is 19, state 8 falls through to no commands. Otherwise levels 0–1
                // use set 3, levels 2–4 use set 4, and later levels use set 5.
                if (eventCode != 19) {
                    switch (levelIndex) {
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
                // Entered from state 12, these states show no commands instead of set 0.
                if (previousState != 12) {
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

    /**
     * Rebuilds level objects in the same order the constructor uses. Slot 102 must still be loaded
     * for the marker's frame data.
     */
    private static void resetLevelObjects() {
        createPlayer();
        createParticles();
        createEnemies();
        createItems();
        createEffects();
        createHud();
        (marker = new GameState()).frameIndex = 102;
        marker.frameData = animations[102];
        levelFinished = false;
        // -1 is the value for no pending event; updateCommands compares eventCode against 19.
        eventCode = -1;
        counterAnim.tick = 0;
    }

    private static void createParticles() {
        // A fixed pool of 20 particles, all on animation 27, so slot 27 must be loaded when this
        // runs.
        particles = new GameState[20];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new GameState();
            particles[i].frameIndex = 27;
            particles[i].setAction(-88);
            particles[i].frameData = animations[27];
            particles[i].speed = 5;
        }
    }

    /**
     * A null animation is ignored. Only showing an animation restarts it; hiding it leaves its
     * frame as it is.
     */
    private static void setAnimVisible(AnimState anim, boolean visible) {
        if (anim == null) {
            return;
        }
        anim.visible = visible;
        if (visible) {
            anim.restart();
        }
    }

    public GameScreen() {
        players = new Player[8];
        AnimState.resetCache();
        levelIndex = 9;
        firstRun = true;
        setFullScreenMode(true);
        try {
            FontData.load("/jme/Font12.dat");
        } catch (IOException e) {}
        savedProgress = new byte[levelCount][];
        animations = new TileData[120];
        // Slot 100 must be loaded before createAnimations, which reads it for most HUD states.
        loadAnimations(100);
        long startTime = currentMillis();
        try {
            // Startup resources come from the entry for level index 9.
            tileImages = loadImageSheets(GS.fontPaths[levelIndex][0], true);
            loadTileGraphics(GS.fontPaths[levelIndex][6]);
            spriteImages = loadImageSheets(GS.fontPaths[levelIndex][2], true);
            String fileName = GS.fontPaths[levelIndex][3];
            InputStream stream = openResource(new Object().getClass(), fileName);
            DataInputStream dataStream;
            TileMap[] loadedMaps = new TileMap[readUnsignedByteStream(dataStream = new DataInputStream(stream))];
            for (int i = 0; i < loadedMaps.length; i++) {
                loadedMaps[i] = new TileMap();
                loadedMaps[i].get(dataStream);
            }
            dataStream.close();
            maps = loadedMaps;
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadImages();
        createAnimations();
        createPlayer();
        createParticles();
        createEnemies();
        createItems();
        createEffects();
        createHud();
        try {
            loadLevelFile(GS.fontPaths[levelIndex][7]);
            prepareLevel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String.valueOf(currentMillis() - startTime);
        enabledFeatures = new boolean[]{true, true, true, true, true, true, true};
        // The state is set before the thread starts, so the first pass of the loop sees state 8
        // and its commands.
        setState(8);
        random = new Random(currentMillis());
        (thread = new Thread(this)).start();
    }

    public GameScreen(int mode) {
        menu = new ScreenMenu();
        players = new Player[8];
        setFullScreenMode(true);
        // State 51 is not listed in updateCommands, so no command set is shown.
        setState(51);
        random = new Random(currentMillis());
        (thread = new Thread(this)).start();
    }

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Pressed bits build up until clearKeys(0). A key pressed and released between two frames
        // still shows in keysPressed.
        keysPressed |= getKeyMask(keyCode);
        keysHeld |= keysPressed;
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        int mask = getKeyMask(keyCode);
        // Only the held mask is cleared on release; keysPressed keeps the bit.
        keysHeld &= ~mask;
    }
}
