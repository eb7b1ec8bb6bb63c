import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
   public static int[] crcTable;
   public static int chunkLength;
   public static int chunkCrc;
   public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
   public static final byte[] IEND_CHUNK = "IEND".getBytes();
   public static byte[] readBuffer = new byte[4096];
   public static int readOffset;
   public static Image[] images = new Image[423];
   public static boolean imagesReady = false;
   public static int loadIndex = 0;
   public static int loadCount = 0;
   public static int tickCount;
   public static String[] texts = new String[319];
   public static Graphics graphics;
   public static boolean keyHeld;
   public static boolean softKeysDirty;
   public static boolean repaintPending;
   public static boolean gameActive;
   public static int screenX;
   public static int screenY;
   public static int viewWidth;
   public static int viewHeight;
   public static int lineHeight;
   public static int textLeft;
   public static int textRight;
   public static int textMaxScroll;
   public static int[] textLineStarts = new int[150];
   public static int textTop;
   public static int textBottom;
   public static int textY;
   public static int textHeight;
   public static int textX;
   public static int textScroll;
   public static byte[] levelData;
   public static int[] levelValues;
   public static int posX;
   public static int posY;
   public static int destX;
   public static int destY;
   public static int moveSpeed;
   public static int moveDir;
   public static byte[] mapData;
   public static int walkFrame;
   public static int walkTimer;
   public static int idleTimer;
   public static int actionTimer;
   public static int actionTarget;
   public static int actionObject;
   public static int actionStep;
   public static int currentState;
   public static boolean startsEnabled;
   public static int objectCount;
   public static int selectedObject;
   public static int hoverObject;
   public static int cursorObject;
   public static int scrollX;
   public static int scrollY;
   public static int scrollTarget;
   public static int[] objectTypes;
   public static int[] objectVariants;
   public static int levelStartTime;
   public static int defaultState;
   public static int[] firstTypeStates;
   public static int[] secondTypeStates;
   public static int[] thirdTypeStates;
   public static int baseCount;
   public static int bonusTimer;
   public static int specialState;
   public static int messageCloseTime;
   public static int messageType;
   public static int[] queuedObjects;
   public static int[] queuedActions;
   public static int queueSize;
   public static int swayOffset;
   public static int animPhase;
   public static int animPhaseShifted;
   public static boolean selectionDrawn;
   public static boolean hintDrawn;
   public static int sceneId;
   public static int sceneBackgroundImage;
   public static int sceneWallImage;
   public static int sceneEdgeImage;
   public static int sceneFloorImage;
   public static int sceneDoorImage;
   public static int sceneDecorImage;
   public static int sceneWindowImage;
   public static int sceneExtraImage;
   public static int sceneOverlayImage;
   public static int sceneFrameCount;
   public static int pendingScene;
   public static int sceneTransition;
   public static boolean panelOpen;
   public static boolean panelCoversScene;
   public static int costTotal;
   public static int incomeTotal;
   public static int lossTotal;
   public static int bonusTotal;
   public static int rating;
   public static int level;
   public static int gameState;
   public static int gameTime;
   public static int sceneStartTick;

   private static void showMessage(int value, int type) {
      // -1 keeps the message open until a key closes it, and drawMessage shows soft keys and
      // scroll arrows only in that case.
      messageCloseTime = -1;
      messageType = type;
      int bottom = 175 - fontHeight(1024);
      int top = 22;
      int left = 35;
      int right = 214;
      int lineSpacing = 11;
      String message = "";
      int levelSound;
      int resultSound;
      // Levels fall in bands of twelve (1 to 12, 13 to 24, 25 to 36, 37 and up), and each band
      // picks its own sounds and background.
      if(level > 36) {
         levelSound = 8;
         resultSound = 4;
      } else if(level > 24) {
         levelSound = 9;
         resultSound = 5;
      } else if(level > 12) {
         levelSound = 10;
         resultSound = 6;
      } else {
         levelSound = 7;
         resultSound = 3;
      }

      if(type == 0) {
         String valueText = formatText(texts[314], String.valueOf(value), 1);
         // Level must be 1 to 48: the name, win and loss title tables start at 168, 216 and 264,
         // and level 48 reaches 311, just below texts 312 to 314.
         String levelName = texts[168 + level - 1];
         lineSpacing = 15;
         message = formatText(formatText(texts[41], valueText, 1), levelName, 2);
         // The level intro uses the full width, and the top per band clears that chapter's
         // background art.
         left = 0;
         right = 220;
         if(level > 36) {
            top = 72;
            bottom = 175 - fontHeight(1024);
         } else if(level > 24) {
            top = 68;
            bottom = 175 - fontHeight(1024);
         } else if(level > 12) {
            top = 47;
            bottom = 175 - fontHeight(1024);
         } else {
            top = 55;
            bottom = 175 - fontHeight(1024);
         }

         playSound(levelSound, 1);
      } else if(type == 1) {
         // Balance is bonus plus income minus loss and cost. It is filled in after the four totals
         // and before the rating, matching numbers 1 to 6.
         int balance = bonusTotal + incomeTotal - lossTotal - costTotal;
         String title = texts[216 + level - 1];
         String stats = formatText(texts[38], String.valueOf(costTotal), 1);
         stats = formatText(stats, String.valueOf(incomeTotal), 2);
         stats = formatText(stats, String.valueOf(lossTotal), 3);
         stats = formatText(stats, String.valueOf(bonusTotal), 4);
         stats = formatText(stats, String.valueOf(balance), 5);
         stats = formatText(stats, String.valueOf(rating), 6);
         message = formatText(formatText(texts[39], title, 1), stats, 2);
         playSound(resultSound, 1);
      } else if(type == 2) {
         String title = texts[264 + level - 1];
         int balance = bonusTotal + incomeTotal - lossTotal - costTotal;
         String stats = formatText(texts[38], String.valueOf(costTotal), 1);
         stats = formatText(stats, String.valueOf(incomeTotal), 2);
         stats = formatText(stats, String.valueOf(lossTotal), 3);
         stats = formatText(stats, String.valueOf(bonusTotal), 4);
         stats = formatText(stats, String.valueOf(balance), 5);
         stats = formatText(stats, String.valueOf(rating), 6);
         message = formatText(formatText(texts[39], title, 1), stats, 2);
         playSound(resultSound, 1);
      } else if(type == 3) {
         message = texts[312];
      } else if(type == 4) {
         message = texts[313];
      }

      layoutText(0, message, left, top, right - left, bottom - top, 6, 5, lineSpacing, true);
   }

   private static void drawChapterOneBackground() {
      graphics.setColor(9830185);
      graphics.fillRect(0, 0, 220, 74);
      drawVerticalGradient(0, 74, 220, 102, 9830185, 14415931, 24);
      graphics.setColor(6881244);
      graphics.fillRect(0, 0, 220, 4);
      graphics.setColor(2537522);
      graphics.drawLine(0, 4, 220, 4);
      drawImage(134, 0, 0, 20, 0);
      drawImage(135, 73, 0, 20, 0);
      graphics.setColor(808375);
      // Titles repeat every twelve levels, so levels 1, 13, 25 and 37 share texts[144].
      String title = texts[144 + (level - 1) % 12];
      int x = 146;
      int width = textWidth(0, title);
      // keep the centred title inside the right screen edge
      if(146 + (width >> 1) > 218) {
         x = 220 - (width >> 1) - 2;
      }

      drawText(0, title, x, 24, 17);
   }

   private static void drawChapterTwoBackground() {
      graphics.setColor(11926064);
      graphics.fillRect(0, 0, 220, 176);
      drawVerticalGradient(0, 48, 220, 128, 11926064, 14415931, 24);
      drawImage(132, 220, 0, 24, 0);
      graphics.setColor(808375);
      drawText(0, texts[144 + (level - 1) % 12], 6, 24, 20);
   }

   private static void drawChapterThreeBackground() {
      drawVerticalGradient(0, 0, 220, 176, 12254767, 5826304, 24);
      drawImage(131, 220, 0, 24, 0);
      graphics.setColor(808375);
      drawText(0, texts[144 + (level - 1) % 12], 6, 12, 20);
   }

   private static void drawChapterFourBackground() {
      graphics.setColor(13434676);
      graphics.fillRect(0, 0, 220, 72);
      drawVerticalGradient(0, 72, 220, 104, 13434676, 8577285, 24);
      drawImage(133, 0, 0, 20, 0);
      graphics.setColor(808375);
      String title = texts[144 + (level - 1) % 12];
      int x = 157;
      int width = textWidth(0, title);
      // Same rule as chapter one, centred at 157 instead.
      if(157 + (width >> 1) > 218) {
         x = 220 - (width >> 1) - 2;
      }

      drawText(0, title, x, 18, 17);
   }

   private static void drawNotebookBackground() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, 220, 176);
      graphics.setColor(11587578);

      // Ruled lines start 3 pixels above the text top and repeat every font line down to the soft
      // key strip.
      for(int y = textTop + 5 - 2; y < 175 - fontHeight(1024); y += fontHeight(0)) {
         graphics.drawLine(0, y, 220, y);
      }

      graphics.setColor(16761024);
      graphics.drawLine(29, 0, 29, 176);
      fontHeight(0);

      // Binding images go up from the soft key strip in 29 pixel steps and stop above y 29.
      for(int y = 175 - fontHeight(1024); y > 29; y -= 29) {
         drawImage(129, 0, y, 36, 0);
      }

      drawImage(130, 113, 13, 3, 0);
   }

   private static void drawMessage() {
      boolean waitingForKey = false;
      if(messageCloseTime == -1) {
         waitingForKey = true;
      }

      if(messageType == 0) {
         if(level > 36) {
            drawChapterFourBackground();
         } else if(level > 24) {
            drawChapterThreeBackground();
         } else if(level > 12) {
            drawChapterTwoBackground();
         } else {
            drawChapterOneBackground();
         }
      } else {
         drawNotebookBackground();
      }

      graphics.setColor(808375);
      drawTextBlock(textX, textY, textHeight, textScroll);
      if(waitingForKey) {
         drawSoftKeys(32, 35);
         boolean canScrollUp = false;
         if(textScroll > 0) {
            canScrollUp = true;
         }

         boolean canScrollDown = false;
         if(textScroll < textMaxScroll) {
            canScrollDown = true;
         }

         drawScrollArrows(canScrollUp, canScrollDown);
      }
   }

   private static void handleMessageKey(int keyState) {
      // Keys are ignored once the close time is reached or when no message is shown. Setting the
      // close time to gameTime is what ends a message.
      if(messageCloseTime != -1 && gameTime >= messageCloseTime || messageType == -1) {
         return;
      }

      // Scroll keys are checked first and return, so a press matching both a scroll mask and the
      // close mask only scrolls.
      if(keyMatches(keyState, 131072)) {
         scrollMessage(4);
         return;
      }

      if(keyMatches(keyState, 131074)) {
         scrollMessage(2);
         return;
      }

      if(keyMatches(keyState, 196616)) {
         messageCloseTime = gameTime;
      }
   }

   private static void releaseQueue() {
      queuedObjects = null;
      queuedActions = null;
   }

   private static void resetQueue() {
      // Arrays are allocated once and kept across resets; only the size is cleared.
      if(queuedObjects == null) {
         queuedObjects = new int[20];
      }

      if(queuedActions == null) {
         queuedActions = new int[20];
      }

      queueSize = 0;
   }

   private static void freeQueue() {
      queuedObjects = null;
      queuedActions = null;
      queuedObjects = null;
      queuedActions = null;
   }

   private static int getQueueSize() {
      return queueSize;
   }

   private static int getQueuedObject(int index) {
      return queuedObjects[index];
   }

   private static int getQueuedAction(int index) {
      return queuedActions[index];
   }

   private static void enqueueObject(int object) {
      // Action -2 marks a plain object entry with no action.
      enqueue(object, -2);
   }

   // the queue holds at most 20 object/action pairs
   private static void enqueue(int object, int action) {
      // Entries past 20 are silently dropped.
      if(queueSize >= 20) {
         return;
      }

      queuedObjects[queueSize] = object;
      queuedActions[queueSize] = action;
      queueSize++;
   }

   private static void removeQueued(int index) {
      // Shifts later entries down so queue order is kept, which the last-index searches depend on.
      for(int i = index; i < 19; i++) {
         queuedObjects[i] = queuedObjects[i + 1];
         queuedActions[i] = queuedActions[i + 1];
      }

      queueSize--;
   }

   private static int findLastTakeIndex() {
      // Searches from the newest entry back and gives -1 when the queue is empty or holds no take.
      for(int i = queueSize - 1; i >= 0; i--) {
         int object = getQueuedObject(i);
         switch(objectTypes[object]) {
         case 1:
         case 2:
         case 3:
            if(getQueuedAction(i) == -3) {
               return i;
            }
            break;
         case 7:
            if(getQueuedAction(i) == -3) {
               return i;
            }
            break;
         default:
            break;
         }
      }

      return -1;
   }

   private static int findLastReleaseIndex() {
      for(int i = queueSize - 1; i >= 0; i--) {
         int object = getQueuedObject(i);
         switch(objectTypes[object]) {
         case 0:
            if(getQueuedAction(i) == -4) {
               return i;
            }
            break;
         case 5:
            if(getQueuedAction(i) == -4) {
               return i;
            }
         case 2:
         case 3:
            if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5 || getQueuedAction(i) >= 0) {
               return i;
            }
            break;
         case 7:
            if(getQueuedAction(i) != -4 && getQueuedAction(i) != -5) {
               break;
            }
            return i;
         default:
            break;
         }
      }

      return -1;
   }

   private static int resolveCurrentState() {
      // A release queued after the last take wins and gives the default state. A take with no
      // later release maps its object's type to a state table indexed by its variant. An empty or
      // action-free queue keeps the current state.
      int takeIndex = findLastTakeIndex();
      int releaseIndex = findLastReleaseIndex();
      if(takeIndex != -1) {
         if(releaseIndex > takeIndex) {
            // Only object types 1, 2, 3 and 7 reach this switch, because those are the only types
            // findLastTakeIndex returns.
            return defaultState;
         }

         int object = getQueuedObject(takeIndex);
         switch(objectTypes[object]) {
         case 1:
            return firstTypeStates[objectVariants[object]];
         case 2:
            return secondTypeStates[objectVariants[object]];
         case 3:
            return thirdTypeStates[objectVariants[object]];
         case 7:
            return specialState;
         default:
            break;
         }
      } else if(releaseIndex == -1 && currentState != defaultState) {
         return currentState;
      }

      return defaultState;
   }

   private static boolean isToggleActive() {
      // Replays the queue in order, so a later entry overrides an earlier one. Type 4 with action
      // -7 turns it on, and types 0 and 5 with action -6 turn it off.
      boolean active = startsEnabled;

      for(int i = 0; i < queueSize; i++) {
         int object = getQueuedObject(i);
         if(objectTypes[object] == 4 && getQueuedAction(i) == -7) {
            active = true;
         }

         if(active && objectTypes[object] == 0 && getQueuedAction(i) == -6) {
            active = false;
         }

         if(active && objectTypes[object] == 5 && getQueuedAction(i) == -6) {
            active = false;
         }
      }

      return active;
   }

   private static int countRemaining() {
      // Every type 4 entry with action -7 lowers the count once, duplicates included.
      int remaining = baseCount;

      for(int i = 0; i < queueSize; i++) {
         if(objectTypes[getQueuedObject(i)] == 4 && getQueuedAction(i) == -7) {
            remaining--;
         }
      }

      return remaining;
   }

   private static boolean hasSpecialState() {
      // Starts as set when the special state differs from the default. The last type 7 entry
      // decides after that: -3 clears it, and -4 or -5 sets it.
      boolean initial = false;
      if(specialState != defaultState) {
         initial = true;
      }

      boolean result = initial;

      for(int i = 0; i < queueSize; i++) {
         if(objectTypes[getQueuedObject(i)] == 7) {
            if(getQueuedAction(i) == -3) {
               result = false;
            } else if(getQueuedAction(i) == -4 || getQueuedAction(i) == -5) {
               result = true;
            }
         }
      }

      return result;
   }

   private static boolean isVariantTaken(int variant) {
      for(int i = 0; i < queueSize; i++) {
         int object = getQueuedObject(i);
         // Only type 1 objects taken with action -3 count here.
         if(objectTypes[object] == 1 && objectVariants[object] == variant && getQueuedAction(i) == -3) {
            return true;
         }
      }

      return false;
   }

   private static boolean isQueued(int object) {
      for(int i = 0; i < queueSize; i++) {
         if(queuedObjects[i] == object) {
            return true;
         }
      }

      return false;
   }

   private static void resetScene() {
      sceneFrameCount = 0;
      sceneId = -1;
   }

   private static void setScene(int scene) {
      boolean changed = false;
      // Only a real scene change restarts the scene tick and reloads images. When sceneId is -1
      // after resetScene, nothing is unloaded.
      if(sceneId != scene) {
         changed = true;
         sceneStartTick = tickCount;
         if(sceneId >= 0) {
            // All four scene image groups are released before the new group loads, so two scenes'
            // images are never kept together.
            unloadImageGroup(3);
            unloadImageGroup(6);
            unloadImageGroup(4);
            unloadImageGroup(5);
            System.gc();
         }
      }

      sceneId = scene;
      // Scene to image group: 0 uses group 3, 1 uses group 6, 2 uses group 5, 3 uses group 4. Any
      // other scene id keeps the previous image fields.
      switch(scene) {
      case 0:
         sceneBackgroundImage = 326;
         sceneFloorImage = 327;
         sceneWallImage = 328;
         sceneEdgeImage = 329;
         sceneDoorImage = 330;
         sceneDecorImage = 332;
         sceneWindowImage = 331;
         sceneExtraImage = 335;
         sceneOverlayImage = 333;
         if(changed) {
            loadImageGroup(3);
         }
         return;
      case 1:
         sceneBackgroundImage = 382;
         sceneFloorImage = 383;
         sceneWallImage = 384;
         sceneEdgeImage = 385;
         sceneDoorImage = 386;
         sceneDecorImage = 388;
         sceneWindowImage = 387;
         sceneExtraImage = 394;
         sceneOverlayImage = 398;
         if(changed) {
            loadImageGroup(6);
         }
         return;
      case 2:
         sceneBackgroundImage = 364;
         sceneFloorImage = 365;
         sceneWallImage = 366;
         sceneEdgeImage = 367;
         sceneDoorImage = 368;
         sceneDecorImage = 370;
         sceneWindowImage = 369;
         sceneExtraImage = 376;
         sceneOverlayImage = 380;
         if(changed) {
            loadImageGroup(5);
         }
         return;
      case 3:
         sceneBackgroundImage = 347;
         sceneFloorImage = 348;
         sceneWallImage = 349;
         sceneEdgeImage = 350;
         sceneDoorImage = 351;
         sceneDecorImage = 353;
         sceneWindowImage = 352;
         sceneExtraImage = 358;
         sceneOverlayImage = 362;
         if(changed) {
            loadImageGroup(4);
         }
         break;
      default:
         break;
      }
   }

   private static void drawFrame() {
      sceneFrameCount++;
      // gameState 0 draws nothing here; only the soft key refresh below can run.
      if(gameState != 0) {
         if(gameState == 10) {
            drawHelpScreen();
         } else if(gameState == 7) {
            drawMapScreen();
         } else if(gameState == 6) {
            drawMenuScreen();
         } else if(messageType != -1) {
            drawMessage();
         } else {
            // Hint and selection flags are reset every frame before the scene draws them.
            hintDrawn = false;
            selectionDrawn = false;
            swayOffset = 0;
            int elapsed = gameTime - levelStartTime;
            // after ten seconds the sway swings between -1 and 1
            if(elapsed >= 10000) {
               // Each half of the 1400 ms cycle splits into two 350 ms steps, so the sway runs -1,
               // 0, 1, 0; e.g. elapsed 10700 gives cycle 1000 and sway 1, elapsed 11100 gives
               // cycle 300 and sway -1.
               int cycle = elapsed % 1400;
               if(cycle >= 700) {
                  swayOffset = 1 - cycle % 700 * 2 / 700;
               } else {
                  swayOffset = cycle * 2 / 700 - 1;
               }
            }

            // Steps 0 to 23 over a 4000 ms loop, about 167 ms per step; gameTime 3000 gives phase
            // 18, and the shifted phase (18 + 6) % 24 = 0 runs a quarter loop ahead.
            animPhase = 12 * (gameTime % 4000) / 2000;
            animPhaseShifted = (animPhase + 6) % 24;
            drawSceneBackground();
            drawSceneObjects();
            drawCharacters();
            if(sceneId == 0) {
               // Drawn after the characters so it covers them along the bottom strip of scene 0.
               drawImage(342, 0, 154, 36, 0);
            }

            drawSideMargins();
            drawEffects();
            drawHud();
            // The cursor is hidden only while an open panel covers the scene.
            if(!panelOpen || !panelCoversScene) {
               drawCursor();
            }

            if(panelOpen) {
               drawPanel();
            }

            // The scene redraw already covers the soft key area, so a pending soft key refresh is
            // dropped here.
            softKeysDirty = false;
         }
      }

      if(softKeysDirty) {
         softKeysDirty = false;
         drawSoftKeys(-1, 35);
      }
   }

   private static int getObjectIconGroup(int object) {
      switch(objectTypes[object]) {
      // Types -1, 8, 9 and unknown types have no icon and return -1.
      case -1:
         return -1;
      case 0:
         return 0;
      case 1:
         if(objectVariants[object] == 0) {
            return 2;
         }
         if(objectVariants[object] == 1) {
            return 1;
         }
         return 3;
      case 2:
         if(objectVariants[object] == 0) {
            return 2;
         }
         if(objectVariants[object] == 1) {
            return 1;
         }
         return 3;
      case 3:
         return 4;
      case 4:
         return 4;
      case 5:
         return 4;
      case 6:
         return 0;
      case 7:
         return 2;
      case 8:
      case 9:
         return -1;
      default:
         return -1;
      }
   }

   private static int getObjectIconFrame(int object) {
      switch(objectTypes[object]) {
      case -1:
         return -1;
      case 0:
         // Frame counts down with variant: variant 0 gives frame 4.
         return 5 - objectVariants[object] - 1;
      case 1:
         return 0;
      case 2:
         return 4;
      case 3:
         return 2 + objectVariants[object];
      case 4:
         return 0;
      case 5:
         return 1;
      case 6:
         return 0;
      case 7:
         return 2;
      case 8:
      case 9:
         return -1;
      default:
         return -1;
      }
   }

   private static void drawSideMargins() {
      // The scene spans from x 165 to the right end of its edge image, and scenes 2 and 3 trim 4
      // and 5 pixels. Whatever is left of 220 is filled as matching gradients on both sides.
      int sceneRight = 165 + imageWidth(sceneEdgeImage);
      if(sceneId == 2) {
         sceneRight -= 4;
      }

      if(sceneId == 3) {
         sceneRight -= 5;
      }

      int margin = 220 - sceneRight;
      if(margin > 0) {
         drawHorizontalGradient(sceneRight, 0, margin, 176, 11534304, 1866838, margin);
         drawHorizontalGradient(0, 0, margin, 176, 1866838, 11534304, margin);
         // For example, a 24 pixel margin gives 6 pixel bands redrawn at the inner edge of each
         // side.
         int edge = margin / 8 * 2;
         drawHorizontalGradient(sceneRight, 0, edge, 176, 11534304, 1866838, margin);
         drawHorizontalGradient(margin - edge, 0, edge, 176, 1866838, 11534304, margin);
      }
   }

   private static void drawSceneZeroSky() {
      graphics.setColor(8764612);
      graphics.fillRect(0, 0, 220, 154);
   }

   private static void drawSceneZeroBackdrop() {
      drawHorizontalGradient(179, 0, 47, 119, 8764612, 7973553, 8);
      graphics.setColor(7908018);
      graphics.drawLine(173, 0, 173, 52);
      int offset = 0;
      for(int x = 173; x >= 0; x -= 27) {
         drawImage(341, x, 52, 40, 0);
      }

      drawImage(340, 13, 12, 20, 0);
      int x = 15;
      // Each tile steps 17 pixels down and 4 pixels right, forming a slanted edge.
      for(int y = 52; y < 157; y += 17) {
         drawImage(339, x, y, 20, 0);
         x += 4;
      }

      drawImage(343, 45, 21, 36, 0);
      drawImage(345, 90, 10, 6, 0);
      drawImage(345, 117, 14, 6, 0);
      drawImage(346, 177, 21, 20, 0);
      drawImage(344, 28, 8, 33, 0);
   }

   private static void drawSceneOneSky() {
      drawVerticalGradient(0, 0, 220, 20, 6086635, 13301240, 8);
      // One pixel of drift per 240 ms, so a full 418 pixel pass takes 100320 ms; e.g. gameTime
      // 24000 gives x = 100. The product stays below about 42 million, so it fits an int.
      int period = 240 * 418;
      // clouds drift across a 418 pixel wide strip
      int x = 418 * (gameTime % period) / period;
      drawImage(393, x % 418, 9, 40, 0);
      // Each cloud sits at a fixed gap from the one before, and the modulo wraps it back to the
      // left once it passes 418.
      x += 44;
      drawImage(393, x % 418, 11, 40, 0);
      x += 88;
      drawImage(393, x % 418, 9, 40, 0);
      x += 66;
      drawImage(393, x % 418, 7, 40, 0);
      x += 88;
      drawImage(393, x % 418, 9, 40, 0);
   }

   private static void drawSceneOneBackdrop() {
      int offset = 0;
      drawImage(390, 13, 52, 36, 0);
      for(int x = 43; x < 220; x += 25) {
         drawImage(391, x, 52, 36, 0);
      }

      for(int x = 13; x >= 0; x -= 30) {
         drawImage(392, x, 52, 40, 0);
      }

      int x = 15;
      for(int y = 52; y < 157; y += 17) {
         drawImage(389, x, y, 20, 0);
         x += 4;
      }
   }

   private static void drawSceneTwoSky() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 220, 52);
      for(int x = 0; x < 220; x += 19) {
         drawImage(373, x, 6, 36, 0);
      }

      drawImage(375, 110, 19, 40, 0);
      drawImage(375, 110, 19, 24, 5);
      drawImage(375, 110, 19, 36, 4);
      drawImage(375, 110, 19, 20, 2);
      drawImage(374, 110, 19, 33, 0);
   }

   private static void drawSceneTwoBackdrop() {
      drawImage(371, 41, 56, 36, 0);
      for(int x = 59; x < 220; x += 29) {
         drawImage(372, x, 56, 36, 0);
      }
   }

   private static void drawSceneThreeSky() {
      drawVerticalGradient(0, 0, 220, 52, 0, 262325, 24);
      // Starting at a negative x lets the first tile show only partly, so the left edge is
      // covered.
      for(int x = -25; x < 220; x += 60) {
         drawImage(356, x, 48, 36, 0);
      }

      for(int x = -42; x < 220; x += 60) {
         drawImage(357, x, 8, 36, 0);
      }
   }

   private static void drawSceneThreeBackdrop() {
      drawImage(354, 35, 56, 36, 0);
      for(int x = 47; x < 220; x += 8) {
         drawImage(355, x, 56, 36, 0);
      }
   }
}
