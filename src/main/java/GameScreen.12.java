import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] flags;
    public static int baseY;
    public static int clipX;
    public static final byte[] paletteChunkType = "PLTE".getBytes();
    public static final byte[] transparencyChunkType = "tRNS".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static short[][] levelData;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[18749];
    public static int inflateBufferLen;
    public static Image[] sprites = new Image[423];
    public static Player musicPlayer;
    public static boolean musicEnabled = false;
    public static int targetIndex = -1;
    public static int hintIndex = -1;
    public static int mode = 0;
    public static int screenHeight = 176;
    public static int tick;
    public static boolean hidden;
    public static int dx;
    public static boolean musicStarted;
    public static int frameTick;
    public static int frameCounter;
    public static int frameDelta;
    public static byte[] saveData;
    public static boolean isDownHeld;
    public static boolean isGameOver;
    public static boolean hasHint;
    public static String[] labels = new String[319];
    public static int[] keyQueue = new int[20];
    public static int keyQueueIndex = 0;
    public static boolean gameActive;
    public static Graphics graphics;
    public static ByteArrayOutputStream os;
    public static DataOutputStream dos;
    public static ByteArrayInputStream bais;
    public static DataInputStream dis;
    public static boolean dirty;
    public static boolean hideHud;
    public static boolean isPowerUp;
    public static int[] counters = new int[5];
    public static int[] timers = new int[5];
    public static int font;
    public static int keyQueueLength;
    public static int level;
    public static int marginX;
    public static int marginY;
    public static int marginWidth;
    public static int marginHeight;
    public static int menuState;
    public static int boardX;
    public static int boardWidth;
    public static int boardHeight;
    public static int scrollLimit;
    public static String[] hudLabels = new String[150];
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int hudWidth;
    public static int dialogRows;
    public static int animationTick;
    public static int ammoCount;
    public static int averageDelta;
    public static int accentColorB;
    public static int dialogAnswer;
    public static int endTick;
    public static int dragOffset;
    public static int bonusCount;
    public static int noneIndex;
    public static int[] cardSuits;
    public static int[] cardRanks;
    public static boolean[] cardFlipped;
    public static int[] alternateIcons;
    public static int[] slotValues;
    public static int[] lanePositionsA;
    public static int[] lanePositionsD;
    public static int[] cardIcons;
    public static int[] queueIndices;
    public static int activeItemId;
    public static int bulletCount;
    public static int bestScore;
    public static int maxSlot;
    public static int bonusAccumulated;
    public static int checkpointX;
    public static int checkpointY;
    public static int comboTick;
    public static int selectedSlot;
    public static int coins;
    public static int cursorX;
    public static int coinsD;
    public static int colorHighlight;
    public static int colorEdge;
    public static int dialogDeadline;
    public static boolean allDone;
    public static int remainingBonus;
    public static int dialogStartTime;
    public static int dialogRowHeight;
    public static boolean endAll;
    public static int enemyY;
    public static int enemyCount;
    public static int enemySpeed;
    public static int healthPoints;
    public static int highlightX1;
    public static int highlightY1;
    public static int highlightX2;
    public static int highlightY2;
    public static int highlightWidth;
    public static int selectedRow;
    public static int rowCount;
    public static boolean isLevelDone;
    public static int[] levelTable;
    public static int actionStartTime;
    public static int actionEndTime;
    public static int shownBonus;
    public static int selectionChangeTime;
    public static int previousRow;
    public static int cursorStep2;
    public static int timerStart;
    public static short[] levelTable2;
    public static boolean isPaused;
    public static int coinsC;
    public static int level2;
    public static int dialogCount;
    public static int menuState2;
    public static int now;
    public static int tickCounter;
    public static boolean isSessionReady;

    private static void drawSlotIcon(int row, int x) {
        int y = getFontHeight(0) + 36 + 2;

        setClipRect(62, y - 29, 96, 58);

        // Get basic slot data
        int param = levelTable[3 * row + 1];
        int type;
        int iconId = lookupEntryParam(type = levelTable[3 * row], param, 4);

        // Handle different slot types with different layouts
        int adjustX = 0, adjustY = 0;

        int secondSpriteX = 0, secondSpriteY = 0;

        boolean hasSpriteOverlay = true;

        switch (type) {
            case 1:
                adjustX = 3;
                adjustY = 6;
                secondSpriteX = 27;
                secondSpriteY = 25;
                break;
            case 2:
                adjustX = 4;
                adjustY = 8;
                secondSpriteX = 21;
                secondSpriteY = 14;
                break;
            case 3:
                adjustX = 4;
                adjustY = 3;
                secondSpriteX = 23;
                secondSpriteY = 19;
                if (param == 0) {
                    drawSprite(234, x - 26, y + 9, 3, 0);
                    drawSprite(235, x - 26, y, 3, 0);
                    drawSprite(26, x - 26, y - 8, 3, 0);
                    // This shifts the main icon right to make room for the three sprites drawn at
                    // its left.
                    x += 10;
                }
                break;
            case 4:
                adjustX = 2;
                adjustY = 2;
                secondSpriteX = 15;
                secondSpriteY = 10;
                drawSprite(116, x + 9 - 1, y, 20, 0);
                break;
            case 6:
                adjustX = 2;
                adjustY = 5;
                secondSpriteX = 15;
                secondSpriteY = 17;
                break;
            case 7:
                adjustX = 2;
                adjustY = 2;
                secondSpriteX = 18;
                secondSpriteY = 8;
                break;
            case 8:
                adjustX = 36;
                adjustY = 26;

                // Type 8 has no second overlay; the -1 is checked before drawing.
                secondSpriteX = secondSpriteY = -1;
                break;
            case 9:
                drawSprite(234, x, y + 9, 3, 0);
                drawSprite(235, x, y, 3, 0);
                y -= 8;

                hasSpriteOverlay = false;
                break;
        }

        // Draw main slot sprite
        drawSprite(iconId, x, y, 3, 0);

        if (type == 6) {
            // Cycles through sprites 92 to 95, one step every 200 ms.
            drawSprite(92 + now % 800 / 200, x - 9 + 4, y - 10 + 9, 20, 0);
        }

        // Draw selection animations if needed
        if (hasSpriteOverlay) {
            // First animation frame
            int firstX = x - spriteWidth(iconId) / 2 + adjustX;
            int firstY = y - spriteHeight(iconId) / 2 + adjustY;
            int anim1Frame;
            // The value runs from 0 to 23 over a 4000 ms cycle, so frames 8 to 19 show only during
            // the first 2000 ms. For example, now = 1000 gives frame index 6, which is sprite 14.
            if ((anim1Frame = 12 * (now % 4000) / 2000) < 12) {
                drawSprite(8 + anim1Frame, firstX, firstY, 3, 0);
            }

            // Second animation frame
            int secondX = x - spriteWidth(iconId) / 2 + secondSpriteX;
            int secondY = y - spriteHeight(iconId) / 2 + secondSpriteY;
            int anim2Frame;
            // Offset by 1500 ms from the first overlay. A negative secondSpriteX, as set for type
            // 8, suppresses this overlay.
            if ((anim2Frame = 12 * ((now + 1500) % 4000) / 2000) < 12 && secondSpriteX >= 0) {
                drawSprite(8 + anim2Frame, secondX, secondY, 3, 0);
            }
        }

        // Reset clip
        setClipRect(0, 0, 220, 176);
    }

    private static void drawHeader() {
        // The arrows are shown only when there is something to switch to, matching handleKeys,
        // which moves the selection only if rowCount > 1.
        if (rowCount <= 1) {
            return;
        }

        int y = getFontHeight(0) + 36;

        int startX = y - 13;
        int startY = startX + 26;

        // Draw left arrow
        graphics.setColor(0);
        // Black shadow one pixel left of and below the coloured arrow. Each arrow is 26 px tall
        // and centred on y.
        fillTriangle(48, startX + 1, 35, y + 1, 48, startY + 1);

        graphics.setColor(540784);
        fillTriangle(49, startX, 36, y, 49, startY);

        // Draw right arrow
        graphics.setColor(0);
        fillTriangle(170, startX + 1, 183, y + 1, 170, startY + 1);

        graphics.setColor(540784);
        fillTriangle(171, startX, 184, y, 171, startY);
    }

    private static void resetSelection() {
        clearSelection();
        selectedRow = 0;
        previousRow = 0;
        shownBonus = bonusCount;
        selectionChangeTime = 0;

        // With no rows the level is done at once. Otherwise moveSelection(0) refreshes the
        // description without moving.
        if (rowCount <= 0) {
            isLevelDone = true;
            return;
        }

        isLevelDone = false;
        actionStartTime = -1;
        actionEndTime = -1;

        moveSelection(0);
    }

    private static boolean isSlotAvailable(int type, int param) {
        switch (type) {
            case 1:
                for (int i = 0; i < 3; i++) {
                    // Param 0 fits an empty lane (-1). Any other param must be exactly one above a
                    // lane's current value, so upgrades go one step at a time.
                    if (param == 0 && lanePositionsA[i] == -1 || (param == lanePositionsA[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 2:
                for (int i = 0; i < 3; i++) {
                    if (param == 0 && lanePositionsD[i] == -1 || (param == lanePositionsD[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 3:
                for (int i = 0; i < 2; i++) {
                    if (param == 0 && cardIcons[i] == -1 || (param == cardIcons[i] + 1)) {
                        return true;
                    }
                }
                break;

            case 4:
                if (param == 0 && activeItemId == -1 || (param == activeItemId + 1)) {
                    return true;
                }
                break;

            case 9:
                for (int i = 0; i < 2; i++) {
                    // A queue slot counts only if a type 3 entry exists at the same index.
                    if (findEntry(3, i) != noneIndex && (param == 0 && queueIndices[i] == -1 || (param == queueIndices[i] + 1))) {
                        return true;
                    }
                }
                break;

            case 6:
                // Types 6 and 7 are available only while no entry of that type exists.
                if (findEntry(6, 0) == noneIndex) {
                    return true;
                }
                break;
            case 7:
                if (findEntry(7, 0) == noneIndex) {
                    return true;
                }
                break;
            case 8:
                // Type 8 must be bought in order, one level above maxSlot.
                if (param == maxSlot + 1) {
                    return true;
                }
                break;
        }

        return false;
    }

    private static void moveSelection(int delta) {
        selectionChangeTime = now;
        previousRow = selectedRow;
        selectedRow += delta;

        // Wrap selection
        if (selectedRow < 0) {
            selectedRow = rowCount - 1;
        }

        if (selectedRow >= rowCount) {
            selectedRow = 0;
        }

        // Update description text
        int iconId = lookupEntryParam(levelTable[selectedRow * 3], levelTable[3 * selectedRow + 1], 3);

        String infoText = replacePlaceholder(replacePlaceholder(labels[137], "", 1), labels[iconId], 2);

        // Centres a box of whole text lines between the upper panel and the bottom bar. For
        // example, with both font heights 12: the gap runs from 99 to 161, which fits 5 lines, so
        // the box is 68 high at y 96.
        layoutBox(0, infoText, 6, getFontHeight(0) + 73 + 2 + getFontHeight(0) + (175 - getFontHeight(1024) - 2 - (getFontHeight(0) + 73 + 2 + getFontHeight(0))) / 2 - (getFontHeight(0) * ((175 - getFontHeight(1024) - 2 - (getFontHeight(0) + 73 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8) / 2, 207, getFontHeight(0) * ((175 - getFontHeight(1024) - 2 - (getFontHeight(0) + 73 + 2 + getFontHeight(0))) / getFontHeight(0)) + 8, 4, 4, 0xf, true);
    }

    private static void applyMove(boolean apply) {
        // Ignored while the previous purchase animation, which lasts 2000 ms, is still running.
        if (actionStartTime != -1) {
            return;
        }

        // Check requirements
        int type = levelTable[3 * selectedRow];

        int param = levelTable[3 * selectedRow + 1];

        int requiredAmount = lookupEntryParam(type, param, 1);

        // When apply is true the cost check is bypassed and nothing is deducted.
        if (requiredAmount <= bonusCount || apply) {
            if (!apply) {
                bonusCount -= requiredAmount;
            }

            if (type == 9) {
                int slotIndex = levelTable[3 * selectedRow + 2];
                queueIndices[slotIndex] = param;
            } else if (type == 3 && param > 0) {
                int slotId = levelTable[3 * selectedRow + 2];

                // The card showing this slot keeps the old icon in alternateIcons before cardIcons
                // is overwritten.
                for (int i = 0; i < 18; i++) {
                    if (cardSuits[i] == 3 && cardRanks[i] == slotId) {
                        alternateIcons[i] = cardIcons[slotId];
                        cardFlipped[i] = true;
                        break;
                    }
                }

                cardIcons[slotId] = param;
            } else {
                int foundSlot = assignSlotType(type, param);
                if (foundSlot != noneIndex) {
                    cardFlipped[foundSlot] = true;
                }
            }

            playSoundEffect(1, 1);
            actionStartTime = now;
            actionEndTime = now + 2000;
        }

        if (rowCount <= 0) {
            isLevelDone = true;
        }
    }

    private static void handleKeys(int keyCode) {
        if (keyMatches(keyCode, 44)) {
            isLevelDone = true;
        }

        if (keyMatches(keyCode, 43)) {
            applyMove(false);
        }

        if (isKeyDown(131076) && rowCount > 1) {
            moveSelection(-1);
        }

        if (isKeyDown(131078) && rowCount > 1) {
            moveSelection(1);
        }

        // Scrolling is bounded to the range 0 to scrollLimit.
        if (isKeyDown(131072) && hudWidth > 0) {
            moveCursorVertical(4);
        }

        if (isKeyDown(131074) && hudWidth < scrollLimit) {
            moveCursorVertical(2);
        }
    }

    private static void clearTimerValue() {
        timerStart = -1;
        cursorStep2 = 0;
    }

    private static void updateMeter() {
        // levelTable2 has four shorts per level, and level2 is 1-based. Entry 1 is the divisor
        // that maps the score onto the meter, so it must not be zero.
        int targetX = 71 * getScoreTotal() / levelTable2[4 * (level2 - 1) + 1];

        // Capped so the fill never exceeds the meter graphic.
        if (targetX > 73) {
            targetX = 73;
        }

        int moveDelta = 0;

        if (cursorStep2 < targetX) {
            // Eases by a quarter of the remaining gap, at least one pixel per tick. For example,
            // from 0 toward 40 it moves 10, then 7, then 5.
            moveDelta = targetX - cursorStep2 >> 2;

            if (moveDelta == 0) {
                moveDelta = 1;
            }
        }

        if (cursorStep2 > targetX) {
            moveDelta = targetX - cursorStep2 >> 2;

            if (moveDelta == 0) {
                moveDelta = -1;
            }
        }

        cursorStep2 += moveDelta;

        if (cursorStep2 < 0) {
            cursorStep2 = 0;
        }

        // 3000 ms of flicker plus 1000 ms of falling, after which the indicator animation ends.
        if (now > timerStart + 3000 + 1000) {
            timerStart = -1;
        }
    }

    private static void markTimerStart() {
        timerStart = now;
    }

    private static void paintHud() {
        for (int i = 0; i < 220; i += 26) {
            drawSprite(127, i, 176, 36, 0);
        }

        graphics.setColor(9906217);
        graphics.drawLine(0, 153, 220, 153);

        // Draw meter
        if (!allDone) {
            drawSprite(310, 73, 164, 20, 0);

            // meter background segments
            for (int i = 79; i < 140; i += 6) {
                drawSprite(311, i + 0, 164, 20, 0);
            }

            drawSprite(312, 146, 164, 24, 0);

            // clip the foreground to the current meter width
            setClipRect(73, 164, cursorStep2, 9);

            drawSprite(307, 73, 164, 20, 0);

            // meter foreground segments
            for (int i = 79; i < 140; i += 6) {
                drawSprite(308, i + 0, 164, 20, 0);
            }

            drawSprite(309, 146, 164, 24, 0);
        }

        setClipRect(0, 0, 220, 176);

        // Draw score
        if (!allDone) {
            int score = 0;
            score = getScoreTotal();

            // Negative totals display as 0.
            if (score < 0) {
                score = 0;
            }

            drawSprite(59, 4, 176, 36, 0);
            drawNumber(score, 15, 175, 49, 36, -1);
        }

        drawSprite(126, 217, 173, 40, 0);

        // Draw indicators
        if (!allDone) {
            int indicatorX = 164;

            // Four indicators, 11 px apart from x 164. The first 4 - dialogCount of them use
            // sprite 121.
            for (int i = 0; i < 4; i++) {
                int indicatorId = 119;

                if (i < 4 - dialogCount) {
                    indicatorId = 121;
                }

                // Animate the indicator that was just lost
                if (i == 4 - dialogCount && timerStart != -1 && now > timerStart) {
                    if (now >= timerStart + 3000) {
                        int deathAnim = now - (timerStart + 3000);
                        // Falling arc of the lost indicator, with t ms since the flicker ended: y
                        // = (t*t - 474t) / 2000, so it rises first and then drops. For example, t
                        // = 237 gives -28 and t = 1000 gives 263. x moves left 110 px per second.
                        int deathY = 2 * deathAnim * 13 - deathAnim * 500 + deathAnim * deathAnim;
                        deathY /= 2000;

                        int deathX = -110 * deathAnim / 1000;

                        drawSprite(121, indicatorX + 0, 174, 40, 0);
                        drawSprite(119, indicatorX + deathX + 0, 174 + deathY, 40, 0);
                    } else {
                        // Flicker
                        if (now > timerStart + 250 && now % 500 < 250) {
                            indicatorId = 121;
                        }

                        drawSprite(indicatorId, indicatorX + 0, 174, 40, 0);
                    }
                } else {
                    drawSprite(indicatorId, indicatorX + 0, 174, 40, 0);
                }

                indicatorX += 11;
            }
        }
    }

    private static void initLevelData() {
        prepareLevelLoad();

        levelTable2 = loadShorts(0, 62, 3032, (short[]) null);

        initBoard();

        initCards();

        initLanes();

        resetHighlight();

        initEffects();
    }

    private static void initGameState() {
        clearBlink();

        clearMarkers();

        clearTimer();

        resetEdgeColors();

        clearTimerValue();

        resetPopups();

        initParticles();

        resetCounters();

        resetStates();

        resetCounters3();

        initStacks();

        resetTutorial();
    }

    private static void initRendering() {
        openMainMenu();

        resetTickCounter();

        clearPopupTexts();

        freeParticles();

        resetLevelTable();

        resetStacks();
    }

    private static void loadNewGame() {
        isSessionReady = false;

        coinsC = 0;
        level2 = 1;
        dialogCount = 4;
        menuState2 = 0;

        resetCounters2();

        initMenuState();

        // saveData is a byte array, so a stored level above 127 reads back as negative and takes
        // the reset path below.
        level2 = saveData[4];

        // A level below 1 means there is no usable progress, so saveData[4], [5] and [8] are set
        // to 1 and play starts at level 1.
        if (level2 < 1) {
            saveData[4] = 1;
            saveData[5] = 1;
            saveData[8] = 1;
            level2 = 1;
        }

        initLevelData();
    }

    private static void saveGame(int param1, int param2, int param3) {
        // The flag is cleared first and set again only after writeRecord returns. If saving
        // throws, no save is marked valid.
        saveData[7] = 0;

        try {
            os = new ByteArrayOutputStream();
            dos = new DataOutputStream(os);

            // Write basic game state
            dos.writeInt(param1);
            dos.writeInt(param2);
            dos.writeInt(bonusCount);
            dos.writeByte(param3);

            // Write slot states
            for (int i = 0; i < 3; i++) {
                dos.writeByte(lanePositionsA[i]);
            }

            for (int i = 0; i < 3; i++) {
                dos.writeByte(lanePositionsD[i]);
            }

            for (int i = 0; i < 2; i++) {
                dos.writeByte(cardIcons[i]);
                dos.writeByte(queueIndices[i]);
            }

            dos.writeByte(activeItemId);

            // Writes 1 when an entry of this type exists and 0 when findEntry returns -1.
            dos.writeByte(1 - (findEntry(6, 0) == -1 ? 1 : 0));

            dos.writeByte(1 - (findEntry(7, 0) == -1 ? 1 : 0));

            dos.writeByte(maxSlot);

            // Save the record
            byte[] data = os.toByteArray();

            os = null;
            dos = null;

            writeRecord("savegame", data);
            saveData[7] = 1;

            saveData[4] = (byte) param1;

            saveOptions(); // Save options
        } catch (Exception e) {
        }

        updateSoundFlag();
    }

    private static void restoreSavedGame() {
        // Progress is reset first, so a missing or unreadable record leaves a fresh game.
        resetProgress();

        if (saveData[7] == 1) {
            // Try to read the saved game data
            byte[] recordData = readRecordBytes("savegame");

            if (recordData == null) {
                return;
            }

            try {
                bais = new ByteArrayInputStream(recordData);
                dis = new DataInputStream(bais);

                // Read basic game state
                level2 = dis.readInt();
                coinsC = dis.readInt();
                bonusCount = dis.readInt();
                dialogCount = dis.readByte();

                // All 18 entries are cleared before the saved ones are allocated again. Entries of
                // types 5 and 8 are always recreated, whatever the record holds.
                for (int i = 0; i < 18; i++) {
                    resetEntry(i);
                }

                allocateEntry(5, resetComboTimerValue());

                // Restore slot states
                for (int i = 0; i < 3; i++) {
                    byte value = dis.readByte();

                    if (value >= 0) {
                        allocateEntry(1, allocateTemp(i, value));
                    }
                }

                for (int i = 0; i < 3; i++) {
                    byte value2 = dis.readByte();
                    if (value2 >= 0) {
                        allocateEntry(2, allocatePrimary(i, value2));
                    }
                }

                for (int i = 0; i < 2; i++) {
                    byte value3 = dis.readByte();

                    if (value3 >= 0) {
                        allocateEntry(3, allocatePattern(i, value3));
                    }

                    byte value4 = dis.readByte();

                    if (value4 >= 0) {
                        allocateEntry(9, setQueueIndex(i, value4));
                    }
                }

                byte value5 = dis.readByte();

                if (value5 >= 0) {
                    allocateEntry(4, setActiveItem(value5));
                }

                if (dis.readByte() == 1) {
                    allocateEntry(6, resetFlagged());
                }

                if (dis.readByte() == 1) {
                    allocateEntry(7, markComboTick());
                }

                allocateEntry(8, setShieldLevel(dis.readByte()));

                bais = null;
                dis = null;
            } catch (Exception e) {
            }
            return;
        }
    }

    private static void clearSave() {
        saveData[7] = 0;
        updateSoundFlag();
        saveOptions();
    }

    private static void startLevel() {
        now = 0;
        tickCounter = 0;
        isPaused = false;
        isPowerUp = true;
        setTrack(2);
        loadStrings(3);

        prepareSound(1);

        initGameState();

        // Levels 2 to 48 pick a mode in blocks of 12, so level 13 gives mode 1 and level 48 gives
        // mode 3. Level 1 or any level outside that range restarts from scratch.
        if (level2 > 1 && level2 <= 48) {
            setMode((level2 - 1) / 12);
            setPhase(5);
        } else {
            setMode(0);
            resetProgress();
            setPhase(7);
        }
    }

    private static void resumeGame() {
        // The score must be submitted before resetProgress zeroes coinsC.
        submitHighScore(coinsC);

        resetProgress();

        isPaused = true;
    }

    private static void resetProgress() {
        coinsC = 0;
        level2 = 1;
        dialogCount = 4;
        menuState2 = 0;

        resetAllState();
    }

    private static void setupMenu() {
        if (saveData[6] == 1) {
            saveData[5] = 0;
        }

        releaseSound(1);

        clearStrings(3);

        // All sound channels from 2 to 7 are stopped before returning to the menu.
        stopChannel(2);
        stopChannel(7);
        stopChannel(4);
        stopChannel(5);
        stopChannel(6);
        stopChannel(3);

        initRendering();
    }

    private static void pauseGame() {
        isPaused = true;
        menuState2 = 0;
    }

    private static void handleInput(int keyCode) {
        // In state 10 every key goes to handleKeys before the generic key 43 check. There, key 43
        // buys the selected row instead of returning to the menu.
        if (menuState2 == 10) {
            handleKeys(keyCode);
            return;
        }

        if (keyMatches(keyCode, 43)) {
            resetToMenu();
            return;
        }

        if (menuState2 == 1) {
            if (allDone && endAll && !isTutorialDone()) {
                if (keyMatches(keyCode, 196616)) {
                    if (hudWidth < scrollLimit) {
                        moveCursorHorizontal(1);
                    } else if (remainingBonus != -1) {
                        advanceTutorial();
                    } else {
                        endAll = false;
                    }

                    resetKeys();
                }

                if (keyMatches(keyCode, 131072) && hudWidth > 0) {
                    moveCursorVertical(4);
                }

                if (keyMatches(keyCode, 131074) && hudWidth < scrollLimit) {
                    moveCursorVertical(2);
                }
            } else if (isTutorialDone() && keyMatches(keyCode, 262166)) {
                advanceTutorial();
            } else if (selectedSlot >= 0) {
                handleDialogKey(keyCode);
            } else {
                // While at this tutorial step, only key 131072 is accepted; any other key is
                // dropped.
                if (isStepThirteen()) {
                    if (!keyMatches(keyCode, 131072)) {
                        return;
                    }

                    advanceTutorial();
                }

                if (keyMatches(keyCode, 131076)) {
                    moveCursor(-1, 0);
                } else if (keyMatches(keyCode, 131078)) {
                    moveCursor(1, 0);
                } else if (keyMatches(keyCode, 131072)) {
                    moveCursor(0, -1);
                } else if (keyMatches(keyCode, 131074)) {
                    moveCursor(0, 1);
                } else if (keyMatches(keyCode, 99)) {
                    moveCursor(-1, -1);
                } else if (keyMatches(keyCode, 101)) {
                    moveCursor(1, -1);
                } else if (keyMatches(keyCode, 105)) {
                    moveCursor(-1, 1);
                } else if (keyMatches(keyCode, 107)) {
                    moveCursor(1, 1);
                } else if (keyMatches(keyCode, 131083)) {
                    handleSlotClick(findCursorSlot());
                }
            }

            return;
        }

        if (menuState2 == 7) {
            handleMenuInput(keyCode);
            return;
        }

        if (menuState2 == 6) {
            handleScrollInput(keyCode);
            return;
        }

        if (menuState2 == 5 || menuState2 == 3 || menuState2 == 9) {
            handleKey(keyCode);
        }
    }
}
