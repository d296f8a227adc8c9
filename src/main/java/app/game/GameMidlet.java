/*
 * Runs the game's MIDlet lifecycle. The first startApp builds a GameScreen and starts its loop.
 * Later starts and resume go through showScreen, which creates a shared screen on first use and
 * makes it current. Pause and shutdown go to that screen and to the static GameScreen.running
 * flag.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet {
   public static GameMidlet instance;
   private static GameScreen screen;

   public void registerInstance() {
      instance = this;
   }

   public void resume() {
      this.showScreen();
   }

   public void showScreen() {
      if (screen == null) {
         screen = new GameScreen(51);
      }

      // The display is looked up through the static instance, so registerInstance (via init) has
      // to run before this.
      Display.getDisplay(instance).setCurrent(screen);
      screen.showNotify();
   }

   public void init() {
      this.registerInstance();
   }

   public void destroyApp(boolean unconditional) {
      GameScreen.running = false;
      this.notifyDestroyed();
   }

   public static int launchCount = 0;
   protected void pauseApp() {
      screen.hideNotify();
   }

   // The first start launches the game; later starts show the existing screen again
   protected void startApp() {
      if (this.launchCount == 0) {
         new GameScreen(this, 0).startLoop();
         this.launchCount++;
      } else {
         this.showScreen();
      }
   }
}
