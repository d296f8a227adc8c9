/*
 * Animates one object: its action picks a row of TileData frames and frame durations, and advance
 * moves one tick each time advanceFlag is set, clearing it. update is the per-frame step; for
 * state 100 it hands finished one-shot actions to follow-up actions and moves some actions along x
 * or y, then calls advance(true), which only counts if the branch left the flag set. The static
 * counter and GameScreen.cursorSprite.mode are shared by all instances. The static helpers keep
 * save data in record 1 of named RecordStores and reset the game's globals and stores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class AnimState {
    public int mode;
    public int x;
    public int y;
    public int state;
    public int prevState;
    public int prevPrevState;
    public int action;
    public int frameIndex;
    public int tick;
    public int extra;
    /**
     * Shared by every instance; counts updates in case 63 and in case 46 while cursorSprite.mode
     * is 0, and resetCounter clears it.
     */
    private static int counter;
    /**
     * advance does nothing unless this is true and clears it on each step, so each setting allows
     * one tick.
     */
    public boolean advanceFlag;
    public TileData data;

    {
        // Mode 255 is positive, so an action-91 object starting here skips the hold phase; action
        // -1 makes advance return false until setAction is called.
        mode = 255;
        action = -1;
    }

    public final void setAction(int newAction) {
        // Repeating the current action returns early, so the animation is not restarted.
        if (newAction == action) {
            return;
        }
        // Keeps the last two actions: starting from -1, setAction(5) then setAction(7) leaves
        // prevState 5 and prevPrevState -1.
        prevPrevState = prevState;
        prevState = action;
        action = newAction;
        frameIndex = 0;
        // With tick at -1 the first advance lands on 0, so the first frame lasts one step longer
        // than later ones; resetFrame starts from 0 instead.
        tick = -1;
    }

    /**
     * Returns true while the action is still within its frames; false when there is no action or
     * data, when advanceFlag is clear, or when the index ran past the end, where loop wraps it to
     * 0 and otherwise it is pinned to the last frame.
     */
    public final boolean advance(boolean loop) {
        if (action < 0 || data == null) {
            return false;
        }
        if (!advanceFlag) {
            return false;
        }

        advanceFlag = false;
        tick++;
        short duration = data.frameDurations[action][frameIndex];
        // For duration 2 after setAction, ticks 0, 1, 2, 3 make the fourth advance move to frame
        // 1; later frames restart from tick 0 and change on the third advance.
        if (tick > duration) {
            frameIndex++;
            tick = 0;
        }

        if (frameIndex >= data.actionFrames[action].length) {
            if (loop) {
                frameIndex = 0;
            }
            else {
                frameIndex = data.frameDurations[action].length - 1;
            }
            return false;
        }

        return true;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        TextRenderer.drawTextAligned(g, 12, text, x, y, anchor);
    }

    /**
     * Only state 100 runs the action branches and state 101 moves one unit left on x; every state
     * then ends with a looping advance.
     */
    public void update() {
        switch (state) {
            case 100:
                AnimState anim = this;

                switch (action) {
                    case 12:
                        // One-shot actions 12, 14, 69 and 5 hand over to their follow-up action
                        // when advance(false) returns false.
                        if (!anim.advance(false)) {
                            anim.setAction(13);
                        }
                        break;
                    case 14:
                        if (!anim.advance(false)) {
                            anim.setAction(15);
                        }
                        break;
                    case 69:
                        if (!anim.advance(false)) {
                            anim.setAction(7);
                        }
                        break;
                    case 0:
                        if (!anim.advance(false))
                            anim.advanceFlag = false;
                        break;
                    case 5:
                        if (!anim.advance(false)) {
                            anim.setAction(6);
                        }
                        break;
                    case 63:
                        switch (anim.mode) {
                            case 0:
                                // Adds 4 to y per update, clamped at 38, while counting; after 101
                                // updates in mode 0 the mode flips to 1, which brings y back down
                                // to 0.
                                ++counter;
                                if (counter > 100) {
                                    anim.mode = 1;
                                    counter = 0;
                                }
                                anim.y += 4;
                                if (anim.y > 38) {
                                    anim.y = 38;
                                }
                                break;
                            case 1:
                                anim.y -= 4;
                                if (anim.y < 0) {
                                    anim.y = 0;
                                }
                                break;
                        }
                        break;
                    case 91:
                        // Starting from mode -10, as action 92 sets, modes -9 to -3 advance and
                        // then force frame 0, holding the first frame; -2 to 0 get only the
                        // trailing advance; once mode is positive the action plays once and
                        // switches to 92.
                        anim.mode++;
                        if (anim.mode < -2) {
                            anim.advance(true);
                            anim.frameIndex = 0;
                        }
                        if (anim.mode > 0 && !anim.advance(false)) {
                            anim.setAction(92);
                        }
                        break;
                    case 92:
                        anim.mode = -10;
                        break;
                    case 46:
                        // follows the HUD's mode, but switches this object's own mode
                        switch (GameScreen.cursorSprite.mode) {
                            case 0:
                                // Shares the static counter with case 63: in cursorSprite mode 0,
                                // x drops by 10 per update to no less than 156, and in mode 1 it
                                // rises by 10 to at most 240.
                                ++counter;
                                if (counter > 100) {
                                    anim.mode = 1;
                                    counter = 0;
                                }
                                anim.x -= 10;
                                if (anim.x < 156) {
                                    anim.x = 156;
                                }
                                break;
                            case 1:
                                anim.x += 10;
                                if (anim.x > 240) {
                                    anim.x = 240;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 101:
                --x;
        }

        // Moves the frame only if the branch above did not already use advanceFlag, since advance
        // clears it.
        advance(true);
    }

    public final void resetFrame() {
        frameIndex = 0;
        tick = 0;
    }

    public static void resetCounter() {
        counter = 0;
        // Also resets the HUD's mode, which the case 46 movement follows.
        GameScreen.cursorSprite.mode = 0;
    }

    /**
     * Keeps one record per store: the first save adds record 1 and later saves overwrite it. A
     * null name returns silently and any failure is swallowed.
     */
    public static void saveRecord(byte[] data, String name) {
        if (name == null) return;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception _nrse) {
            // A failed write still closes the store.
            try {
                if (store != null) store.closeRecordStore();
            }
            catch (Exception _ex) {
            }
        }
    }

    /**
     * Opening with create true means loading an unknown name creates an empty store and returns
     * null.
     */
    public static byte[] loadRecord(String name) {
        if (name == null) return null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = null;

            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();

            // records shorter than 10 bytes count as cleared
            return data == null || data.length < 10 ? null : data;
        }
        catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Resets the GameScreen progress globals to their start values, then overwrites record 1 of
     * each save store and of one fixed extra store with a single zero byte, which loadRecord
     * treats as cleared.
     */
    public static void resetGame() {
        GameScreen.heroHp = 100;
        GameScreen.heroMaxHp = 100;
        GameScreen.counter = 100;
        GameScreen.counterMax = 100;
        GameScreen.coinCount = 0;
        GameScreen.savedHeroX = 0;
        GameScreen.savedHeroY = 0;
        GameScreen.savedLevel = 0;
        GameScreen.savedLevelIndex = 0;
        GameScreen.highestLevel = 0;
        for (int i = 0; i < GameScreen.upgradeLevels.length; i++) {
            GameScreen.upgradeLevels[i] = 0;
        }
        for (int j = 0; j < GameScreen.upgradeProgress.length; j++) {
            GameScreen.upgradeProgress[j] = 0;
        }
        GameState.dirtyFlag = false;
        int k = 0;
        try {
            for (; k < GameData.saveKeys.length; k++) {
                if (GameData.saveKeys[k] != null) {
                    RecordStore store = RecordStore.openRecordStore(GameData.saveKeys[k], true);
                    // Stores with no record are left empty; both forms load as null.
                    if (store.getNumRecords() > 0) {
                        byte[] data = {0};
                        store.setRecord(1, data, 0, data.length);
                    }
                    store.closeRecordStore();
                }
            }
            RecordStore store2 = RecordStore.openRecordStore("BXZS_CUR", true);
            if (store2.getNumRecords() > 0) {
                byte[] data2 = {0};
                store2.setRecord(1, data2, 0, data2.length);
            }
            store2.closeRecordStore();
        }
        catch (Exception _ex) {
        }
        finally {
            // Runs even when a store write fails, so a fresh 500-byte buffer is handed to saveAll
            // whatever the writes did.
            GameScreen.saveBuffer = new byte[500];
            GameScreen.saveAll();
        }
    }
}
