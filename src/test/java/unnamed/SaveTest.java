package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;


import org.junit.Test;

import app.game.GameMidlet;

/** Saves (job 16), continue (5), host pause/resume (17), and the save and hide rules they rest on. */
public class SaveTest {
    /**
     * Reads a big-endian int. Only the top byte keeps its sign, so bytes FF FF FF FF give -1, as
     * lastLevel at 108. The lower bytes are masked so that a byte such as 0x80 adds 128 instead of
     * spreading ones over the bits above it.
     */
    static int intAt(byte[] data, int at) {
        return data[at] << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    static int state() {
        return (Integer) GameRun.get("gameState");
    }

    // Loading (7) to 100 %, a key, then the transition into play (8).
    static void finishLoading() {
        assertEquals(7, state());
        // The loops are bounded, so a load that stalls fails at the assertion below instead of
        // hanging the test.
        for (int i = 0; i < 300 && (Integer) GameRun.get("loadProgress") < 100; i++) {
            GameRun.frame();
        }
        GameRun.frame();
        GameRun.press(-5);
        for (int i = 0; i < 100 && state() != 8; i++) {
            GameRun.frame();
        }
        assertEquals(8, state());
    }

    // Into the main menu the way the game enters it: setState(2) runs loadState.
    static void toMenu(int entry) {
        GameRun.set("gameState", 20);
        GameScreen.setState(2);
        GameRun.set("mainMenuSelection", (byte) entry);
    }

    // GameMidlet's pauseApp/startApp as the host calls them, or a pause; the emulator's show and
    // hide events run on its own thread.
    static void host(String method, long ms) {
        try {
            if (method != null) {
                // getDeclaredMethod finds only methods declared in GameMidlet itself, and
                // setAccessible lets the test call them even though they are not public.
                Method m = GameMidlet.class.getDeclaredMethod(method);
                m.setAccessible(true);
                m.invoke(GameMidlet.instance);
            }
            // The sleep gives the emulator's thread time to deliver the show and hide events the
            // call triggers.
            Thread.sleep(ms);
        } catch (Exception e) {
            // Any reflection or interrupt failure becomes a test failure instead of a checked
            // exception the Runnable cannot throw.
            throw new AssertionError(e);
        }
    }

    static class NewGameSaves implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            assertEquals(false, GameRun.get("continueUnlocked")); // continue greyed: no save yet
            GameRun.keys(-5, 48); // new game, '0' skips the story
            // Values a fresh game does not have, so the next start can tell the record was read.
            GameScreen.heroMaxHp = 90;
            GameScreen.coinCount = 321;
            GameRun.frame();
            assertNull(GameRun.record("BXZS_CUR"));
            assertNull(GameRun.record("BXZS_L0"));
            finishLoading();
            assertArrayEquals(GameScreen.collisionMaps[0], GameRun.record("BXZS_L0"));
            byte[] cur = GameRun.record("BXZS_CUR");
            assertEquals(500, cur.length);
            // heroHp (refilled from heroMaxHp), coins, hero x/y, level, sub-level, lastLevel -1.
            assertArrayEquals(new int[] {90, 321, GameScreen.getHero(0).x, GameScreen.getHero(0).y, 0, 0, -1},
                    new int[] {intAt(cur, 0), intAt(cur, 16), intAt(cur, 20), intAt(cur, 24), intAt(cur, 28),
                            intAt(cur, 32), intAt(cur, 108)});
            // levelStates is 8 bytes stored right after lastLevel, at 112-119.
            assertArrayEquals(GameScreen.levelStates, Arrays.copyOfRange(cur, 112, 120));
        }
    }

    static class ContinueAfterRestart implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            GameRun.keys(-2);
            assertEquals((byte) 1, GameRun.get("mainMenuSelection")); // continue is not skipped
            GameRun.keys(-5);
            assertEquals(0, GameScreen.currentLevel); // lastLevel -1: the saved level, not level 1
            finishLoading();
            assertArrayEquals(new int[] {0, 321, 90},
                    new int[] {GameScreen.levelIndex, GameScreen.coinCount, GameScreen.heroHp});
        }
    }

    @Test
    public void levelLoadSavesAndContinueFindsTheSaveAfterARestart() throws Exception {
        // Both runs share this directory, so the records written by the first start are what the
        // second start reads.
        File rms = Files.createTempDirectory("rms").toFile();
        GameRun.run(rms, NewGameSaves.class);
        GameRun.run(rms, ContinueAfterRestart.class);
    }

    static class OverASave implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            // A save made at level select (lastLevel 2) after level 2, as a level end leaves one.
            GameState hero = new GameState();
            GameScreen.focusSprite = hero;
            GameScreen.currentLevel = GameScreen.highestLevel = GameScreen.lastLevel = 2;
            GameScreen.levelStates = new byte[] {1, 1, 0, 0, 0, 0, 0, 0};
            GameScreen.fillSaveBuffer();
            AnimState.saveRecord(GameScreen.saveBuffer, "BXZS_CUR");
            toMenu(0);
            GameRun.keys(-2, -2, -5); // continue and select level are both enabled
            assertEquals(17, state());
            GameRun.set("levelCursor", 0);
            GameRun.keys(-5);
            assertEquals(1, GameScreen.currentLevel);
            GameScreen.coinCount = 77;
            finishLoading();
            // A replay patches the stats (saveState) and keeps where the save was.
            byte[] cur = GameRun.record("BXZS_CUR");
            // Offsets 16, 28 and 108 are coins, level and lastLevel. The coins follow the replay,
            // while the level and lastLevel stay those of the save.
            assertArrayEquals(new int[] {77, 2, 2}, new int[] {intAt(cur, 16), intAt(cur, 28), intAt(cur, 108)});
            assertEquals(-1, intAt(GameScreen.saveBuffer, 108)); // refilled in memory afterwards
            assertArrayEquals(GameScreen.collisionMaps[1], GameRun.record("BXZS_L1"));

            // Continue by lastLevel: 0 loads level 1, 1..8 open level select with this cursor.
            int[] cursor = {-1, 1, 2, 4, 4, 5, 6, 7, 7};
            for (int last = 0; last <= 8; last++) {
                GameScreen.lastLevel = last;
                GameScreen.currentLevel = 2; // saved at level 2: lastLevel 0 still loads level 1
                GameScreen.focusSprite = hero; // loading level 1 drops it
                GameScreen.fillSaveBuffer();
                AnimState.saveRecord(GameScreen.saveBuffer, "BXZS_CUR");
                toMenu(1);
                GameRun.keys(-5);
                assertEquals("lastLevel " + last, last == 0 ? 7 : 17, state());
                assertEquals("lastLevel " + last, last == 0 ? 1 : cursor[last],
                        last == 0 ? GameScreen.currentLevel : GameScreen.levelCursor);
            }

            // New game over a save: dialog 26, then every record is blank.
            toMenu(0);
            GameRun.keys(-5);
            assertEquals(26, state());
            GameRun.frames(20); // the dialog opens
            GameRun.keys(-5);
            assertEquals(16, state());
            assertArrayEquals(new byte[] {0}, GameRun.record("BXZS_CUR"));
            assertArrayEquals(new byte[] {0}, GameRun.record("BXZS_L1"));
            toMenu(0);
            assertEquals(false, GameRun.get("continueUnlocked"));
        }
    }

    @Test
    public void levelSelectReplayContinueByLastLevelAndNewGameOverASave() throws Exception {
        GameRun.run(OverASave.class);
    }

    static class HostPause implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            GameRun.keys(-5, 48);
            finishLoading();
            // The real start leaves initState at 2 (markReady, then the hide of its startup canvas);
            // the try start shows no startup canvas.
            GameRun.set("initState", 2);
            GameScreen screen = GameRun.screen();
            screen.showNotify();
            assertEquals(GameTables.levelMusic[0], GameRun.get("currentMusic"));
            // The game's own loop runs across the pause, as in the window.
            GameScreen.running = true;
            new Thread(screen).start();
            host(null, 300);
            // Loading is checked by the hp and coin values set above, which a fresh game would not
            // have.
            host("pauseApp", 1500); // long enough for the waiting loop to be compiled
            assertEquals(14, state());
            assertEquals(-1, GameRun.get("currentMusic"));
            host("startApp", 300);
            assertSame(screen, GameRun.screen());
            int tick = GameScreen.animTick;
            host(null, 300);
            assertTrue("the loop paints again", GameScreen.animTick > tick);
            // Stops the game's own thread before frames are driven by hand, so two loops never
            // step the game at once. The wait below lets it leave its loop.
            GameScreen.running = false;
            host(null, 300);
            GameRun.frame();
            GameRun.keys(-5); // the pause menu: resume
            assertEquals(8, state());
        }
    }

    @Test
    public void hostPauseOpensThePauseMenuAndResumeShowsTheKeptScreen() throws Exception {
        GameRun.run(HostPause.class);
    }

    static class SaveRules implements Runnable {
        public void run() {
            GameRun.frames(3); // past the logo's preload: the game's data exists
            // loadState with no record, then with one under 10 bytes: the defaults, no save.
            for (byte[] shortRecord : new byte[][] {null, {0, 0, 0, 7, 0, 0, 0, 8, 0}}) {
                if (shortRecord != null) {
                    AnimState.saveRecord(shortRecord, "BXZS_CUR");
                }
                // The stats are set to 5 first, so the 100s and 0s asserted below can only come
                // from loadState's defaults.
                setStats(5, 5, 5, 5, 5);
                GameScreen.savedLevelIndex = GameScreen.lastLevel = 5;
                GameScreen.loadState();
                assertEquals(false, GameRun.get("continueUnlocked"));
                assertArrayEquals(new int[] {100, 100, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0, -1}, loaded());
            }

            // Round trip: fillSaveBuffer, stored, then loadState gives the values back.
            GameScreen.focusSprite = new GameState();
            GameScreen.focusSprite.x = 345;
            GameScreen.focusSprite.y = 210;
            setStats(37, 90, 55, 80, 1234);
            GameScreen.currentLevel = 3;
            GameScreen.levelIndex = 2;
            GameScreen.highestLevel = 1; // raised to the level on saving
            GameScreen.upgradeLevels[5] = 3;
            GameScreen.upgradeProgress[7] = 450;
            GameScreen.lastLevel = 4;
            GameState.dirtyFlag = true;
            GameScreen.levelStates = new byte[] {2, 2, 1, 0, 0, 0, 0, 1};
            boolean[][] flags = (boolean[][]) GameRun.get("levelFlags");
            flags[8][3] = true;
            GameScreen.fillSaveBuffer();
            AnimState.saveRecord(GameScreen.saveBuffer, "BXZS_CUR");
            // Everything the save holds is cleared before loading, so each asserted value must
            // come from the record.
            setStats(0, 0, 0, 0, 0);
            GameScreen.levelStates = new byte[8];
            // The chained assignment clears both dirtyFlag and the level flag.
            GameState.dirtyFlag = flags[8][3] = false;
            GameScreen.loadState();
            assertArrayEquals(new int[] {37, 90, 55, 80, 1234, 345, 210, 3, 2, 3, 3, 450, 4}, loaded());
            assertArrayEquals(new byte[] {2, 2, 1, 0, 0, 0, 0, 1}, GameScreen.levelStates);
            assertTrue(GameState.dirtyFlag && flags[8][3]);

            // saveState rewrites bytes 0-19 and 40-103 of the stored record, nothing else.
            byte[] before = GameRun.record("BXZS_CUR");
            setStats(1, 2, 3, 4, 5);
            GameScreen.upgradeLevels[0] = 6;
            GameScreen.focusSprite.x = 11;
            GameScreen.currentLevel = GameScreen.levelIndex = GameScreen.highestLevel = 6;
            GameScreen.lastLevel = -1;
            GameState.dirtyFlag = false;
            GameScreen.levelStates[3] = 1;
            flags[0][0] = true;
            GameScreen.saveState();
            byte[] after = GameRun.record("BXZS_CUR");
            // Offsets 0, 4, 8, 12 and 16 are the five stats from setStats, and offset 40 is the
            // first int of the 40-103 block, which here is upgradeLevels[0].
            assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, new int[] {intAt(after, 0), intAt(after, 4),
                    intAt(after, 8), intAt(after, 12), intAt(after, 16), intAt(after, 40)});
            assertArrayEquals(Arrays.copyOfRange(before, 20, 40), Arrays.copyOfRange(after, 20, 40));
            // Bytes 20-39 hold hero x/y, level, sub-level and so on, and bytes 104-499 hold
            // lastLevel and levelStates. saveState must leave both ranges as fillSaveBuffer wrote
            // them.
            assertArrayEquals(Arrays.copyOfRange(before, 104, 500), Arrays.copyOfRange(after, 104, 500));

            // resetGame blanks every record there is and leaves the blank save (saveAll).
            AnimState.saveRecord(new byte[20], "BXZS_L0");
            AnimState.saveRecord(new byte[20], "BXZS_L8");
            AnimState.resetGame();
            for (String name : new String[] {"BXZS_L0", "BXZS_L8", "BXZS_CUR"}) {
                assertArrayEquals(name, new byte[] {0}, GameRun.record(name));
            }
            assertArrayEquals(new int[] {100, 100, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0},
                    Arrays.copyOf(loaded(), 12));
        }

        static void setStats(int hp, int hpMax, int bar2, int bar2Max, int coins) {
            GameScreen.heroHp = hp;
            GameScreen.heroMaxHp = hpMax;
            GameScreen.counter = bar2;
            GameScreen.counterMax = bar2Max;
            GameScreen.coinCount = coins;
        }

        // The ints of the save in its order (one entry of each score table), as loadState sets them.
        static int[] loaded() {
            return new int[] {GameScreen.heroHp, GameScreen.heroMaxHp, GameScreen.counter, GameScreen.counterMax,
                    GameScreen.coinCount, GameScreen.savedHeroX, GameScreen.savedHeroY, GameScreen.savedLevel,
                    GameScreen.savedLevelIndex, GameScreen.highestLevel, GameScreen.upgradeLevels[5], GameScreen.upgradeProgress[7],
                    GameScreen.lastLevel};
        }
    }

    @Test
    public void saveRecordRules() throws Exception {
        GameRun.run(SaveRules.class);
    }

    static class HideRules implements Runnable {
        public void run() {
            GameRun.frames(3);
            GameRun.set("soundEnabled", true);
            // With initState 1 (the try start's value) a hide only counts it up.
            GameRun.set("gameState", 8);
            // Music 3 is started first, so each case shows whether the hide keeps it or stops it
            // (-1).
            GameScreen.playMusic(3);
            GameRun.screen().hideNotify();
            assertArrayEquals(new Object[] {8, 3, 2},
                    new Object[] {state(), GameRun.get("currentMusic"), GameRun.get("initState")});
            // Loading states keep their music; other states keep the state and stop the music; play
            // (8, 81) goes to the pause menu.
            for (int[] c : new int[][] {{1, 1, 3}, {7, 7, 3}, {2, 2, -1}, {28, 28, -1}, {81, 14, -1}}) {
                GameRun.set("gameState", c[0]);
                GameScreen.playMusic(3);
                GameRun.screen().hideNotify();
                assertArrayEquals("state " + c[0], new Object[] {c[1], c[2]},
                        new Object[] {state(), GameRun.get("currentMusic")});
            }
        }
    }

    @Test
    public void hideNotifyLeavesLoadingAndMenuStates() throws Exception {
        GameRun.run(HideRules.class);
    }
}
