/*
 * Plays whole games of GameHost through GameDriver's headless emulator, pressing keys and polling
 * the game's static fields. Slow parts are skipped by writing those fields directly, for example
 * to force a level to end. The helpers chain together: startChapterOne reaches the intro of level
 * 1, play turns an intro into running play, endLevel ends the level, and pass leaves each
 * following scene. Every test starts a fresh game with GameDriver.start, and the After method
 * stops it, so no game thread carries over into the next test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** A game from start to end: story, map, level messages, win and loss, lives, continue, chapters. */
public class FlowTest {
  static final int FIRE = GameDriver.FIRE;

  @After
  public void stop() {
    // Ending the game here lets the next test's start begin without a running game thread.
    GameDriver.stop();
  }

  /** Main menu: New game (after Continue when a save exists), answering the overwrite question. */
  static void newGame(int tutorialPending) {
    GameScreen.saveData[5] = (byte) tutorialPending;
    // When resourceIndex[0x214] is zero, one DOWN moves the cursor past Continue to New game
    // before FIRE selects.
    if (GameScreen.resourceIndex[0x212 + 2] == 0) GameDriver.press(GameDriver.DOWN);
    GameDriver.press(FIRE);
    // FIRE also answers the overwrite question when it appears.
    if (GameScreen.confirmShown) GameDriver.press(FIRE);
  }

  /** New game without the tutorial, then chapter 1 of the chapter select (screen 9). */
  static void startChapterOne() {
    GameDriver.start();
    // With saveData[8] at 1, New game opens chapter select (screen 9); DOWN and FIRE pick chapter
    // 1, then the story and map scenes are passed.
    GameScreen.saveData[8] = 1;
    newGame(0);
    assertEquals(9, GameDriver.screen());
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(FIRE);
    pass(7);
    pass(6);
    GameDriver.waitForScene(5, 10000);
  }

  /** Waits for a scene and presses confirm until it is left. */
  static void pass(final int scene) {
    GameDriver.waitForScene(scene, 15000);
    GameDriver.waitFor("leaving scene " + scene, 15000, new GameDriver.Condition() {
      public boolean holds() {
        // Checked before pressing, so a scene that was already left gets no extra key that could
        // reach the next scene; scene 10 is left with SOFT_LEFT instead of FIRE.
        if (GameScreen.sceneState != scene) return true;
        GameDriver.press(scene == 10 ? GameDriver.SOFT_LEFT : FIRE);
        return GameScreen.sceneState != scene;
      }
    });
  }

  /** From a level's intro (scene 5) into play (shop on the way from level 2 on). */
  static void play() {
    pass(5);
    if (GameScreen.levelNumber > 1) pass(10);
    GameDriver.waitForScene(1, 10000);
    // A short pause so play is running before the test changes its fields.
    GameDriver.sleep(150);
  }

  /** Ends the level at once (time is up); it is won when income reaches the goal. */
  static void endLevel(boolean win) {
    // A win sets income to the level's goal, e.g. levelConfig[1] on level 1; time elapsed equal to
    // the limit ends the level on the next check.
    GameScreen.incomeTotal = win ? GameScreen.levelConfig[4 * (GameScreen.levelNumber - 1) + 1] : 0;
    GameScreen.levelTimeElapsed = GameScreen.levelTimeLimit;
  }

  static void waitForMessage(final int type) {
    GameDriver.waitFor("message " + type, 15000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.messageType == type;
      }
    });
    GameDriver.sleep(100);
  }

  /** A pixel of the emulator's screen image. */
  static int pixel(int x, int y) {
    // Reaches the emulator's display image through MicroEmulator's J2SE classes; getRGB returns
    // ARGB, so callers mask with 0xffffff.
    return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ((org.microemu.device.j2se.J2SEDeviceDisplay)
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage()).getRGB(x, y);
  }

  static boolean groupLoaded(int group) {
    // A group counts as loaded when the sprite at its first slot, resourceIndex[37 + group], is
    // not null.
    return GameScreen.sprites[GameScreen.resourceIndex[37 + group]] != null;
  }

  /** Waits for the menu after a game, finishing a name entry on the way. */
  static void waitForMenu() {
    GameDriver.waitFor("main menu", 15000, new GameDriver.Condition() {
      public boolean holds() {
        // SOFT_LEFT is pressed on each poll while name entry is open, so the wait ends only back
        // in the menu.
        if (GameScreen.nameEntryActive) GameDriver.press(GameDriver.SOFT_LEFT);
        return !GameScreen.gameActive && !GameScreen.nameEntryActive;
      }
    });
  }

  @Test
  public void newGameRunsStoryMapIntroThenPlay() {
    GameDriver.start();
    newGame(1);
    GameDriver.waitForScene(7, 10000);
    assertEquals(400, GameScreen.pictureImage);
    assertEquals(GameScreen.labels[37], GameScreen.lastLayoutText);
    GameDriver.sleep(300);
    // Low 24 bits of zero mean a black pixel.
    assertEquals("story panel's dark frame", 0, pixel(44, 20) & 0xffffff);
    pass(7);
    GameDriver.waitForScene(6, 10000);
    assertEquals(1, GameScreen.mapMode);
    pass(6);
    GameDriver.waitForScene(5, 10000);
    assertEquals(1, GameScreen.levelNumber);
    assertEquals(0, GameScreen.messageType);
    assertTrue(GameScreen.lastLayoutText.indexOf("" + GameScreen.levelConfig[1]) >= 0);
    assertEquals(0, GameScreen.sceneId);
    assertTrue("chapter 1 art", groupLoaded(3));
    pass(5);
    GameDriver.waitForScene(1, 10000);
  }

  @Test
  public void winningShowsTotalsRatesTheLevelAndIntroducesTheNext() {
    startChapterOne();
    play();
    int timeBefore = GameScreen.levelTimeElapsed;
    GameDriver.sleep(500);
    assertTrue("the level timer runs", GameScreen.levelTimeElapsed > timeBefore);
    // Money 150 above the level's start value should become a score of 150.
    GameScreen.money = GameScreen.levelStartMoney + 150;
    endLevel(true);
    GameDriver.waitForScene(3, 10000);
    assertEquals(4, GameScreen.dialogType);
    assertEquals(150, GameScreen.gameScore);
    assertEquals(1, GameScreen.saveData[7]);
    waitForMessage(1);
    assertTrue(GameScreen.lastLayoutText.indexOf(GameScreen.labels[216]) >= 0);
    assertTrue(GameScreen.lastLayoutText.indexOf("150") >= 0);
    pass(3);
    GameDriver.waitForScene(6, 10000);
    assertEquals(2, GameScreen.levelNumber);
    assertEquals(2, GameScreen.levelRatings[0]);
    pass(6);
    GameDriver.waitForScene(5, 10000);
    assertEquals(0, GameScreen.messageType);
    assertTrue(GameScreen.lastLayoutText.indexOf("" + GameScreen.levelConfig[5]) >= 0);
  }

  @Test
  public void losingTakesALifeAndTheLastLifeEndsTheGame() {
    GameDriver.start();
    // Two UPs and FIRE open screen 5, where the first score is read; one point more should put
    // this game's score in that first place.
    GameDriver.press(GameDriver.UP);
    GameDriver.press(GameDriver.UP);
    GameDriver.press(FIRE);
    assertEquals(5, GameDriver.screen());
    final int score = GameScreen.scoreValues[0] + 1;
    GameDriver.press(GameDriver.SOFT_RIGHT);
    newGame(0);
    // Without setting saveData[8], the test still steers through chapter select by hand.
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(FIRE);
    pass(7);
    pass(6);
    play();
    endLevel(false);
    GameDriver.waitForScene(9, 10000);
    assertEquals(5, GameScreen.dialogType);
    waitForMessage(2);
    assertEquals(4, GameScreen.lives);
    pass(9);
    GameDriver.waitForScene(5, 10000);
    assertEquals(3, GameScreen.lives);
    assertEquals(1, GameScreen.levelNumber);
    play();
    // Lives set to 1, so this loss is the last and leads to the game-over message and name entry.
    GameScreen.lives = 1;
    GameScreen.gameScore = score;
    endLevel(false);
    GameDriver.waitForScene(9, 10000);
    waitForMessage(4);
    GameDriver.press(FIRE);
    GameDriver.waitFor("name entry", 15000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.nameEntryActive;
      }
    });
    GameDriver.press(GameDriver.SOFT_LEFT);
    waitForMenu();
    assertEquals(2, GameScreen.sceneState);
    assertEquals(5, GameDriver.screen());
    assertEquals(score, GameScreen.scoreValues[0]);
    assertEquals(0, GameScreen.saveData[7]);
  }

  @Test
  public void continueRestoresTheSavedGame() {
    startChapterOne();
    play();
    GameScreen.money = 120;
    GameScreen.lives = 3;
    // Values set before the win, then checked after Continue to show they were saved with the
    // level.
    GameScreen.prepLevel[1] = 0;
    endLevel(true);
    pass(3);
    pass(6);
    play();
    assertEquals(2, GameScreen.levelNumber);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(2, GameDriver.screen());
    // SOFT_RIGHT opens screen 2; two DOWNs and FIRE leave the game for the main menu, where FIRE
    // then picks Continue.
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(FIRE);
    waitForMenu();
    assertEquals(0, GameDriver.screen());
    assertEquals(0, GameScreen.resourceIndex[0x212 + 2]);
    GameDriver.press(FIRE);
    GameDriver.waitForScene(5, 10000);
    assertEquals(2, GameScreen.levelNumber);
    assertEquals(120, GameScreen.gameScore);
    assertEquals(120, GameScreen.money);
    assertEquals(3, GameScreen.lives);
    assertEquals(0, GameScreen.prepLevel[1]);
    assertTrue("chapter 1 art", groupLoaded(3));
  }

  @Test
  public void chaptersLoadTheirArtAndTheEndingCompletesTheGame() {
    startChapterOne();
    // groups[c] is the sprite group for chapter c; each chapter change must load its own group and
    // unload the previous one.
    int[] groups = {3, 6, 5, 4};
    play();
    // Winning level 11 leads to level 12, which the assertion below shows still belongs to chapter
    // 1.
    GameScreen.levelNumber = 11;
    endLevel(true);
    pass(3);
    assertEquals("level 12 is still chapter 1", 1, GameScreen.saveData[8]);
    pass(6);
    for (int chapter = 1; chapter < 4; chapter++) {
      play();
      // Winning level 12 * chapter must start chapter + 1: e.g. chapter 1 wins level 12 and
      // expects level 13 with sceneId 1.
      GameScreen.levelNumber = 12 * chapter;
      endLevel(true);
      pass(3);
      if (chapter == 1) assertEquals(2, GameScreen.saveData[8]);
      pass(6);
      GameDriver.waitForScene(5, 10000);
      assertEquals(12 * chapter + 1, GameScreen.levelNumber);
      assertEquals(chapter, GameScreen.sceneId);
      assertTrue(groupLoaded(groups[chapter]));
      assertFalse(groupLoaded(groups[chapter - 1]));
    }
    play();
    // Winning level 48 ends the game: the ending story shows two pictures, then the menu returns
    // with the level reset to 1.
    GameScreen.levelNumber = 48;
    endLevel(true);
    pass(3);
    assertEquals(0, GameScreen.saveData[7]);
    pass(6);
    GameDriver.waitForScene(7, 10000);
    assertEquals(GameScreen.labels[312], GameScreen.lastLayoutText);
    GameDriver.waitFor("second ending picture", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.pictureImage == 402;
      }
    });
    GameDriver.press(FIRE);
    waitForMenu();
    assertEquals(0x0b, GameScreen.sceneState);
    assertEquals(1, GameScreen.levelNumber);
  }
}
