/*
 * Draws the opening screens from one shared instance: drawSplash is a timed phase machine that
 * plays a tune, shows a base image with a cycling overlay and then switches GameScreen to state 1.
 * drawLogo shows the logo until testFlag accepts one of two masks, setting sound on or off and
 * moving to state 50. The two exit screens pick the next state or end the MIDlet. Timing uses slot
 * 0 of timers against GameScreen.currentMillis(), and images load lazily, with drawExitMenuAlt
 * relying on drawExitMenu to load its image.
 */
package unnamed;

import app.game.GameMidlet;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class IntroScreen {
    /**
     * Index 0 is drawn full screen at the origin; indexes 1 to 4 are overlays drawn centred on it.
     */
    private Image[] splashImages = new Image[5];
    private byte stage = 0;
    private Image exitImage1;
    private Image exitImage2;
    private Image logoImage;
    private int phase = 0;
    /**
     * Created lazily in phase 0, retried on each call while still null, then closed and dropped in
     * phase 9.
     */
    private static Player music;
    /**
     * Holds the start time of the current phase, or 0 right after a successful elapsed check.
     */
    private long[] timers = new long[1];
    /**
     * Static call count for drawLogo, shared by any instance.
     */
    private static byte frame = 0;
    private static IntroScreen instance = null;

    public final void drawSplash(Graphics g) {
        // Only missing images are loaded, so after the first call this loop costs five null
        // checks.
        for (int i = 0; i < 5; i++) {
            if (splashImages[i] == null) {
                splashImages[i] = GameScreen.loadImage("/jme/splashImage" + i + ".png");
            }
        }

        // Clears the whole 240x320 screen to one colour before each phase draws, so phase 0 shows
        // only the cleared screen.
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        switch (phase) {
            case 0:
                if (GameScreen.soundEnabled) {
                    if (music == null) {
                        music = createMusicPlayer("/jme/sound1.mid");
                    }
                    try {
                        // The tune is restarted only when it is not already playing. No player
                        // could be made when music is null.
                        if (music != null && music.getState() != Player.STARTED) {
                            // A loop count of 1 plays the tune once per start.
                            music.setLoopCount(1);
                            music.start();
                        }
                    }
                    catch (MediaException _mde) {
                        _mde.printStackTrace();
                    }
                }

                // The timer starts at 0 and is only set by resetTimer, so the first check passes
                // as soon as currentMillis() reaches the interval.
                if (elapsed(3000, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 1:
                // Shows the base image alone for 1000 ms, counted from the reset at the end of
                // phase 0.
                g.drawImage(splashImages[0], 0, 0, 0);
                if (elapsed(1000, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 2:
                g.drawImage(splashImages[0], 0, 0, 0);
                // Phases 2 to 7 cycle overlay images 1, 2, 3, 1, 2, 3 at 80 ms each, centred.
                g.drawImage(splashImages[1], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 3:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[2], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 4:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[3], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 5:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[1], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 6:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[2], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 7:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[3], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                if (elapsed(80, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 8:
                g.drawImage(splashImages[0], 0, 0, 0);
                // Phases 8 and 9 show overlay 4; phase 8 holds it for 2000 ms.
                g.drawImage(splashImages[4], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 0, 240, 320);
                if (elapsed(2000, (byte) 0)) {
                    resetTimer((byte) 0);
                    phase++;
                    return;
                }
                break;
            case 9:
                g.drawImage(splashImages[0], 0, 0, 0);
                g.drawImage(splashImages[4], 119, 154, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 0, 240, 320);
                // Phase 9 does not increment phase, so it stays the last phase after handing over
                // to state 1.
                GameScreen.setState(1);
                // The tune's player is closed and these references dropped, so the splash resources
                // are released once the screen changes.
                splashImages = null;
                logoImage = null;
                if (music != null) {
                    music.close();
                }
                music = null;
                GameScreen.resetKeys(0);
                break;
            default:
                break;
        }
    }

    /**
     * True once ms milliseconds have passed since timers[idx], and then zeroes the slot, so each
     * caller follows it with resetTimer to start the next count. Example: a reset at 5000 with ms
     * 80 gives true from 5080 on.
     */
    private boolean elapsed(int ms, byte idx) {
        if (timers[idx] + ms <= GameScreen.currentMillis()) {
            timers[idx] = 0L;
            return true;
        }
        else {
            return false;
        }
    }

    private final void resetTimer(byte idx) {
        timers[idx] = GameScreen.currentMillis();
    }

    /**
     * The first 19 calls cover the screen below y 240; from the 20th call frame is pinned and
     * input is checked.
     */
    public final void drawLogo(Graphics g) {
        if (logoImage == null) {
            logoImage = GameScreen.loadImage("/jme/mainlogo.png");
        }
        frame++;
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        if (frame < 20) {
            g.fillRect(0, 240, 240, 320);
        }
        else {
            // Pinning at 30 on every later call keeps frame below 100 and away from 2.
            frame = 30;
            // If both masks match in one call, the second check runs last and leaves sound
            // disabled.
            if (GameScreen.testFlag(327680)) {
                GameScreen.soundEnabled = true;
                GameScreen.setState(50);
                GameScreen.resetKeys(0);
            }
            if (GameScreen.testFlag(131072)) {
                GameScreen.soundEnabled = false;
                GameScreen.setState(50);
                GameScreen.resetKeys(0);
            }
        }
        if (frame > 100) {
            frame = 0;
        }
        // frame is 2 only on the second call, since it is private and never falls back below 20
        // once pinned, so preload runs once.
        if (frame == 2) {
            GameScreen.preload();
        }
    }

    /**
     * Later calls return the same instance, so phase, timers and loaded images carry over between
     * calls.
     */
    public static IntroScreen getInstance() {
        if (instance == null) {
            instance = new IntroScreen();
        }
        return instance;
    }

    public final void drawExitMenu(Graphics g) {
        // Both exit images load together, keyed only on exitImage1.
        if (exitImage1 == null) {
            exitImage1 = GameScreen.loadImage("/jme/exit1.png");
            exitImage2 = GameScreen.loadImage("/jme/exit2.png");
        }
        g.drawImage(exitImage1, 0, 0, Graphics.TOP | Graphics.LEFT);
        // One mask goes to state 2 and the other to state 53, each followed by resetKeys(0).
        if (GameScreen.testFlag(131072)) {
            GameScreen.setState(2);
            GameScreen.resetKeys(0);
        }
        else if (GameScreen.testFlag(262144)) {
            GameScreen.setState(53);
            GameScreen.resetKeys(0);
        }
    }

    public final void drawExitMenuAlt(Graphics g) {
        // exitImage2 is loaded only by drawExitMenu, so that screen must have been drawn first or
        // drawImage receives null.
        g.drawImage(exitImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Either mask ends the app with destroyApp(true); the first also calls openWebsite
        // beforehand.
        if (GameScreen.testFlag(131072)) {
            openWebsite();
            GameScreen.resetKeys(0);
            GameMidlet.instance.destroyApp(true);
        }
        else if (GameScreen.testFlag(262144)) {
            GameScreen.resetKeys(0);
            GameMidlet.instance.destroyApp(true);
        }
    }

    static void openWebsite() {
        try {
            // A ConnectionNotFoundException from platformRequest is ignored, so the exit still
            // goes ahead when the request cannot be handled.
            GameMidlet.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
        }
        catch (ConnectionNotFoundException _cnfe) {
        }
    }

    /**
     * Loads the MIDI resource and realizes and prefetches it so a later start begins quickly. Any
     * exception is printed; the result is null only if createPlayer itself failed, while a failure
     * in realize or prefetch still returns the created player.
     */
    private static Player createMusicPlayer(String resourcePath) {
        Player player = null;
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream(resourcePath), "audio/midi");
            player.realize();
            player.prefetch();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }
}
