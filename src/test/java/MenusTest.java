import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menus through GameHost: main menu, options, help and about, new game and chapter select,
 * pause menu, exit. Each start begins with no records: sound, vibration and tutorial on, no save.
 */
public class MenusTest {
  private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, BACK = GameDriver.SOFT_RIGHT;

  private static int field(int entry, int k) {
    return GameScreen.resourceIndex[0x212 + entry * 4 + k];
  }

  /** The entry ids the current screen shows, in order (the hidden ones left out). */
  private static int[] shown() {
    int screen = GameDriver.screen();
    int from = GameScreen.resourceIndex[465 + screen], to = GameScreen.resourceIndex[466 + screen];
    int[] ids = new int[to - from];
    int n = 0;
    for (int i = from; i < to; i++) {
      if (field(GameScreen.resourceIndex[i], 2) != 2) ids[n++] = GameScreen.resourceIndex[i];
    }
    return java.util.Arrays.copyOf(ids, n);
  }

  private static int selected() {
    return shown()[GameScreen.menuSelection];
  }

  /** Moves down to entry and selects it. */
  private static void choose(int entry) {
    for (int i = 0; i < 12 && selected() != entry; i++) GameDriver.press(DOWN);
    assertEquals(entry, selected());
    GameDriver.press(FIRE);
  }

  private static boolean musicPlays() {
    return GameScreen.titleMusicStarted && GameScreen.currentSoundIndex == 0 && GameScreen.musicPlayer != null;
  }

  private static void waitForMainMenu() {
    GameDriver.waitFor("main menu", 20000, new GameDriver.Condition() {
      public boolean holds() {
        return !GameScreen.gameActive && GameDriver.screen() == 0 && GameScreen.sceneState == 0;
      }
    });
  }

  /** The first New game (tutorial on, no save): level 1 starts with its story and tutorial. */
  private static void startTutorialLevel() {
    assertEquals(1, GameScreen.saveData[5]);
    choose(1);
    GameDriver.waitForScene(7, 20000);
    assertEquals(1, GameScreen.levelNumber);
  }

  @Test
  public void mainMenuMovesOverTheShownEntriesAndPlaysItsMusic() {
    GameDriver.start();
    assertEquals(0, GameScreen.menuDepth);
    assertTrue(musicPlays());
    // No save yet: Continue is hidden and the selection starts on New game.
    assertEquals(2, field(0, 2));
    int[] ids = shown();
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, ids);
    for (int i = 0; i < ids.length; i++) {
      assertEquals(ids[i], selected());
      GameDriver.press(DOWN);
    }
    assertEquals(ids[0], selected());
    GameDriver.press(UP);
    assertEquals(6, selected());
    choose(5);
    assertEquals(5, GameDriver.screen());
    GameDriver.press(BACK);
    assertEquals(0, GameDriver.screen());
    GameDriver.stop();
  }

  @Test
  public void optionsSwitchAtOnceAndAreReadBackAtTheNextStart() {
    GameDriver.start();
    choose(2);
    assertEquals(1, GameDriver.screen());
    for (int i = 0; i < 2; i++) {
      int sound = GameScreen.saveData[0];
      GameDriver.press(FIRE);
      assertEquals(1 - sound, GameScreen.saveData[0]);
      // The music stops or starts at once.
      assertEquals(sound == 0, musicPlays());
      assertEquals(sound == 0, GameScreen.musicPlayer != null);
    }
    choose(8);
    choose(9);
    assertEquals(0, GameScreen.saveData[1]);
    assertEquals(0, GameScreen.saveData[5]);
    // Each start gets a new memory record store, so the next start is loadOptions run again.
    GameScreen.saveData = new byte[9];
    GameScreen.saveData[1] = GameScreen.saveData[5] = 1;
    try {
      java.lang.reflect.Method loadOptions = GameScreen.class.getDeclaredMethod("loadOptions");
      loadOptions.setAccessible(true);
      loadOptions.invoke(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, GameScreen.saveData);
    GameDriver.stop();
  }

  @Test
  public void helpScrollsAndAboutShowsAndBothGoBack() {
    GameDriver.start();
    choose(3);
    assertEquals(6, GameDriver.screen());
    assertTrue(GameScreen.layoutMaxScroll > 0);
    GameDriver.press(DOWN);
    GameDriver.press(DOWN);
    assertEquals(2, GameScreen.scrollLine);
    GameDriver.press(UP);
    assertEquals(1, GameScreen.scrollLine);
    GameDriver.press(BACK);
    assertEquals(0, GameDriver.screen());
    choose(4);
    assertEquals(3, GameDriver.screen());
    GameDriver.press(BACK);
    assertEquals(0, GameDriver.screen());
    GameDriver.stop();
  }

  @Test
  public void newGameAsksBeforeOverwritingAndOpensTheChapters() {
    GameDriver.start();
    startTutorialLevel();
    // A save made in the level: after Quit, Continue shows and New game asks first.
    GameScreen.saveData[7] = 1;
    GameDriver.press(BACK);
    choose(12);
    waitForMainMenu();
    assertEquals(0, field(0, 2));
    assertEquals(0, selected());
    choose(1);
    assertTrue(GameScreen.confirmShown);
    GameDriver.press(BACK);
    assertFalse(GameScreen.confirmShown);
    assertEquals(0, GameDriver.screen());
    assertEquals(1, GameScreen.saveData[7]);
    // Tutorial done, chapter 2 reached: the chapter select.
    GameScreen.saveData[5] = 0;
    GameScreen.saveData[8] = 2;
    GameDriver.press(FIRE);
    GameDriver.press(FIRE);
    assertEquals(9, GameDriver.screen());
    assertArrayEquals(new int[] {19, 20, 21, 22, 23}, shown());
    assertEquals(0, field(21, 2));
    assertEquals(1, field(22, 2));
    choose(22);
    assertEquals(9, GameDriver.screen());
    assertFalse(GameScreen.gameActive);
    GameDriver.press(UP);
    GameDriver.press(FIRE);
    GameDriver.waitForScene(5, 20000);
    assertEquals(13, GameScreen.levelNumber);
    assertEquals(0, GameScreen.saveData[7]);
    GameDriver.stop();
  }

  @Test
  public void pauseMenuResumesTheLevelAsItWasOrQuits() {
    GameDriver.start();
    startTutorialLevel();
    GameDriver.press(BACK);
    assertFalse(GameScreen.gameActive);
    assertEquals(2, GameDriver.screen());
    int now = GameScreen.now;
    GameDriver.sleep(300);
    assertEquals(now, GameScreen.now);
    choose(11);
    assertTrue(GameScreen.gameActive);
    assertEquals(7, GameScreen.sceneState);
    assertEquals(1, GameScreen.levelNumber);
    // Hiding the app opens the pause menu too.
    GameScreen.instance.hideNotify();
    GameScreen.instance.showNotify();
    assertFalse(GameScreen.gameActive);
    assertEquals(2, GameDriver.screen());
    choose(2);
    assertEquals(1, GameDriver.screen());
    GameDriver.press(BACK);
    assertEquals(2, GameDriver.screen());
    choose(12);
    waitForMainMenu();
    GameDriver.stop();
  }

  @Test
  public void exitEndsTheMidlet() {
    GameDriver.start();
    choose(6);
    GameDriver.waitFor("exit", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.gameThread == null && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameHost);
      }
    });
    GameDriver.stop();
  }
}
