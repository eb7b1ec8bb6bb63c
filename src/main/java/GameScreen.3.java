import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] intBuffer;
    public static int frameCounter;
    public static int tickCount;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static int dialogAnswer;
    public static int animTick;
    public static int animPhase;
    public static Image[] sprites = new Image[423];
    public static int frameDelay;
    public static int currentSoundIndex;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String variant, Object object) {
        }
    };
    public static boolean isPaused = false;
    public static Font releasePlainFont = Font.getFont(64, 0, 0);
    public static Font boldFont = Font.getFont(64, 1, 16);
    public static int textColor;
    public static int clipY = 0;
    public static int screenHeight = 176;
    public static int cameraX2;
    public static int clock;
    public static int accumulatedTime;
    public static boolean backspaceFlag;
    public static boolean hidden;
    public static boolean[] flags = new boolean[110];
    public static boolean hideHud;
    public static Graphics graphics;
    public static boolean frameDone;
    public static ByteArrayOutputStream recordBuffer;
    public static DataOutputStream recordWriter;
    public static ByteArrayInputStream recordBytesIn;
    public static DataInputStream recordReader;
    public static boolean hasRewardFlag;
    public static boolean gameActive;
    public static boolean hidden2;
    public static boolean firstFrame;
    public static boolean isPowerUp;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int mapHeight;
    public static int healthPoints;
    public static int comboCount;
    public static int cursorX;
    public static int bulletCount;
    public static int enemyCount;
    public static int stateParam;
    public static int stateStep;
    public static int stateLimit;
    public static int stateMode;
    public static int stateCounter;
    public static int dragOffset;
    public static int[] itemCounts;
    public static String[] playerNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int cursorY;
    public static int cursorStep;
    public static int[] keyBuffer = new int[150];
    public static String[] labelTable = new String[150];
    public static String[] hudLabels = new String[150];
    public static boolean isBlinking;
    public static int boardX;
    public static int baseY;
    public static int boardWidth;
    public static int animationTick;
    public static int cameraX;
    public static int cameraY;
    public static int bossHealth;
    public static int fontType;
    public static int hudWidth;
    public static int pageCount;
    public static int dlgX;
    public static int boxWidth;
    public static int boxHeight;
    public static String currentText;
    public static String enteredName;
    public static boolean isNameEntry2;
    public static int coinCount2;
    public static int doorState;
    public static int lastKeyTime;
    public static int letterIndex;
    public static byte[] decodeBuffer;
    public static byte[] levelData2;
    public static boolean nameDone;
    public static boolean nameInitialized;
    public static Random random;
    public static int[] floatingTexts;
    public static int deathTimer;
    public static String playerName;
    public static int popupIndex;
    public static int[] particles;
    public static int dialogIndex;
    public static int cutsceneTimer;
    public static int now;
    public static int frameDelta;

    /*
     * itemCounts holds five columns of ten rows (score, rank, level, time, variant),
     * playerNames two columns (name, extra text).
     */
    private static int insertRecord(int group, String name, int score, int level, int variant, String playerName) {
        boolean replaced = false;
        // Reloads when another group is cached or nothing has been loaded yet.
        if (dragOffset != group || itemCounts == null) {
            GameScreen.loadRecords(group);
        }
        int slot = 0;
        while (slot < 10) {
            if (score <= itemCounts[slot]) {
                ++slot;
                continue;
            }
            // Variant 0 entries may repeat. Rows from slot down shift one place, and row 9 drops
            // off.
            if (variant == 0) {
                int i = 8;
                while (i >= slot) {
                    int s = 0;
                    while (s < 5) {
                        int dest = i + 1 + 10 * s;
                        itemCounts[dest] = itemCounts[i + 10 * s];
                        ++s;
                    }
                    s = 0;
                    while (s < 2) {
                        int dest = i + 1 + 10 * s;
                        playerNames[dest] = playerNames[i + 10 * s];
                        ++s;
                    }
                    --i;
                }
            } else {
                // A nonzero variant keeps at most one row. If several rows match, the last one
                // found is used.
                int existingSlot = -1;
                for (int k = 0; k < 10; ++k) {
                    if (itemCounts[k + 40] != variant) continue;
                    existingSlot = k;
                }
                if (existingSlot == -1) {
                    int i = 8;
                    while (i >= slot) {
                        int s = 0;
                        while (s < 5) {
                            itemCounts[i + 1 + 10 * s] = itemCounts[i + 10 * s];
                            ++s;
                        }
                        s = 0;
                        while (s < 2) {
                            playerNames[i + 1 + 10 * s] = playerNames[i + 10 * s];
                            ++s;
                        }
                        --i;
                    }
                } else {
                    // The variant's existing row already ranks at or above this place, so the new
                    // score is dropped. If it sits exactly at slot, it is overwritten in place.
                    if (existingSlot < slot) break;
                    // Shifting only down to existingSlot overwrites the variant's old row instead
                    // of dropping row 9.
                    if (existingSlot > slot) {
                        int i = existingSlot - 1;
                        while (i >= slot) {
                            int s = 0;
                            while (s < 5) {
                                itemCounts[i + 1 + 10 * s] = itemCounts[i + 10 * s];
                                ++s;
                            }
                            s = 0;
                            while (s < 2) {
                                playerNames[i + 1 + 10 * s] = playerNames[i + 10 * s];
                                ++s;
                            }
                            --i;
                        }
                    }
                }
            }
            itemCounts[slot] = score;
            // Provisional value, because the rank pass below recomputes every rank.
            itemCounts[slot + 10] = slot;
            itemCounts[slot + 20] = level;
            itemCounts[slot + 30] = (int)(System.currentTimeMillis() / 1000L);
            itemCounts[slot + 40] = variant;
            playerNames[slot] = name;
            playerNames[slot + 10] = playerName == null ? "" : playerName;
            replaced = true;
            break;
        }
        if (!replaced) {
            return -1;
        }
        int rank = 1;
        int lastScore = -1;
        int row = 0;
        while (row < 10) {
            // Equal scores share a rank only when the later row has a nonzero variant. Otherwise
            // the rank is row+1, so scores 500, 500 (variant 3) and 400 get ranks 1, 1 and 3.
            if (itemCounts[row] == lastScore && itemCounts[row + 40] != 0) {
                itemCounts[row + 10] = rank;
            } else {
                int rankIndex = row + 10;
                rank = row + 1;
                itemCounts[rankIndex] = rank;
                lastScore = itemCounts[row];
            }
            ++row;
        }
        GameScreen.saveRecords();
        return slot;
    }

    /**
     * Returns true when a stored record exists, even if reading it failed partway; in that case
     * the remaining entries keep their earlier values. When no record exists, defaults are written
     * and saved, and the method returns false.
     */
    private static boolean loadRecords(int group) {
        byte[] data;
        if (itemCounts == null) {
            itemCounts = new int[50];
            playerNames = new String[20];
        }
        dragOffset = group;
        // The key "420" plus the group number must match the key used by saveRecords.
        data = GameScreen.readRecord(new StringBuffer().append("420").append(dragOffset).toString());
        if (data != null) {
            try {
                recordBytesIn = new ByteArrayInputStream(data);
                recordReader = new DataInputStream(recordBytesIn);
                int i = 0;
                // Read order (50 ints, then 20 strings) must mirror saveRecords.
                while (i < itemCounts.length) {
                    itemCounts[i] = recordReader.readInt();
                    ++i;
                }
                i = 0;
                while (i < playerNames.length) {
                    playerNames[i] = recordReader.readUTF();
                    ++i;
                }
                recordBytesIn = null;
                recordReader = null;
            }
            catch (Exception exception) {}
            return true;
        }
        GameScreen.createDefaultRecords(group);
        return false;
    }

    private static boolean saveRecords() {
        boolean wrote = false;
        // A negative group means no table has been loaded to save.
        if (dragOffset < 0) {
            return false;
        }
        try {
            byte[] data;
            recordBuffer = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBuffer);
            int i = 0;
            while (i < itemCounts.length) {
                recordWriter.writeInt(itemCounts[i]);
                ++i;
            }
            i = 0;
            while (i < playerNames.length) {
                recordWriter.writeUTF(playerNames[i]);
                ++i;
            }
            data = recordBuffer.toByteArray();
            recordBuffer = null;
            recordWriter = null;
            // Returns the result of writeRecord. Any exception while serialising returns false and
            // writes nothing.
            wrote = GameScreen.writeRecord(new StringBuffer().append("420").append(dragOffset).toString(), data);
        }
        catch (Exception exception) {
            return wrote;
        }
        return wrote;
    }

    /**
     * Rebuilds defaults for group 0 only. The previous group number is restored afterwards, but
     * the in-memory tables hold group 0's defaults.
     */
    private static void resetRecords() {
        int oldScore = dragOffset;
        int group = 0;
        while (group < 1) {
            GameScreen.createDefaultRecords(group);
            ++group;
        }
        dragOffset = oldScore;
    }

    /**
     * Default rows get ranks 1 to 10, scores from getScoreThreshold, variant 0 and the current
     * time in seconds. The stored record for the group is overwritten.
     */
    private static void createDefaultRecords(int group) {
        if (itemCounts == null) {
            itemCounts = new int[50];
            playerNames = new String[20];
        }
        dragOffset = group;
        int i = 0;
        while (i < 10) {
            itemCounts[i + 10] = i + 1;
            itemCounts[i] = GameScreen.getScoreThreshold(i);
            itemCounts[i + 20] = GameScreen.getDefaultScore();
            playerNames[i] = GameScreen.getPlayerName();
            itemCounts[i + 40] = 0;
            itemCounts[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            playerNames[i + 10] = "";
            ++i;
        }
        GameScreen.saveRecords();
    }

    private static String recordsToText(int group) {
        if (dragOffset != group) {
            GameScreen.loadRecords(group);
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < 10) {
            sb.append('\u0014');
            sb.append(itemCounts[i + 10]);
            sb.append(' ');
            sb.append(playerNames[i]);
            sb.append('\u0015');
            sb.append(itemCounts[i]);
            ++i;
        }
        return sb.toString();
    }

    /*
     * Splits text into lines that fit areaWidth. '\u0014', '\u0016' and '\u0015' switch the
     * line style; a '\u0015' inside a '\u0014' line separates a label from its value.
     */
    private static void layoutText(int fontType, String text, int areaWidth, int areaHeight, boolean savePreviousBlock) {
        int styleCode;
        if (savePreviousBlock) {
            dlgX = fontType;
            currentText = text;
            boxWidth = areaWidth;
            boxHeight = areaHeight;
        }
        int i = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int currentColor = 17;
        int k = 0;
        while (k < 150) {
            GameScreen.labelTable[k] = null;
            GameScreen.hudLabels[k] = null;
            ++k;
        }
        System.gc();
        GameScreen.pageCount = areaWidth;
        GameScreen.linesPerPage = areaHeight / GameScreen.getFontHeight(fontType);
        // At least one line per page, so the page count loop below terminates.
        if (GameScreen.linesPerPage < 1) {
            GameScreen.linesPerPage = 1;
        }
        GameScreen.lineCount = 0;
        String labelText = null;
        int labelEnd = -1;
        boolean hasNonTagChar = false;
        int lastGcTime = (int)System.currentTimeMillis();
        GameScreen.isBlinking = false;
        while (i < text.length()) {
            // Unless both hasRewardFlag and gameActive are set, a long layout requests the loading
            // screen at most every 250 ms.
            if ((!GameScreen.hasRewardFlag || !GameScreen.gameActive && GameScreen.hasRewardFlag) && (int)(System.currentTimeMillis() - (long)lastGcTime) > 250) {
                GameScreen.requestLoadingScreen();
                lastGcTime = (int)System.currentTimeMillis();
            }
            boolean shouldFlush = false;
            boolean removeLastChar = false;
            int breakPos = i;
            styleCode = -1;
            char c = text.charAt(i);
            if (c == '\n') {
                shouldFlush = true;
            } else if (c == '\u0014') {
                shouldFlush = true;
                styleCode = 20;
            } else if (c == '\u0016') {
                shouldFlush = true;
                styleCode = 17;
            } else if (c == '\u0015') {
                if (currentColor == 20 && labelEnd < 0) {
                    labelText = text.substring(lineStart + 1, i);
                    labelEnd = i;
                    shouldFlush = false;
                    c = ' ';
                } else {
                    shouldFlush = true;
                    styleCode = 24;
                }
            } else {
                hasNonTagChar = true;
            }
            // Tags before any visible character only set the style of the coming line. They are
            // skipped and produce no empty line.
            if (!hasNonTagChar && styleCode != -1) {
                currentColor = styleCode;
                shouldFlush = false;
                styleCode = -1;
                ++lineStart;
            } else if (!shouldFlush && GameScreen.measureText(fontType, text.substring(lineStart + 1, i + 1)) >= GameScreen.pageCount) {
                shouldFlush = true;
                if (labelEnd >= 0) {
                    breakPos = labelEnd;
                    labelEnd = -1;
                    styleCode = 24;
                } else if (lastSpace != -1) {
                    breakPos = lastSpace;
                } else {
                    breakPos = i - 1;
                    removeLastChar = true;
                }
            }
            if (c == ' ') {
                lastSpace = i;
            }
            // The last character always flushes the remaining text.
            if (!shouldFlush && i == text.length() - 1) {
                shouldFlush = true;
                breakPos = text.length();
            }
            if (shouldFlush) {
                if (labelEnd >= 0) {
                    GameScreen.labelTable[GameScreen.lineCount] = labelText;
                    GameScreen.hudLabels[GameScreen.lineCount] = text.substring(labelEnd + 1, breakPos);
                    // -65535 marks a label/value line for drawLines.
                    GameScreen.keyBuffer[GameScreen.lineCount] = -65535;
                    labelEnd = -1;
                } else {
                    GameScreen.labelTable[GameScreen.lineCount] = text.substring(lineStart + 1, breakPos);
                    GameScreen.keyBuffer[GameScreen.lineCount] = currentColor;
                }
                // Scanning resumes right after breakPos, so a newline or a breaking space belongs
                // to neither line.
                lineStart = i = breakPos;
                // With no space, the previous character is left off this line and opens the next
                // one.
                if (removeLastChar) {
                    --lineStart;
                }
                ++GameScreen.lineCount;
                lastSpace = -1;
                hasNonTagChar = false;
                if (styleCode != -1) {
                    currentColor = styleCode;
                }
                int lineWidth;
                if ((lineWidth = GameScreen.measureText(fontType, GameScreen.labelTable[GameScreen.lineCount - 1])) > GameScreen.bossHealth) {
                    GameScreen.bossHealth = lineWidth;
                }
            }
            ++i;
        }
        GameScreen.cursorY = 0;
        // Pages round up, so 7 lines at 3 per page give cursorY 3.
        while (GameScreen.cursorY * GameScreen.linesPerPage < GameScreen.lineCount) {
            ++GameScreen.cursorY;
        }
        // Negative when all lines fit on one page.
        GameScreen.cursorStep = GameScreen.lineCount - GameScreen.linesPerPage;
        GameScreen.isBlinking = true;
        GameScreen.hidden = false;
        System.gc();
    }

    /**
     * Draws one page starting at startLine, and nothing until a layout has finished. Style bit 1
     * moves x to the middle of the area and bit 8 to its right edge: 17 has bit 1, 24 has bit 8,
     * 20 has neither.
     */
    private static void drawLines(int fontType, int x, int y, int startLine) {
        if (!GameScreen.isBlinking) {
            return;
        }
        int i = startLine;
        while (i < startLine + GameScreen.linesPerPage && i < GameScreen.lineCount) {
            // Indexes outside the 150-entry tables are skipped.
            if (i < 0 || i >= 150) {
                ++i;
                continue;
            }
            int colorMode = GameScreen.keyBuffer[i];
            int lineX = x;
            boolean hasDoublePart = false;
            if (colorMode == -65535) {
                colorMode = 20;
                hasDoublePart = true;
            }
            if ((colorMode & 1) != 0) {
                lineX = x + (GameScreen.pageCount >> 1);
            }
            if ((colorMode & 8) != 0) {
                lineX = x + GameScreen.pageCount;
            }
            GameScreen.drawOutlinedString(fontType, GameScreen.labelTable[i], lineX, y, colorMode);
            if (hasDoublePart) {
                // The value part is drawn at the far edge in style 24.
                GameScreen.drawOutlinedString(fontType, GameScreen.hudLabels[i], lineX + GameScreen.pageCount, y, 24);
            }
            y += GameScreen.getFontHeight(fontType);
            ++i;
        }
    }

    /**
     * Text is laid out inside the box minus a margin on each side. In direction, bits 4 and 8
     * together centre vertically, 4 alone aligns to the bottom and 8 alone to the top, each
     * shrinking the box to the text. Bits 1 and 2 shrink the width toward the widest line. The
     * margins are added back at the end, so boardX, baseY, boardWidth and animationTick describe
     * the whole box. hudWidth, the scroll line, restarts at 0.
     */
    private static void layoutBox(int fontType, String text, int x, int y, int width, int height, int marginX, int marginY, int direction, boolean savePreviousBlock) {
        // Reset so the widest line is measured afresh.
        GameScreen.bossHealth = 0;
        GameScreen.layoutText(fontType, text, width - (marginX << 1), height - (marginY << 1), savePreviousBlock);
        GameScreen.boardX = x + marginX;
        GameScreen.baseY = y + marginY;
        GameScreen.boardWidth = width - (marginX << 1);
        GameScreen.animationTick = height - (marginY << 1);
        GameScreen.cameraX = GameScreen.boardX;
        GameScreen.cameraY = GameScreen.baseY;
        int textHeight;
        // Text shorter than the area starts half the spare height lower.
        if ((textHeight = GameScreen.lineCount * GameScreen.getFontHeight(fontType)) < GameScreen.animationTick) {
            GameScreen.cameraY = GameScreen.cameraY + (GameScreen.animationTick >> 1) - (textHeight >> 1);
        }
        if (direction != 0) {
            // Vertical fitting only applies when the text fits on one page.
            if (GameScreen.cursorY == 1) {
                int spareHeight = height - (marginY << 1) - textHeight;
                if ((direction & 4) != 0 && (direction & 8) != 0) {
                    GameScreen.baseY += spareHeight >> 1;
                    GameScreen.animationTick -= spareHeight;
                } else if ((direction & 4) != 0) {
                    GameScreen.cameraY = GameScreen.baseY + GameScreen.animationTick - textHeight;
                    GameScreen.baseY = GameScreen.cameraY;
                    GameScreen.animationTick = textHeight;
                } else if ((direction & 8) != 0) {
                    GameScreen.cameraY = GameScreen.baseY;
                    GameScreen.animationTick = textHeight;
                }
            }
            // For example, an inner width of 180 with a widest line of 120 leaves 60. With bits 1
            // and 2, boardX moves 30 and the width becomes 120; with only one bit, the width
            // shrinks by 30.
            int spareWidth = width - (marginX << 1) - GameScreen.bossHealth;
            if ((direction & 1) != 0 && (direction & 2) != 0) {
                GameScreen.boardX += spareWidth >> 1;
                GameScreen.boardWidth -= spareWidth;
            } else if ((direction & 1) != 0) {
                GameScreen.boardX += spareWidth >> 1;
                GameScreen.boardWidth -= spareWidth >> 1;
            } else if ((direction & 2) != 0) {
                GameScreen.boardWidth -= spareWidth >> 1;
            }
        }
        GameScreen.boardX -= marginX;
        GameScreen.baseY -= marginY;
        GameScreen.boardWidth += marginX << 1;
        GameScreen.animationTick += marginY << 1;
        GameScreen.fontType = fontType;
        GameScreen.hudWidth = 0;
    }

    /**
     * Direction 2 scrolls one line down and 4 one line up, within 0 to cursorStep. Returns false
     * when the move hit a limit and was undone.
     */
    private static boolean moveCursorVertical(int direction) {
        if (direction == 2 && ++GameScreen.hudWidth > GameScreen.cursorStep) {
            GameScreen.hudWidth = GameScreen.cursorStep;
            return false;
        }
        if (direction == 4 && --GameScreen.hudWidth < 0) {
            GameScreen.hudWidth = 0;
            return false;
        }
        return true;
    }

    private static boolean moveCursorHorizontal(int direction) {
        // Direction 1 pages forward and 3 pages back by linesPerPage. With 10 lines at 4 per page,
        // the start goes 0, 4, 8, and 12 is refused.
        if (direction == 1 && (GameScreen.hudWidth += GameScreen.linesPerPage) > GameScreen.cursorStep + GameScreen.linesPerPage - 1) {
            GameScreen.hudWidth -= GameScreen.linesPerPage;
            return false;
        }
        if (direction == 3 && (GameScreen.hudWidth -= GameScreen.linesPerPage) < 0) {
            GameScreen.hudWidth += GameScreen.linesPerPage;
            return false;
        }
        return true;
    }

    private static void initNameEntry() {
        // Only the first edit after enterName clears the preset text, so typing replaces a
        // suggested name while later edits extend it.
        if (!GameScreen.nameInitialized) {
            GameScreen.nameInitialized = true;
            enteredName = "";
        }
    }

    /**
     * Modal: runs its own frame loop until the finish key or until the game thread stops.
     * gameActive is cleared meanwhile and restored afterwards. maxLen caps the name length.
     */
    private static String enterName(String playerName, String currentText, int small, int maxLen) {
        // Letters for digit d run from levelData2[decodeBuffer[d]] up to decodeBuffer[d+1], which
        // is why 11 offsets serve 10 digits.
        levelData2 = GameScreen.loadBytes(0, 0, 51, null);
        decodeBuffer = GameScreen.loadBytes(0, 51, 11, null);
        GameScreen.coinCount2 = maxLen;
        if (currentText == null) {
            enteredName = "";
        } else {
            GameScreen.enteredName = currentText;
        }
        letterIndex = 0;
        isNameEntry2 = true;
        nameDone = false;
        GameScreen.doorState = -1;
        GameScreen.lastKeyTime = GameScreen.clock;
        boolean savedState = GameScreen.gameActive;
        gameActive = false;
        GameScreen.resetKeys();
        GameScreen.firstFrame = true;
        GameScreen.isPowerUp = true;
        nameInitialized = false;
        while (!nameDone && gameThread != null) {
            // While hidden2 is set, the loop sleeps in 100 ms steps.
            while (hidden2) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) break;
            }
            GameScreen.updateTimer();
            GameScreen.processKeys();
            if (gameThread == null) break;
            GameScreen.instance.repaintAndWait();
            // Waits until the frame reports done. Clearing hideHud on each pass keeps the wait
            // going while a repaint sets it again.
            do {
                GameScreen.hideHud = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!frameDone || hideHud);
            firstFrame = false;
        }
        levelData2 = null;
        GameScreen.decodeBuffer = null;
        isNameEntry2 = false;
        gameActive = savedState;
        return enteredName;
    }

    private static void handleKey3(int keyCode) {
        // Ends the pending multi-tap, so the next press of the same digit appends a letter.
        if (GameScreen.keyMatches(keyCode, 46)) {
            GameScreen.doorState = -1;
            return;
        }
        int digit = GameScreen.digitFromKey(keyCode);
        if (digit != -1) {
            GameScreen.initNameEntry();
            // Pressing the same key again within a second cycles through its letters.
            if (GameScreen.doorState == digit && GameScreen.clock - GameScreen.lastKeyTime < 1000) {
                // Wraps to the key's first letter after its last one.
                if (++GameScreen.letterIndex == GameScreen.decodeBuffer[digit + 1] - GameScreen.decodeBuffer[digit]) {
                    GameScreen.letterIndex = 0;
                }
                // The new letter replaces the one shown for the previous press.
                if (GameScreen.enteredName.length() > 0) {
                    GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                }
                String name = GameScreen.enteredName;
                GameScreen.enteredName = new StringBuffer().append(name).append((char)levelData2[GameScreen.decodeBuffer[digit] + GameScreen.letterIndex]).toString();
            } else if (GameScreen.doorState != digit || GameScreen.clock - GameScreen.lastKeyTime >= 1000) {
                GameScreen.letterIndex = 0;
                // At maxLen, a new letter overwrites the last one instead of growing the name.
                if (GameScreen.enteredName.length() == GameScreen.coinCount2) {
                    GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                }
                String name = GameScreen.enteredName;
                GameScreen.enteredName = new StringBuffer().append(name).append((char)levelData2[GameScreen.decodeBuffer[digit] + GameScreen.letterIndex]).toString();
            }
            GameScreen.lastKeyTime = GameScreen.clock;
            GameScreen.doorState = digit;
            return;
        }
        if (GameScreen.keyMatches(keyCode, 196625)) {
            nameDone = true;
            return;
        }
        if (GameScreen.keyMatches(keyCode, 131102)) {
            GameScreen.initNameEntry();
            if (GameScreen.enteredName.length() > 0) {
                GameScreen.enteredName = GameScreen.enteredName.substring(0, GameScreen.enteredName.length() - 1);
                GameScreen.letterIndex = 0;
                backspaceFlag = true;
            }
            // Backspace also ends any pending multi-tap.
            GameScreen.lastKeyTime = GameScreen.clock;
            GameScreen.doorState = -1;
        }
    }

    private static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return GameScreen.absoluteValue(random.nextInt());
    }

    private static void releasePopups() {
        GameScreen.floatingTexts = null;
        GameScreen.playerName = null;
        GameScreen.popupIndex = -1;
    }

    private static void initPopups() {
        GameScreen.deathTimer = 0;
        if (floatingTexts == null) {
            GameScreen.floatingTexts = new int[48];
        }
        int i = 0;
        while (i < 12) {
            // Expiry 0 hides every slot.
            GameScreen.floatingTexts[i * 4 + 3] = 0;
            ++i;
        }
        GameScreen.playerName = null;
        GameScreen.popupIndex = -1;
    }

    private static void releasePopupTexts() {
        GameScreen.floatingTexts = null;
        GameScreen.floatingTexts = null;
    }

    /**
     * floatingTexts holds 12 slots of 4 ints: x, y, value and expiry (now + 900). Writes go round
     * a ring, overwriting the oldest slot.
     */
    private static void addPopup(int x, int y, int value) {
        GameScreen.floatingTexts[GameScreen.deathTimer * 4] = x;
        GameScreen.floatingTexts[GameScreen.deathTimer * 4 + 1] = y;
        GameScreen.floatingTexts[GameScreen.deathTimer * 4 + 2] = value;
        GameScreen.floatingTexts[GameScreen.deathTimer * 4 + 3] = GameScreen.now + 900;
        ++GameScreen.deathTimer;
        if (GameScreen.deathTimer == 12) {
            GameScreen.deathTimer = 0;
        }
    }

    private static void showPopup(int x, int y, int value, String text) {
        // Taken before addPopup advances deathTimer. Only this slot is drawn with text.
        GameScreen.popupIndex = GameScreen.deathTimer;
        GameScreen.addPopup(x, y, value);
        GameScreen.playerName = text;
    }

    private static void drawPopups() {
        int i = 0;
        while (i < 12) {
            if (GameScreen.floatingTexts[i * 4 + 3] > GameScreen.now) {
                int px = GameScreen.floatingTexts[i * 4];
                // Rises 22 pixels over 900 ms: offset 0 at spawn, -11 with 450 ms left and -22 at
                // expiry.
                int py = GameScreen.floatingTexts[i * 4 + 1] - 22 + 22 * (GameScreen.floatingTexts[i * 4 + 3] - GameScreen.now) / 900;
                GameScreen.drawNumber(GameScreen.floatingTexts[i * 4 + 2], px, py, 60, 3, 70);
                if (i == GameScreen.popupIndex) {
                    textColor = 6048540;
                    GameScreen.graphics.setColor(16372232);
                    py -= 6;
                    GameScreen.drawOutlinedString(1024, GameScreen.playerName, px, py, 33);
                }
            }
            ++i;
        }
    }

    // Newton iteration for the square root of value in 8.8 fixed point.
    private static int integerSqrt(int value) {
        int s = value;
        while (true) {
            // Guards the division. Value 0 still ends with 0.
            if (s == 0) {
                s = 1;
            }
            // The shift applies to the whole sum, so this is (s + (value<<8)/s) / 2. Value 256
            // (1.0) returns 256. value<<8 stays within int only for value below 8388608.
            int nextS = s + (value << 8) / s >> 1;
            // Stops once a step changes the result by less than one whole 8.8 unit.
            if (s - nextS < 256 && nextS - s < 256) {
                return nextS;
            }
            s = nextS;
        }
    }

    private static void releaseParticles() {
        particles = null;
    }

    /**
     * particles holds 40 slots of 7 ints: x, y, x speed, y speed, arc style, expiry time (-1 when
     * free) and style (-1 for arc particles).
     */
    private static void initParticles() {
        if (GameScreen.particles == null) {
            GameScreen.particles = new int[280];
        }
        GameScreen.resetParticles();
    }

    private static void freeParticles() {
        GameScreen.particles = null;
        GameScreen.particles = null;
    }

    private static void resetParticles() {
        dialogIndex = 0;
        int i = 0;
        while (i < 40) {
            GameScreen.particles[7 * i + 5] = -1;
            ++i;
        }
    }

    private static void spawnParticle(int sourceX, int sourceY, int velocityX, int velocityY, int durationMs, int style) {
        int index = GameScreen.dialogIndex;
        // Maps a screen point to particle space around 110,77, at 262144 units per 19 pixels. For
        // example, sourceX 129 gives 262144 and 110 gives 0. The product fits in an int only while
        // the offset is at most 8191 pixels either way.
        int worldX = (sourceX - 110) * 262144 / 19;
        int worldY = (sourceY - 77) * 262144 / 19;
        GameScreen.particles[7 * index] = worldX;
        GameScreen.particles[7 * index + 1] = worldY;
        GameScreen.particles[7 * index + 5] = GameScreen.now + durationMs;
        GameScreen.particles[7 * index + 2] = velocityX;
        GameScreen.particles[7 * index + 3] = velocityY;
        GameScreen.particles[7 * index + 6] = style;
        // The 40 slots form a ring, so when all are live the oldest one is overwritten.
        ++GameScreen.dialogIndex;
        if (GameScreen.dialogIndex >= 40) {
            GameScreen.dialogIndex = 0;
        }
        GameScreen.cutsceneTimer = durationMs;
    }

    private static void spawnArcParticle(int startX, int startY, int endX, int endY, int durationMs, int style) {
        int index = GameScreen.dialogIndex;
        int initialX = (startX - 110) * 262144 / 19;
        int initialY = (startY - 77) * 262144 / 19;
        int targetX = (endX - 110) * 262144 / 19;
        int targetY = (endY - 77) * 262144 / 19;
        GameScreen.particles[7 * index] = initialX;
        GameScreen.particles[7 * index + 1] = initialY;
        GameScreen.particles[7 * index + 5] = GameScreen.now + durationMs;
        int velocityX = (targetX - initialX) / durationMs;
        // Arc particles gain 5 vertical speed per time unit, so y(T) = y0 + vy*T + 5*T*T/2.
        // Choosing vy = dy/T - 5*T/2 makes the particle reach the target exactly when it expires.
        // durationMs must not be zero.
        int velocityY = (targetY - initialY) / durationMs - 5 * durationMs / 2;
        GameScreen.particles[7 * index + 2] = velocityX;
        GameScreen.particles[7 * index + 3] = velocityY;
        GameScreen.particles[7 * index + 4] = style;
        GameScreen.particles[7 * index + 6] = -1;
        ++GameScreen.dialogIndex;
        if (GameScreen.dialogIndex >= 40) {
            GameScreen.dialogIndex = 0;
        }
        GameScreen.cutsceneTimer = durationMs;
    }

    private static void updateParticles() {
        int i = 0;
        while (i < 40) {
            // A slot with expiry -1 is free. A slot still moves once on the frame it expires, and
            // is freed afterwards.
            if (GameScreen.particles[7 * i + 5] != -1) {
                GameScreen.particles[7 * i] = GameScreen.particles[7 * i] + GameScreen.frameDelta * GameScreen.particles[7 * i + 2];
                if (GameScreen.particles[7 * i + 6] >= 0) {
                    // Position moves by the old speed times frameDelta plus half the acceleration
                    // times frameDelta squared, then the speed is updated. Particles with style >=
                    // 0 accelerate by 1, and arc particles (slot 6 is -1) accelerate by 5.
                    GameScreen.particles[7 * i + 1] = GameScreen.particles[7 * i + 1] + GameScreen.frameDelta * GameScreen.particles[7 * i + 3] + (GameScreen.frameDelta * GameScreen.frameDelta >> 1);
                    GameScreen.particles[7 * i + 3] = GameScreen.particles[7 * i + 3] + GameScreen.frameDelta;
                } else {
                    GameScreen.particles[7 * i + 1] = GameScreen.particles[7 * i + 1] + GameScreen.frameDelta * GameScreen.particles[7 * i + 3] + (5 * GameScreen.frameDelta * GameScreen.frameDelta >> 1);
                    GameScreen.particles[7 * i + 3] = GameScreen.particles[7 * i + 3] + GameScreen.frameDelta * 5;
                }
                if (GameScreen.now > GameScreen.particles[7 * i + 5]) {
                    GameScreen.particles[7 * i + 5] = -1;
                }
            }
            ++i;
        }
    }
}
