import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// Game canvas: per-frame update of the slots and their effects, handling of a tap on a slot and
// slot allocation. The remaining members of the class live in its other parts.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int frameCounter;
    public static int tick;
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static Player musicPlayer;
    public static int lastFontIndex = -1;
    public static int currentLevel = -1;
    public static int clipY = 0;
    public static int cameraX2;
    public static int clock;
    public static int deltaTime;
    public static boolean dirty;
    public static boolean hasHint;
    public static boolean hasUndo;
    public static boolean hidden;
    public static String[] labels = new String[319];
    public static int[] keyQueue = new int[20];
    public static boolean[] cardRevealed = new boolean[110];
    public static boolean[] keyHeld = new boolean[20];
    public static int currentStage = 0;
    public static boolean hideHud;
    public static Graphics graphics;
    public static boolean isDirty = false;
    public static boolean frameDone;
    public static boolean gameActive;
    public static boolean hidden2;
    public static boolean firstFrame;
    public static boolean isPowerUp;
    public static int coinCount;
    public static boolean autoKeyOnHide;
    public static int[] flags = new int[5];
    public static int[] menuItems = new int[8];
    public static int ammoCount;
    public static int comboCount;
    public static int cursorX;
    public static int bulletCount;
    public static int highlightY;
    public static int pauseTimer;
    public static int dragOffset;
    public static int stepIndex;
    public static int cursorY;
    public static int cursorStep;
    public static int[] keyBuffer = new int[150];
    public static String[] labelTable = new String[150];
    public static boolean isBlinking;
    public static byte[] decodeBuffer;
    public static String playerName;
    public static byte[] mapData;
    public static int targetScore;
    public static int currentScore;
    public static int bonusCount;
    public static int fallbackValue;
    public static boolean isCancelRequested;
    public static int lastX;
    public static int lastY;
    public static boolean isAutoPlay;
    public static short[] frameData;
    public static int noneIndex;
    public static int[] cardSuits;
    public static int[] cardRanks;
    public static int[] alternateIcons;
    public static int cursorTick;
    public static int blankId;
    public static int[] itemWidths;
    public static int[] slotCounts;
    public static int[] colorTable;
    public static int[] lanePositionsA;
    public static int[] lanePositionsB;
    public static int[] lanePositionsC;
    public static int[] lanePositionsD;
    public static int[] opponentStates;
    public static int[] cardIcons;
    public static int[] altSlotItems;
    public static int[] queueIndices;
    public static boolean hasBadge;
    public static int activeItemId;
    public static int pendingCount;
    public static int comboTick;
    public static int bonusTotal;
    public static int lastComboTick;
    public static int reserveAmount;
    public static int maxSlot;
    public static int[] effectIds;
    public static int[] effectCounts;
    public static int[] effectStates;
    public static int[] effectEnds;
    public static int[] cardSpriteIds;
    public static int[] effectParams;
    public static short[] effectTable;
    public static int blinkStart;
    public static int comboTimer;
    public static int colorTop;
    public static int bonusTimer;
    public static int helpId;
    public static int colorLight;
    public static int backIcon;
    public static int backId;
    public static int cardBackId;
    public static boolean allDone;
    public static boolean endAll;
    public static int levelDeadline2;
    public static int bonusAccumulated;
    public static int accentColorB;
    public static int coinsD;
    public static int deadlineTime;
    public static int remainingBonus;
    public static int bonusIndex;
    public static boolean isRoundOver;
    public static int nextHintTick;
    public static short[] levelTable2;
    public static int level2;
    public static int now;
    public static int frameDelta;
    public static String statusText;

    private static void updateFrame2() {
        advanceClock();
        if (allDone && !endAll) {
            updateTutorial();
        } else if (!isRoundOver && currentScore >= targetScore) {
            isRoundOver = true;
        }
        // Loop bounds 3, 3 and 2 match the per-type limits in assignSlotType for types 1, 2 and 3.
        // A value of -1 marks an unused lane.
        for (int i = 0; i < 3; i++) {
            if (lanePositionsA[i] != -1 && isLaneAReady(i)) {
                releaseLaneA(i);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (lanePositionsD[i] != -1 && isLaneBReady(i)) {
                releaseLaneB(i);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (cardIcons[i] != -1 && isLaneCReady(i)) {
                releaseLaneC(i);
            }
        }
        updateLanes();
        updateCombo();
        updateTimers();
        for (int i = 0; i < 4; i++) {
            if (effectCounts[i] != 0) {
                updateUnit(i);
            }
        }
        if (allDone) {
            if (isWaitingForZeroStep()) {
                spawnNextEntry();
            }
        } else if (countActiveEffects() < levelTable2[4 * (level2 - 1) + 2] && currentScore < targetScore && now > levelDeadline2) {
            spawnNextEntry();
        }
        if (getStackSize() > 0 && isAutoPlay) {
            int slot = getStackKind(0);
            if (cardSuits[slot] == 1 && (cardRanks[slot] & 1) == 0 && getStackValue(0) >= 0) {
                int rank = cardRanks[slot];
                // Multiplies before dividing to keep precision: a value of 1 gives 262144 / 19 =
                // 13797, and 19 gives exactly 262144. Values of 8192 or more overflow int, since
                // 8192 * 262144 = 2^31.
                int targetX = frameData[4 + rank] * 262144 / 19;
                int targetY = frameData[5] * 262144 / 19;
                int distance = targetX - lastX;
                // Autoplay needs an exact match on y, with lastX strictly left of the target by
                // less than 372520. The head entry is not removed on this path.
                if (lastY == targetY && distance > 0 && distance < 372520) {
                    applyStep(rank, getStackValue(0));
                }
            }
        }
        if (getStackSize() > 0 && !isAutoPlay) {
            int slot = getStackKind(0);
            // A value of -2 skips the action, but the entry is still removed below.
            if (getStackValue(0) != -2) {
                switch (cardSuits[slot]) {
                    case 0:
                        updateSlotState(slot);
                        break;
                    case 1: {
                        int rank = cardRanks[slot];
                        // A value of -3 lifts the lane item into fallbackValue and leaves blankId
                        // behind, unless the slot changed or a cancel is pending.
                        if (getStackValue(0) == -3) {
                            if (!hasSlotChanged() && !isCancelRequested) {
                                fallbackValue = lanePositionsB[rank];
                                lanePositionsB[rank] = blankId;
                            }
                            break;
                        }
                        applyStep(rank, getStackValue(0));
                        break;
                    }
                    case 2: {
                        int rank = cardRanks[slot];
                        if (isLaneBReady(rank)) {
                            break;
                        }
                        // For a non-negative value with a changed slot, an occupied cell takes the
                        // item only when isPairMatch holds; an empty cell takes fallbackValue,
                        // which is then cleared.
                        if (getStackValue(0) >= 0) {
                            if (hasSlotChanged()) {
                                if (opponentStates[rank] != blankId) {
                                    if (isPairMatch(opponentStates[rank], fallbackValue)) {
                                        placeOpponent(rank, opponentStates[rank], getStackValue(0));
                                        fallbackValue = blankId;
                                    }
                                    break;
                                }
                                placeOpponent(rank, fallbackValue, getStackValue(0));
                                fallbackValue = blankId;
                                break;
                            }
                            if (opponentStates[rank] != blankId) {
                                placeOpponent(rank, opponentStates[rank], getStackValue(0));
                            }
                            break;
                        }
                        // A negative value does one of three things: drops fallbackValue into an
                        // empty cell, consumes it on a pair match, or picks up the cell's item.
                        if (hasSlotChanged()) {
                            if (opponentStates[rank] != blankId) {
                                if (isPairMatch(opponentStates[rank], fallbackValue)) {
                                    fallbackValue = blankId;
                                }
                                break;
                            }
                            opponentStates[rank] = fallbackValue;
                            fallbackValue = blankId;
                            break;
                        }
                        if (!isCancelRequested) {
                            fallbackValue = opponentStates[rank];
                            opponentStates[rank] = blankId;
                        }
                        break;
                    }
                    case 3: {
                        int rank = cardRanks[slot];
                        if (isLaneCReady(rank)) {
                            break;
                        }
                        if (getStackValue(0) >= 0) {
                            if (hasSlotChanged()) {
                                if (altSlotItems[rank] != blankId) {
                                    if (isPairMatch(altSlotItems[rank], fallbackValue)) {
                                        placeAltItem(rank, altSlotItems[rank], getStackValue(0));
                                        fallbackValue = blankId;
                                    }
                                    break;
                                }
                                placeAltItem(rank, fallbackValue, getStackValue(0));
                                fallbackValue = blankId;
                                break;
                            }
                            placeAltItem(rank, fallbackValue, getStackValue(0));
                            break;
                        }
                        if (hasSlotChanged()) {
                            if (altSlotItems[rank] != blankId) {
                                if (isPairMatch(altSlotItems[rank], fallbackValue)) {
                                    fallbackValue = blankId;
                                }
                                break;
                            }
                            altSlotItems[rank] = fallbackValue;
                            fallbackValue = blankId;
                            break;
                        }
                        if (!isCancelRequested) {
                            fallbackValue = altSlotItems[rank];
                            altSlotItems[rank] = blankId;
                        }
                        break;
                    }
                    case 4:
                        // isCancelRequested guards the decrement, so pendingCount drops once per
                        // request. finishBonus runs whenever the count is 0.
                        if (!hasSlotChanged() && !isCancelRequested) {
                            isCancelRequested = true;
                            pendingCount--;
                        }
                        if (pendingCount == 0) {
                            finishBonus();
                        }
                        break;
                    case 5:
                        if (hasSlotChanged()) {
                            bonusTotal = fallbackValue;
                            fallbackValue = blankId;
                            comboTick = now;
                            break;
                        }
                        if (isCancelRequested) {
                            isCancelRequested = false;
                            comboTick = now;
                        }
                        break;
                    case 6:
                        triggerBurst();
                        break;
                    case 7:
                        if (hasSlotChanged() && !isComboChanged()) {
                            lastComboTick = fallbackValue;
                            fallbackValue = blankId;
                            reserveAmount = now + lookupEntryParam(7, 0, 0);
                            break;
                        }
                        // Taking the reserved item back is allowed only after reserveAmount, which
                        // was set when the item was stored.
                        if (!hasSlotChanged() && isComboChanged() && !isCancelRequested && now > reserveAmount) {
                            fallbackValue = lastComboTick;
                            lastComboTick = blankId;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The head entry is removed every frame this branch runs, even when its value is -2 or
            // a case breaks early, so each queued tap is handled at most once.
            removeAt(0);
            // Suit-6 slots are not activated on reaching the head. handleSlotClick applies the
            // same rule to a newly queued head.
            if (getStackSize() > 0 && cardSuits[getStackKind(0)] != 6) {
                activateSlot(getStackKind(0));
            }
            if (allDone && !shouldHoldStep()) {
                advanceTutorial();
            }
        }
        if (now > nextHintTick) {
            nextHintTick = now + 200;
        }
    }

    private static void updateSlotState(int slot) {
        int unit = cardRanks[slot];
        // effect table rows hold 8 values per effect id
        switch (effectCounts[unit]) {
            case 1:
                if (isCancelRequested) {
                    isCancelRequested = false;
                    extendEffect(unit, effectTable[(effectIds[unit] << 3) + 4]);
                } else {
                    effectCounts[unit] = 2;
                    // Column 1 counts in thousands: a value of 3 sets the deadline 3000 after now.
                    effectStates[unit] = now + 1000 * effectTable[(effectIds[unit] << 3) + 1];
                    extendEffect(unit, 1);
                }
                return;
            case 2:
                if (isCancelRequested) {
                    isCancelRequested = false;
                    extendEffect(unit, effectTable[(effectIds[unit] << 3) + 4]);
                }
                return;
            case 3:
                if (hasSlotChanged()) {
                    if (sameTrack(cardSpriteIds[unit], fallbackValue)) {
                        // Uses integer division: fade 120 gives 1 + 2 = 3, and with column 3 of 10
                        // the reward is 30.
                        int reward = (1 + computeFadeAlpha(unit, now) / 50) * effectTable[(effectIds[unit] << 3) + 3];
                        int tip = reward * 1;
                        // Stores the card value plus the reward. State 5 recovers the reward by
                        // subtracting getCardValue for the same sprite again, so that value must
                        // not change in between.
                        effectParams[unit] = getCardValue(cardSpriteIds[unit]) + tip;
                        resetTrack(fallbackValue);
                        fallbackValue = blankId;
                        effectCounts[unit] = 4;
                        effectEnds[unit] = now + 2000;
                        return;
                    }
                } else if (isCancelRequested) {
                    isCancelRequested = false;
                    extendEffect(unit, effectTable[(effectIds[unit] << 3) + 4]);
                }
                return;
            case 4:
                return;
            case 5:
                if (!allDone) {
                    bonusCount += effectParams[unit];
                    int baseValue = getCardValue(cardSpriteIds[unit]);
                    int extra = effectParams[unit] - baseValue;
                    coinsD += extra;
                    accentColorB += baseValue;
                    // Popup centre for unit u. With u = 0, left 56 and top 116 give centerY 125
                    // and centerX 71; with u = 3 they give 68 and 58. The subtraction binds before
                    // >> 1.
                    int left = 40 + (5 - unit - 1) * 4 + 0;
                    int top = 40 + (5 - unit - 1) * 19;
                    int centerY = top + (40 + (5 - unit) * 19 - top >> 1);
                    int centerX = left + (40 + (5 - unit - 1) * 4 + (5 - unit - 1) / 2 + 28 - left >> 1);
                    if (extra >= 5) {
                        showPopup(centerX, centerY, baseValue + extra, labels[140]);
                    } else {
                        addPopup(centerX, centerY, baseValue + extra);
                    }
                }
                resetTrack(cardSpriteIds[unit]);
                cardSpriteIds[unit] = blankId;
                effectCounts[unit] = 6;
                effectEnds[unit] = now;
                // A deadlineTime of -1 means the threshold in column 1 of the level row has not
                // been met yet. It is set, and the sound played, only once.
                if (deadlineTime == -1 && getScoreTotal() >= levelTable2[4 * (level2 - 1) + 1]) {
                    deadlineTime = now;
                    playSoundEffect(2, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances one unit through its states. Units in 1 and 2 wait; 2 turns into 3 at effectStates
     * and gets a track; 4 turns into 5 at effectEnds; 6 is removed 700 after effectEnds. States 1
     * to 3 also expire to 6 once the fade reaches 0. State 0 marks an empty unit, and updateFrame2
     * never passes one in.
     */
    private static void updateUnit(int unit) {
        // While this holds, units below state 4 have their end time pushed on by each frame's
        // delta, so their deadline does not approach.
        if (isTutorialDone() && effectCounts[unit] < 4) {
            effectEnds[unit] += frameDelta;
        }
        if (effectCounts[unit] == 4) {
            if (now > effectEnds[unit]) {
                effectCounts[unit] = 5;
            }
            return;
        }
        if (effectCounts[unit] == 6) {
            if (now < effectEnds[unit] + 700) {
                return;
            }
            int next;
            int entry;
            // A finished unit is compacted away only when no later unit blocks it. The scan stops
            // early at a later unit that is in state 4 or 5, or whose suit-0 entry exists and
            // passes containsValue; this unit then stays in state 6 until a later frame.
            for (next = unit + 1; next < 4 && (((entry = findEntry(0, next)) == -1 || !containsValue(entry)) && (effectCounts[next] != 4 && effectCounts[next] != 5)); next++) {}
            if (next != 4) {
                return;
            }
            resetEffect(unit);
            int target = unit;
            // Later non-empty units are copied down in order, so occupied units stay packed from
            // index 0. For example, after clearing unit 0 with units 1 and 3 active, unit 1 moves
            // to 0 and unit 3 moves to 1.
            for (int i = unit + 1; i < 4; i++) {
                if (effectCounts[i] != 0) {
                    copyEffect(target, i);
                    target++;
                }
            }
            // After the shift, suit-0 slot entries that point at a unit with a negative effect id
            // are released.
            for (int i = 0; i < 18; i++) {
                if (cardSuits[i] == 0 && effectIds[cardRanks[i]] < 0) {
                    resetEntry(i);
                }
            }
            return;
        }
        if (effectCounts[unit] == 2 && now > effectStates[unit]) {
            effectCounts[unit] = 3;
            int track = -1;
            if (allDone) {
                track = allocateTrack(3);
                slotCounts[track * 2] = 2;
            } else if (isComboChanged() && randomNonNegative() % 4 == 0 && (level2 > 10 || itemWidths[lastComboTick * 2 + 1] == -1)) {
                track = allocateTrack(itemWidths[lastComboTick * 2]);
                for (int i = 0; i < 2; i++) {
                    itemWidths[track * 2 + i] = itemWidths[lastComboTick * 2 + i];
                    slotCounts[track * 2 + i] = slotCounts[lastComboTick * 2 + i];
                    colorTable[track * 2 + i] = colorTable[lastComboTick * 2 + i];
                }
                if (slotCounts[track * 2] == -1) {
                    slotCounts[track * 2] = randomNonNegative() % 4;
                }
            }
            if (track == -1) {
                // Column 5 sets the layer count: a value of 4 gives 2 to 4 layers. A column 5 of 1
                // divides by zero.
                int layers = 2 + randomNonNegative() % (effectTable[(effectIds[unit] << 3) + 5] - 1);
                int baseKind = randomNonNegative() % 4;
                int firstKind = randomNonNegative() % 4;
                track = allocateTrack(baseKind);
                slotCounts[track * 2] = firstKind;
                if (layers >= 4) {
                    itemWidths[track * 2 + 1] = randomNonNegative() % 4;
                    slotCounts[track * 2 + 1] = randomNonNegative() % 4;
                }
                // The colour range is 1 unless queueIndices[0] is set, in which case it is
                // queueIndices[0] + 2; for example, 1 gives colours 0 to 2. Only 3- and 5-layer
                // tracks get a colour.
                if (findEntry(3, 0) >= 0) {
                    int range = 1;
                    if (queueIndices[0] != -1) {
                        range = 1 + (queueIndices[0] + 1);
                    }
                    int color = randomNonNegative() % range;
                    if (layers == 3) {
                        colorTable[track * 2] = color;
                    } else if (layers == 5) {
                        colorTable[track * 2 + 1] = color;
                    }
                }
            }
            if (track >= 0) {
                // Only state-3 units own a track, which is why only they release it on expiry
                // below.
                cardSpriteIds[unit] = track;
            }
        }
        int fade = computeFadeAlpha(unit, now);
        int previousFade;
        // Fires step 25 once, on the frame where fade drops from above 64 to between 25 and 64.
        // Since previousFade is above 64, the first clause reduces to fade > 24, so a one-frame
        // drop straight to 24 or below skips the step.
        if (((previousFade = computeFadeAlpha(unit, now - frameDelta)) <= 24 || fade > 24) && previousFade > 64 && fade <= 64) {
            startStep(25, findEntry(0, unit));
        }
        // An expired unit gives its value back: the value is taken from bonusCount, floored at 0,
        // and added to bonusAccumulated.
        if ((effectCounts[unit] == 3 || effectCounts[unit] == 2 || effectCounts[unit] == 1) && fade <= 0) {
            bonusCount -= getUnitValue(unit);
            if (bonusCount < 0) {
                bonusCount = 0;
            }
            bonusAccumulated += getUnitValue(unit);
            if (effectCounts[unit] == 3) {
                resetTrack(cardSpriteIds[unit]);
            }
            effectCounts[unit] = 6;
        }
    }

    /**
     * Spawns the next entry from the pairs at levelTable2[192 + 2k], each holding a type and a
     * delay in thousands. Each level row holds 4 values at 4 * (level2 - 1), so level2 must be 1
     * to 48 to stay before index 192.
     */
    private static void spawnNextEntry() {
        short entryType = levelTable2[192 + 2 * bonusIndex];
        int unit = addEffect(entryType);
        effectCounts[unit] = 1;
        allocateEntry(0, unit);
        remainingBonus--;
        bonusIndex++;
        levelDeadline2 = now;
        // Every column-3 spawns, counted down by remainingBonus, bonusIndex is rewound by column 3
        // and 20000 is added to the wait. With column 3 of 4 and remainingBonus starting at 8,
        // indexes 0 to 3 repeat. A column 3 of 0 throws ArithmeticException.
        if (remainingBonus % levelTable2[4 * (level2 - 1) + 3] == 0) {
            bonusIndex -= levelTable2[4 * (level2 - 1) + 3];
            levelDeadline2 += 20000;
        }
        // The delay is read from the pair that will spawn next, after any rewind.
        levelDeadline2 += 1000 * levelTable2[192 + 2 * bonusIndex + 1];
        for (int i = 0; i < 4; i++) {
            // Types 28-31 and 32-35 step every other live unit (not in state 4 or 5) by +1 or -1,
            // depending on bit 2 or bit 4 of column 6.
            if (i != unit && effectCounts[i] != 0 && effectCounts[i] != 4 && effectCounts[i] != 5) {
                if (entryType >= 28 && entryType <= 31) {
                    extendEffect(i, (effectTable[(effectIds[i] << 3) + 6] & 2) != 0 ? 1 : -1);
                } else if (entryType >= 32 && entryType <= 35) {
                    extendEffect(i, (effectTable[(effectIds[i] << 3) + 6] & 4) != 0 ? 1 : -1);
                }
            }
        }
    }

    /**
     * Returns 50, or 75 when the second half of the pair at unit * 2 is not blankId. The loop only
     * visits i = 1.
     */
    private static int getUnitValue(int unit) {
        int value = 50;
        for (int i = 1; i < 2; i++) {
            if (itemWidths[unit * 2 + i] != blankId) {
                value += 25;
            }
        }
        return value;
    }

    /**
     * Turns a tap into stack entries: a negative code for a specific action, or the bare slot when
     * no code was pushed. A plain break falls through to the generic held-item or flag push; break
     * handled skips it.
     */
    private static void handleSlotClick(int slot) {
        cursorTick = now;
        if (allDone && getCurrentCategory() == -1 && !shouldHoldStep()) {
            advanceTutorial();
            return;
        }
        if (allDone) {
            if (shouldHoldStep()) {
                return;
            }
            if (!isCategoryMatch(slot)) {
                return;
            }
            if (isAutoPlay || getStackSize() > 0) {
                return;
            }
            if (isFirstOrFifteenStep()) {
                advanceTutorial();
            }
        }
        if (slot == noneIndex) {
            return;
        }
        int heldItem = computeCurrentValue();
        int stackSizeBefore = getStackSize();
        // emptyHanded means nothing is held and the flag is not set. Only then can a -3 pick-up or
        // a suit-4 -7 be pushed.
        boolean emptyHanded = heldItem == blankId && !isFlagSet();
        handled: {
            switch (cardSuits[slot]) {
                case 0: {
                    int unit = cardRanks[slot];
                    int state = effectCounts[unit];
                    if (state == 3) {
                        if (heldItem != blankId) {
                            if (sameTrack(heldItem, cardSpriteIds[unit])) {
                                pushEntry(slot, -4);
                            }
                            break;
                        }
                        if (isFlagSet()) {
                            pushEntry(slot, -6);
                        }
                        break;
                    }
                    if (state == 1) {
                        if (isFlagSet()) {
                            pushEntry(slot, -6);
                            break;
                        }
                        pushEntry(slot, -9);
                        break;
                    }
                    if (state == 5) {
                        pushEntry(slot, -8);
                        break;
                    }
                    if (state == 2) {
                        if (isFlagSet()) {
                            pushEntry(slot, -6);
                        }
                        break;
                    }
                    // States 4 and 6 skip the generic push below; every other state reaches it.
                    if (state != 4 && state != 6) {
                        break;
                    }
                    break handled;
                }
                case 1: {
                    int rank = cardRanks[slot];
                    if (emptyHanded && lanePositionsB[rank] != blankId) {
                        pushEntry(slot, -3);
                        break handled;
                    }
                    if (lanePositionsC[rank] == blankId && lanePositionsB[rank] == blankId) {
                        showDialog2(1, slot);
                        return;
                    }
                    break handled;
                }
                case 2: {
                    int rank = cardRanks[slot];
                    if (emptyHanded && opponentStates[rank] != blankId && !isLaneBReady(rank)) {
                        pushEntry(slot, -3);
                        break handled;
                    }
                    if (heldItem != blankId) {
                        if (opponentStates[rank] != blankId) {
                            if (isCompatible(opponentStates[rank], heldItem)) {
                                // Checks the last filled half of the held track: with two slots,
                                // track 3 reads slotCounts[7]. A -1 there opens dialog 2 instead
                                // of queuing.
                                if (slotCounts[heldItem * 2 + countTrackSlots(heldItem) - 1] == -1) {
                                    showDialog2(2, slot);
                                    return;
                                }
                                pushEntry(slot, -5);
                            }
                        } else {
                            if (slotCounts[heldItem * 2 + countTrackSlots(heldItem) - 1] == -1) {
                                showDialog2(2, slot);
                                return;
                            }
                            pushEntry(slot, -4);
                        }
                    }
                    break handled;
                }
                case 3: {
                    int rank = cardRanks[slot];
                    if (emptyHanded && altSlotItems[rank] != blankId && !isLaneCReady(rank)) {
                        pushEntry(slot, -3);
                        break handled;
                    }
                    if (heldItem != blankId) {
                        if (altSlotItems[rank] != blankId) {
                            if (isCompatible(altSlotItems[rank], heldItem)) {
                                if (colorTable[heldItem * 2 + countTrackSlots(heldItem) - 1] == -1) {
                                    showDialog2(3, slot);
                                    return;
                                }
                                pushEntry(slot, -5);
                            }
                        } else {
                            if (colorTable[heldItem * 2 + countTrackSlots(heldItem) - 1] == -1) {
                                showDialog2(3, slot);
                                return;
                            }
                            pushEntry(slot, -4);
                        }
                    }
                    break handled;
                }
                case 4:
                    if (emptyHanded && countRemaining() > 0) {
                        pushEntry(slot, -7);
                    }
                    break handled;
                case 5:
                    break;
                case 6:
                    if (!hasBadge) {
                        pushEntry(slot, -10);
                    }
                    break handled;
                case 7:
                    if (heldItem == blankId && isNeutralActive()) {
                        pushEntry(slot, -3);
                        break handled;
                    }
                    if (heldItem != blankId) {
                        if (isNeutralActive()) {
                            if (isCompatible(lastComboTick, heldItem)) {
                                pushEntry(slot, -5);
                            }
                        } else {
                            pushEntry(slot, -4);
                        }
                    }
                    break handled;
                default:
                    break handled;
            }
            if (heldItem != blankId) {
                pushEntry(slot, -4);
            } else if (isFlagSet()) {
                pushEntry(slot, -6);
            }
        }
        // If no entry was pushed, the bare slot is queued, so an accepted tap always adds one
        // entry.
        if (stackSizeBefore == getStackSize()) {
            push(slot);
        }
        // Only a tap that starts an empty stack activates its head here. Otherwise updateFrame2
        // activates heads as entries are removed.
        if (stackSizeBefore == 0 && getStackSize() > 0 && cardSuits[getStackKind(0)] != 6) {
            activateSlot(getStackKind(0));
        }
    }

    /**
     * With value 0, allocates a new slot of the type if fewer than the limit exist among the 18.
     * Type 8 with a non-zero value sets maxSlot. Otherwise upgrades one slot from value - 1 to
     * value, keeping the old level in alternateIcons except for type 9. Returns noneIndex when
     * nothing changed.
     */
    private static int assignSlotType(int type, int value) {
        int limit;
        switch (type) {
            case 1:
                limit = 3;
                break;
            case 2:
                limit = 3;
                break;
            case 3:
                limit = 2;
                break;
            case 4:
                limit = 1;
                break;
            case 6:
                limit = 1;
                break;
            case 7:
                limit = 1;
                break;
            case 8:
                limit = 1;
                break;
            case 9:
                limit = 2;
                break;
            default:
                return noneIndex;
        }
        int count = 0;
        for (int i = 0; i < 18; i++) {
            if (cardSuits[i] == type) {
                count++;
            }
        }
        if (value == 0) {
            int result = noneIndex;
            if (count < limit) {
                int entry;
                switch (type) {
                    case 1:
                        entry = allocateTemp(count, value);
                        break;
                    case 2:
                        entry = allocatePrimary(count, value);
                        break;
                    case 3:
                        entry = allocatePattern(count, value);
                        break;
                    case 4:
                        entry = setActiveItem(value);
                        break;
                    case 6:
                        entry = resetFlagged();
                        break;
                    case 7:
                        entry = markComboTick();
                        break;
                    case 9:
                        entry = setQueueIndex(count, value);
                        break;
                    default:
                        return noneIndex;
                }
                result = allocateEntry(type, entry);
            }
            return result;
        }
        if (type == 8) {
            maxSlot = value;
            return noneIndex;
        }
        for (int i = 0; i < 18; i++) {
            if (cardSuits[i] == type) {
                int rank = cardRanks[i];
                switch (type) {
                    case 1:
                        // Upgrades go one level at a time: value 3 matches only a slot at 2, and
                        // the first match wins.
                        if (lanePositionsA[rank] == value - 1) {
                            alternateIcons[i] = lanePositionsA[rank];
                            lanePositionsA[rank] = value;
                            return i;
                        }
                        break;
                    case 2:
                        if (lanePositionsD[rank] == value - 1) {
                            alternateIcons[i] = lanePositionsD[rank];
                            lanePositionsD[rank] = value;
                            return i;
                        }
                        break;
                    case 3:
                        if (cardIcons[rank] == value - 1) {
                            alternateIcons[i] = cardIcons[rank];
                            cardIcons[rank] = value;
                            return i;
                        }
                        break;
                    case 4:
                        if (activeItemId == value - 1) {
                            alternateIcons[i] = activeItemId;
                            activeItemId = value;
                            return i;
                        }
                        break;
                    case 9:
                        if (queueIndices[rank] == value - 1) {
                            queueIndices[rank] = value;
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return noneIndex;
    }
}
