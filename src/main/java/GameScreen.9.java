import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every method shares one game: the picker dialog (slots 1 to 3), timed
 * messages (slots 4 to 7), the tutorial steps and the level counters.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] widths;
    public static int cameraX2;
    public static int clipY;
    /**
     * PNG chunk type that ends an image stream.
     */
    public static final byte[] endChunkType = "IEND".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static int fontType;
    public static Image[] sprites = new Image[423];
    public static int textColor;
    public static int lastFontIndex = -1;
    public static int currentStage = 0;
    public static int animationTick;
    public static int animationTick2;
    public static boolean dirty;
    public static int stackDepth;
    public static int[] buttonStates = new int[4];
    public static byte[] saveData;
    public static String[] labels = new String[319];
    public static int frameCounter = 0;
    public static Graphics graphics;
    public static boolean firstFrame;
    public static boolean isBlinking;
    public static int bestScore;
    public static boolean idleFlag;
    public static boolean hasRewardFlag2;
    public static int[] effectSlots = new int[8];
    public static int blinkStart;
    public static int blinkEnd;
    public static int maxSlot;
    public static int cursorStep;
    public static int[] entryStack = new int[150];
    public static boolean hasRewardFlag3;
    public static int boardX;
    public static int baseY;
    public static int boardWidth;
    public static int animationTick3;
    public static int cameraX;
    public static int cameraY;
    public static int hudWidth;
    public static int scrollOffset;
    public static int targetScore;
    public static int currentScore;
    public static boolean hasShownHint;
    public static int ammoCount;
    public static int fallbackValue;
    public static boolean hasRewardFlag;
    public static int noneIndex;
    public static int[] cardSuits;
    public static int[] cardRanks;
    public static int[] cardValues;
    public static int frameTick;
    public static int blankId;
    public static int[] itemWidths;
    public static int[] alternateIcons;
    public static int[] lanePositionsA;
    public static int[] lanePositionsB;
    public static int[] lanePositionsC;
    public static int[] lanePositionsD;
    public static int[] opponentStates;
    public static int[] opponentFrames;
    public static int[] opponentEndTimes;
    public static int[] altSlotItems;
    public static int[] patternParams;
    public static boolean hasBadge;
    public static int pendingCount;
    public static boolean bonusFlag;
    public static int bonusCount;
    public static int lastComboTick;
    public static int comboCount;
    public static int comboCount2;
    public static int[] effectCounts;
    public static int coinCount;
    public static int cursorTick;
    public static int dialogIndex;
    public static int bonusCount3;
    public static int bonusCount4;
    public static int dialogAnswer;
    public static int clock;
    public static int selectedSlot;
    public static int dialogIndex2;
    public static int dialogArg;
    public static int dialogStartTime;
    public static int dialogRows;
    public static int dialogX;
    public static int dialogRowHeight;
    public static int dialogDeadline;
    public static int difficultyLevel;
    public static boolean allDone;
    public static boolean isIntroShown;
    public static boolean isWaitingStep;
    public static int stepDeadline;
    public static int nextHintTime;
    public static int targetIndex;
    public static boolean endAll;
    public static int accentColorA;
    public static int levelDeadline;
    public static int bonusCount2;
    public static int coinsD;
    public static int bonusAccumulated;
    public static int coinsC;
    public static int deadlineTime;
    public static int remainingBonus;
    public static int bonusIndex;
    public static int levelStartTime;
    public static boolean isRoundOver;
    public static int nextHintTick;
    public static int reserveAmount;
    public static short[] levelTable;
    public static int level;
    public static int dialogCount;
    public static int now;

    private static void showDialog2(int slot, int arg) {
        selectedSlot = slot;
        dialogIndex2 = 0;
        dialogArg = arg;
        dialogStartTime = now;
        if (slot == 4) {
            String s318 = labels[318];
            layoutBox(1024, s318, 0, 0, 220, 176, 13, 13, 15, true);
            // Slots 4 to 7 are timed messages. Slots 1 to 3 set the deadline to -1 and close on a
            // confirm key.
            dialogDeadline = now + 3000;
        } else if (slot == 7) {
            String s63 = labels[63];
            layoutBox(1024, s63, 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 3000;
        } else if (slot == 5) {
            String label = labels[317];
            layoutBox(1024, label, 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 2500;
        } else if (slot == 6) {
            String label;
            if (dialogCount > 2) {
                // For dialogCount 4 the placeholder gets "3". At 2 or below, labels[139] is used
                // instead.
                label = replacePlaceholder(labels[138], "" + (dialogCount - 1), 1);
            } else {
                label = labels[139];
            }
            layoutBox(1024, label, 0, 0, 220, 176, 13, 13, 15, true);
            dialogDeadline = now + 2500;
        } else if (slot == 3) {
            int spriteIndex = cardRanks[dialogArg];
            int speed = getQueueWeight(spriteIndex);
            // The row has one cell per unit of weight plus the no-entry cell. It is centred for up
            // to 5 cells: 3 cells put dialogX at 100, and more than 5 would start the row left of
            // 84.
            dialogRows = speed + 1;
            // centre the row of 16-pixel cells inside the dialog box
            dialogX = ((5 - dialogRows) * 16 >> 1) + 84;
            dialogRowHeight = 18;
            dialogDeadline = -1;
        } else {
            dialogRows = 5;
            dialogX = 84;
            dialogRowHeight = 16;
            dialogDeadline = -1;
        }
    }

    private static boolean checkDialogTimeout2() {
        if (now > dialogDeadline) {
            // Slot 5 opens a follow-up message instead of closing: slot 6 when dialogCount is over
            // 1, otherwise slot 7.
            if (selectedSlot == 5) {
                if (dialogCount > 1) {
                    showDialog2(6, 0);
                } else {
                    showDialog2(7, 0);
                }
                return false;
            } else {
                selectedSlot = -1;
                return true;
            }
        }
        return false;
    }

    private static void drawFrame(int cx, int cy, int width, int height) {
        // snap the inner size to the 9-pixel border tiles
        width = 9 * ((width - 9 - 9 + 9 - 1) / 9);
        height = 9 * ((height - 9 - 9 + 9 - 1) / 9);
        width += 18;
        height += 18;
        int boxX = cx - (width >> 1);
        int boxY = cy - (height >> 1);
        graphics.setColor(16645586);
        graphics.fillRect(4 + boxX, 4 + boxY, width - 8, height - 8);
        for (int x = boxX + 9; x < (boxX + width) - 9; x += 9) {
            drawTile(286, x, boxY, 20, 0);
            drawTile(287, x, height + boxY, 36, 0);
        }
        for (int y = boxY + 9; y < (boxY + height) - 9; y += 9) {
            drawTile(288, boxX, y, 20, 0);
            drawTile(289, boxX + width, y, 24, 0);
        }
        drawTile(282, boxX, boxY, 20, 0);
        drawTile(283, boxX + width, boxY, 24, 0);
        drawTile(284, boxX, boxY + height, 36, 0);
        drawTile(285, boxX + width, boxY + height, 40, 0);
    }

    private static void drawDialog() {
        // -1 (or 0) means no dialog is shown.
        if (selectedSlot <= 0) {
            return;
        }
        if (selectedSlot >= 4) {
            drawFrame(boardX + (boardWidth >> 1), baseY + (animationTick3 >> 1), boardWidth, animationTick3);
            graphics.setColor(299230);
            textColor = 16776846;
            drawLines(hudWidth, cameraX, cameraY, scrollOffset);
        } else {
            int centerX = 124;
            int centerY = 86;
            int boxWidth = 90;
            int boxHeight = 36;
            drawFrame(centerX, centerY, boxWidth, boxHeight);
            int boxX2 = 0;
            int boxY0 = 0;
            int boxStep = 0;
            if (selectedSlot == 1) {
                // Slots 1 and 2 use the default 5-cell layout from x 84: four glyphs starting at
                // 290 (or 294 for slot 2), then sprite 298.
                boxStep = 16;
                boxX2 = 84;
                boxY0 = 84;
                for (int i = 0; i < dialogRows - 1; i++) {
                    int cw = getSpriteWidth(290 + i);
                    // Centres each glyph in its 16-pixel cell, so a 10-pixel glyph shifts right by
                    // 3.
                    int dx = (16 - cw) / 2;
                    drawTile(290 + i, boxX2 + dx, centerY, 6, 0);
                    boxX2 += boxStep;
                }
                int cw = getSpriteWidth(298);
                int dx = (16 - cw) / 2;
                drawTile(298, boxX2 + dx, centerY, 6, 0);
            } else if (selectedSlot == 2) {
                boxStep = 16;
                boxX2 = 84;
                boxY0 = 84;
                for (int i = 0; i < dialogRows - 1; i++) {
                    int cw = getSpriteWidth(294 + i);
                    int dx = (16 - cw) / 2;
                    drawTile(294 + i, boxX2 + dx, centerY, 6, 0);
                    boxX2 += boxStep;
                }
                int cw = getSpriteWidth(298);
                int dx = (16 - cw) / 2;
                drawTile(298, boxX2 + dx, centerY, 6, 0);
            } else if (selectedSlot == 3) {
                boxStep = 16;
                boxX2 = 84 + (((5 - dialogRows) * 16) >> 1);
                boxY0 = boxX2;
                for (int i = 0; i < dialogRows - 1; i++) {
                    int glyphId = 303;
                    if (i == 0) {
                        glyphId = 26;
                    }
                    int cw;
                    int dx;
                    if (i == 0) {
                        cw = getSpriteWidth(glyphId);
                        dx = (16 - cw) / 2;
                        drawTile(glyphId, boxX2 + dx, centerY, 6, 0);
                    } else {
                        // After the first cell (sprite 26) the sprites continue at 303 + i, so
                        // cell 1 uses 304.
                        cw = getSpriteWidth(glyphId + i);
                        dx = (16 - cw) / 2;
                        drawTile(glyphId + i, boxX2 + dx, centerY, 6, 0);
                    }
                    boxX2 += boxStep;
                }
                int cw = getSpriteWidth(298);
                int dx = (16 - cw) / 2;
                drawTile(298, boxX2 + dx, centerY, 6, 0);
            } else {
                return;
            }
            // highlight the selected cell
            graphics.setColor(33023);
            // boxY0 holds the x of the first cell. drawRect covers width + 1 pixels, so the inner
            // rectangle outlines exactly the cell and the outer one sits a pixel outside it.
            int sx = boxY0 + dialogIndex2 * boxStep;
            int sy = centerY - (dialogRowHeight >> 1);
            graphics.drawRect(sx, sy, -1 + boxStep, -1 + dialogRowHeight);
            graphics.setColor(128);
            graphics.drawRect(sx - 1, sy - 1, 1 + boxStep, 1 + dialogRowHeight);
        }
    }

    private static void handleDialogKey(int key) {
        if (selectedSlot <= 0) {
            return;
        }
        // Message slots 4 and up take no keys here.
        if (selectedSlot >= 4) {
            return;
        }
        // previous cell
        if (keyMatches(key, 131076)) {
            // Wraps at both ends over all dialogRows cells, including the no-entry cell.
            if (--dialogIndex2 < 0) {
                dialogIndex2 = dialogRows - 1;
            }
        }
        // next cell
        if (keyMatches(key, 131078)) {
            if (++dialogIndex2 >= dialogRows) {
                dialogIndex2 = 0;
            }
        }
        // confirm, ignored within 200 ms of the last confirm
        if (keyMatches(key, 131083)) {
            // dialogStartTime is also set when the dialog opens, so confirms in its first 200 ms
            // are dropped as well.
            if (now < dialogStartTime + 200) {
                return;
            }
            dialogStartTime = now;
            boolean close = confirmDialog();
            // A false result keeps the dialog open on the same cell.
            if (close) {
                selectedSlot = -1;
            }
        }
    }

    private static boolean confirmDialog() {
        // While the tutorial runs (allDone true), only the choice that the current step asks for
        // is accepted. Returning false keeps the dialog open.
        if (allDone && !isCheckpointStep()) {
            return false;
        }
        int oldStackSize = getStackSize();
        if (selectedSlot == 1) {
            // The last cell (index dialogRows - 1) is drawn with sprite 298 and makes no entry.
            if (dialogIndex2 != dialogRows - 1) {
                pushEntry(dialogArg, dialogIndex2);
            }
        } else if (selectedSlot == 2) {
            if (dialogIndex2 != dialogRows - 1) {
                pushEntry(dialogArg, dialogIndex2);
            }
        } else if (selectedSlot == 3) {
            if (dialogIndex2 != dialogRows - 1) {
                pushEntry(dialogArg, dialogIndex2);
            }
        }
        // Only a push that takes the stack from empty to non-empty activates a slot, using the
        // kind of entry 0. Later pushes just queue.
        if (oldStackSize == 0 && getStackSize() > 0) {
            activateSlot(getStackKind(0));
        }
        if (allDone) {
            advanceTutorial();
        }
        return true;
    }

    private static void resetTutorial() {
        // 26 is past every step, and allDone is false, so advanceTutorial returns without acting.
        difficultyLevel = 26;
        allDone = false;
        isIntroShown = false;
        endAll = true;
        stepDeadline = -1;
        nextHintTime = 0;
        targetIndex = -1;
    }

    private static void startTutorial() {
        difficultyLevel = 0;
        allDone = true;
        isIntroShown = false;
        showStepText();
        stepDeadline = now + 3000;
        nextHintTime = 0;
        targetIndex = -1;
        accentColorA = now;
    }

    private static void advanceTutorial() {
        if (!allDone) {
            return;
        }
        difficultyLevel++;
        accentColorA = now;
        // Steps run from 0 to 24, and leaving step 24 ends the tutorial. Only reaching 25 writes
        // saveData, saves and starts a level. Going past 25, possible when difficultyLevel was
        // already 25 or more, only sets hasShownHint.
        if (difficultyLevel > 24) {
            allDone = false;
            isIntroShown = true;
            if (difficultyLevel == 25) {
                playSoundEffect(11, 1);
            }
            if (difficultyLevel == 25) {
                saveData[5] = 0;
                saveData[6] = 1;
                saveOptions();
                initLevel();
                setPhase(1);
            } else if (difficultyLevel > 25) {
                hasShownHint = true;
            }
        } else {
            showStepText();
            stepDeadline = -1;
            targetIndex = findEntry(getCurrentCategory(), 0);
            // These steps advance once shouldHoldStep turns false. Steps 7, 8, 14 and 24 advance
            // on a 3000 ms timer instead.
            boolean waiting = difficultyLevel == 3 || difficultyLevel == 11 || difficultyLevel == 17 ||
                            difficultyLevel == 6 || difficultyLevel == 22 || difficultyLevel == 23 ||
                            difficultyLevel == 20;
            isWaitingStep = waiting;
            if (difficultyLevel == 7 || difficultyLevel == 8 || difficultyLevel == 14 || difficultyLevel == 24) {
                stepDeadline = now + 3000;
            }
        }
    }

    private static void updateTutorial() {
        if (allDone) {
            // endAll is set whenever a step text is laid out. Until it is cleared, no step
            // advances.
            if (endAll) {
                return;
            }
            if (isWaitingStep && !shouldHoldStep()) {
                advanceTutorial();
            }
            if (stepDeadline >= 0 && now > stepDeadline) {
                advanceTutorial();
            }
            if ((difficultyLevel == 1 || difficultyLevel == 15) &&
                    isCategoryMatch(getActiveSlot())) {
                advanceTutorial();
            }
            // Together with the check in drawTutorial, the hint stays hidden for 500 ms after each
            // reset and then shows for about 500 ms, so it blinks on a 1000 ms cycle.
            if (now > nextHintTime + 500) {
                nextHintTime = now + 500;
            }
        }
    }

    private static void drawTutorial() {
        if (endAll) {
            drawFrame(boardX + (boardWidth >> 1), baseY + (animationTick3 >> 1), boardWidth, animationTick3);
            graphics.setColor(344972);
            drawLines(hudWidth, cameraX, cameraY, scrollOffset);
        }
        int nextStep = 0;
        int tileId = 126;
        drawTile(tileId, 217, 173, 40, 0);

        boolean isFreeStep = isFreeStep();

        if (isFreeStep && !endAll && now > nextHintTime) {
            if (targetIndex != noneIndex) {
                int targetSuit = getCategory(targetIndex);
                int targetRank = getCost(targetIndex);
                // Suit 1, rank 2 gives hx 106, hy 78. The clamp below keeps an 18-pixel tile
                // within x 220.
                int hx = 40 + (targetRank << 2) + targetRank * (targetSuit + 1) / 2 + ((targetSuit + 1) * 28);
                int hy = 40 + targetRank * 19;
                if (hx + 18 > 220) {
                    hx = 202;
                }
                drawTile(128, hx, hy, 36, 0);
            }
        }
        if (endAll) {
            boolean canScrollLeft = false;
            if (scrollOffset > 0) {
                canScrollLeft = true;
            }
            boolean canScrollRight = false;
            if (scrollOffset < cursorStep) {
                canScrollRight = true;
            }
            drawScrollArrows(canScrollLeft, canScrollRight);
            int itemY = 34;
            int activeTimerSlot = -1;
            drawTitleLabels(itemY, activeTimerSlot);
        }
    }

    private static void showStepText() {
        // difficultyLevel 0 to 24 selects labels 85 to 109.
        String label = labels[85 + difficultyLevel];
        getFontHeight(0);
        getFontHeight(0);
        // The box height is 175 minus font 1024's height minus 2, e.g. 159 for a 14-pixel font.
        layoutBox(0, label, 0, 2, 220, 175 - getFontHeight(1024) - 2, 13, 11, 15, true);
        endAll = true;
    }

    private static boolean isWaitingForZeroStep() {
        boolean held = difficultyLevel == 5 && countActiveEffects() == 0;
        return held;
    }

    private static boolean isFirstOrFifteenStep() {
        boolean result = difficultyLevel == 1 || difficultyLevel == 15;
        return result;
    }

    private static boolean isCheckpointStep() {
        // The accepted choice per checkpoint step: cell 0 at step 2, cell 3 at step 10, cell 2 at
        // step 16.
        if (difficultyLevel == 2) {
            return dialogIndex2 == 0;
        }
        if (difficultyLevel == 10) {
            return dialogIndex2 == 3;
        }
        if (difficultyLevel == 16) {
            return dialogIndex2 == 2;
        }
        return false;
    }

    private static boolean shouldHoldStep() {
        // true keeps the step waiting. Steps 22 and 23 have no case here, so they pass on the
        // first update that reaches this check.
        switch (difficultyLevel) {
            case 3:
            case 11:
                if (lanePositionsA[0] != -1 && lanePositionsB[0] == -1) {
                    return true;
                }
                break;
            case 6:
                if (effectCounts[0] != 3) {
                    return true;
                }
                break;
            case 17:
                if (lanePositionsD[0] == -1) {
                    return true;
                }
                if (opponentStates[0] == -1) {
                    return true;
                }
                if (now < opponentEndTimes[0]) {
                    return true;
                }
                break;
            case 20:
                if (effectCounts[0] != 5) {
                    return true;
                }
                break;
            case 24:
                if (effectCounts[0] != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static int getCurrentCategory() {
        // Steps that match no range here, such as 0 and above 24, give noneIndex.
        if ((difficultyLevel >= 1 && difficultyLevel <= 4) ||
                (difficultyLevel >= 10 && difficultyLevel <= 14)) {
            return 1;
        }
        if ((difficultyLevel >= 5 && difficultyLevel <= 8) ||
                (difficultyLevel >= 19 && difficultyLevel <= 24)) {
            return 0;
        }
        if (difficultyLevel == 9) {
            return 5;
        }
        if (difficultyLevel >= 15 && difficultyLevel <= 18) {
            return 2;
        }
        return noneIndex;
    }

    private static boolean isFreeStep() {
        boolean isFreeStep2 = difficultyLevel == 1 || difficultyLevel == 5 ||
                difficultyLevel == 9 || difficultyLevel == 10 ||
                difficultyLevel == 15 || difficultyLevel == 19 ||
                difficultyLevel > 24;
        return isFreeStep2;
    }

    private static boolean isCategoryMatch(int slotIndex) {
        if (slotIndex == noneIndex) {
            boolean result = getCurrentCategory() == -1;
            return result;
        }
        int entryCategory = cardSuits[slotIndex];
        int targetCategory = getCurrentCategory();
        if (targetCategory == -1) {
            return true;
        }
        boolean equal = entryCategory == targetCategory;
        return equal;
    }

    private static boolean isStepThirteen() {
        boolean result = difficultyLevel == 13;
        return result;
    }

    private static void startStep(int step, int index) {
        // A call for an earlier step than the current one is ignored, while the current step
        // restarts with a 6000 ms deadline.
        if (difficultyLevel <= step) {
            hasShownHint = false;
            difficultyLevel = step;
            targetIndex = index;
            allDone = true;
            stepDeadline = now + 6000;
            String label = labels[85 + difficultyLevel];
            layoutBox(0, label, 0, 0, 220, 88, 2, 2, 8, true);
            hasShownHint = false;
        }
    }

    private static boolean isTutorialDone() {
        boolean result = allDone && difficultyLevel > 24;
        return result;
    }

    private static void resetCounters3() {
        levelDeadline = 0;
        remainingBonus = 0;
        bonusIndex = 0;
        reserveAmount = 0;
    }

    private static void initLevel() {
        for (int i = 0; i < 18; i++) {
            // Only entries of suit 0 are reset.
            if (cardSuits[i] == 0) {
                resetEntry(i);
            }
        }
        for (int i = 0; i < 4; i++) {
            resetEffect(i);
        }
        for (int i = 0; i < 50; i++) {
            resetTrack(i);
        }
        for (int i = 0; i < 3; i++) {
            lanePositionsB[i] = blankId;
            lanePositionsC[i] = blankId;
        }
        for (int i = 0; i < 3; i++) {
            opponentStates[i] = blankId;
            opponentFrames[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            patternParams[i] = -1;
            altSlotItems[i] = blankId;
        }
        pendingCount = 0;
        hasBadge = false;
        lastComboTick = blankId;
        bonusFlag = false;
        hasRewardFlag = false;
        fallbackValue = blankId;
        // ammoCount carries over between levels except into level 1. reserveAmount records it at
        // level start.
        if (level == 1) {
            ammoCount = 0;
        }
        reserveAmount = ammoCount;
        bonusCount2 = 0;
        coinsD = 0;
        bonusAccumulated = 0;
        coinsC = 0;
        deadlineTime = -1;
        isRoundOver = false;
        nextHintTick = 0;
        // levelTable has four shorts per level, with level counted from 1. Offset 0 is the level
        // timer in seconds and offset 3 is the level's record count.
        remainingBonus = levelTable[4 * (level - 1) + 3];
        bonusIndex = 0;
        for (int i = 1; i < level; i++) {
            bonusIndex += levelTable[4 * (i - 1) + 3];
        }
        levelStartTime = now;
        // bonusIndex is the sum of the per-level counts of all earlier levels, so it indexes the
        // two-short records that start at 192, reading the second short as seconds. With earlier
        // counts 2 and 3, level 3 reads levelTable[203].
        levelDeadline = levelStartTime + 1000 * levelTable[192 + 2 * bonusIndex + 1];
        if (findEntry(4, 0) != noneIndex) {
            startBonusTimer();
        }
        // The timer takes milliseconds, hence seconds times 1000.
        startTimer(levelTable[4 * (level - 1)] * 1000);
        if (!allDone) {
            hasShownHint = true;
        }
        frameTick = now + 1000;
    }

    private static void applyBonuses() {
        int comboValue = lastComboTick;
        int bonus4 = blankId;
        if (comboValue != bonus4) {
            bonus4 = bonusFor(comboValue);
            bonusAccumulated += bonus4;
            ammoCount -= bonus4;
            // Floors at zero while bonusAccumulated still takes the full amount: ammo 5 with bonus
            // 8 gives ammo 0 and +8 accumulated.
            if (ammoCount < 0) {
                ammoCount = 0;
            }
        }
        int i = 0;
        while (i < 18) {
            int rankIndex = cardRanks[i];
            int slotValue = blankId;
            // Suits 1, 2 and 3 read their own slot array at the entry's rank. Other suits add
            // nothing.
            if (cardSuits[i] == 1) {
                slotValue = lanePositionsB[rankIndex];
            } else if (cardSuits[i] == 2) {
                slotValue = opponentStates[rankIndex];
            } else if (cardSuits[i] == 3) {
                slotValue = altSlotItems[rankIndex];
            }
            if (slotValue != blankId) {
                int bonusTmp = bonusFor(slotValue);
                bonusAccumulated += bonusTmp;
                ammoCount -= bonusTmp;
                if (ammoCount < 0) {
                    ammoCount = 0;
                }
            }
            i++;
        }
    }

    private static boolean canAdvance() {
        // Waits 3000 ms past deadlineTime. With the -1 that initLevel sets, this passes once now
        // reaches 2999.
        if (now < deadlineTime + 3000) {
            return false;
        }

        boolean canAdvance = false;

        if (!allDone && countActiveEffects() == 0
                && (currentScore >= targetScore || remainingBonus <= 0 && deadlineTime > 0)) {
            canAdvance = true;
        }
        return canAdvance;
    }

    private static int getScoreTotal() {
        int bonusTmp = coinsC;
        int scoreTotal = coinsD;
        // For example 30 + 50 - 10 - 25 = 45. Nothing floors the result, so it can go negative.
        return scoreTotal + bonusTmp - bonusCount2 - bonusAccumulated;
    }

}
