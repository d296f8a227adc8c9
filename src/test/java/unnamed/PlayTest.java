package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game and play: story, level loading, play screen, pause menu, restart, map, weapon upgrade. */
public class PlayTest {
    static int num(String name) {
        return ((Integer) GameRun.get(name)).intValue();
    }

    static void is(int state) {
        assertEquals(state, num("gameState"));
    }

    /**
     * The key stays down for every painted frame, unlike GameRun.press.
     */
    static void hold(int code, int frames) {
        GameRun.screen().keyPressed(code);
        GameRun.frames(frames);
        GameRun.screen().keyReleased(code);
    }

    // Steps until the confirmation dialog has played its opening action and reads keys.
    static void dialogOpens(int dialog) {
        is(dialog);
        AnimState panel = (AnimState) GameRun.get("confirmDialog");
        // Action 13 or 15 means the dialog is open and reads keys; wait at most 60 frames.
        for (int i = 0; i < 60 && panel.action != 13 && panel.action != 15; i++) {
            GameRun.frame();
        }
        assertTrue("dialog action " + panel.action, panel.action == 13 || panel.action == 15);
    }

    // Logo (sound off) -> loader -> title -> menu. BootTest walks the timed splash in between;
    // here it is left at once.
    static void boot() {
        GameRun.frames(25);
        // -6 chooses sound off.
        GameRun.keys(-6);
        is(50);
        // Jumps past the timed splash that BootTest waits through.
        GameScreen.setState(1);
        for (int i = 0; i < 200 && num("gameState") != 20; i++) {
            GameRun.frame();
        }
        GameRun.keys(-5);
        is(2);
    }

    // Menu without a save -> story, 0 skips -> loading -> any key -> play (NewGame walks it).
    static void toPlay() {
        boot();
        // Fire starts a new game (16); '0' (48) skips the story to loading.
        GameRun.keys(-5, 48);
        GameRun.frames(12);
        GameRun.keys(-5);
        // After the key, 82 becomes play (8) within six frames.
        GameRun.frames(6);
        is(8);
    }

    static class NewGame implements Runnable {
        public void run() {
            boot();
            GameRun.keys(-5);
            is(16);
            // '5' (53) turns a page like fire.
            GameRun.keys(53);
            assertEquals(1, num("helpPage"));
            // 199 frames leave the story screen; frame 200 below turns the last page.
            GameRun.frames(199);
            is(16);
            // After 200 frames the last page turns and level 0 loads, with a hint.
            GameRun.frame();
            is(7);
            String hint = String.join("", (String[]) GameRun.get("helpLines"));
            assertTrue(hint, Arrays.asList(GameData.hints).contains(hint));
            // Progress rises by 100 / progressSteps each frame, starting at 0.
            int step = 100 / num("progressSteps");
            for (int shown = 0; shown < 100; shown += step) {
                assertEquals(shown, num("loadProgress"));
                GameRun.frame();
            }
            GameRun.frames(3);
            is(7);
            assertNotNull(((Image[]) GameRun.get("frameImages"))[0]);
            assertNull(GameScreen.focusSprite);
            assertNull(AnimState.loadRecord("BXZS_CUR"));
            // Any key builds the level, saves its event record and BXZS_CUR (lastLevel -1).
            GameRun.keys(42);
            is(82);
            assertNotNull(GameScreen.focusSprite);
            // Byte 111 holds lastLevel, -1 here.
            assertEquals(-1, AnimState.loadRecord("BXZS_CUR")[111]);
            byte[] events = GameRun.record("BXZS_L0");
            // The event record is maxDataIndex + 1 bytes long and starts with -101.
            assertEquals(num("maxDataIndex") + 1, events.length);
            assertEquals(-101, events[0]);
            GameRun.frames(6);
            is(8);

            // With a save, dialog 26 asks first: back returns to the menu, confirm blanks the
            // saves and starts the story, where fire turns a page and 0 skips to loading.
            GameRun.keys(-6, -1, -5);
            dialogOpens(25);
            GameRun.keys(-5);
            is(2);
            // Confirming 25 leaves the menu on continue; UP moves to new game, which asks with
            // dialog 26 now that a save exists.
            GameRun.keys(-1, -5);
            dialogOpens(26);
            GameRun.keys(-7);
            is(2);
            GameRun.keys(-5);
            dialogOpens(26);
            // A nonzero coin count, so the reset to 0 below can be seen.
            GameScreen.coinCount = 55;
            GameRun.keys(-5);
            is(16);
            assertNull(AnimState.loadRecord("BXZS_CUR"));
            assertEquals(0, GameScreen.coinCount);
            GameRun.keys(-5);
            assertEquals(1, num("helpPage"));
            GameRun.keys(48);
            is(7);
        }
    }

    static class Play implements Runnable {
        public void run() {
            toPlay();
            // The shipped script (hero at 110,200; camera 240x320) and map (a drawn layer and a
            // collision layer, 12x16, solid bottom row).
            assertEquals(110, GameScreen.focusSprite.x);
            // 200 - 320 / 2, as resetPosition centres the camera.
            assertEquals(40, GameScreen.actors[0].y);
            assertEquals(12, GameScreen.tileMap.layers[0].colCount);
            // Row 15 is solid and row 14 empty.
            assertEquals(1, GameScreen.queryEntry(0, 15));
            assertEquals(-1, GameScreen.queryEntry(0, 14));

            GameScreen.heroHp = 50;
            GameRun.frames(10);
            Image image = GameRun.frame();
            int background = GameRun.pixel(((Image[][]) GameRun.get("spriteImages"))[0][0], 0, 0);
            assertEquals(background, GameRun.pixel(image, 60, 100));
            // Bottom map row (y 300) through the camera at y 40.
            int tile = GameRun.pixel(((Image[][]) GameRun.get("tileSheets"))[0][0], 0, 0);
            // The bottom row at y 300 appears at 260 through the camera at y 40; 270 is inside it.
            assertEquals(tile, GameRun.pixel(image, 60, 270));
            // HUD bar 1: 50 of 100 is 45 px in the middle palette.
            int[][] palettes = (int[][]) GameRun.get("barPalettes");
            AnimState hud = GameScreen.cursorSprite;
            assertEquals(palettes[1][2], GameRun.pixel(image, hud.x + 55, hud.y - 27));
            assertEquals(background, GameRun.pixel(image, hud.x + 120, hud.y - 27));
        }
    }

    static class PauseMenu implements Runnable {
        public void run() {
            toPlay();
            GameRun.keys(-6);
            // Pause entries 0 to 4 open play, restart, settings, help and the back-to-menu dialog.
            int[] entries = {8, 23, 3, 12, 25};
            for (int i = 0; i < entries.length; i++) {
                assertEquals(i, num("pendingAction"));
                GameRun.keys(-5);
                is(entries[i]);
                if (i == 1 || i == 4) {
                    dialogOpens(entries[i]);
                }
                // Resume is left by pausing again (-6); the other screens go back with -7.
                GameRun.keys(i == 0 ? -6 : -7);
                is(14);
                GameRun.keys(-2);
            }
            assertEquals(0, num("pendingAction"));
            // UP from 0 wraps to 4.
            GameRun.keys(-1);
            assertEquals(4, num("pendingAction"));
            // Restart reloads the level's saved state (saved here with 77 coins and low bars)
            // and refills both bars.
            byte[] saved = AnimState.loadRecord("BXZS_CUR");
            // The low bytes of the ints at 0, 8 and 16; byte 19 holds the coin count.
            saved[3] = 40;
            saved[11] = 10;
            saved[19] = 77;
            AnimState.saveRecord(saved, "BXZS_CUR");
            GameScreen.heroHp = 30;
            GameScreen.counter = 20;
            // From 4, three UPs reach 1, restart.
            GameRun.keys(-1, -1, -1, -5);
            dialogOpens(23);
            GameRun.keys(-5);
            is(82);
            assertEquals(100, GameScreen.heroHp);
            assertEquals(100, GameScreen.counter);
            assertEquals(77, GameScreen.coinCount);
            GameRun.frames(6);
            is(8);
            GameRun.keys(-6, -1, -5);
            dialogOpens(25);
            GameRun.keys(-5);
            is(2);
        }
    }

    static class Map implements Runnable {
        public void run() {
            toPlay();
            GameRun.keys(35);
            is(40);
            // The hero marker is pinned at the centre and the map moved to match.
            assertEquals(120, num("cameraX"));
            assertEquals(160, num("cameraY"));
            int x = num("mapOffsetX");
            int y = num("mapOffsetY");
            int rings = 0;
            for (int i = 0; i < 5; i++) {
                Image image = GameRun.frame();
                // Collision overview (TileMap.buildColors): empty cells, then the solid bottom row.
                assertEquals(39423, GameRun.pixel(image, x, y));
                // One pixel per cell, so row 15 is drawn at y+15.
                assertEquals(13429759, GameRun.pixel(image, x, y + 15));
                // The marker at 125,160 shows yellow on just one of five frames.
                rings += GameRun.pixel(image, 125, 160) == 0xFFFF00 ? 1 : 0;
            }
            assertEquals(1, rings);
            // Held arrows scroll 5 px a frame up to the limits round the centre.
            hold(-3, 10);
            assertEquals(120, num("mapOffsetX"));
            hold(-4, 10);
            // Right stops at 105, up at 161 and down at 141.
            assertEquals(105, num("mapOffsetX"));
            hold(-1, 10);
            assertEquals(161, num("mapOffsetY"));
            hold(-2, 10);
            assertEquals(141, num("mapOffsetY"));
            GameRun.keys(-7);
            is(8);
            // Back from the map returns to play with inMap still true.
            assertEquals(Boolean.TRUE, GameRun.get("inMap"));
        }
    }

    static class WeaponUpgrade implements Runnable {
        public void run() {
            toPlay();
            // No upgrade on levels 0 and 1; reaching level 2 needs actor behaviour the code lacks.
            GameRun.keys(-7);
            is(8);
            GameScreen.currentLevel = 2;
            GameScreen.coinCount = 1000;
            GameRun.keys(-7);
            is(31);
            // Payment starts once the opening sprite reaches frame 3.
            AnimState opening = (AnimState) GameRun.get("levelUpSprite");
            for (int i = 0; i < 30 && opening.frameIndex < 3; i++) {
                GameRun.frame();
            }
            int[] levels = GameScreen.upgradeLevels;
            int[] paid = GameScreen.upgradeProgress;
            // Holding confirm pays cost/100 (200/100) a frame.
            hold(-5, 10);
            assertEquals(20, paid[0]);
            assertEquals(980, GameScreen.coinCount);
            // A quick double press pays the rest; at the cost the weapon gains a level.
            GameRun.keys(-5, -5);
            assertEquals(1, levels[0]);
            assertEquals(0, paid[0]);
            assertEquals(800, GameScreen.coinCount);
            // Both payments are capped by the coins held (next cost 500).
            GameScreen.coinCount = 7;
            GameRun.frames(6);
            hold(-5, 3);
            // The level 2 cost of 500 pays 5 a frame, but only 7 coins are held.
            assertEquals(7, paid[0]);
            GameRun.frames(6);
            GameScreen.coinCount = 100;
            GameRun.keys(-5, -5);
            // 7 + 100 = 107 is still below 500, so the level stays 1.
            assertEquals(107, paid[0]);
            assertEquals(0, GameScreen.coinCount);
            assertEquals(1, levels[0]);
            // At the maximum nothing is paid.
            levels[0] = 3;
            GameScreen.coinCount = 50;
            hold(-5, 3);
            assertEquals(50, GameScreen.coinCount);
            // Left/right browse and wrap over the eight weapons.
            GameRun.keys(-3);
            // LEFT from 0 wraps to 7, and RIGHT from 7 back to 0.
            assertEquals(7, num("weaponIndex"));
            GameRun.keys(-4);
            assertEquals(0, num("weaponIndex"));
            GameRun.keys(-7);
            is(8);
        }
    }

    @Test
    public void newGameRunsTheStoryAndLoadsLevelZeroIntoPlay() throws Exception {
        GameRun.run(NewGame.class);
    }

    @Test
    public void playDrawsTheShippedLevelAndTheHud() throws Exception {
        GameRun.run(Play.class);
    }

    @Test
    public void pauseMenuResumesRestartsAndOpensItsScreens() throws Exception {
        GameRun.run(PauseMenu.class);
    }

    @Test
    public void mapShowsTheOverviewAndScrollsWithinItsLimits() throws Exception {
        GameRun.run(Map.class);
    }

    @Test
    public void weaponUpgradePaysCoinsTowardTheNextLevel() throws Exception {
        GameRun.run(WeaponUpgrade.class);
    }
}
