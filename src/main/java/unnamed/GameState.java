package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A level actor (also the per-map camera actor, state 99). Position, type (state), action, frame,
 * transform (extra) and animation (data) are inherited from AnimState. update() is not overridden:
 * no actor behaviour beyond AnimState.update is known.
 */
public class GameState extends AnimState {
    // Script columns, read by GameScreen.initSprite and spawnActors.
    public int id;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int rangeMax;
    public int rangeMin;
    public int delay;
    public int hitPoints;
    public int damage;
    public int timer;
    public int interval;
    public int duration;
    public int radius;
    public int linkCount;
    public int direction;
    public int angle;
    public int targetX;
    public int targetY;
    public int strength;
    public int behavior;
    public int score;
    public int layer;
    public int group;
    public int frame;
    public int kind;
    public int distance;
    public int cooldown;
    public int jumpPower;
    public int spawnType;
    public int priority;
    public int dropItem;
    public int bonus;
    public int reward;
    public int counter;
    public boolean visible;
    public boolean solid;
    public boolean flipped;
    public boolean active;
    public int effect;
    public boolean persistent;
    public short[] links;
    public int[][] pathPoints;

    public int startX;
    public int startY;
    public int maxHp;
    public int targetId;
    public int linked;
    public int speed;
    public boolean done;
    public int startState;

    public static int resetTimer;
    public static int pendingIndex;
    public static boolean skipIntro;
    public static boolean dirtyFlag;

    public static AnimState activeAnim;
    public static AnimState buttonAnim;
    public static AnimState barAnim;

    public static GameState sharedEffect;
    public static GameState flashEffect;
    public static GameState dustEffect;
    public static GameState shadowFx;
    public static GameState dustCloud;
    public static GameState lockIcon;
    public static boolean heroOnTop;
    public static boolean wideView;

    public static GameState specialTarget;
    public static boolean specialTriggered;
    public static int specialTimer;

    // The HUD message is drawn only while index < entries.length.
    public static int index;
    /**
     * Empty, so the HUD message stays hidden: index 0 is not below length 0.
     */
    public static String[] entries = new String[0];
    public static String label;

    public static int heldKind;
    public static int entryOffsetX;
    public static int entryOffsetY;
    public static GameState stateIndex;

    /** Called once the script fields are loaded. Only derives maxHp (the boss bar divides by it). */
    public void refresh() {
        // Keep this after the script load: if hitPoints is later lowered, maxHp still holds the
        // starting value that the boss bar divides by.
        maxHp = hitPoints;
    }

    /** Camera actor: centres the view on the hero, not before the map's top-left corner. */
    public void resetPosition() {
        GameState hero = GameScreen.focusSprite;
        if (hero == null) {
            return;
        }
        // Only the top and left are clamped. Hero at 110,200 with a 240x320 camera gives 0,40: 110
        // - 120 is below 0, and 200 - 160 is 40.
        x = Math.max(0, hero.x - width / 2);
        y = Math.max(0, hero.y - height / 2);
    }

    /** Ends the current action as a non-looping advance does: it holds its last frame. */
    public void finishAction() {
        // A negative action means no action is set, and there is no table to index.
        if (action < 0 || data == null) {
            return;
        }
        // An action with no frames would set frameIndex to -1.
        frameIndex = data.frameDurations[action].length - 1;
        // The held last frame starts its time afresh.
        tick = 0;
    }

    /** Draws a's current frame relative to the camera actor of the current map. */
    public static void drawActor(Graphics g, GameState a) {
        // A null actor, a missing table, no action or no actor list draws nothing rather than
        // throwing.
        if (a == null || a.data == null || a.action < 0 || GameScreen.actors == null) {
            return;
        }
        // actors[levelIndex] is the current map's camera actor; a is drawn at its offset from it.
        GameState cam = GameScreen.actors[GameScreen.levelIndex];
        if (cam == null) {
            return;
        }
        // drawFrame centres the image, so this places the frame's centre. An actor at 110,200 with
        // the camera at 0,40 is centred at 110,160.
        a.data.drawFrame(g, a.x - cam.x, a.y - cam.y, a.data.actionFrames[a.action][a.frameIndex], a.extra);
    }

    /** Front overlay of an actor; nothing in the callers shows what it draws, so it draws nothing. */
    public static void drawCharacterFront(Graphics g, GameState a) {
    }
}
