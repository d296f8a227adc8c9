package app.game;

import java.lang.reflect.Field;

import unnamed.GameScreen;

/**
 * The try start: only what the real start does after its startup check (markReady, runGame).
 */
public class TryMidlet extends GameMidlet {
    protected void startApp() {
        try {
            // initState is private, so it is set through reflection. It must be 1 before init()
            // runs.
            Field initState = GameScreen.class.getDeclaredField("initState");
            initState.setAccessible(true);
            initState.setInt(null, 1);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the start, and GameRun reports that TryMidlet did
            // not start.
            throw new IllegalStateException(e);
        }
        init();
        resume();
    }
}
