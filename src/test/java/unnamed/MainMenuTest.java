package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** The main menu (2) and what its entries open: settings, help, about, exit, exit menu, level select. */
public class MainMenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    // Keys, then the state they lead to.
    static Image go(int state, int... codes) {
        Image frame = GameRun.keys(codes);
        assertEquals(state, GameRun.get("gameState"));
        return frame;
    }

    static int selection() {
        return ((Number) GameRun.get("mainMenuSelection")).intValue();
    }

    // Record BXZS_CUR as fillSaveBuffer lays it out: highestLevel is int 9, levelStates start at byte 112.
    static void writeSave(int highestLevel, byte[] levelStates) {
        byte[] record = new byte[500];
        // highestLevel is the big-endian int at bytes 36 to 39, so a small value sits in byte 39
        // (9 * 4 + 3).
        record[39] = (byte) highestLevel;
        System.arraycopy(levelStates, 0, record, 112, levelStates.length);
        AnimState.saveRecord(record, "BXZS_CUR");
    }

    // From entry 0 round to 0 again: the entries the cursor stops on.
    static String walk(int code) {
        String stops = "";
        do {
            GameRun.keys(code);
            stops += selection();
        } while (selection() != 0 && stops.length() < 20);
        return stops;
    }

    // The entries drawn grey (0x666666) in the three rows shown with the cursor on 0, then on 3.
    static String greyEntries() {
        String grey = "";
        for (int stop = 0; stop < 2; stop++) {
            Image menu = GameRun.frame();
            for (int row = 0; row < 3; row++) {
                // Rows sit at y 225, 255 and 285, showing the entry above the cursor, the cursor
                // and the one below. With the cursor on 0 that is 7, 0, 1; on 3 it is 2, 3, 4.
                grey += GameRun.pixel(menu, 100, 225 + 30 * row) == 0x666666 ? "" + (selection() + 7 + row) % 8 : "";
            }
            // The first pass moves the cursor to 3; the second returns it to 0.
            while (selection() != 3 - 3 * stop) {
                GameRun.keys(stop == 0 ? DOWN : UP);
            }
        }
        return grey;
    }

    static class MenuCursor implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            // No save; a save without a reached level (highestLevel 0); a reached level (highestLevel 1).
            String[] greys = {"12", "2", ""}, downs = {"345670", "1345670", "12345670"};
            String[] ups = {"765430", "7654310", "76543210"};
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    writeSave(i - 1, new byte[8]);
                    // UP UP reaches About (6). Its back goes through setState(2), which rereads
                    // the save. DOWN DOWN returns the cursor to 0.
                    GameRun.keys(UP, UP, FIRE, BACK, DOWN, DOWN); // via About, so setState(2) reads the save
                }
                assertEquals(greys[i], greyEntries());
                assertEquals(downs[i], walk(DOWN));
                assertEquals(ups[i], walk(UP));
            }
        }
    }

    @Test
    public void menuCursorWrapsAndSkipsWhatTheSaveDoesNotAllow() throws Exception {
        GameRun.run(MenuCursor.class);
    }

    // The settings screen acts on a key after drawing; the next frame shows and plays the result.
    static void toggle(int code, boolean on, int music) {
        GameRun.keys(code);
        // The extra frame is the one that applies and plays the change.
        GameRun.frame();
        assertEquals(on, GameRun.get("soundEnabled"));
        assertEquals(music, GameRun.get("currentMusic"));
        // Action 0 shows sound on and action 1 sound off.
        assertEquals(on ? 0 : 1, ((AnimState) GameRun.get("statusLabel")).action);
    }

    static class Settings implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            GameRun.keys(DOWN, DOWN);
            // Without a save, DOWN DOWN goes 0, 3, 4, and entry 4 is settings.
            toggle(FIRE, true, 0); // opened from the main menu: music 0
            // No keys are pressed; this only checks that the screen is still settings (3).
            go(3);
            toggle(RIGHT, false, -1);
            toggle('4', true, 0);
            go(2, FIRE);
            // Opened from the pause menu: no music of its own, and back returns there.
            GameScreen.playMusic(-1);
            GameScreen.setState(14);
            GameScreen.setState(3);
            toggle(LEFT, false, -1);
            toggle('6', true, -1);
            go(14, BACK);
        }
    }

    @Test
    public void settingsToggleSoundAndReturnToTheCaller() throws Exception {
        GameRun.run(Settings.class);
    }

    // Whether drawPage shows a text line (its first glyph's top edge) in a 20 px row under the title.
    static boolean lineShown(Image page, int row) {
        // At x 37, row n's first glyph top is at y 52 + 20n; a non-black pixel there means the
        // line is drawn.
        return GameRun.pixel(page, 37, 52 + 20 * row) != 0;
    }

    static class Help implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            // From 0 without a save, three DOWNs go 3, 4, 5, and entry 5 is help.
            go(5, DOWN, DOWN, DOWN, FIRE);
            for (int topic = 0; topic < 3; topic++) {
                // Topics 0 to 2 open states 9 to 11.
                go(9 + topic, FIRE);
                Image page = GameRun.frame();
                String[] lines = (String[]) GameRun.get("helpLines");
                assertArrayEquals(TextRenderer.wrapText(GameData.helpTexts[topic], 12, 170), lines);
                int last = lines.length - 1;
                // There must be more than one line, so that scrolling down by one has something to
                // move.
                assertTrue(last > 0 && lineShown(page, last));
                GameRun.keys(DOWN);
                assertEquals(1, GameRun.get("helpScrollIndex"));
                // After one step down, the last line moves up a row, leaving its old row blank.
                assertFalse(lineShown(GameRun.frame(), last));
                GameRun.keys(UP);
                assertEquals(0, GameRun.get("helpScrollIndex"));
                go(5, BACK);
                // Moves the help cursor to the next topic.
                GameRun.keys(DOWN);
            }
            go(2, BACK);
        }
    }

    @Test
    public void helpOpensItsThreeTopicsAsScrollingPages() throws Exception {
        GameRun.run(Help.class);
    }

    static class About implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            // Two UPs from 0 go 7, 6, and entry 6 is About.
            go(6, UP, UP, FIRE);
            assertTrue(lineShown(GameRun.frame(), 0));
            assertArrayEquals(TextRenderer.wrapText(GameData.creditsText, 12, 170), (String[]) GameRun.get("helpLines"));
            go(2, BACK);
        }
    }

    @Test
    public void aboutShowsTheCreditsAndGoesBack() throws Exception {
        GameRun.run(About.class);
    }

    // A highlight ('$') left open is closed at each line's end, reopened on the next, only closed on the last.
    @Test
    public void wrapTextBalancesHighlightsAndTakesNoText() {
        // "a$b" leaves a highlight open: it is closed as "a$b$" and reopened as "$c...". The final
        // "$e" is closed only on the last line.
        assertArrayEquals(new String[] {"a$b$", "$c$d$e$"}, TextRenderer.wrapText("a$b\nc$d$e", 12, -1));
        // Empty text gives no lines at all, not one empty line.
        assertArrayEquals(new String[0], TextRenderer.wrapText("", 12, 140));
    }

    // GameRun stopped the game's loop (running false); GameMidlet.destroyApp sets it false again.
    static class Exit implements Runnable {
        public void run() {
            BootTest.bootToMenu(-5);
            // Set true first, so the assertion below proves that exit cleared it.
            GameScreen.running = true;
            // DOWN from 0 without a save lands on 3, exit.
            GameRun.keys(DOWN, FIRE);
            assertFalse(GameScreen.running);
            // All eight slots are closed and set to null.
            assertEquals(Arrays.asList(new Player[8]), Arrays.asList(GameScreen.sounds)); // closed, dropped
        }
    }

    @Test
    public void exitReleasesTheMusicAndEndsTheMidlet() throws Exception {
        GameRun.run(Exit.class);
    }

    static void assertShows(String image) {
        // Compared at the centre pixel only.
        assertEquals(GameRun.pixel(GameScreen.loadImage(image), 120, 160), GameRun.pixel(GameRun.frame(), 120, 160));
    }

    // 52: left soft back to the menu, right soft on to 53, where right soft quits.
    static class ExitMenu implements Runnable {
        int quitKey() {
            return BACK;
        }

        public void run() {
            BootTest.bootToMenu(-5);
            GameScreen.running = true;
            // UP from 0 wraps to 7, which opens 52.
            go(52, UP, FIRE);
            assertShows("/jme/exit1.png");
            go(2, LEFT_SOFT);
            // Fire on entry 7 reopens 52, then right soft moves on to 53.
            go(53, FIRE, BACK);
            assertShows("/jme/exit2.png");
            GameRun.keys(quitKey());
            assertFalse(GameScreen.running);
        }
    }

    // On 53 left soft opens the link (platformRequest), then quits as well.
    static class ExitMenuLink extends ExitMenu {
        int quitKey() {
            return LEFT_SOFT;
        }
    }

    @Test
    public void exitMenuGoesBackOrOnAndQuits() throws Exception {
        GameRun.run(ExitMenu.class);
        GameRun.run(ExitMenuLink.class);
    }

    // The cursor's slot on a fresh frame: frame colour (0x00e0ca open, 0xb3b3b3 not), whether the lock
    // icon covers it, and whether the title is long (hint or "(已完成)") rather than the bare level name.
    static String slot() {
        Image grid = GameRun.frame();
        int[] at = ((int[][]) GameRun.get("itemPositions"))[(Integer) GameRun.get("levelCursor")];
        // The slot counts as locked when its pixel at +3,+3 matches the lock icon's pixel at 3,3.
        boolean locked = GameRun.pixel(grid, at[0] + 3, at[1] + 3) == GameRun.pixel((Image) GameRun.get("lockedIcon"), 3, 3);
        // The frame colour is read one pixel above the slot. A non-black pixel at 90,10 means a
        // long title.
        return Integer.toHexString(GameRun.pixel(grid, at[0], at[1] - 1)) + (locked ? " lock" : "") + (GameRun.pixel(grid, 90, 10) != 0 ? " long" : "");
    }

    static class LevelSelect implements Runnable {
        public void run() {
            // Written before booting, so the first menu already reads it.
            writeSave(1, new byte[] {2, 1}); // slot 0 cleared, 1 open, the rest locked
            BootTest.bootToMenu(-5);
            // With highestLevel 1 nothing is skipped: 0, 1, 2, and entry 2 is level select (17).
            go(17, DOWN, DOWN, FIRE);
            assertEquals("e0ca", slot()); // slot 0, cleared: replayable when chosen from the main menu
            GameRun.keys(RIGHT);
            assertEquals("e0ca", slot());
            GameRun.keys(DOWN);
            assertEquals("b3b3b3 lock long", slot());
            // Fire on a locked slot stays on the grid.
            go(17, FIRE);
            GameRun.set("allCleared", false); // as when continued into: cleared slots are done
            // Back to slot 0, which now shows grey without the lock.
            GameRun.keys(UP, LEFT);
            assertEquals("b3b3b3 long", slot());
            // A cleared slot does not start once allCleared is false.
            go(17, FIRE);
            // Back asks first (dialog 25, keys once it has opened): back stays, confirm leaves.
            for (int confirm = 0; confirm < 2; confirm++) {
                go(25, BACK);
                // Up to 100 frames for the dialog's opening action to reach 13.
                for (int i = 0; i < 100 && ((AnimState) GameRun.get("confirmDialog")).action != 13; i++) {
                    GameRun.frame();
                }
                go(confirm == 0 ? 17 : 2, confirm == 0 ? BACK : FIRE);
            }
            // DOWN from continue reaches level select; RIGHT moves to slot 1, which is open.
            go(17, DOWN, FIRE, RIGHT); // the menu selects continue after dialog 25
            go(7, FIRE);
            // Slot 1 starts currentLevel 2.
            assertEquals(2, GameScreen.currentLevel);
            // navTable keeps the cursor on the grid: every key from every slot moves to another slot.
            GameScreen.setState(17);
            for (int slot = 0; slot < 8; slot++) {
                // k runs over -1 to -4: UP, DOWN, LEFT, RIGHT.
                for (int k = UP; k >= RIGHT; k--) {
                    GameRun.set("levelCursor", slot);
                    GameRun.keys(k);
                    int to = (Integer) GameRun.get("levelCursor");
                    assertTrue(slot + " key " + k + " -> " + to, to >= 0 && to < 8 && to != slot);
                }
            }
        }
    }

    @Test
    public void levelSelectShowsTheSlotsAndStartsOpenOnes() throws Exception {
        GameRun.run(LevelSelect.class);
    }
}
