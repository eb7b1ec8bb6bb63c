/*
 * Drives a new game through the menus into the shop at chapter 2, then checks browsing,
 * description scrolling, buying only when affordable, and which stations a later Continue or New
 * game keeps. Each test calls startWithChapterTwoReached first, so the save bytes are set before
 * enterShopAtChapterTwo walks the menus from the main menu. leaveShopAndQuit returns to the main
 * menu, which lets a test enter again or Continue. find and browseTo read the shop list, which is
 * stored as triples whose first two values are station type and level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
  /** From the main menu: New game, chapter 2 (level 13), the intro message, then the shop. */
  static void enterShopAtChapterTwo(String longDescription) {
    GameDriver.press(GameDriver.FIRE);
    // Continue is absent only when there is no save, so the screen is either the confirm box or
    // already the chapter select.
    if (GameDriver.screen() != 9) GameDriver.press(GameDriver.FIRE); // "overwrite the save?" yes
    assertEquals(9, GameDriver.screen());
    // With chapter 2 reached, two steps down from the top entry reach Chapter 2.
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScene(5, 20000);
    // The replacement text is what makes the description long enough for the scroll checks; it
    // must be set before FIRE leaves the intro.
    if (longDescription != null) GameScreen.labels[111] = longDescription;
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitForScene(10, 10000);
    assertEquals(13, GameScreen.levelNumber);
  }

  /** Left soft key out of the shop, then pause menu, Quit: back at the main menu. */
  static void leaveShopAndQuit() {
    GameDriver.press(GameDriver.SOFT_LEFT);
    GameDriver.waitForScene(1, 10000);
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(2, GameDriver.screen());
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.FIRE);
    GameDriver.waitFor("main menu", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return !GameScreen.gameActive && GameDriver.screen() == 0;
      }
    });
  }

  /**
   * Stride 3 walks the shop list entry by entry; the first entry matching both type and level is
   * returned, or -1 if none.
   */
  static int find(int type, int level) {
    for (int i = 0; i < GameScreen.shopCount; i++) {
      if (GameScreen.shopEntries[3 * i] == type && GameScreen.shopEntries[3 * i + 1] == level) return i;
    }
    return -1;
  }

  /**
   * The loop has no limit, so row must be a real shop index.
   */
  static void browseTo(int row) {
    while (GameScreen.shopCursor != row) GameDriver.press(GameDriver.RIGHT);
  }

  /**
   * Byte 5 off skips the tutorial, and byte 8 at 2 makes the chapter select offer chapter 2.
   */
  static void startWithChapterTwoReached() {
    GameDriver.start();
    GameScreen.saveData[5] = 0;
    GameScreen.saveData[8] = 2;
  }

  @Test
  public void shopBrowsesScrollsBuysWhenAffordableAndKeepsTheUpgrade() {
    startWithChapterTwoReached();
    String text = "";
    for (int i = 0; i < 40; i++) text += "word" + i + " ";
    enterShopAtChapterTwo(text);
    assertFalse(GameScreen.shopSuspended);
    // New game stations: prep counter 0 and topping bar 0 at level 0.
    assertEquals(0, GameScreen.prepLevel[0]);
    assertTrue(find(1, 0) >= 0);
    assertTrue(find(1, 1) >= 0);
    assertEquals(-1, find(1, 2));
    assertTrue(find(3, 0) >= 0);
    assertEquals(0, GameScreen.shopCursor);

    GameDriver.press(GameDriver.RIGHT);
    assertEquals(1, GameScreen.shopCursor);
    // From index 1, two LEFT presses go through 0 and wrap to the last entry.
    GameDriver.press(GameDriver.LEFT);
    GameDriver.press(GameDriver.LEFT);
    assertEquals(GameScreen.shopCount - 1, GameScreen.shopCursor);
    browseTo(find(1, 0));
    GameDriver.sleep(600);

    assertTrue(GameScreen.layoutMaxScroll > 0);
    GameDriver.press(GameDriver.DOWN);
    GameDriver.press(GameDriver.DOWN);
    assertEquals(2, GameScreen.scrollLine);
    GameDriver.press(GameDriver.UP);
    assertEquals(1, GameScreen.scrollLine);

    browseTo(find(1, 1));
    int money = GameScreen.money;
    // One below the cost, so the purchase is refused and money, level and purchaseTime stay
    // unchanged.
    GameScreen.money = 299; // the upgrade costs 300
    GameDriver.press(GameDriver.SOFT_RIGHT);
    GameDriver.sleep(300);
    assertEquals(299, GameScreen.money);
    assertEquals(0, GameScreen.prepLevel[0]);
    assertEquals(-1, GameScreen.purchaseTime);

    GameScreen.money = money;
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(money - 300, GameScreen.money);
    assertEquals(1, GameScreen.prepLevel[0]);
    GameDriver.waitFor("shop list refresh", 10000, new GameDriver.Condition() {
      public boolean holds() {
        return GameScreen.shopRefreshAt == -1 && GameScreen.purchaseTime == -1;
      }
    });
    assertEquals(-1, find(1, 1));
    assertTrue(find(1, 2) >= 0);

    leaveShopAndQuit();
    assertEquals(1, GameScreen.saveData[7]);
    // Clearing the level first shows that the 1 read after Continue comes from the save.
    GameScreen.prepLevel[0] = -1;
    GameDriver.press(GameDriver.FIRE); // Continue
    GameDriver.waitForScene(5, 20000);
    assertEquals(13, GameScreen.levelNumber);
    assertEquals(1, GameScreen.prepLevel[0]);
    assertEquals(money - 300, GameScreen.money);
    GameDriver.stop();
  }

  @Test
  public void aNewGameDoesNotKeepTheLastGamesFinishStation() {
    startWithChapterTwoReached();
    enterShopAtChapterTwo(null);
    browseTo(find(3, 0));
    GameDriver.press(GameDriver.SOFT_RIGHT);
    assertEquals(0, GameScreen.finishLevel[0]);
    leaveShopAndQuit();

    GameDriver.press(GameDriver.DOWN); // from Continue to New game
    enterShopAtChapterTwo(null);
    // The finish station bought in the previous game is gone after New game.
    assertEquals(-1, GameScreen.finishLevel[0]);
    leaveShopAndQuit();
    GameDriver.press(GameDriver.FIRE); // Continue
    GameDriver.waitForScene(5, 20000);
    // Kind 3 marks a finish station, so no slot holds one.
    for (int slot = 0; slot < 18; slot++) assertNotEquals(3, GameScreen.slotKinds[slot]);
    GameDriver.stop();
  }
}
