/*
 * Boots the game in the emulator through logo, splash, loading and title to the main menu. It does
 * this once with the logo's sound choice on and once with it off, then checks the sound flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    // Logo (sound choice) -> splash -> loading -> title -> main menu.
    static void bootToMenu(int soundKey) {
        for (int i = 0; i < 25; i++) {
            GameRun.frame();
        }
        assertEquals(51, GameRun.get("gameState"));
        // Fire chooses sound on; the left soft key chooses off.
        GameRun.press(soundKey);
        GameRun.frame();
        assertEquals(50, GameRun.get("gameState"));
        // The splash is timed by the clock, so each frame waits 20 ms, for at most 400 frames or
        // about 8 seconds.
        for (int i = 0; i < 400 && (Integer) GameRun.get("gameState") != 20; i++) {
            GameRun.frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        assertEquals(20, GameRun.get("gameState"));
        GameRun.press(-5);
        GameRun.frame();
        assertEquals(2, GameRun.get("gameState"));
    }

    /**
     * Scenarios are named classes, not lambdas, because GameRun builds them in the game's class
     * loader.
     */
    static class SoundOn implements Runnable {
        public void run() {
            bootToMenu(-5);
            assertEquals(Boolean.TRUE, GameRun.get("soundEnabled"));
        }
    }

    static class SoundOff implements Runnable {
        public void run() {
            bootToMenu(-6);
            assertEquals(Boolean.FALSE, GameRun.get("soundEnabled"));
        }
    }

    @Test
    public void bootsToTheMainMenuWithSoundOn() throws Exception {
        GameRun.run(SoundOn.class);
    }

    @Test
    public void bootsToTheMainMenuWithSoundOff() throws Exception {
        GameRun.run(SoundOff.class);
    }
}
