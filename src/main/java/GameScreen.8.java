import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * 游戏画面
 *
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intBuffer;
    public static int extraValue2;
    public static int fillValue1;

    /** PNG 调色板块类型 */
    public static final byte[] paletteChunkType = "PLTE".getBytes();

    /** PNG 结束块类型 */
    public static final byte[] endChunkType = "IEND".getBytes();
    public static Player musicPlayer;
    public static int lastFontIndex = -1;
    public static int screenHeight = 176;

    public static boolean dirty;
    public static Graphics graphics;
    public static boolean fullRedraw;
    public static String[] hudLabels = new String[150];
    public static int[] particles;
    public static int targetScore;
    public static int currentScore;
    public static int fallbackValue;

    public static boolean isCancelRequested;
    public static int betAmount;
    public static int lastX;
    public static int lastY;
    public static int pendingAction;

    public static int animFrame;
    public static short[] frameData;
    public static int noneIndex;
    public static int[] alternateIcons;
    public static int cursorColumn;

    public static int cursorRow;
    public static int blankId;
    public static int[] itemWidths;

    public static int[] slotCounts;

    public static int[] colorTable;

    public static int[] cardIcons;
    public static int[] altSlotItems;
    public static int[] flashStart;
    public static int[] hitTime;
    public static boolean hasBadge;
    public static int extraCount;
    public static int activeItemId;
    public static int pendingCount;
    public static int cursorCol;
    public static int frameCounter2;
    public static boolean bonusFlag;
    public static int comboTick;
    public static int bonusTotal;
    public static int lastComboTick;
    public static int[] effectCounts;
    public static int[] effectStates;
    public static int[] effectStarts;
    public static int[] cardSpriteIds;
    public static int bonusCount2;

    public static int comboCount2;
    public static boolean dirtyFlag;
    public static boolean bottomDrawn;
    public static int backIcon;
    public static int selectedSlot;
    public static int now;
    public static String statusText;

    private static void drawSlot(int col, boolean flip) {
        // A slot is drawn when its state is 3, or when its state is 1 and 800 ms have passed since
        // its start.
        if (effectCounts[col] == 3 || effectCounts[col] == 1 && now > effectStarts[col] + 800) {

            int counter2 = 1;
            int spacing = 4;
            int counter3 = 19;
            // With counter2 = 1, every offset is 4 - col, so a higher col sits further up and
            // left. It is also raised 3 px per col below.
            int x0 = 40 + (6 - counter2 - col - 1) * spacing + 0;
            int y0 = 40 + (6 - counter2 - col - 1) * counter3 - 0;
            int counter = 40 + (6 - counter2 - col - 1) * spacing + (6 - counter2 - col - 1) / 2 + 20 + 8;
            int midX = x0 + (counter - x0 >> 1);
            int midY = y0 + (counter3 - 0 >> 1);
            int baseY = midY - col * 3;
            int alpha1 = computeFadeAlpha(col, now);
            boolean obscured = true;

            // 即将结束时闪烁
            if (alpha1 < 24) {
                // Below alpha 24 the curtain shows only in the upper half of each 512 ms period,
                // which gives a flicker.
                obscured = now % 512 > 256;
            }

            int slot = findEntry(0, col);
            int x;
            int y;
            int tileId;
            int cornerX;
            int cornerY;
            if (flip) {
                x = midX - 10;
                y = baseY - 17;
                tileId = 176;
                drawSprite(176, midX, baseY, 3, 0);
                if (obscured) {
                    // The curtain height scales from 45 px at alpha 0 down to 0 px at alpha 255.
                    drawCurtain(midX, baseY + 23, 46 * (255 - alpha1) >> 8, 177);
                }

                cornerX = midX + 29 - 4;
                cornerY = baseY - 23 + 4;
                midX = midX + 6;

            } else {
                x = midX - 6;
                y = baseY - 12;
                tileId = 174;
                drawSprite(174, midX, baseY, 3, 0);
                if (obscured) {
                    drawCurtain(midX, baseY + 16, 32 * (255 - alpha1) >> 8, 175);
                }

                cornerX = midX + 20;
                cornerY = baseY - 16;
                midX = midX + 4;

            }

            setClipRect(0, 0, 220, 176);

            if (effectCounts[col] == 3) {
                drawCard(cardSpriteIds[col], midX, baseY + getHeight(tileId) * 5 / 16, flip,
                        effectStates[col], false);
            } else if (effectCounts[col] == 1) {
                if (flip) {
                    drawSprite(179, midX, baseY, 3, 0);
                } else {
                    drawSprite(178, midX, baseY, 3, 0);
                }
            }

            if (slot == findCursorSlot()) {
                drawSprite(125, x, y, 40, 0);
                dirtyFlag = true;
            }

            if (containsValue(slot)) {
                drawSprite(118, cornerX, cornerY, 24, 0);
            }
        }
    }

    private static void drawCard(int index, int cx, int baseY, boolean cornerXOffset, int cornerY, boolean deckClose) {
        // In animated mode (cornerY >= 0) each layer appears 1000 ms after the previous one,
        // starting at cornerY + 1000. A negative cornerY shows everything at once.
        int timeout = cornerY + 1000;
        if (deckClose) {
            drawSprite(117, cx, baseY + 2, 33, 0);
        }

        // Each index owns two entries, at index*2 and index*2 + 1. A -1 card ends the stack early.
        for (int rank = 0; rank < 2; rank++) {
            int cardId = itemWidths[index * 2 + rank];
            if (cardId == -1) {
                break;
            }

            int sourceY = rank == 0 ? cornerXOffset ? 222 : 223 :
                    rank == 1 ? cornerXOffset ? 223 : 224 : 224 + rank;
            sourceY += cardId * 15;

            // 动画显示判定
            int suitNum = slotCounts[index * 2 + rank];
            if ((cornerY < 0 || now > timeout) && suitNum != -1) {
                sourceY += (suitNum+1) * 3;
            }
            timeout += 1000;

            if (sourceY == 222 + 16) {
                sourceY = 24;
            } else if (sourceY == 222 + 22) {
                sourceY = 25;
            } else if (sourceY == 222) {
                sourceY = 22;
            } else if (sourceY == 222 + 3) {
                sourceY = 23;
            }
            drawSprite(sourceY, cx, baseY, 33, 0);
            int suitId = colorTable[index * 2 + rank];
            if (suitId != -1) {
                if (cornerY < 0 || now > timeout) {
                    int baseGr = cornerXOffset ? 303 : 299;
                    int id = baseGr + suitId;

                    if (id == 300 + 3) {
                        id = 26;
                    }

                    drawSprite(id, cx, baseY - getHeight(sourceY) * 2 / 3, 33, 0);
                }
                timeout += 1000;
            }

            // Each layer is stacked upward by half the height of the sprite just drawn.
            baseY -= getHeight(sourceY) >> 1;
            // In animated mode the stack stops at the first layer whose time has not come, so
            // later layers stay hidden.
            if (!(cornerY < 0) && now < timeout) {
                break;
            }
        }
    }

    private static void drawFirstPanel() {
        int firstPlayerSlot = findEntry(6, 0);
        if (firstPlayerSlot == noneIndex || isFaceDown(firstPlayerSlot)) {
            return;
        }
        if (firstPlayerSlot == findCursorSlot()) {
            drawDealerPanel();

        }
        int baseX = 48;
        int initY = 31;
        drawSprite(91, baseX, initY, 20, 0);
        if (hasBadge) {
            int sourceY = 92 + now % 800 / 200;
            drawSprite(sourceY, baseX + 4, initY + 9, 20, 0);
        }
        if (containsValue(firstPlayerSlot)) {
            drawSprite(118, baseX + 11, initY + 6, 3, 0);
        }
        if (firstPlayerSlot == findCursorSlot()) {
            if (bonusCount2 < 12) {
                drawSprite(8 + bonusCount2, baseX + 2, initY + 5, 3, 0);
            }
            if (comboCount2 < 12) {
                drawSprite(8 + comboCount2, baseX + 15, initY + 17, 3, 0);
            }
        }
    }

    private static void drawSecondPanel() {
        int secondPlayerSlot = findEntry(4, 0);
        if (secondPlayerSlot == noneIndex || isFaceDown(secondPlayerSlot)) {
            return;
        }
        int itemId = isRevealed(secondPlayerSlot) ? alternateIcons[secondPlayerSlot] : activeItemId;
        int id = lookupEntryParam(4, itemId, 4);
        int baseX = 158;
        int initY = 35;
        drawSprite(id, baseX, initY, 20, 0);
        if (bonusFlag) {
            drawBar(baseX - 1, initY - 4, getProgress());
        }
        if (secondPlayerSlot == findCursorSlot()) {
            if (bonusCount2 < 12) {
                drawSprite(8 + bonusCount2, baseX + 2, initY + 2, 3, 0);
            }
            if (comboCount2 < 12) {
                drawSprite(8 + comboCount2, baseX + 15, initY + 10, 3, 0);
            }

            drawDealerPanel();

        }
        if (pendingCount > 0) {
            int elapsed = now - frameCounter2;
            // After 2200 ms the items sit in a fixed zigzag two per row: even indices step 11 px
            // left, and odd ones return to baseX + 11 one row (6 px) lower.
            if (elapsed >= 2200) {
                int cx = baseX + 8;
                int cy = initY + 13;
                for (int col = 0; col < pendingCount; col++) {
                    drawSprite(116, cx, cy, 20, 0);
                    if ((col & 1) == 0) {
                        cx -= 11;
                    } else {
                        cx = baseX + 11;
                        cy += 6;
                    }
                }
            } else {
                int sourceY = 83 + activeItemId;
                int midX = baseX + getWidth(id);
                int drawY = initY + 4;
                drawSprite(sourceY, midX, drawY, 24, 0);

                // From 1000 to 2200 ms a new item appears every 300 ms. Only the newest one is
                // still moving.
                if (elapsed > 1000) {
                    elapsed -= 1000;
                    int div = 300;
                    int div2 = 1 + elapsed / div;
                    int startX = baseX + 8;
                    // Here dy holds the x the zigzag returns to and dx holds the y coordinate.
                    int dy = baseX + 11;
                    int dx = initY + 13;

                    for (int idx = 0; idx < div2; idx++) {
                        // 最后一个从起点移向目标位置
                        if (idx == div2 - 1) {
                            elapsed = elapsed % div;
                            // The newest item moves linearly from its zigzag spot toward (baseX +
                            // 2, 45) over its 300 ms.
                            startX = baseX + 2 + (startX - (baseX + 2)) * elapsed / div;
                            dx = 35 + 10 + (dx - (35 + 10)) * elapsed / div;
                        }
                        drawSprite(116, startX, dx, 20, 0);
                        if ((idx & 1) == 0) {
                            startX -= 11;
                        } else {
                            startX = dy;
                            dx += 6;
                        }
                    }
                }
            }
        }
        if (containsValue(secondPlayerSlot)) {
            drawSprite(118, baseX + 11, initY + 4, 3, 0);
        }
        if (secondPlayerSlot == findCursorSlot()) {
            drawPanelTwo();
        }
    }

    private static void drawStatusPanel2() {
        int baseX = 117;
        int y = 72;
        drawSprite(backIcon, baseX - 8, y + 5, 20, 0);
        // Position (2, 2) marks its seat before the empty-slot check, so the marker shows even
        // when the slot has no entry.
        if (cursorRow == 2 && cursorColumn == 2) {
            drawSeatMarker(false, false);
            drawDealerPanel();
        }
        int statusSlot = findEntry(7, 0);
        if (statusSlot == noneIndex || isFaceDown(statusSlot)) {
            return;
        }
        drawSprite(122, baseX - 2, y, 20, 0);
        if (isComboChanged()) {
            drawCard(lastComboTick, baseX + 9, y + 12, false, -1, false);
        }
        if (containsValue(statusSlot)) {
            drawSprite(118, baseX + 10, y + 4, 3, 0);
        }
        if (statusSlot == findCursorSlot()) {
            if (bonusCount2 < 12) {
                drawSprite(8 + bonusCount2, baseX, y + 2, 3, 0);
            }
            if (comboCount2 < 12) {
                drawSprite(8 + comboCount2, baseX + 16, y + 8, 3, 0);
            }

        }
    }

    private static void drawCardRow() {
        for (int round = 0; round < 2; round++) {
            int slot = findEntry(3, round);
            if (slot == noneIndex || isFaceDown(slot)) {
                continue;
            }
            int x = 175;
            int y = 99;
            if (round == 0) {
                x -= 7;
                y -= 22;
            }
            int itemId = isRevealed(slot) ? alternateIcons[slot] : cardIcons[round];
            int id = lookupEntryParam(3, itemId, 4);
            drawSprite(id, x, y, 20, 0);

            if (slot == findCursorSlot()) {
                if (altSlotItems[round] == blankId) {
                    if (bonusCount2 < 12) {
                        drawSprite(8 + bonusCount2, x + 4, y + 3, 3, 0);
                    }
                    if (comboCount2 < 12) {
                        drawSprite(8 + comboCount2, x + 23, y + 19, 3, 0);
                    }

                }

                drawDealerPanel();
            }
            if (altSlotItems[round] != blankId) {
                drawCard(altSlotItems[round], x + 12, y + 14, false, -1, false);
            }
            if (hasMarker(round)) {
                drawBar(x + 3, y + 17, getBarLevel(round));
            }
            if (hasMarker(round) || altSlotItems[round] != blankId && now - hitTime[round] < 400) {
                x += getWidth(id) / 2;
                y -= getHeight(id) / 2 - 2;
                int f1 = now - flashStart[round];
                int f2 = now - hitTime[round];

                int fid;
                // The frame rises 0, 1 during the 400 ms after flashStart and falls 1, 0 during
                // the 400 ms after hitTime. Otherwise it loops frames 2 and 3 every 200 ms.
                if (f1 >= 0 && f1 < 400) {
                    fid = f1 / 200;
                } else if (f2 >= 0 && f2 < 400) {
                    fid = (400 - f2) / 200;
                } else {
                    fid = 2 + f1 % 400 / 200;
                }
                drawSprite(111 + fid, x, y, 17, 0);

            }
            if (containsValue(slot)) {
                x += 13;
                y += 11;
                drawSprite(118, x + 2, y - 4, 3, 0);
            }
            if (slot == findCursorSlot()) {
                drawPanelTwo();
            }
        }
    }

    private static void drawToggle() {
        // The offset scales by 19/262144, so 131072 gives 9 px.
        int baseX = 110 + (lastX * 19 >> 18);
        int baseY = 77 + (lastY * 19 >> 18);
        if (cursorRow < 4 && cursorColumn >= 1) {
            int barTop = 40 + cursorRow * 19;
            // The seat markers are redrawn when the bar of the cursor row overlaps this sprite, so
            // they stay on top. The dealer marker is skipped if drawSlot already set dirtyFlag.
            if (barTop < baseY + 25) {
                if (!dirtyFlag) {
                    drawSeatMarker(false, false);
                    drawDealerPanel();
                }
                int bottom = barTop + 19;
                if (bottom < baseY + 25 && !bottomDrawn) {
                    drawSeatMarker(false, true);
                    drawPanelTwo();
                }
            }
        }

        int sourceY = betAmount;
        // For these sprite ranges the chip or card is drawn behind the bet sprite. For all others
        // it is drawn after the sprite, in front.
        boolean basicBet = sourceY >= 190 && sourceY <= 193 || sourceY >= 198 && sourceY <= 201;
        int x = baseX + 8 - (getWidth(sourceY) >> 1);
        int offsetX;
        int offsetY;

        if (sourceY >= 198 && sourceY <= 201) {
            offsetX = 15;
            offsetY = 15;
        } else if (sourceY >= 194 && sourceY <= 197) {
            offsetX = 14;
            offsetY = 16;
        } else {
            offsetX = -2;
            offsetY = 16;
        }

        if (isCancelRequested) {
            if (offsetX < 0) {
                offsetX += 2;
            } else {
                offsetX -= 2;
            }
            if (basicBet) {
                drawSprite(116, x + offsetX, baseY + offsetY, 33, 0);
            }
            // 180 maps to 189. Every other sprite uses the variant 16 ids higher.
            if (sourceY == 180) {
                sourceY = 189;
            } else {
                sourceY += 16;
            }
            drawSprite(sourceY, x, baseY, 20, 0);

            if (!basicBet) {
                drawSprite(116, x + offsetX, baseY + offsetY, 33, 0);
            }
        } else {
            if (fallbackValue != blankId) {
                if (basicBet) {
                    drawCard(fallbackValue, x + offsetX, baseY + offsetY, false, -1, true);

                }

                if (sourceY == 180) {
                    sourceY = 189;

                } else {
                    sourceY = sourceY + 16;

                }
                drawSprite(sourceY, x, baseY, 20, 0);

                if (!basicBet) {
                    drawCard(fallbackValue, x + offsetX, baseY + offsetY, false, -1, true);
                }
            } else {

                drawSprite(sourceY, x, baseY, 20, 0);

            }
        }

    }

    private static void drawBanner() {
        if (now >= comboTick && now < comboTick + 1000) {
            int elapsedTime = now - comboTick;
            int x = 110 + frameData[10];
            int y = 77 + frameData[11];
            int midX = 193 + 3;
            int slot = animFrame;
            if (slot >= 198 && slot <= 201) {
                x = x + 15;
                y += 15;
                midX -= 10;
            } else {
                x -= 2;
                y += 16;
                midX += 6;
            }
            int endY = 64;
            int centreY = endY - y;
            int yPos = elapsedTime * centreY / 1000;
            // 抛物线轨迹
            int v = elapsedTime * elapsedTime - elapsedTime * 1000 / 2;
            yPos += v / 2000;
            int xPos = (midX - x) * elapsedTime / 1000;
            // Drawing stops once the item passes 20 px below row 64.
            if (yPos <= 64 - y + 20) {
                // 开始剪切
                setClipRect(0, 0, 220, 77);
                if (bonusTotal != blankId) {
                    drawCard(bonusTotal, x + xPos, y + yPos, false, -1, false);
                } else {
                    drawSprite(116, x + xPos, y + yPos, 3, 0);
                }
                // 解除剪切
                setClipRect(0, 0, 220, 176);
                drawSprite(89, 165, 77, 36, 0);
            }
        }
        int energySlot = findEntry(5, 0);
        if (containsValue(energySlot)) {
            drawSprite(118, 178, 61, 3, 0);
        }
        if (energySlot == findCursorSlot()) {
            if (bonusCount2 < 12) {
                drawSprite(8 + bonusCount2, 168, 61, 3, 0);
            }
            if (comboCount2 < 12) {
                drawSprite(8 + comboCount2, 183, 65, 3, 0);
            }
        }
    }

    private static void drawBar(int x, int y, int progressBar) {
        drawSprite(123, x, y, 20, 0);
        graphics.setColor(0x9FF4DE);
        // A progress of 256 fills all 17 px and 128 fills 8 px.
        graphics.fillRect(x + 1, y + 1, 17 * progressBar >> 8, 2);
    }

    private static void fillGradientVertical(int x, int y, int width, int height, int startRgb, int endRgb, int steps) {
        if (height <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > height) {
            steps = height;
        }
        // Each band gets the truncated height and the last band takes the remainder. Example:
        // height 10 with 3 steps gives bands of 3, 3 and 4.
        int stepStep = height / steps;
        int diff = 256 / steps;

        int currentY = y;
        int change = 0;
        // Only steps - 1 bands are blended. The final band is always exactly endRgb, so with one
        // step the whole area is endRgb.
        for (int i = 0; i < steps - 1; i++) {
            // Red and blue are blended together in one multiply: each channel is at most 255 and
            // the weight at most 256, so neither product spills into the other's bits. Green is
            // blended on its own. Example: 0xFF0000 to 0x0000FF at weight 128 gives 0x7F807F80,
            // which masks to 0x7F007F00 and shifts to 0x7F007F.
            int s = (startRgb & 0xFF00FF) * (256 - change) + (endRgb & 0xFF00FF) * change & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - change) + (endRgb & 0xFF00) * change & 0xFF0000);
            // For a start red of 0xFF at weight 0 the sum reaches the sign bit, so the shift fills
            // the top byte. setColor(int) uses only the low 24 bits.
            int mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            graphics.fillRect(x, currentY, width, stepStep);
            currentY += stepStep;
            change += diff;
        }
        graphics.setColor(endRgb);
        graphics.fillRect(x, currentY, width, y + height - currentY);
    }

    private static void fillGradientHorizontal(int x, int y, int width, int height, int startRgb, int endRgb, int steps) {
        if (width <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > width) {
            steps = width;
        }
        // Same split as the vertical gradient, across the width. The last band absorbs the
        // remainder and is drawn in endRgb.
        int stepW = width / steps;
        int chang = 256 / steps;

        int currentX = x;
        int curr = 0;
        int mixRgb;
        for (int i = 0; i < steps - 1; i++) {
            int s = (startRgb & 0xFF00FF) * (256 - curr) + (endRgb & 0xFF00FF) * curr & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - curr) + (endRgb & 0xFF00) * curr & 0xFF0000);
            mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            graphics.fillRect(currentX, y, stepW, height);
            currentX += stepW;
            curr += chang;
        }
        graphics.setColor(endRgb);
        graphics.fillRect(currentX, y, x + width - currentX, height);

    }

    private static void fillShadedRect(int x, int y, int w, int h, int startRgb, int endRgb, int steps) {
        if (h <= 0) {
            return;
        }
        if (w <= 0) {
            return;
        }
        if (steps <= 0) {
            steps = 1;
        }
        if (steps > h) {
            steps = h;
        }

        // Bands step along the diagonal, which spans twice the side length, so each band advances
        // by 2*h/steps. Steps is capped by h only, not by w.
        int stepH = 2 * h / steps;
        int stepW = 2 * w / steps;
        int chang = 256 / steps;

        int curr = 0;
        int currentY = y;
        int currentX = x;

        // Every band after the first is a triangle anchored at the bottom-right corner, so each
        // later band paints over part of the earlier ones. The clip keeps these oversized
        // triangles inside the rectangle.
        setClipRect(x, y, w, h);

        graphics.setColor(startRgb);
        fillTriangle(x, y, x + stepW + 1, y, x, y + stepH + 1);

        curr += chang;
        currentX += stepW;
        currentY += stepH;
        int mixRgb;
        int s;
        // The two corner triangles are drawn outside this loop, so it runs steps - 2 times. With
        // one or two steps only the corners are drawn.
        for (int i = 0; i < steps - 2; i++) {
            s = (startRgb & 0xFF00FF) * (256 - curr) + (endRgb & 0xFF00FF) * curr & 0xFF00FF00
                    | ((startRgb & 0xFF00) * (256 - curr) + (endRgb & 0xFF00) * curr & 0xFF0000);
            mixRgb = s >> 8;
            graphics.setColor(mixRgb);
            int x0 = x + w;
            int y0 = y - h * (w - currentX) / w;
            int x1 = x - w * (h - currentY) / h;
            int y1 = y + h;
            fillTriangle(x0, y0, x1, y1, x + w, y + h);

            currentX += stepW;
            currentY += stepH;
            curr += chang;
        }

        graphics.setColor(endRgb);
        fillTriangle(currentX, y + h, x + w, currentY, x + w, y + h);

        // The clip is restored to the full 220x176 screen, the same as after every other clipped
        // draw in this class.
        setClipRect(0, 0, 220, 176);
    }

    private static int digitsWidth(int value, int spriteBase) {
        int width = 0;
        // The do-while makes 0 count as one digit. value must be non-negative, because value % 10
        // is used as a sprite offset.
        do {
            width = width + getWidth(spriteBase + value % 10);
        } while ((value /= 10) > 0);
        return width;
    }

    private static void drawNumber(int value, int x, int y, int spriteBase, int anchor, int extra) {
        int width = digitsWidth(value, spriteBase);
        if (extra >= 0) {
            width = width + getWidth(extra);
        }
        // Digits are drawn right to left with anchor 24 (top, right), so x is first moved to the
        // right edge. Horizontal-centre anchors (33, 3, 17) move by half the width, left anchors
        // (36, 6, 20) by the full width, and right anchors need no move.
        if (anchor == 33 || anchor == 3 || anchor == 17) {
            x += width >> 1;
        } else if (anchor == 36 || anchor == 6 || anchor == 20) {
            x += width;
        }

        // Bottom anchors move up by the full digit height, vertical-centre anchors by half. The
        // height is taken from the sprite at spriteBase.
        if (anchor == 33 || anchor == 36 || anchor == 40) {
            y -= getHeight(spriteBase);
        } else if (anchor == 3 || anchor == 6 || anchor == 10) {
            y -= getHeight(spriteBase) >> 1;
        }

        // 从最低位开始向左绘制
        do {
            int idx = spriteBase + value % 10;
            drawSprite(idx, x, y, 24, 0);
            x -= getWidth(idx);
        } while ((value /= 10) > 0);

        // The extra sprite sits to the left of the highest digit, and its width was already
        // included in the anchor shift.
        if (extra >= 0) {
            drawSprite(extra, x, y, 24, 0);
        }

    }

    /**
     * 绘制按 currentScore / targetScore 旋转的指针
     */
    private static void drawCompass(int x, int y) {
        drawSprite(313, x, y, 20, 0);

        // The score ratio becomes degrees, and a zero target gives 0 to avoid dividing by zero.
        // Adding 8 rounds to the nearest 15-degree sprite step. Example: 1 of 4 gives 90, then 98
        // / 15 = 6, so the degree is 90 - 90 = 0.
        int divSum = targetScore == 0 ? 0 : currentScore * 360 / targetScore;
        int offset = 15;
        int degree = divSum + 8;
        int room = degree / offset;
        degree = 90 - room * offset;
        if (degree < 0) {
            degree += 360;
        }
        int resId = -1;
        int transform = 0;

        if (degree > 270) {
            transform = 1;
        } else if (degree >= 180) {
            transform = 2;
        } else if (degree > 90) {
            transform = 3;
        }
        if (degree == 90 || degree == 270) {
            resId = 320;
        } else {
            // Inside each quadrant, the angle modulo 90 picks one of six pre-drawn pointer
            // sprites, and the quadrant picks the transform. 90 and 270 share their own sprite.
            int id = degree % 90;
            switch (id) {
                case 0:
                    resId = 314;
                    break;
                case 15:
                    resId = 315;
                    break;
                case 30:
                    resId = 316;
                    break;
                case 45:
                    resId = 317;
                    break;
                case 60:
                    resId = 318;
                    break;
                case 75:
                    resId = 319;
                    break;
            }
        }
        if (degree != 0 && degree < 270) {
            if (degree >= 180) {
                y += 7;
                x -= 7;
            } else if (degree > 90) {
                x -= 7;
            }
        } else {
            y += 7;
        }

        drawSprite(resId, x + 14 - 1, y + 6, 20, transform);

    }

    private static void drawCurtain(int x, int y, int h, int spriteId) {
        // Only the h rows above y are visible. With the sprite anchored at 33 (bottom, centre) on
        // y, the curtain shows just its lowest h pixels.
        setClipRect(0, y - h, 220, h);
        drawSprite(spriteId, x, y, 33, 0);
        setClipRect(0, 0, 220, 176);
    }


    private static void clearSelection() {

        selectedSlot = -1;
    }

}
