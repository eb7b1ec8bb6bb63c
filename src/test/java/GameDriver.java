import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameHost in MicroEmulator's headless device (system class loader, so the test reads the
 * game's own static fields) and sends it keys the way the phone does.
 */
public final class GameDriver {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public interface Condition {
    boolean holds();
  }

  private GameDriver() {
  }

  /** Starts a fresh game and waits for the main menu. */
  public static void start() {
    stop();
    // A game that ran before in this JVM left these set; the new one sets them again when ready.
    GameScreen.instance = null;
    GameScreen.isSessionReady = false;
    GameScreen.splashActive = true;
    GameScreen.gameActive = false;
    Headless.main(new String[] {"--resizableDevice", "220", "176", "--appclassloader", "system", "GameHost"});
    waitFor("main menu", 20000, new Condition() {
      public boolean holds() {
        return GameScreen.isSessionReady && !GameScreen.splashActive && !GameScreen.gameActive;
      }
    });
  }

  /** Ends the running game, if any, and waits for its thread to finish. */
  public static void stop() {
    Thread thread = GameScreen.gameThread;
    if (MIDletBridge.getCurrentMIDlet() instanceof GameHost) {
      // The game's loop ends, and its thread tells the emulator that the MIDlet is gone.
      ((GameHost) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }
    if (thread != null) {
      try {
        thread.join(10000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void press(int keyCode) {
    GameScreen.instance.keyPressed(keyCode);
    sleep(60);
    GameScreen.instance.keyReleased(keyCode);
    sleep(140);
  }

  public static void waitFor(String what, long millis, Condition condition) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      sleep(20);
    }
  }

  public static void waitForScene(final int scene, long millis) {
    waitFor("scene " + scene, millis, new Condition() {
      public boolean holds() {
        return GameScreen.gameActive && GameScreen.sceneState == scene;
      }
    });
  }

  public static int screen() {
    return GameScreen.menuStack[GameScreen.menuDepth];
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
