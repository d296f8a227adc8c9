package unnamed;

import javax.microedition.media.Player;

/** Called from the main menu's "exit" entry, before GameMidlet.destroyApp. */
public final class Shutdown {
    /** Stops the current music track. */
    public static void prepare() {
        // Track -1 plays nothing. With sound off, the settings test sees currentMusic -1.
        GameScreen.playMusic(-1);
    }

    /** Closes the music players and drops them. */
    public static void release() {
        Player[] players = GameScreen.sounds;
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                // Nulling each slot makes a second call skip it, and leaves sounds all null, as
                // the exit test expects.
                players[i] = null;
            }
        }
    }
}
