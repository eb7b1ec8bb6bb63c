import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
   public static int[] workInts;
   public static int decodePos;
   public static int decodeLength;
   public static final byte[] IEND_TAG = "IEND".getBytes();
   public static final byte[] IDAT_TAG = "IDAT".getBytes();
   public static byte[] pngBuffer = new byte[4096];
   public static int loadStep;
   public static int loadTotal;
   public static Player player;
   public static VolumeControl volumeControl;
   public static Font autoFnt = Font.getFont(64, 1, 8);
   public static int textOutline;
   public static int gIdx = -1;
   public static int gameState;
   public static int nextState;
   public static int stateTimer;
   public static int[] menuItems;
   public static String[] labels = new String[319];
   public static boolean[] lBits = new boolean[110];
   public static Graphics g;
   public static boolean needRepaint = false;
   public static boolean musicEnabled;
   public static boolean redrawPending;
   public static int frameCount;
   public static boolean vibrationEnabled;
   public static boolean pauseRequested;
   public static boolean gameStarted;
   public static int[] levelScores;
   public static int level;
   public static int day;
   public static int descMaxScroll;
   public static String[] strPool = new String[150];
   public static boolean levelEnded;
   public static int menuCursor;
   public static int descStart;
   public static int descCount;
   public static int descTextId;
   public static int descScroll;
   public static String messageText;
   public static int[] lineBreaks;
   public static int money;
   public static int animTime;
   public static int waiterFrame;
   public static int idleStep;
   public static int waiterX;
   public static int waiterY;
   public static int waiterNode;
   public static int targetNode;
   public static boolean waiterMoving;
   public static int arrivedFrame;
   public static short[] layoutData;
   public static int[] slotType;
   public static int[] slotIndex;
   public static int noItem;
   /**
    * Each item owns two parts at index item*2 and item*2+1. A value of -1 marks an empty base,
    * topping or finish.
    */
   public static int[] itemBase;
   public static int[] itemTopping;
   public static int[] itemFinish;
   public static int[] prepLevel;
   public static int[] preparedItem;
   public static int[] prepItem;
   public static int[] prepStart;
   public static int[] prepEnd;
   public static int[] toppingLevel;
   public static int[] toppingItem;
   public static int[] toppingType;
   public static int[] toppingStart;
   public static int[] toppingEnd;
   public static int[] finishLevel;
   public static int[] finishItem;
   public static int[] finishType;
   public static int[] finishStart;
   public static int[] finishEnd;
   public static int[] stationUpgrade;
   public static boolean specialActive;
   public static int specialEnd;
   public static int supplyLevel;
   public static int supply;
   public static int supplyStart;
   public static int supplyEnd;
   public static boolean supplyPending;
   public static int handedTime;
   public static int handedItem;
   public static int[] customerKind;
   public static int[] customerState;
   public static short[] customerTable;
   public static int ordersTaken;
   public static int ordersServed;
   public static int ordersLost;
   public static int customersServed;
   public static int customersLost;
   public static int tipsEarned;
   public static int bestCombo;
   public static int currentCombo;
   public static int dayGoal;
   public static int dayTime;
   public static int dayLength;
   public static int dayStart;
   public static int statusFlags;
   public static int wasteTotal;
   public static int quietUntil;
   public static int shopCursor;
   public static int shopCount;
   public static boolean shopSuspended;
   public static int[] shopEntries;
   public static int purchaseTime;
   public static int shopRefreshAt;
   public static int shownMoney;
   public static int slideStart;
   public static int previousCursor;
   public static int now;
   public static int frameDelta;

   private static boolean canCombine(int first, int second) {
      if (first != noItem && second != noItem) {
         boolean combinable = false;
         // Only the first item's topping and finish are checked, and both items must have exactly
         // one part.
         if (partCount(first) == 1 && partCount(second) == 1 && itemTopping[first * 2] != -1 && itemFinish[first * 2] == -1) {
            combinable = true;
         }
         return combinable;
      }
      return false;
   }

   private static boolean tryCombine(int first, int second) {
      if (canCombine(first, second)) {
         combineItems(first, second);
         return true;
      }
      return false;
   }

   private static void placeItem(int target, int source) {
      putItem(target, source);
   }

   private static void startPrep(int station, int source) {
      if (prepItem[station] != noItem) {
         return;
      }
      int item = takeItem(source);
      prepItem[station] = item;
      prepStart[station] = now;
      prepEnd[station] = now + tableValue(1, prepLevel[station], 0);
   }

   private static boolean isPrepBusy(int station) {
      boolean busy = false;
      if (prepItem[station] != noItem) {
         busy = true;
      }
      return busy;
   }

   // progress scaled to 0..256
   private static int prepProgress(int station) {
      return (now - prepStart[station] << 8) / (prepEnd[station] - prepStart[station]);
   }

   private static void updatePrep(int station) {
      if (!isPrepBusy(station)) {
         return;
      }
      if (now > prepEnd[station]) {
         // A finished item waits in prep while the earlier prepared item is held. Otherwise the
         // earlier one is discarded as waste so this one can take its place.
         if (preparedItem[station] != noItem) {
            if (isPreparedHeld(station)) {
               return;
            }
            discardPrepared(station);
         }
         preparedItem[station] = prepItem[station];
         prepItem[station] = noItem;
      }
   }

   private static void discardPrepared(int station) {
      int item;
      if ((item = preparedItem[station]) != noItem) {
         int value = itemValue(item);
         // Waste always counts the full value, even when money is clamped at zero.
         wasteTotal += value;
         money -= value;
         if (money < 0) {
            money = 0;
         }
         releaseItem(item);
         preparedItem[station] = noItem;
      }
   }

   private static void startTopping(int station, int item, int type) {
      // An item already on the station is kept, so a new topping goes onto it.
      if (toppingItem[station] == noItem) {
         toppingItem[station] = item;
      }
      toppingType[station] = type;
      toppingStart[station] = now;
      toppingEnd[station] = now + tableValue(2, toppingLevel[station], 0);
   }

   private static boolean isToppingActive(int station) {
      boolean active = false;
      if (toppingType[station] != -1) {
         active = true;
      }
      return active;
   }

   // progress scaled to 0..256
   private static int toppingProgress(int station) {
      return (now - toppingStart[station] << 8) / (toppingEnd[station] - toppingStart[station]);
   }

   private static void updateTopping(int station) {
      if (!isToppingActive(station)) {
         return;
      }
      if (toppingItem[station] == noItem) {
         return;
      }
      // The topping is written onto the item's last part 500 ms before the timer ends, and then
      // rewritten every frame until the timer ends.
      if (now > toppingEnd[station] - 500) {
         itemTopping[toppingItem[station] * 2 + partCount(toppingItem[station]) - 1] = toppingType[station];
      }
      // Particles start only 250 ms in and are held back until quietUntil has passed.
      if (now > toppingStart[station] + 250 && now > quietUntil) {
         int x = 86;
         if (station == 0) {
            x += 31;
         } else if (station == 2) {
            x += 62;
         }
         x += 16;
         int targetX = x - 16 + nextRandom() % 32;
         int color = 0;
         switch (toppingType[station]) {
            case 0:
               color = 13545456;
               break;
            case 1:
               color = 7611904;
               break;
            case 2:
               color = 16723758;
               break;
            case 3:
               color = 16710131;
               break;
            default:
               break;
         }
         spawnParticle(x, 115, targetX, 132, 500, color);
      }
      if (now > toppingEnd[station]) {
         toppingType[station] = -1;
      }
   }

   private static void startFinish(int station, int item, int type) {
      if (finishItem[station] == noItem) {
         finishItem[station] = item;
      }
      finishType[station] = type;
      finishStart[station] = now;
      finishEnd[station] = now + tableValue(3, finishLevel[station], 0);
   }

   private static boolean isFinishActive(int station) {
      boolean active = false;
      if (finishType[station] != -1) {
         active = true;
      }
      return active;
   }

   // progress scaled to 0..256
   private static int finishProgress(int station) {
      return (now - finishStart[station] << 8) / (finishEnd[station] - finishStart[station]);
   }

   private static void updateFinish(int station) {
      if (!isFinishActive(station)) {
         return;
      }
      if (finishItem[station] == noItem) {
         return;
      }
      // The finish is applied during the last 700 ms. Particles are only spawned before that
      // point.
      if (now > finishEnd[station] - 700) {
         itemFinish[finishItem[station] * 2 + partCount(finishItem[station]) - 1] = finishType[station];
      } else if (now > quietUntil) {
         int baseX = 175;
         int baseY = 99;
         // Station 0's finish particles sit 22 px higher and 7 px further left.
         if (station == 0) {
            baseY -= 22;
            baseX -= 7;
         }
         int targetX = baseX + 13;
         int targetY = baseY + 5;
         int startX = baseX + (9 + nextRandom() % 13);
         int startY = baseY + nextRandom() % 11;
         int firstColor = 16777215;
         int secondColor = 16777215;
         switch (finishType[station]) {
            case 0:
               firstColor = 16763904;
               secondColor = 16596992;
               break;
            case 1:
               firstColor = 16674129;
               secondColor = 16702810;
               break;
            case 2:
               firstColor = 14821139;
               secondColor = 14821139;
               break;
            case 3:
               firstColor = 16776166;
               secondColor = 2105376;
               break;
            default:
               break;
         }
         spawnParticle(startX, startY, targetX, targetY, 700, (nextRandom() & 1) == 0 ? firstColor : secondColor);
      }
      if (now > finishEnd[station]) {
         finishType[station] = -1;
      }
   }

   private static void startSupply() {
      supplyStart = now;
      supplyEnd = now + tableValue(4, supplyLevel, 0);
      supplyPending = true;
   }

   // progress scaled to 0..256
   private static int supplyProgress() {
      return (now - supplyStart << 8) / (supplyEnd - supplyStart);
   }

   private static void updateSupply() {
      // Adds 4 supply once per started supply run. supplyPending prevents adding it again.
      if (supplyPending && now > supplyEnd) {
         supply += 4;
         supplyPending = false;
      }
   }

   private static void startSpecial() {
      // A second call while a special is active is ignored and does not extend specialEnd.
      if (!specialActive) {
         specialActive = true;
         specialEnd = now + tableValue(6, 0, 0);
         for (int customer = 0; customer < 4; customer++) {
            // Customers in states 0, 4 and 5 are skipped.
            if (customerState[customer] != 0 && customerState[customer] != 4 && customerState[customer] != 5) {
               int target = customer;
               int variant = 0;
               // customerTable holds 8 shorts per customer kind. Bit 0 of entry 6 picks the
               // reaction variant.
               if ((customerTable[(customerKind[customer] << 3) + 6] & 1) != 0) {
                  variant = 1;
               }
               reactCustomer(target, variant);
            }
         }
         return;
      }
   }

   private static void updateSpecial() {
      if (specialActive && now > specialEnd) {
         specialActive = false;
      }
   }

   private static void updateHandover() {
      // A handed item that is still there after 1000 ms is charged as waste.
      if (handedItem != noItem && now > handedTime + 1000) {
         int value = itemValue(handedItem);
         wasteTotal += value;
         money -= value;
         if (money < 0) {
            money = 0;
         }
         releaseItem(handedItem);
         handedItem = noItem;
      }
   }

   /**
    * Each base and each topping is worth 15, and a finish is worth 12 + 5 * its type. One part
    * with a base, a topping and finish type 2 is 15 + 15 + 22 = 52.
    */
   private static int itemValue(int item) {
      int value = 0;
      for (int part = 0; part < 2; part++) {
         if (itemBase[item * 2 + part] != -1) {
            value += 15;
         }
         if (itemTopping[item * 2 + part] != -1) {
            value += 15;
         }
         if (itemFinish[item * 2 + part] != -1) {
            value += 12 + 5 * itemFinish[item * 2 + part];
         }
      }
      return value;
   }

   private static void updateWaiter() {
      int timerDue = 0;
      if (now > animTime) {
         timerDue = 1;
      }
      // Saved before animTime is pushed forward below, so the walk cycle further down still sees
      // that the timer was due this frame.
      int stepFrame = timerDue;
      if (timerDue != 0 && hasOrders()) {
         animTime = now + 200;
         if (++idleStep >= 40) {
            idleStep = 0;
         }
         // Entries 30 to 69 of layoutData are 40 idle-frame offsets, stepped every 200 ms while
         // there are orders.
         waiterFrame = 180 + layoutData[30 + idleStep];
      }
      if (!hasOrders() && !waiterMoving) {
         waiterFrame = 180;
      }
      if (waiterMoving) {
         int node = waiterNode;
         int remaining = frameDelta * walkSpeed();
         int nodeDiff = targetNode - waiterNode;
         int backwardsFlag = 0;
         // Chooses the shorter way round the 15-node loop. From node 2 to node 12 the difference
         // is 10, so the waiter walks backwards 2, 1, 0, 14, 13, 12 (5 hops instead of 10).
         if (nodeDiff > 8 || nodeDiff < 0 && nodeDiff > -8) {
            backwardsFlag = 1;
         }
         int backwards = backwardsFlag;
         int dx = 0;
         int dy = 0;
         // walk along the 15-node path loop, positions are fixed-point
         while (remaining > 0) {
            // The first 30 layoutData entries are x,y pairs for the 15 nodes. Multiplying by 13797
            // puts them in the same fixed-point units as waiterX and waiterY.
            int nodeX = layoutData[node << 1] * 13797;
            int nodeY = layoutData[(node << 1) + 1] * 13797;
            dx = nodeX - waiterX;
            dy = nodeY - waiterY;
            int distance;
            // On a straight horizontal or vertical leg the single delta is exact, so the
            // approximation is skipped. The sign is dropped just below.
            if (dx == 0) {
               distance = dy;
            } else if (dy == 0) {
               distance = dx;
            } else {
               distance = approxDistance(waiterX, waiterY, nodeX, nodeY);
            }
            if (distance < 0) {
               distance = -distance;
            }
            // A zero distance means the waiter already stands on this node. It falls through to
            // advance to the next node, which also keeps the divisions below away from zero.
            if (distance != 0 && remaining <= distance) {
               // Both delta and distance are shifted by the same amount, so the ratio stays the
               // same while remaining * delta still fits in an int. Larger distances get the
               // larger shift.
               if (distance >= 262144) {
                  waiterX += remaining * (dx >> 14) / (distance >> 14);
                  waiterY += remaining * (dy >> 14) / (distance >> 14);
               } else if (distance >= 16384) {
                  waiterX += remaining * (dx >> 10) / (distance >> 10);
                  waiterY += remaining * (dy >> 10) / (distance >> 10);
               } else {
                  waiterX += remaining * dx / distance;
                  waiterY += remaining * dy / distance;
               }
               remaining = 0;
               continue;
            }
            // Reaching a node spends that much of the step, and any leftover carries on toward the
            // following node in the same frame.
            waiterX = nodeX;
            waiterY = nodeY;
            remaining -= distance;
            if (node != targetNode) {
               if (backwards != 0) {
                  if (--node < 0) {
                     node = 14;
                  }
                  continue;
               }
               if (++node == 15) {
                  node = 0;
               }
               continue;
            }
            arrivedFrame = waiterFrame;
            waiterMoving = false;
            remaining = 0;
         }
         waiterNode = node;
         if (waiterMoving) {
            int firstFrame = 180;
            int lastFrame = 180;
            if (dy > 0) {
               firstFrame = 202;
               lastFrame = 205;
            } else if (dy < 0) {
               firstFrame = 198;
               lastFrame = 201;
            } else if (dx > 0) {
               firstFrame = 194;
               lastFrame = 197;
            } else if (dx < 0) {
               firstFrame = 190;
               lastFrame = 193;
            }
            // While the direction is unchanged the frame cycles within its four-frame range. A new
            // direction restarts at that range's first frame.
            if (waiterFrame >= firstFrame && waiterFrame <= lastFrame) {
               if (stepFrame != 0) {
                  if (++waiterFrame > lastFrame) {
                     waiterFrame = firstFrame;
                  }
                  animTime = now + 100;
               }
               return;
            }
            waiterFrame = firstFrame;
            animTime = now + 100;
         }
         return;
      }
   }

   // approximate Euclidean distance without a square root
   private static int approxDistance(int x1, int y1, int x2, int y2) {
      int deltaX = x2 > x1 ? x2 - x1 : x1 - x2;
      int deltaY = y2 > y1 ? y2 - y1 : y1 - y2;
      int minDelta = deltaX < deltaY ? deltaX : deltaY;
      int maxDelta = deltaX < deltaY ? deltaY : deltaX;
      int result = minDelta * 441 + maxDelta * 1007;
      if (maxDelta < minDelta << 4) {
         result -= maxDelta * 40;
      }
      return result >> 10;
   }

   private static void releaseShop() {
      shopEntries = null;
   }

   private static void openShop() {
      if (shopEntries == null) {
         shopEntries = new int[60];
      }
      shopCursor = 0;
      shopCount = 0;
      shopSuspended = true;
   }

   private static void closeShop() {
      shopEntries = null;
      shopEntries = null;
   }

   // entries are triples: type, level, station number (or -1)
   private static void buildShopList() {
      shopCount = 0;
      for (int type = 0; type < 18; type++) {
         if (type != 9 && type != 3) {
            for (int itemLevel = 0; itemLevel < 4; itemLevel++) {
               if (isOffered(type, itemLevel) && tableValue(type, itemLevel, 1) > 0) {
                  shopEntries[3 * shopCount] = type;
                  shopEntries[3 * shopCount + 1] = itemLevel;
                  shopEntries[3 * shopCount + 2] = -1;
                  shopCount++;
               }
            }
         }
      }
      int stationNumber = 0;
      for (int slot = 0; slot < 18; slot++) {
         // Stations are counted in slot order, and that count becomes the number shown in the
         // station's name.
         if (slotType[slot] == 3) {
            int station = slotIndex[slot];
            // A station at upgrade 2 offers finish-level upgrades up to level 2. Below upgrade 2
            // it offers the next upgrade.
            if (stationUpgrade[station] == 2) {
               if (finishLevel[station] < 2) {
                  shopEntries[3 * shopCount] = 3;
                  shopEntries[3 * shopCount + 1] = finishLevel[station] + 1;
                  shopEntries[3 * shopCount + 2] = stationNumber;
                  shopCount++;
               }
            } else {
               shopEntries[3 * shopCount] = 9;
               shopEntries[3 * shopCount + 1] = stationUpgrade[station] + 1;
               shopEntries[3 * shopCount + 2] = stationNumber;
               shopCount++;
            }
            stationNumber++;
         }
      }
      // With fewer than two stations, a new station is offered at level 0.
      if (stationNumber < 2) {
         shopEntries[3 * shopCount] = 3;
         shopEntries[3 * shopCount + 1] = 0;
         shopEntries[3 * shopCount + 2] = stationNumber;
         shopCount++;
      }
   }

   private static void updateShop() {
      if (shownMoney > money) {
         int step;
         // The shown money counts down at least 11 per frame and never by a multiple of 10. A gap
         // of 500 with a 50 ms frame steps by 25, while a gap of 100 steps by 11.
         if ((step = (shownMoney - money) * frameDelta / 1000) < 11) {
            step = 11;
         }
         if (step % 10 == 0) {
            step++;
         }
         int next;
         if ((next = shownMoney - step) < money) {
            next = money;
         }
         shownMoney = next;
      }
      if (shopRefreshAt > 0 && now > shopRefreshAt) {
         buildShopList();
         if (shopCursor >= shopCount) {
            shopCursor = 0;
         }
         shopRefreshAt = -1;
         loadDescription(0);
         // Setting slideStart 500 ms in the past means no slide animation plays after a refresh.
         slideStart = now - 500;
      }
      // purchaseTime is -1 when no purchase banner is showing. A banner lasts 2000 ms.
      if (purchaseTime > 0 && now > purchaseTime + 2000) {
         purchaseTime = -1;
      }
   }

   private static void drawShop() {
      // While suspended, nothing is drawn, and shopEntries is not read.
      if (shopSuspended) {
         return;
      }
      int price = tableValue(shopEntries[3 * shopCursor], shopEntries[3 * shopCursor + 1], 1);
      for (int y = 0; y < 176; y += 19) {
         for (int x = 0; x < 220; x += 19) {
            drawSprite(20, x, y, 20, 0);
         }
      }
      fontHeight(0);
      drawPanel(62, fontHeight(0) + 7, 96, 58, 9117710, 14549508, 8);
      drawSprite(32, 57, fontHeight(0), 20, 0);
      drawSprite(31, 56, fontHeight(0) + 12, 20, 0);
      drawSprite(33, 163, fontHeight(0) + 12, 24, 0);
      drawSprite(34, 57, fontHeight(0) + 12 + 52, 20, 0);
      if (now >= slideStart && now < slideStart + 500) {
         int slideFlag = 0;
         // Picks the slide direction from the previous and current cursor, including the wrap
         // between index 0 and the others.
         if (shopCursor != 0 && previousCursor > shopCursor || shopCursor == 0 && previousCursor == 1 || previousCursor == 0 && shopCursor != 1) {
            slideFlag = 1;
         }
         int fromRight = slideFlag;
         int offset = 96 * (now - slideStart) / 500;
         if (fromRight != 0) {
            drawShopEntry(previousCursor, 110 + offset);
         } else {
            drawShopEntry(previousCursor, 110 - offset);
         }
         int remaining = 96 - offset;
         if (fromRight != 0) {
            drawShopEntry(shopCursor, 110 - remaining);
         } else {
            drawShopEntry(shopCursor, 110 + remaining);
         }
      } else {
         drawShopEntry(shopCursor, 110);
         // The price tag is hidden while the purchase banner is playing.
         if (purchaseTime == -1 || now <= purchaseTime) {
            int priceWidth = numberWidth(price, 39);
            priceWidth += 6;
            int tagY = fontHeight(0) + 73 - 6;
            tagY -= 12;
            drawSprite(35, 124, tagY, 20, 0);
            int priceX = 141 - (priceWidth >> 1);
            int priceY = tagY + 6 - 3;
            priceX += 6;
            drawNumber(price, priceX, priceY, 39, 20, -1);
         }
      }
      if (purchaseTime != -1 && now > purchaseTime) {
         int height = 50;
         setClip(0, fontHeight(0) + 73 - 6 - 50, 220, 50);
         // The banner grows over 300 ms, holds until 1700 ms, and then shrinks over 300 ms. At 150
         // ms its height is 25.
         if (now < purchaseTime + 300) {
            height = 50 * (now - purchaseTime) / 300;
         } else if (now > purchaseTime + 1700) {
            height = 50 * (300 - (now - purchaseTime - 1700)) / 300;
         }
         if (height - 20 > 0) {
            g.setColor(0);
            g.fillRect(76, fontHeight(0) + 73 - 6 - height + 20, 69, height - 20);
            g.setColor(15062992);
            g.fillRect(77, fontHeight(0) + 73 - 6 - height + 20, 67, height - 20 - 1);
         }
         if (height - 20 > 2) {
            g.setColor(15326422);
            g.drawLine(78, fontHeight(0) + 73 - 6 - height + 20, 78, fontHeight(0) + 73 - 6 - 2);
         }
         drawSprite(30, 110, fontHeight(0) + 73 - 6 - height, 17, 0);
         g.setColor(3516207);
         int textY = fontHeight(0) + 58 - height + 33;
         drawString(0, labels[133], 110, textY, 17);
         setClip(0, 0, 220, 176);
      }
      g.setColor(16766736);
      textOutline = 0;
      // The item name slides up out of view during the first 250 ms and back down during the next
      // 250 ms.
      if (now >= slideStart && now < slideStart + 250) {
         int elapsed = now - slideStart;
         int lift = 2 * fontHeight(512) * elapsed / 250;
         int startOffset = 0;
         drawString(512, shopItemName(), 110, -lift, 17);
      } else if (now >= slideStart && now < slideStart + 500) {
         int elapsed = now - slideStart - 250;
         int lift = 2 * fontHeight(512) * (250 - elapsed) / 250;
         drawString(512, shopItemName(), 110, -lift, 17);
      } else {
         drawString(512, shopItemName(), 110, 0, 17);
      }
      textOutline = 10083839;
      g.setColor(5279601);
      // The width is measured with "1000" rather than the live amount, so the line does not shift
      // while the shown money counts down.
      int moneyWidth = stringWidth(1024, replaceParam(labels[134], "1000", 1));
      drawString(1024, replaceParam(labels[134], new StringBuffer().append(shownMoney).toString(), 1), 110 - (moneyWidth >> 1), fontHeight(0) + 73, 20);
      drawStatusBar();
      int boxTop = fontHeight(0) * 2 + 2;
      drawPanel(6, boxTop + 73, 207, 175 - fontHeight(1024) - (boxTop + 73) - 2, 9117710, 14549508, 8);
      g.setColor(16767264);
      g.drawRect(6, boxTop + 73 - 1, 207, 175 - fontHeight(1024) - (boxTop + 73) - 1);
      g.setColor(16777215);
      if (now < slideStart || now >= slideStart + 500) {
         drawDescription(descTextId, descStart, descCount, descScroll);
      }
      // The buy soft key is offered only when the price is affordable.
      setSoftKeys(132, price <= money ? 131 : -1);
      redrawPending = false;
      if (descScroll > 0 || descScroll < descMaxScroll) {
         boolean canScrollUp = false;
         if (descScroll > 0) {
            canScrollUp = true;
         }
         boolean canScrollDown = false;
         if (descScroll < descMaxScroll) {
            canScrollDown = true;
         }
         drawScrollArrows(canScrollUp, canScrollDown);
      }
   }

   private static String shopItemName() {
      int type = shopEntries[3 * shopCursor];
      int itemLevel = shopEntries[3 * shopCursor + 1];
      String name = labels[tableValue(type, itemLevel, 2)];
      if (type != 3 && type != 9) {
         return name;
      }
      int stationNumber = shopEntries[3 * shopCursor + 2];
      // For station entries, the name is substituted into labels[49] as parameter 1 and the
      // station number plus one as parameter 2.
      String withName = replaceParam(labels[49], name, 1);
      return replaceParam(withName, new StringBuffer().append(stationNumber + 1).toString(), 2);
   }
}
