import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  public static int[] intData;
  public static int keyMask;
  public static int keyRepeat;
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static byte[] ioBuffer = new byte[4096];
  public static byte[] packedData = new byte[18749];
  public static int packedOffset;
  public static Image[] sprites = new Image[423];
  public static int spriteCount;
  public static Font plainFont = Font.getFont(64, 0, 0);
  public static Font boldFont = Font.getFont(64, 1, 16);
  public static int outlineColor;
  public static int pendingKey = -1;
  public static Graphics cachedGraphics = null;
  public static int viewX = 0;
  public static int viewY = 0;
  public static int frameCounter;
  public static int clock;
  public static int lastTick;
  public static int fpsTimer;
  public static int screenX;
  public static int screenY;
  public static int soundIndex;
  public static byte[] saveData;
  public static short[] stateShorts;
  public static boolean hasUndo;
  public static String[] labels = new String[319];
  public static Graphics graphics;
  public static boolean soundPlaying = false;
  public static ByteArrayOutputStream recordBuffer;
  public static DataOutputStream recordWriter;
  public static ByteArrayInputStream recordBytesIn;
  public static DataInputStream recordReader;
  public static boolean minimalFrame;
  public static boolean isPowerUp;
  public static GameHost host;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int commandResult;
  public static boolean isSlot;
  public static boolean keysEnabled;
  public static int[] counters = new int[5];
  public static int mapHeight;
  public static int comboCount;
  public static int menuTop;
  public static int menuBottom;
  public static int highlightY;
  public static int[] itemCounts;
  public static String[] playerNames;
  public static int pageSize;
  public static int lineCount;
  public static int cursorStep;
  public static int textX;
  public static int textY;
  public static int textLines;
  public static int lineSpacing;
  public static int textTop;
  public static int textBottom;
  public static int textLeft;
  public static int textRight;
  public static String enteredName;
  public static boolean nameChanged;
  public static int lastKeyTime;
  public static int timeLimit;
  public static int timerStart;
  public static int gameTime;
  public static boolean hasShownHint;
  public static int bonusCount;
  public static boolean[] slotFlags;
  public static int[] itemWidths;
  public static int[] slotCounts;
  public static int[] colorTable;
  public static int[] slotValues;
  public static int dialogState;
  public static int startTick2;
  public static int dialogNo;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int dialogTimer;
  public static int dialogLines;
  public static int dialogLine;
  public static boolean allDone;
  public static boolean isIntroShown;
  public static int boardWidth;
  public static int boardHeight;
  public static int boardX;
  public static int boardY;
  public static int destroyedBlocks;
  public static int remainingKeys;
  public static int coinCount;
  public static int enemyCount;
  public static int keyN;
  public static int pointerX;
  public static int pointerY;
  public static boolean transitionDone;
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int scrollTick;
  public static int pageCount;
  public static short[] levelTable2;
  public static boolean paused;
  public static int levelScore;
  public static int level2;
  public static int lives;
  public static int menuState2;
  public static int stateClock;
  public static int lastFrameTime;
  public static int accumulatedTime;
  public static int frameTick;
  public static int animStartTick;
  public static int scrollOffset;
  public static boolean isAssetsLoaded;
  public static int textWidth;
  public static String statusText;
  public static boolean isNameEntry;
  public static int fadeStart;
  public static int fadeMid;
  public static int fadeEnd;
  public static boolean isSessionReady;
  public static int fadeColorA;
  public static int fadeColorB;
  public static int fadeNextTime;
  public static int fadeTargetA;
  public static int fadeTargetB;

  /**
   * Advances the scene machine by one frame; returns false while paused, when no time is consumed
   * and nothing updates.
   */
  private static boolean onFrame() {
    if (paused) {
      return false;
    }

    lastFrameTime = fpsTimer;
    // The frame delta is capped at 200 ms so a long stall moves stateClock on by at most 200 per
    // frame, and timed scenes cannot skip several steps at once.
    if (lastFrameTime > 200) {
      lastFrameTime = 200;
    }
    stateClock += lastFrameTime;

    minimalFrame = true;

    switch (menuState2) {
      case 0x00:
        beginScene(0x07);
        break;
      case 0x01:
        updateBoard();
        updateEnemies();
        updateEffects();
        updateScore();
        if (isRoundOver()) {
          endRound();
          // levelTable2 holds four shorts per level, so level 3 reads entries 8 to 11; entry 1 is
          // the goal the collected count must reach to clear the level.
          if (getCollected() >= levelTable2[4 * (level2 - 1) + 1]) {
            beginScene(0x03);
            break;
          }
          beginScene(0x09);
        }
        break;
      case 0x03:
        if (!checkDialogTimeout2());
        else {
          if (dialogNo == -1) showDialog(0, 1);
          updateBlink();
          if (startTick2 != -1 && stateClock >= startTick2 || dialogNo == -1) {
            level2++;
            byte tmp;
            // Records the highest chapter reached, twelve levels per chapter: reaching level 13
            // gives 13 / 12 + 1 = 2. It is written only when it grows.
            if ((tmp = (byte) (level2 / 12 + 1)) > (saveData[8])) {
              saveData[8] = tmp;
              saveOptions();
            }
            beginScene(0x06);
          }
        }
        break;
      case 0x05:
        updateBlink();
        if (startTick2 != -1 && stateClock >= startTick2 || dialogNo == -1) {
          if (level2 > 1) beginScene(0x0a);
          else {
            beginScene(0x01);
            initLevel();
            if (level2 == 1 && 1 == (saveData[5]) && !isIntroShown) showTutorial();
          }
        }
        break;
      case 0x06:
        updateMotion();
        if (timeLimit != -1 && stateClock >= timeLimit) {
          if (level2 > 48) beginScene(0x07);
          else beginScene(0x05);
        }
        break;
      case 0x07:
        checkDialogTimeout();
        if (gameTime != -1 && stateClock >= gameTime) {
          if (level2 > 48) beginScene(0x0b);
          else beginScene(0x06);
        }
        break;
      case 0x09:
        if (!checkDialogTimeout2());
        else {
          if (dialogNo == -1) {
            // With one life left the last-life dialog is shown; the life itself is taken only
            // after the dialog ends.
            if (lives <= 1) showDialog(0, 4);
            else showDialog(0, 2);
          }
          updateBlink();
          if (startTick2 != -1 && stateClock >= startTick2 || dialogNo == -1) {
            // Losing the last life goes to scene 0x02, which clears the save.
            if (--lives <= 0) beginScene(0x02);
            else beginScene(0x05);
          }
        }
        break;
      case 0x0a:
        advanceDialogIndex();
        if (transitionDone) {
          saveGame(level2, bonusCount, lives);
          initLevel();
          beginScene(0x01);
          isPowerUp = true;
        }
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Runs the entry work for a scene and only then stores its id, so that work still sees the
   * previous menuState2.
   */
  private static void beginScene(int id) {
    switch (id) {
      case 0x01:
        if (!allDone) hasShownHint = true;
        break;
      case 0x02:
        clearSave();
        resumeGame();
        break;
      case 0x03:
        pushMenu(4, -1);
        // Folds the bonus into the score; at or past level 48 there is no next level to save, so
        // the save is cleared.
        levelScore += bonusCount - keyN;
        if (level2 >= 48) clearSave();
        else saveGame(level2 + 1, levelScore, lives);
        break;
      case 0x05:
        // Levels 1, 13, 25 and 37 start a chapter and load chapter data 0 to 3.
        if (((level2 - 1) % 12) == 0) loadChapter((level2 - 1) / 12);
        if (level2 != (saveData[4])) {
          saveData[4] = (byte) (level2);
          saveOptions();
        }
        showDialog(levelTable2[(4 * (level2 - 1)) + 1], 0);
        // Entry 0 of the level row is the time allowed in seconds, turned into milliseconds here.
        startTimer(levelTable2[(4 * (level2 - 1)) + 0] * 1000);
        break;
      case 0x06:
        if (level2 == 1) showStageIntro(1);
        else if (((level2 - 1) % 12) == 0) showStageIntro(2);
        else showStageIntro(0);

        break;
      case 0x07:
        drawMenuPrompt();
        break;
      case 0x09:
        pushMenu(5, -1);
        bonusCount = keyN;
        // Saves with one life fewer, matching the decrement that scene 0x09 makes when its dialog
        // ends.
        saveGame(level2, levelScore, lives - 1);
        markTimerStart();
        break;
      case 0x0A:
        resetSelection();
        break;
      case 0x0B:
        resumeGame();
        break;
      default:
        break;
    }
    menuState2 = id;
  }

  private static void refreshView() {
    updateFrame();
  }

  private static void resetCounters2() {
    accumulatedTime = 0;
    frameTick = 0;
    animStartTick = -1;
  }

  private static void tickCounter() {
    // Also advances when clock is behind accumulatedTime, so a clock that went backwards cannot
    // stall the counter; otherwise it advances every 400 ms.
    if (accumulatedTime > clock || clock - accumulatedTime > 400) {
      frameTick++;
      waitForPaint();
      accumulatedTime = clock;
    }
  }

  private static void drawLoadingScreen() {
    if (hasUndo) {
      for (int y = 0; y < 176; y += 19) {
        for (int x = 0; x < 220; x += 19) {
          drawTile(20, x, y, 20, 0);
        }
      }
    } else {
      graphics.setColor(0x71a1ab);
      graphics.fillRect(0, 0, 220, 176);
    }
    String text = labels[19];
    // Appends one to three dots, cycling with frameTick.
    for (int j = frameTick % 3, i = 0; i <= j; i++) {
      text = (text + '.');
    }
    graphics.setColor(0x2a5988);
    drawOutlinedString(0, text, 6, 175 - getFontHeight(1024), 20);
    if (!hasUndo || !isSessionReady) return;
    if (animStartTick == -1) {
      animStartTick = frameTick;
    }
    // seven-step card animation while loading
    int step = (frameTick - animStartTick) % 7;
    // acquireCard and releaseCard are paired so the card borrowed for the animation is always
    // returned.
    int card = acquireCard(0);
    if (step > 0) slotCounts[card * 2] = 0;
    if (step > 1) itemWidths[card * 2 + 1] = 1;
    if (step > 2) slotCounts[card * 2 + 1] = 1;
    if (step > 0x03) colorTable[card * 2 + 1] = 0;
    // On the seventh step the card is not drawn, giving a short blink before the cycle restarts.
    if (step != 0x06) {
      drawCard(card, 110, 0x58, true, -1, false);
    }
    releaseCard(card);
  }

  private static void initMenuState() {
    scrollOffset = 0;
    isAssetsLoaded = false;
    isSessionReady = false;

    textWidth = measureText(0, "w");
    // Ten widths of "w" serve as the width of the name entry box.
    textWidth *= 10;
  }

  private static void startSession() {
    updateSoundFlag();
    isSessionReady = true;
    isNameEntry = false;
  }

  private static void updateSoundFlag() {
    if ((saveData[7]) == 1) {
      stateShorts[0x214] = 0;
      stateShorts[0x217] |= 0x0001;
    } else {
      stateShorts[0x214] = 2;
      stateShorts[0x217] &= ~0x0001;
    }
  }

  private static String getHelpText(int id) {
    if (id == 1) return labels[62];
    return null;
  }

  private static void startLevel(int levelNo, int score) {
    clearSave();
    resetProgress();
    level2 = levelNo;
    levelScore = score;
    bonusCount = score;
    lives = 4;
    isSlot = true;
  }

  private static void handleMenuAction(int action) {
    if (action == 1) {
      stopIfCurrent(0);
      isAssetsLoaded = false;
      if ((saveData[5]) != 1) {
        // For each of the four chapter entries, actions 20 to 23, the short is 0 once that chapter
        // has been reached and 1 otherwise.
        for (int i = 0; i < 4; i++) stateShorts[0x212 + (i + 20) * 4 + 2] = (short) (1 - ((saveData[8]) > i ? 1 : 0));

        openMenu(9);
      } else startLevel(1, 0);
    }
    if (action == 19) {
      saveData[5] = 1;
      startLevel(1, 0);
    }
    // Actions 20 to 23 start at levels 1, 13, 25 and 37. The starting score is the level's goal
    // times 9 times the chapter index, so action 20 starts at 0 and action 21 at nine times the
    // level 13 goal.
    if (action >= 20 && action <= 23) startLevel(1 + 12 * (action - 20), (levelTable2[(4 * (1 + 12 * (action - 20) - 1)) + 1] * 9 * (action - 20)));
    if (action == 0) {
      stopIfCurrent(0);
      isAssetsLoaded = false;
      restoreSavedGame();
      isSlot = true;
    }
    if (action == 12) {
      isSlot = true;
      pauseGame();
    }
    if (action == 11) {
      stopIfCurrent(0);
      isAssetsLoaded = false;
      isSlot = true;
    }
  }

  private static void initFadeColors() {
    if (!isAssetsLoaded && (saveData[0]) == 1) {
      playSoundEffect(0, 0);
      isAssetsLoaded = true;
    }
    // Splash phases: fadeStart is 2000 ms from now, fadeMid 4000 ms and fadeEnd 9000 ms.
    fadeStart = clock;
    fadeMid = clock;
    fadeEnd = clock;
    fadeStart += 2000;
    fadeMid += 2000;
    fadeEnd += 2000;
    fadeMid += 2000;
    fadeEnd += 2000;
    fadeEnd += 3000;
    fadeColorA = 4226703;
    fadeColorB = 14668;
    fadeTargetA = 321499;
    fadeTargetB = 297602;
    fadeNextTime = clock + 250;
  }

  private static void drawSplash() {
    if (clock >= fadeMid) {
      fillShadedRect(0, 0, 220, 176, fadeColorA, fadeColorB, 12);
      drawTile(0x1d, 110, 88, 3, 0);
      // Twelve frames per 2000 ms. At clock % 2000 = 1000 the five tiles show frames 6, 8, 10, 0
      // and 2, each two frames behind the one before.
      int firstFrame = 12 * (clock % 2000) / 2000;
      drawTile(firstFrame + 8, 70, 94, 3, 0);
      int secondFrame = (firstFrame + 2) % 12;
      drawTile(secondFrame + 8, 55, 135, 3, 0);
      int thirdFrame = (secondFrame + 2) % 12;
      drawTile(thirdFrame + 8, 170, 110, 3, 0);
      int fourthFrame = (thirdFrame + 2) % 12;
      drawTile(fourthFrame + 8, 107, 128, 3, 0);
      int fifthFrame = (fourthFrame + 2) % 12;
      drawTile(fifthFrame + 8, 142, 113, 3, 0);
      return;
    }
    fillShadedRect(0, 0, 220, 176, fadeColorA, fadeColorB, 12);
    if (clock >= fadeStart) {
      drawTile(0x1c, 110, 88, 3, 0);
      return;
    } else {
      drawTile(0x1b, 110, 88, 3, 0);
      return;
    }
  }

  private static void updateFadeColors() {
    boolean finished = clock >= fadeEnd;
    if (clock >= fadeMid) {
      // The phase is switched only while the target still holds the previous phase's value, so
      // each switch happens once even though this runs every frame.
      if (fadeTargetA == 14737408) {
        fadeColorA = fadeTargetA;
        fadeColorB = fadeTargetB;
        fadeTargetA = 16776960;
        fadeTargetB = 15626496;
        fadeNextTime = clock + 250;
      }
    } else if (clock >= fadeStart) {
      if (fadeTargetA == 321499) {
        fadeColorA = fadeTargetA;
        fadeColorB = fadeTargetB;
        fadeTargetA = 14737408;
        fadeTargetB = 11571200;
        fadeNextTime = clock + 250;
      }
    }
    // Red and blue are blended together under the 0xff00ff mask and green on its own; the weights
    // 56 and 200 add to 256, so shifting right by 8 gives an exact mix. A blue channel going from
    // 0 to 255 becomes 255 * 56 >> 8 = 55 after one step.
    if (clock > fadeNextTime) {
      // blend 56/256 of the target colour into the current one
      fadeColorA = ((fadeTargetA & 0xff00ff) * 56 + (fadeColorA & 0xff00ff) * 200 & 0xff00ff00 | (fadeTargetA & 0xff00) * 56 + (fadeColorA & 0xff00) * 200 & 0xff0000) >> 8;
      fadeColorB = ((fadeTargetB & 0xff00ff) * 56 + (fadeColorB & 0xff00ff) * 200 & 0xff00ff00 | (fadeTargetB & 0xff00) * 56 + (fadeColorB & 0xff00) * 200 & 0xff0000) >> 8;
      // At most one blend step every 250 ms.
      fadeNextTime = clock + 250;
    }
    // After fadeEnd a key press is simulated on every call to leave the splash.
    if (finished) instance.keyPressed(stateShorts[17] - 50);
  }

  private static boolean drawBackdrop() {
    for (int i = 0; i < 176; i += 19) {
      for (int j = 0; j < 220; j += 19) {
        drawTile(20, j, i, 20, 0);
      }
    }
    if (!isSessionReady) return false;
    // Only screens 3, 5, 6, 7 and 8 get the framed panel; every other screen gets the outdoor
    // backdrop and a false return.
    if (isSessionReady &&
      counters[mapHeight] != 8 &&
      counters[mapHeight] != 6 &&
      counters[mapHeight] != 7 &&
      counters[mapHeight] != 5 &&
      counters[mapHeight] != 3) {
      drawTile(0, 110, 1, 17, 0);
      for (int x = 32; x >= 0; x -= 26) {
        drawTile(7, x, 63, 40, 0);
      }
      for (int x = 188; x < 220; x += 26) {
        drawTile(7, x, 63, 36, 0);
      }
      graphics.setColor(0xfffe5a);
      graphics.fillRect(0, 63, 220, 93);
        if (!keysEnabled) {
            graphics.setColor(0xffffff);
            // The height works out to one font height; the band covers the highlighted row.
            graphics.fillRect(0, highlightY, 220, highlightY + getFontHeight(0) - highlightY);
        }
      for (int x = 0; x < 220; x += 26) {
        drawTile(6, x, 174, 36, 0);
      }
      // Five cloud frames per second; each cloud is one frame ahead of the one before, wrapping
      // within 1 to 5.
      int cloudFrame = (clock % 1000) * 5 / 1000;
      int firstCloud;
      drawTile(firstCloud = 1 + cloudFrame, 53, 10, 33, 0);
      int secondCloud;
      drawTile(secondCloud = 1 + (cloudFrame + 1) % 5, 67, 12, 33, 0);
      int thirdCloud;
      drawTile(thirdCloud = 1 + (cloudFrame + 2) % 5, 153, 16, 33, 0);
      int fourthCloud;
      drawTile(fourthCloud = 1 + (cloudFrame + 3) % 5, 169, 8, 33, 0);
        if (!keysEnabled) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, highlightY, 220, highlightY + getFontHeight(0) - highlightY);
        }
      return false;
    }
    // The panel stops 4 pixels above the bottom text line.
    int panelBottom = 175 - getFontHeight(1024) - 4;
    for (int inset = 2; inset > 0; inset--) {
      graphics.setColor(0xffffff);
      graphics.fillRect(2 + 2 * inset, 4 + 2 * inset, 216, panelBottom - 4);
      graphics.setColor(0x03adea);
      graphics.drawRect(2 + 2 * inset, 4 + 2 * inset, 215, panelBottom - 4);
    }

    fillGradientVertical(2, 4, 216, 60, 0xffffff, 11459583, 8);
    graphics.setColor(0xaedbff);
    graphics.fillRect(2, 64, 216, panelBottom - 64);
    graphics.setColor(0x03adea);
    graphics.drawRect(2, 4, 215, panelBottom - 4);
    drawTile(0x15, 8, 8, 20, 0);
    drawTile(0x15, 0xd4, 8, 24, 0);
    return true;
  }

  private static void drawTitleText() {
    boolean hasFrame = drawBackdrop();
    // The title is drawn only over the framed panel.
    if (!keysEnabled && hasFrame) {
      String title = labels[comboCount];
      if (counters[mapHeight] == 0 || counters[mapHeight] == 3) {
        title = labels[46];
      }
      graphics.setColor(0xffee66);
      outlineColor = 0x303030;
      drawOutlinedString(1025, title, 110, 11, 17);
    }
  }

  private static void onKeyUpdate(int key) {
      if (key == 5 && saveData[5] == 0 && allDone) {
          allDone = false;
          initLevel();
          beginScene(1);
      }

      if (key == 0) {
          if (saveData[0] == 0) {
              isAssetsLoaded = false;
          } else if (!isAssetsLoaded) {
              playSoundEffect(0, 0);
              isAssetsLoaded = true;
          }
      }
  }

  private static void drawScoreScreen(int screen) {
      if (screen == 5) {
          graphics.setColor(0x084070);
          drawLines(0, 6, 64, scrollOffset);
          boolean canScrollUp = false;
          if (scrollOffset > 0) {
              canScrollUp = true;
          }
          boolean canScrollDown = false;
          // The down arrow shows while lines remain below the current page.
          if (scrollOffset + pageSize < lineCount) {
              canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawTitleLabels(-1, isNameEntry ? 35 : 6);

      }
  }

  private static void handlePointerInput(int keyCode, int action) {
      if (action == 5) {
          if (keyMatches(keyCode, 43)) {
              isNameEntry = false;
              activateItem(13, 1);
          } else if (keyMatches(keyCode, 131087)) {
              // scrollOffset stays within 0 and cursorStep.
              if (++scrollOffset > cursorStep) {
                  scrollOffset = cursorStep;
              }
          } else if (keyMatches(keyCode, 131085)) {
              if (--scrollOffset < 0) {
                  scrollOffset = 0;
              }
          }
      }
  }

  private static void handleSoundEvent(int code) {
      if (code == 0 && !isAssetsLoaded && ((saveData[0]) == 1)) {
          playSoundEffect(0, 0);
          isAssetsLoaded = true;
      }
  }

  private static void showHighScores(int action) {
      if (action == 5) {
          loadRecords(0);
          scrollOffset = 0;
          layoutText(
                  0,
                  buildHighScoreText(),
                  220 - 6 - 6,
                  175 - getFontHeight(1024) - 4 - 64,
                  true
          );
      }
  }

  private static String getPlayerName() {
    return "Jill";
  }

  private static int getDefaultScore() {
    return 0;
  }

  /**
   * Default scores for ranks 0 to 9, highest first; other ranks give 0.
   */
  private static int getScoreThreshold(int rank) {
    switch (rank) {
      case 0:
        return 20000;
      case 1:
        return 15000;
      case 2:
        return 10000;
      case 3:
        return 5000;
      case 4:
        return 4000;
      case 5:
        return 3000;
      case 6:
        return 2500;
      case 7:
        return 2000;
      case 8:
        return 1500;
      case 9:
        return 1000;
      default:
        return 0;
    }
  }

  private static String buildHighScoreText() {
    StringBuffer buf = new StringBuffer();
    int i = 0;
    for (; i < 10; i++) {
      String rowText = labels[48];
      // itemCounts holds the ten scores in 0 to 9 and a second value per row in 10 to 19.
      rowText = replacePlaceholder(rowText, itemCounts[i + 10] + "", 1);
      rowText = replacePlaceholder(rowText, playerNames[i] + "", 2);
      rowText = replacePlaceholder(rowText, itemCounts[i] + "", 3);
      buf.append(rowText);
    }

    return buf.toString();
  }

  /**
   * Returns an empty name when the record is missing or cannot be read; errors are dropped.
   */
  private static String loadHighScoreName() {
    String tmp = "";
    byte[] rec;
    if ((rec = readRecord("hsname")) != null) {
      try {
        recordBytesIn = new ByteArrayInputStream(rec);
        recordReader = new DataInputStream(recordBytesIn);
        tmp = recordReader.readUTF();
        recordBytesIn = null;
        recordReader = null;
      } catch (Exception ex) {
      }
    }
    return tmp;
  }

  private static void saveHighScoreName(String name) {
    try {
      recordBuffer = new ByteArrayOutputStream();
      recordWriter = new DataOutputStream(recordBuffer);
      recordWriter.writeUTF(name);
      byte[] data = recordBuffer.toByteArray();
      recordBuffer = null;
      recordWriter = null;
      writeRecord("hsname", data);
    } catch (Exception ex) {
    }
  }

  private static void submitHighScore(int score) {
    loadRecords(0);
    isNameEntry = false;
    // Only a score above the tenth entry gets a place; the typed name becomes the default next
    // time.
    if (score > itemCounts[9]) {
      statusText = loadHighScoreName();
      String title = labels[28];
      String playerName = statusText;
      String prompt = title;
      String defaultText = playerName;
      String result = promptName(prompt, defaultText, 32, 8);
      insertRecord(0, result, score, 0, 0, null);
      saveHighScoreName(result);
      setQueuedScreen(5);
      isNameEntry = true;
      saveRecords();
    }
  }

  private static void drawNameEntry() {
    for (int y = 0; y < 176; y += 19) {
      for (int x = 0; x < 220; x += 19) {
        drawTile(20, x, y, 20, 0);
      }
    }
    int boxWidth = textWidth;

    int x = 220 / 2 - (boxWidth >> 1) + 3;
    // The box is kept at most 218 pixels wide, with the text then starting 3 pixels in.
    if (boxWidth > 220 - 2) {
      boxWidth = 220 - 2;
      x = 3;
    }

    int lineHeight = getFontHeight(0);
    int boxX = 220 / 2 - (boxWidth >> 1);
    String vName = enteredName;
    String levelText = levelScore + "";

    graphics.setColor(0x084070);
    drawOutlinedString(0, labels[28], 220 / 2, 11, 17);

    int boxY = 11 + lineHeight + (lineHeight >> 3);
    // The box never starts above y = 78, whatever the font height.
    if (boxY < 78) {
      boxY = 78;
    }

    // Centres the text line in the 20-pixel-high box.
    int nameY = boxY + 10 - (lineHeight >> 1);

    graphics.setColor(0xffff77);
    graphics.fillRect(boxX, boxY, boxWidth - 1, 20);
    graphics.setColor(0x484840);
    graphics.drawRect(boxX, boxY, boxWidth - 1, 20);

    graphics.setColor(0x084070);
    drawOutlinedString(0, vName, x, nameY, 20);

    // underline the next free slot, or the last typed character while it is still fresh
    String nameStr = enteredName;
    int nameLen = nameStr.length();
    int charWidth;
    // With fewer than eight characters, the underline marks the next free slot when the name is
    // empty or no key came for a second. Otherwise it marks the last character, so a full name
    // always underlines its last character.
    if (nameLen < 8
        && (nameLen <= 0 || clock - lastKeyTime > 1000)) {
      charWidth = measureText(0, "_");
    } else {
      charWidth = measureText(0, nameStr.substring(nameLen - 1, nameLen));
      nameStr = nameStr.substring(0, nameLen - 1);
    }
    int lineX = x + measureText(0, nameStr);
    int lineY = nameY + lineHeight;
    graphics.drawLine(lineX, lineY, lineX + charWidth, lineY);

    drawTitleLabels(33, 31);
  }

  public GameScreen() {
    // Passing false keeps key events delivered to the keyPressed methods.
    super(false);
  }

  public GameScreen(GameHost gameHost) {
    super(false);
    host = gameHost;
    instance = this;
    setFullScreenMode(true);
    // The thread is created here but started elsewhere.
    gameThread = new Thread(this);
  }
}
