import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Playing a level: cursor and the waiter's queue, serving guests, the HUD and the tutorial. */
public class PlayTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BOX = 0xFDFDD2;

  @After
  public void stop() {
    GameDriver.stop();
  }

  @Test
  public void cursorMovesAndTheWaiterCarriesOutTheQueuedTasksInOrder() {
    playLevelOne(false);
    assertCursor(2, 2);
    press(LEFT);
    assertCursor(1, 2);
    press(49); // key 1: up and left
    assertCursor(0, 1);
    press(57); // 9: down and right
    assertCursor(1, 2);
    press(51); // 3: up and right
    assertCursor(2, 1);
    press(55); // 7: down and left
    assertCursor(1, 2);
    press(DOWN);
    press(DOWN);
    press(DOWN); // wraps round the 5x5 grid
    assertCursor(1, 0);
    moveTo(0, 4);
    waitGuest(1);
    press(FIRE); // the guest: take the order
    press(57);
    press(RIGHT);
    press(FIRE);
    assertEquals(1, GameScreen.dialogType); // the dish picker of the prep counter
    pick(0);
    waitFor("a task done", new C() { public boolean holds() { return GameScreen.customerState[0] == 2 || prepStarted(); } });
    assertEquals(2, GameScreen.customerState[0]); // the first task first
    assertFalse(prepStarted());
    assertEquals(1, GameScreen.queueSize);
    waitFor("the dish", new C() { public boolean holds() { return prepStarted() && !GameScreen.waiterMoving; } });
    assertEquals(2, GameScreen.waiterNode); // at the prep counter
  }

  @Test
  public void aServedGuestPaysAndOneWhoWaitsTooLongIsALoss() {
    playLevelOne(false);
    int free = 0;
    while (GameScreen.slotKinds[free] != -1) free++;
    GameScreen.finishLevel[0] = 0; // a finish station, as the shop sells it
    GameScreen.slotKindIndex[free] = 0;
    GameScreen.slotKinds[free] = 3;
    waitGuest(1);
    GameScreen.customerStartTimes[0] = GameScreen.now - 10000; // patience runs out
    GameScreen.customerEndTimes[0] = GameScreen.now - 1;
    waitFor("the guest leaves", new C() { public boolean holds() { return GameScreen.customerState[0] != 1 && GameScreen.customerState[0] != 6; } });
    assertEquals(50, GameScreen.walkoutTotal);
    waitGuest(1);
    GameScreen.spawnsLeft = 0; // the day's last guest
    GameScreen.nextSpawnTime = GameScreen.now + 600000;
    moveTo(0, 4);
    press(FIRE);
    waitGuest(3);
    int order = GameScreen.customerOrders[0] * 2;
    GameScreen.itemFinish[order] = 0; // this guest wants the first finish too
    moveTo(2, 0);
    press(FIRE);
    pick(GameScreen.itemBase[order]);
    waitFor("the dish", new C() { public boolean holds() { return GameScreen.preparedItem[0] != -1; } });
    press(FIRE);
    moveTo(2, 4);
    press(FIRE);
    assertEquals(2, GameScreen.dialogType);
    pick(GameScreen.itemTopping[order]);
    waitFor("the topping", new C() { public boolean holds() { return GameScreen.toppingItem[0] != -1 && GameScreen.toppingType[0] == -1; } });
    press(FIRE);
    moveTo(4, 2);
    press(FIRE);
    assertEquals(3, GameScreen.dialogType);
    assertEquals(2, GameScreen.dialogCellCount);
    pick(0);
    waitFor("the finish", new C() { public boolean holds() { return GameScreen.finishItem[0] != -1 && GameScreen.finishType[0] == -1; } });
    press(FIRE);
    waitFor("the dish in hand", new C() { public boolean holds() { return GameScreen.heldItem != -1 && !GameScreen.waiterMoving; } });
    int held = GameScreen.heldItem * 2;
    assertEquals(GameScreen.itemBase[order], GameScreen.itemBase[held]);
    assertEquals(GameScreen.itemTopping[order], GameScreen.itemTopping[held]);
    assertEquals(0, GameScreen.itemFinish[held]);
    moveTo(0, 4);
    press(FIRE);
    waitGuest(5);
    GameScreen.incomeTotal = 100; // with the earlier takings the goal is met
    press(FIRE);
    waitFor("payment", new C() { public boolean holds() { return GameScreen.money > 0; } });
    int paid = GameScreen.money, shown = 0;
    assertTrue(paid > 42); // 15 + 15 + 12 and a tip
    for (int i = 0; i < 12; i++) {
      if (GameScreen.popups[i * 4 + 2] == paid && GameScreen.popups[i * 4 + 3] > GameScreen.now) shown++;
    }
    assertEquals(1, shown); // the takings rise on screen
    GameDriver.waitForScene(3, 20000); // every guest has come and gone with the goal met
  }

  @Test
  public void theHudIsDrawnAndTheLevelEndsWhenTheTimerRunsOut() {
    playLevelOne(false);
    GameScreen.incomeTotal = 40; // half the goal of 80
    GameScreen.levelTimeElapsed = GameScreen.levelTimeLimit - 300; // just before closing time
    waitFor("closing time", new C() { public boolean holds() { return GameScreen.levelTimeElapsed >= GameScreen.levelTimeLimit; } });
    waitFor("the goal meter", new C() { public boolean holds() { return GameScreen.meterWidth == 71 * 40 / 80; } });
    assertEquals(0x972829, pixel(100, 153)); // the rule over the HUD bar
    GameDriver.waitForScene(9, 20000); // the day is lost
  }

  @Test
  public void theTutorialTakesOnlyTheAskedActionsAndThenStartsTheLevel() {
    playLevelOne(true);
    assertTrue(GameScreen.tutorialActive);
    waitFor("the text box", new C() { public boolean holds() { return pixel(15, 60) == BOX; } });
    for (int i = 0; i < 400 && GameScreen.tutorialActive; i++) {
      int step = GameScreen.tutorialStep;
      GameDriver.sleep(100); // lets a step that is just starting put up its text
      if (step != GameScreen.tutorialStep) continue;
      if (GameScreen.tutorialTextShown) {
        press(FIRE); // next page, or the next timed step
      } else if (GameScreen.waiterMoving || GameScreen.queueSize > 0) {
        continue;
      } else if (step == 1) {
        waitFor("no text box", new C() { public boolean holds() { return pixel(15, 60) != BOX; } });
        moveTo(4, 1);
        press(FIRE); // the hatch is not what step 1 asks for
        assertEquals(1, GameScreen.tutorialStep);
        moveTo(2, 0);
      } else if (step == 2) {
        press(FIRE);
        press(RIGHT);
        pick(0); // the second dish is refused
        assertEquals(1, GameScreen.dialogType);
        press(LEFT);
        pick(0);
      } else if (step == 4 || step == 12 || step == 18) {
        press(FIRE); // take the dish
      } else if (step == 5 || step == 19 || step == 21) {
        moveTo(0, 4);
        if (GameScreen.customerState[0] != 0) press(FIRE);
      } else if (step == 9) {
        moveTo(4, 1);
        press(FIRE);
      } else if (step == 10 || step == 16) {
        moveTo(2, step == 10 ? 0 : 4);
        press(FIRE);
        pick(step == 10 ? 3 : 2);
      } else if (step == 13) {
        press(LEFT);
        assertCursor(2, 0); // only UP is taken here
        press(UP);
      } else if (step == 15) {
        moveTo(2, 4);
      } else {
        skipWaits();
      }
    }
    assertFalse(GameScreen.tutorialActive);
    assertEquals(25, GameScreen.tutorialStep);
    assertEquals(0, GameScreen.saveData[5]); // the tutorial option is cleared
    assertEquals(1, GameScreen.sceneState);
    assertTrue(GameScreen.timerRunning); // the real level's timer runs
    waitGuest(1);
  }

  /** A new game from the main menu, through story, map and intro, to play on level 1. */
  static void playLevelOne(boolean tutorial) {
    GameDriver.start();
    boolean saved = GameScreen.saveData[7] == 1;
    GameScreen.saveData[5] = (byte) (tutorial ? 1 : 0);
    if (GameScreen.saveData[8] < 1) GameScreen.saveData[8] = 1;
    if (saved) press(DOWN); // past Continue
    press(FIRE);
    if (GameScreen.confirmShown) press(FIRE); // yes, replace the saved game
    if (!tutorial) {
      press(DOWN); // chapter select: Chapter 1
      press(FIRE);
    }
    for (int scene : new int[] {7, 6, 5}) {
      GameDriver.waitForScene(scene, 20000);
      GameDriver.sleep(300);
      press(FIRE);
    }
    GameDriver.waitForScene(1, 20000);
    GameDriver.sleep(300); // the level is set up in the frame after the scene starts
  }

  static boolean prepStarted() {
    return GameScreen.prepItem[0] != -1 || GameScreen.preparedItem[0] != -1;
  }

  static void press(int key) {
    GameDriver.press(key);
  }

  static void pick(int cell) {
    for (int i = 0; i < cell; i++) press(RIGHT);
    GameDriver.sleep(200); // the picker ignores a confirm in its first 200 ms
    press(FIRE);
  }

  static void moveTo(int column, int row) {
    for (int i = 0; i < 5 && GameScreen.cursorColumn != column; i++) press(GameScreen.cursorColumn < column ? RIGHT : LEFT);
    for (int i = 0; i < 5 && GameScreen.cursorRow != row; i++) press(GameScreen.cursorRow < row ? DOWN : UP);
    assertCursor(column, row);
  }

  static void assertCursor(int column, int row) {
    assertEquals(column, GameScreen.cursorColumn);
    assertEquals(row, GameScreen.cursorRow);
  }

  /** Shortens the prep, topping and finish times (after their first sprinkles) once the waiter stands still. */
  static void skipWaits() {
    int now = GameScreen.now;
    if (GameScreen.waiterMoving) return;
    if (GameScreen.prepItem[0] != -1 && GameScreen.prepEnd[0] > now + 100) GameScreen.prepEnd[0] = now + 100;
    if (GameScreen.toppingType[0] != -1 && now > GameScreen.toppingStart[0] + 400 && GameScreen.toppingEnd[0] > now + 300) GameScreen.toppingEnd[0] = now + 300;
    if (GameScreen.finishType[0] != -1 && now > GameScreen.finishStart[0] + 200 && GameScreen.finishEnd[0] > now + 800) GameScreen.finishEnd[0] = now + 800;
  }

  abstract static class C implements GameDriver.Condition {
  }

  static void waitGuest(final int state) {
    waitFor("guest state " + state, new C() { public boolean holds() { return GameScreen.customerState[0] == state; } });
  }

  static void waitFor(String what, final C condition) {
    GameDriver.waitFor(what, 30000, new GameDriver.Condition() {
      public boolean holds() {
        skipWaits();
        return condition.holds();
      }
    });
  }

  static int pixel(int x, int y) {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    return image.getRGB(x, y) & 0xFFFFFF;
  }
}
