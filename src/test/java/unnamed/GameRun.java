package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import app.game.GameMidlet;

/**
 * Runs a test scenario inside MicroEmulator, behind the startup check. run() sets the emulator up as
 * org.microemu.app.Headless does and starts app.game.TryMidlet in a fresh MIDlet class loader (fresh
 * statics; resources resolve as in the emulator). It then ends the game's own frame loop, so only
 * frame() steps the game, and runs the scenario, made through that loader, on the calling thread.
 * Scenario code uses the game's classes and the methods below; it must not use lambdas (the loader's
 * ASM 3 cannot read them) nor org.microemu classes (the loader would load copies of them).
 */
public final class GameRun {
    /**
     * The last start error logged during initMIDlet, used as the cause when TryMidlet fails to
     * start.
     */
    private static Throwable startError;

    /** Runs the scenario with empty record stores. */
    public static void run(Class<? extends Runnable> scenario) throws Exception {
        // A new temporary folder on each call, so every run starts with no records.
        run(Files.createTempDirectory("rms").toFile(), scenario);
    }

    /** Runs the scenario with the record stores kept as files in rmsFolder. */
    public static void run(final File rmsFolder, Class<? extends Runnable> scenario) throws Exception {
        Common emulator = new Common(new EmulatorContext() {
            // The emulator itself never paints the canvas.
            private final DisplayComponent screen = new NoUiDisplayComponent() {
                // Repaint requests are ignored; only frame() paints.
                public void repaintRequest(int x, int y, int width, int height) {
                }
            };
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are looked up through the running MIDlet's class, so they resolve
                // through its loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // No link is ever opened. ExitMenuLink still expects the game to quit after the
                // request.
                return false;
            }
        });
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsFolder;
            }
        });
        // 240x320 matches the image that frame() paints into.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--logCallLocation", "false",
                "--resizableDevice", "240", "320", "app.game.TryMidlet")), null, J2SEDevice.class);
        LoggerAppender errors = new LoggerAppender() {
            public void append(LoggingEvent event) {
                // Only errors that carry a throwable are kept, and the last one wins.
                if (event.getLevel() == LoggingEvent.ERROR && event.getThrowable() != null) {
                    startError = event.getThrowable();
                }
            }
        };
        // startError is static, so a failure from an earlier run must not leak into this one.
        startError = null;
        Logger.addAppender(errors);
        emulator.initMIDlet(true);
        // Removed right away, so only errors raised while starting are caught.
        Logger.removeAppender(errors);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            // The name is compared because the class comes from another loader, so a class literal
            // would never match.
            if (midlet == null || !midlet.getClass().getName().equals("app.game.TryMidlet")) {
                throw new AssertionError("TryMidlet did not start", startError);
            }
            // setCurrent, with its showNotify, takes effect on the emulator's event thread.
            for (int i = 0; Display.getDisplay(midlet).getCurrent() == null && i < 250; i++) {
                Thread.sleep(20);
            }
            ClassLoader loader = midlet.getClass().getClassLoader();
            // The loop is stopped before the scenario runs, so frames advance only through frame()
            // and the results repeat.
            stopLoop(loader.loadClass("unnamed.GameScreen"));
            // Loading the scenario through the MIDlet's loader makes it see the same statics as
            // the running game. The nested scenario classes are not public, hence setAccessible.
            Constructor<?> make = loader.loadClass(scenario.getName()).getDeclaredConstructor();
            make.setAccessible(true);
            ((Runnable) make.newInstance()).run();
        } finally {
            // Disposed even after a failure, so the next run starts from a fresh emulator.
            Common.dispose();
        }
    }

    // The loop's passes so far painted nothing, so with animTick back at 0 it is as if it never ran.
    private static void stopLoop(Class<?> screen) throws Exception {
        // running false ends the loop; then every static Thread field is joined.
        screen.getField("running").setBoolean(null, false);
        for (Field field : screen.getDeclaredFields()) {
            if (field.getType() == Thread.class) {
                field.setAccessible(true);
                Thread loop = (Thread) field.get(null);
                if (loop != null) {
                    // After 5 s the test carries on even if the thread has not ended.
                    loop.join(5000);
                }
            }
        }
        Field animTick = screen.getDeclaredField("animTick");
        animTick.setAccessible(true);
        // Only animTick is restored. Nothing else the loop's passes changed is reset here.
        animTick.setInt(null, 0);
    }

    /** The game's canvas, the display's current screen. */
    public static GameScreen screen() {
        return (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** One pass of the game's frame loop: animTick, then paint off-screen; returns the frame. */
    public static Image frame() {
        Image image = Image.createImage(240, 320);
        // Same order as the loop: the tick first, then paint.
        GameScreen.animTick++;
        screen().paint(image.getGraphics());
        return image;
    }

    /** Presses and releases a key: arrows -1..-4, fire -5, soft keys -6/-7, '0'..'9', '*', '#'. */
    public static void press(int keyCode) {
        // Pressed and released at once, so a key is never seen as held. Held keys need
        // PlayTest.hold.
        screen().keyPressed(keyCode);
        screen().keyReleased(keyCode);
    }

    /** A GameScreen static by name, private ones included. */
    public static Object get(String name) {
        try {
            // Only fields declared on GameScreen itself are found, not inherited ones.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            // Turning a missing field or access error into an AssertionError makes the test fail
            // with the cause.
            throw new AssertionError(e);
        }
    }

    /** Sets a GameScreen static by name. */
    public static void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses each key and paints the frame that sees it; returns the last frame. */
    public static Image keys(int... codes) {
        Image frame = null;
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            frame = frame();
        }
        return frame;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Record 1 of a store as stored, or null when the store holds none. */
    public static byte[] record(String name) {
        try {
            // Passing true creates a missing store empty, so a never-written name returns null
            // instead of throwing.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // RMS record ids start at 1.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
