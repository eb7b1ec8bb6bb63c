import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameScreen, shows it and starts its thread.
 */
public class GameHost extends MIDlet {
  public static Display platform;

  protected void startApp() {
    platform = Display.getDisplay(this);
    // The first call creates the screen and starts its thread; a resume only shows it again.
    if (GameScreen.instance == null || GameScreen.host != this) {
      new GameScreen(this);
      platform.setCurrent(GameScreen.instance);
      GameScreen.gameThread.start();
    } else {
      platform.setCurrent(GameScreen.instance);
    }
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // A null thread is the stop signal for every loop of the game.
    GameScreen.gameThread = null;
  }
}
