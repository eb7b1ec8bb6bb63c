import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** High scores: the table from the main menu, and name entry when a finished game qualifies. */
public class ScoresTest {
  private static final String[] JILL = {"Jill", "Jill", "Jill", "Jill", "Jill", "Jill", "Jill", "Jill", "Jill", "Jill"};

  @After
  public void stop() {
    GameDriver.stop();
  }

  /** Row of main menu entry e among the shown entries. */
  private static int row(int entry) {
    int row = 0;
    for (int i = GameScreen.resourceIndex[465]; i < GameScreen.resourceIndex[466]; i++) {
      int e = GameScreen.resourceIndex[i];
      if (e == entry) return row;
      if (GameScreen.resourceIndex[0x212 + e * 4 + 2] != 2) row++;
    }
    throw new AssertionError("no entry " + entry);
  }

  private static void choose(int entry) {
    for (int i = row(entry); i > 0; i--) GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
  }

  private static void openHighScores() {
    choose(5);
    GameDriver.waitFor("high scores", 5000, new GameDriver.Condition() {
      public boolean holds() {
        return GameDriver.screen() == 5;
      }
    });
  }

  /**
   * New game, then at its opening story the game is made to have just finished day 48 with score:
   * confirming the story ends the game through the game's own code (scene 11, endGame).
   */
  private static void finishGameWith(int score) {
    choose(1);
    if (GameScreen.confirmShown) GameDriver.press(GameDriver.FIRE);
    if (GameDriver.screen() == 9 && !GameScreen.gameActive) GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScene(7, 20000);
    GameScreen.levelNumber = 49;
    GameScreen.gameScore = score;
    GameDriver.press(GameDriver.FIRE);
  }

  private static void waitForNameEntry() {
    GameDriver.waitFor("name entry", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.nameEntryActive;
      }
    });
  }

  private static void waitForMenu(final int screen) {
    GameDriver.waitFor("menu screen " + screen, 10000, new GameDriver.Condition() {
      public boolean holds() {
        return !GameScreen.nameEntryActive && !GameScreen.gameActive && GameDriver.screen() == screen;
      }
    });
  }

  private static void type(int... keys) {
    for (int key : keys) GameDriver.press(key);
  }

  @Test
  public void highScoresFromTheMainMenuShowTheDefaultTopTenScrollAndGoBack() {
    GameDriver.start();
    openHighScores();
    assertEquals(1, GameScreen.menuDepth);
    assertArrayEquals(JILL, Arrays.copyOf(GameScreen.scoreNames, 10));
    assertArrayEquals(new int[] {20000, 15000, 10000, 5000, 4000, 3000, 2500, 2000, 1500, 1000, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
        Arrays.copyOf(GameScreen.scoreValues, 20));
    assertEquals(10, GameScreen.lineCount);
    int last = GameScreen.layoutMaxScroll;
    assertTrue(last > 0);
    assertEquals(0, GameScreen.scoreScroll);
    GameDriver.press(GameDriver.UP);
    assertEquals(0, GameScreen.scoreScroll);
    for (int i = 0; i <= last; i++) GameDriver.press(GameDriver.DOWN);
    assertEquals(last, GameScreen.scoreScroll);
    GameDriver.press(GameDriver.UP);
    assertEquals(last - 1, GameScreen.scoreScroll);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(0, GameDriver.screen());
    assertEquals(0, GameScreen.menuDepth);
  }

  @Test
  public void aScoreAboveTheTenthIsNamedByMultiTapAndKeptInTheTable() {
    GameDriver.start();
    finishGameWith(12345);
    waitForNameEntry();
    assertEquals("", GameScreen.enteredName);
    // 5 5 5: J K L; right ends the cycle, so 5 adds J; delete drops it; 2 x5 wraps A B C 2 A.
    type(53, 53, 53, GameDriver.RIGHT, 53);
    assertEquals("LJ", GameScreen.enteredName);
    type(GameDriver.SOFT_RIGHT, 50, 50, 50, 50, 50);
    assertEquals("LA", GameScreen.enteredName);
    // Eight letters at most: the ninth replaces the last.
    type(51, 52, 54, 55, 56, 57, 50);
    assertEquals("LADGMPTA", GameScreen.enteredName);
    GameDriver.press(GameDriver.SOFT_LEFT);
    waitForMenu(5);
    assertEquals(1, GameScreen.menuDepth);
    assertTrue(GameScreen.scoreEntered);
    assertEquals("LADGMPTA", GameScreen.scoreNames[2]);
    assertEquals(12345, GameScreen.scoreValues[2]);
    assertEquals(3, GameScreen.scoreValues[12]);
    assertEquals(10000, GameScreen.scoreValues[3]);
    assertEquals(1500, GameScreen.scoreValues[9]);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(0, GameDriver.screen());
    assertFalse(GameScreen.scoreEntered);

    // The headless record store does not outlive GameDriver.start(): the saved table is read back instead.
    GameScreen.scoreValues = null;
    GameScreen.scoreNames = null;
    openHighScores();
    assertEquals("LADGMPTA", GameScreen.scoreNames[2]);
    assertEquals(12345, GameScreen.scoreValues[2]);
    GameDriver.press(GameDriver.SOFT_RIGHT);

    // The next qualifying game offers the last name typed ("hsname").
    finishGameWith(1600);
    waitForNameEntry();
    assertEquals("LADGMPTA", GameScreen.enteredName);
    GameDriver.press(GameDriver.SOFT_LEFT);
    waitForMenu(5);
    assertEquals("LADGMPTA", GameScreen.scoreNames[9]);
    assertEquals(1600, GameScreen.scoreValues[9]);
  }

  @Test
  public void aScoreEqualToTheTenthAsksNoNameAndReturnsToTheMainMenu() {
    GameDriver.start();
    finishGameWith(1000);
    GameDriver.waitFor("game end", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return !GameScreen.gameActive && GameScreen.sceneState == 11;
      }
    });
    GameDriver.sleep(300);
    assertFalse(GameScreen.nameEntryActive);
    assertEquals(0, GameDriver.screen());
    assertEquals(0, GameScreen.menuDepth);
    assertEquals(-1, GameScreen.queuedScreen);
    assertArrayEquals(JILL, Arrays.copyOf(GameScreen.scoreNames, 10));
    assertEquals(1000, GameScreen.scoreValues[9]);
  }
}
