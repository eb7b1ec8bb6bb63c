import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean gameActive;
    public static boolean isPowerUp;
    public static boolean isDownHeld;
    public static int coinCount;
    public static int boardWidth;
    public static int carCenter;
    public static int averageDelta;
    public static boolean autoKeyOnHide;
    public static boolean autoKeyDisabled;
    public static int nextHintTick;

    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, 1, 8);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, 0);
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, 1, 16);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, 0, 8);
    public static int textColor;
    public static int lastFontIndex = -1;
    public static int currentLevel = -1;
    public static Graphics cachedGraphics = null;
    public static boolean dirty;
    public static Graphics graphics;
    public static boolean isDirty = false;
    public static boolean frameDone;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int boardWidth2 = 220;
    public static int screenHeight = 176;
    public static int selectedRow;
    public static boolean firstFrame;
    public static GameScreen instance;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static int tick;
    public static int dialogAnswer;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static boolean isPaused = false;
    public static int[] buttonStates = new int[4];
    public static byte defaultVolume;
    public static Player musicPlayer;
    public static int currentSoundIndex;
    public static boolean[] soundLoaded;
    public static byte[][] soundData;
    public static VolumeControl volumeControl;
    public static String[] labels = new String[319];
    public static boolean[] cardRevealed = new boolean[110];
    public static int currentStage = 0;
    public static int[] keyQueue = new int[20];
    public static boolean[] keyHeld = new boolean[20];
    public static short[][] levelData;
    public static boolean hidden2;
    public static Object keyLock = new Object();
    public static byte[] saveData;
    public static boolean soundEnabled = false;
    public static int cursorX2;
    public static int cursorY2;
    public static byte[] overlayBytes;
    public static short[] menuRecords;
    public static int[] drawOrder;
    public static int accumulatedTime;
    public static int deltaTime;
    public static int clock;
    public static boolean backspaceFlag;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String str, Object obj) {
        }
    };
    public static int lineCount2;
    public static int cursorStep2;
    public static byte[] inflateBuffer = new byte[4096];
    public static byte[] dataBuffer2 = new byte[18749];
    public static byte[] dataBuffer = new byte[18749];
    public static boolean hideHud;
    public static Image[] sprites = new Image[423];
    public static boolean isNameEntry2;
    public static int cursorX;
    public static boolean isDirty2;
    public static boolean hidden;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static int bonusIndex;
    public static int remainingMoney;
    public static boolean hasHint;
    public static int boardSize2;
    public static int cursorY;
    public static int[] crcTable;

    public final void hideNotify() {
        if (autoKeyOnHide && !autoKeyDisabled) {
            // menuRecords[17] holds a queue index, so subtracting the 50 that keyPressed adds
            // gives back a raw key code.
            instance.keyPressed(menuRecords[17] - 50);
        }
        // Hiding stops sound, and a running game drops back to the menu.
        isPowerUp = true;
        stopSound();
        if (gameActive) {
            resetToMenu();
        }
        hidden2 = true;
    }

    public final void showNotify() {
        // Queued events and held flags are cleared, so keys pressed while hidden do not stay down.
        resetKeys();
        isPowerUp = true;
        firstFrame = true;
        if (autoKeyOnHide && !autoKeyDisabled) {
            instance.keyPressed(menuRecords[17] - 50);
        }
        hidden2 = false;
    }

    private static void startTimer() {
        // All times are int milliseconds relative to this base.
        lineCount2 = (int) System.currentTimeMillis();
        clock = 0;
        cursorX2 = 0;
        cursorY2 = 0;
        resetTimer();
    }

    private static void resetTimer() {
        cursorStep2 = 0;
        carCenter = 0;
        deltaTime = 0;
        accumulatedTime = 0;
        dirty = false;
        // The smoothed clock restarts from real elapsed time, with the four-sample window emptied.
        clock = ((int) System.currentTimeMillis()) - lineCount2;
        for (int i = 0; i < 4; i++) {
            buttonStates[i] = 0;
        }
        backspaceFlag = true;
        selectedRow = 0;
    }

    private static void updateTimer() {
        cursorStep2++;
        cursorY2 = clock;
        cursorX2 = ((int) System.currentTimeMillis()) - lineCount2;
        int i = cursorX2 - cursorY2;
        // keep the last four frame timestamps to average the frame length
        for (int i2 = 0; i2 < 3; i2++) {
            buttonStates[i2] = buttonStates[i2 + 1];
        }
        buttonStates[3] = cursorX2;
        if (carCenter < 4) {
            carCenter++;
        }
        if (carCenter > 1) {
            // With carCenter samples in the window, the oldest is buttonStates[4 - carCenter], so
            // this is the mean frame gap. Stamps 100, 133, 166 and 200 with carCenter 4 give (200
            // - 100) / 3 = 33.
            averageDelta = (cursorX2 - buttonStates[4 - carCenter]) / (carCenter - 1);
        } else {
            averageDelta = 0;
        }
        deltaTime = clock;
        clock += averageDelta;
        // pull the smoothed clock a quarter of the way towards real time
        clock += (cursorX2 - clock) >> 2;
        deltaTime = clock - deltaTime;
        // i is real time minus the smoothed clock before this step. A gap of more than a second
        // either way, as after a pause, counts as a fixed 10 ms step instead of a jump.
        if (i < -1000 || i > 1000) {
            deltaTime = 10;
        }
        if (deltaTime < 0) {
            deltaTime = 0;
        }
        // accumulatedTime grows only while a game runs and dirty is false.
        if (gameActive && !dirty) {
            accumulatedTime += deltaTime;
        }
        // backspaceFlag flips every 300 ms of smoothed clock, giving a blink phase.
        if (clock - selectedRow > 300) {
            backspaceFlag = !backspaceFlag;
            selectedRow = clock;
        }
    }

    private static void loadOptions() {
        saveData = readRecord("ropt");
        // Options must be exactly 9 bytes. Anything else is replaced by defaults with bytes 0 and
        // 1 set, the switches read by playSoundEffect and vibrate.
        if (saveData == null || saveData.length != 9) {
            saveData = new byte[9];
            for (byte b = 0; b < 9; b++) {
                saveData[b] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
            saveData[2] = 0;
        }
        // Stored byte 2 moves to defaultVolume. Slot 2, which playMedia and playTone pass to
        // setVolume, starts at 0.
        defaultVolume = saveData[2];
        saveData[2] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", saveData);
    }

    private static void loadResourceTables() {
        try {
            // "i" holds 12 type bytes, 626 shorts and then 28 ints, read in this order. An
            // IOException leaves the rest unfilled.
            openResource("i", 0L);
            overlayBytes = new byte[12];
            readFully(0, 12, overlayBytes);
            menuRecords = new short[626];
            for (int i = 0; i < 626; i += 1) {
                menuRecords[i] = resourceStream.readShort();
            }
            drawOrder = new int[28];
            for (int i2 = 0; i2 < 28; i2 += 1) {
                drawOrder[i2] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ignored) {
        }
    }

    private static void renderFrame() {
        // Precedence is loading screen, then name entry, then menu, then game.
        if (isDownHeld) {
            if (!hidden) {
                drawLoadingScreen();
                return;
            }
            String text = labels[19];
            // One to three dots, cycling with each frame drawn.
            for (int i = 0; i < (1 + dotCounter % 3); i++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            dotCounter++;
            // The width is measured with three dots, so the box keeps its size as the dots cycle.
            // A quarter is added as margin.
            int textWidth = measureText(0, new StringBuffer().append(labels[19]).append("...").toString());
            int width = textWidth + (textWidth >> 2);
            int smallBoldFontHeight = smallBoldFont.getHeight();
            // The box is centred on 110, 88, the middle of the 220 by 176 screen, and starts one
            // font height above it.
            int startY = (88 - (smallBoldFontHeight >> 1)) - smallBoldFontHeight;
            // A black copy drawn first, one pixel left and two down, acts as a shadow.
            graphics.setColor(0);
            graphics.fillRect(110 - (width >> 1) - 1, startY + 2, width, smallBoldFontHeight << 1);
            graphics.setColor(7446955);
            graphics.fillRect(110 - (width >> 1), startY, width, smallBoldFontHeight << 1);
            graphics.setColor(16777215);
            graphics.drawRect(110 - (width >> 1), startY, width, smallBoldFontHeight << 1);
            graphics.setColor(16777215);
            // Anchor 36 is BOTTOM | LEFT, so x is centred by hand.
            drawOutlinedString(0, text, 110 - (measureText(0, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), 88, 36);
            hidden = false;
            return;
        }
        if (isNameEntry2) {
            drawNameEntry();
            return;
        }
        if (!gameActive) {
            paintScreen();
            return;
        }
        refreshView();
    }

    private static void updateIfReady(int i, int i2) {
        if (!hasHint) {
            return;
        }
        // With hasHint set, the timer and tick advance between resource reads.
        updateTimer();
        tickCounter();
        isPowerUp = true;
    }

    private static void requestLoadingScreen() {
        hidden = true;
        // hidden makes the next loading paint draw the dotted box once.
        waitForPaint();
    }

    private static byte[] readRecord(String recordName) {
        byte[] bArr = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            // Only record 1 is used. A missing store or any error gives null.
            bArr = recordStore.getRecord(1);
        } catch (Exception ignored) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return bArr;
    }

    private static boolean writeRecord(String recordName, byte[] data) {
        boolean success = true;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // An empty store gets its first record, which becomes id 1. Later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ignored) {
            // Any failure, including null data, returns false. The store is still closed below.
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String resourceName, long offset) {
        try {
            updateIfReady(4, (int) offset);
            // Only one resource stream is open at a time.
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(resourceName).toString()));
            // skip may skip fewer bytes than asked, so it repeats until the offset is consumed.
            while (offset > 0) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than asked, so it repeats.
        while (length > 0) {
            int bytesRead = resourceStream.read(buffer, offset, length);
            offset += bytesRead;
            length -= bytesRead;
        }
    }

    private static void skipFully(long amount) throws IOException {
        while (amount > 0) {
            long skipped = resourceStream.skip(amount);
            amount -= skipped;
        }
    }

    private static byte[] loadBytes(int index, int offset, int size, byte[] data) {
        // A passed buffer is reused when big enough and may be longer than size. Only its first
        // size bytes are filled. Index 3 reads "/b3".
        if (data == null || data.length < size) {
            data = new byte[size];
        }
        try {
            openResource(new StringBuffer("b").append(index).toString(), offset);
            readFully(0, size, data);
            closeResource();
        } catch (IOException ignored) {
        }
        return data;
    }

    private static short[] loadShorts(int index, int offset, int count, short[] data) {
        // count is in bytes, so count 10 reads 5 shorts.
        if (data == null || data.length < count >> 1) {
            data = new short[count >> 1];
        }
        try {
            openResource(new StringBuffer("b").append(index).toString(), offset);
            int count2 = 0;
            while (count2 < (count >> 1)) {
                data[count2] = resourceStream.readShort();
                count2++;
            }
            closeResource();
        } catch (Exception ignored) {
        }
        return data;
    }

    private static void vibrate(int time) {
        if (saveData[1] != 0) {
            GameHost.platform.vibrate(time);
        }
    }

    private static void clearStrings(int soundIndex) {
        // menuRecords[32 + n] and [33 + n] bound label group n, with the end exclusive.
        for (int i = menuRecords[32 + soundIndex]; i < menuRecords[32 + (soundIndex + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int stringOffset) {
        // A group counts as loaded when its first label is non-null.
        if (labels[menuRecords[32 + stringOffset]] != null) {
            return;
        }
        try {
            openResource("l", drawOrder[stringOffset]);
            for (int stringIndex = menuRecords[32 + stringOffset]; stringIndex < menuRecords[32 + (stringOffset + 1)]; stringIndex++) {
                labels[stringIndex] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception ignored) {
        }
    }

    private static String replacePlaceholder(String str, String replacement, int index) {
        int placeholderIndex = str.indexOf(new StringBuffer("%").append(index).toString());
        if (placeholderIndex == -1) {
            return str;
        }
        // Exactly two characters are replaced, so index must be a single digit. "Score %0" with
        // "12" and 0 gives "Score 12". Only the first occurrence changes.
        return new StringBuffer().append(str.substring(0, placeholderIndex)).append(replacement).append(str.substring(placeholderIndex + 2, str.length())).toString();
    }

    private static void resetKeys() {
        currentStage = 0;
        for (int i = 0; i < 110; i++) {
            cardRevealed[i] = false;
        }
    }

    public final void keyPressed(int i) {
        // coinCount keeps the time of the last press. Threads waiting on keyLock are woken.
        coinCount = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // key codes are queued shifted by 50 so negative codes fit the table
        int buttonIndex = i + 50;
        if ((buttonIndex >= 110) | (i < -50)) {
            return;
        }
        hideHud = true;
        // The queue has 20 slots but is cleared once 19 events wait, so events not yet processed
        // are dropped.
        if (currentStage >= 19) {
            resetKeys();
        }
        keyQueue[currentStage] = buttonIndex;
        keyHeld[currentStage] = true;
        currentStage++;
    }

    public final void keyReleased(int i) {
        int buttonIndex = i + 50;
        if ((buttonIndex >= 110) | (i < -50)) {
            return;
        }
        hideHud = true;
        if (currentStage >= 19) {
            resetKeys();
        }
        keyQueue[currentStage] = buttonIndex;
        keyHeld[currentStage] = false;
        currentStage++;
    }

    private static void processKeys() {
        for (int i = 0; i < currentStage; i++) {
            int keyCode = keyQueue[i];
            if (keyHeld[i]) {
                // A held flag stays set until the matching release is processed, and isKeyDown
                // reads it.
                cardRevealed[keyCode] = true;
                if (isNameEntry2) {
                    handleKey3(keyCode);
                } else if (!gameActive) {
                    handleKey2(keyCode);
                } else {
                    handleInput(keyCode);
                }
            } else if (cardRevealed[keyCode]) {
                cardRevealed[keyCode] = false;
            }
        }
        currentStage = 0;
    }

    // values of 65536 and above hold a count in the high half and a table offset in the low half
    private static boolean isKeyDown(int keyCode) {
        if (keyCode < 65536) {
            return cardRevealed[keyCode];
        }
        for (int i = 0; i < keyCode >> 16; i++) {
            if (cardRevealed[menuRecords[(65535 & keyCode) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean keyMatches(int action, int soundIndex) {
        // Same encoding as isKeyDown: (2 << 16) | 40 checks menuRecords[40] and [41].
        if (soundIndex < 65536) {
            return action == soundIndex;
        }
        for (int i = 0; i < soundIndex >> 16; i++) {
            if (menuRecords[(65535 & soundIndex) + i] == action) {
                return true;
            }
        }
        return false;
    }

    private static int digitFromKey(int keyCode) {
        // Queue indexes 98 to 107 come from raw codes 48 to 57, the MIDP number keys 0 to 9.
        int digit = keyCode - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void repaintAndWait() {
        frameDone = false;
        isDirty = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Each paint may bring a new Graphics, so the cached font choice is forgotten.
        lastFontIndex = -1;
        // Only paints requested through repaintAndWait draw. System repaints leave the screen as
        // it was.
        if (!isDirty) {
            return;
        }
        isDirty = false;
        graphics = g;
        renderFrame();
        frameDone = true;
    }

    private static void waitForPaint() {
        // If the previous request has not been painted yet, no second one is made.
        if (!frameDone) {
            return;
        }
        firstFrame = false;
        isDownHeld = true;
        instance.repaintAndWait();
        // Busy-waits with yield until paint sets frameDone. While isDownHeld is set, that paint
        // draws the loading screen.
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!frameDone);
        isDownHeld = false;
        isPowerUp = true;
    }

    private static void releaseSound(int soundIndex) {
        // Nothing to release before the sound tables exist.
        if (!isPaused) {
            return;
        }
        stopIfPlaying(soundIndex);
        if (soundLoaded[soundIndex]) {
            int soundStart = menuRecords[451 + soundIndex];
            int soundEnd = soundStart + menuRecords[449 + soundIndex];
            for (int j = soundStart; j < soundEnd; j++) {
                switch (overlayBytes[j]) {
                    case 1:
                    case 4:
                        soundData[menuRecords[453 + j]] = null;
                        break;
                }
            }
            soundLoaded[soundIndex] = false;
        }
    }

    private static void setVolume(int volume) {
        if (musicPlayer == null) {
            return;
        }
        // Maps a 0 to 64 volume onto the 0 to 100 player range: 32 gives 50 and 64 gives 100.
        // Values outside are clamped.
        int mappedVol = (volume * 100) >> 6;
        mappedVol = (mappedVol * 256) >> 8;
        if (mappedVol > 100) {
            mappedVol = 100;
        } else if (mappedVol < 0) {
            mappedVol = 0;
        }
        volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
        volumeControl.setLevel(mappedVol);
    }

    private static void resetSound() {
        musicPlayer = null;
        currentSoundIndex = -1;
        soundLoaded = new boolean[2];
        soundData = new byte[11][];
        for (int i = 0; i < 2; i++) {
            soundLoaded[i] = false;
        }
        isPaused = true;
    }

    private static void prepareSound(int soundIndex) {
        // Sound tables are created on first use. isPaused being true means they exist.
        if (!isPaused) {
            resetSound();
        }
        if (soundLoaded[soundIndex]) {
            return;
        }
        // Group layout: menuRecords[451 + g] is the first entry, [449 + g] the entry count and
        // [453 + j] the soundData slot of entry j. drawOrder[4 + first] is the group's offset in
        // "s" and drawOrder[16 + j] the byte size of entry j.
        int asdSound = menuRecords[451 + soundIndex];
        int i = asdSound + menuRecords[449 + soundIndex];
        int offset = drawOrder[4 + asdSound];
        try {
            openResource("s", offset);
            for (int j = asdSound; j < i; j++) {
                updateIfReady(3, j);
                byte soundType = overlayBytes[j];
                int soundSize = drawOrder[16 + j];
                // Entries of a group sit back to back in "s", so other types are skipped to keep
                // later reads aligned. Types 1, 4 and 11 are MIDI, AMR and tone data.
                if (soundType != 1 && soundType != 4 && soundType != 11) {
                    skipFully(soundSize);
                } else {
                    int dataIndex = menuRecords[453 + j];
                    if (soundData[dataIndex] == null) {
                        soundData[dataIndex] = new byte[soundSize];
                        readFully(0, soundSize, soundData[dataIndex]);
                    }
                }
            }
            // The group is marked loaded only after every entry was read or skipped. An exception
            // leaves it unloaded.
            soundLoaded[soundIndex] = true;
        } catch (Exception ignored) {
        }
    }

    private static void playMedia(int mediaIndex, String mediaType, int loopMode) {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[mediaIndex]), mediaType);
            musicPlayer.prefetch();
            musicPlayer.addPlayerListener(playerListener);
            // setVolume reads musicPlayer, so it must follow the assignment above.
            setVolume(saveData[2]);
            // loopMode 1 keeps the player's single play and 0 becomes -1, looping forever. Any
            // other value is passed as the loop count.
            if (loopMode != 1) {
                if (loopMode == 0) {
                    loopMode = -1;
                }
                musicPlayer.setLoopCount(loopMode);
            }
            musicPlayer.start();
        } catch (Exception ignored) {
        }
    }

    private static void playTone(int toneIndex) {
        stopSound();
        try {
            musicPlayer = Manager.createPlayer("device://tone");
            // The player must be realized before ToneControl can be obtained.
            musicPlayer.realize();
            ToneControl toneControl = (ToneControl) musicPlayer.getControl("ToneControl");
            toneControl.setSequence(soundData[toneIndex]);
            setVolume(saveData[2]);
            musicPlayer.start();
        } catch (Exception ignored) {
        }
    }

    private static void stopIfCurrent(int currentIndex) {
        if (currentIndex == currentSoundIndex) {
            stopSound();
        }
    }

    private static void playSoundEffect(int sfxIndex, int loopMode) {
        byte soundType = overlayBytes[sfxIndex];
        // Option byte 0 being off, or an entry type of 0, plays nothing.
        if (saveData[0] == 0 || soundType == 0) {
            return;
        }
        stopSound();
        int dataIndex = menuRecords[453 + sfxIndex];
        switch (soundType) {
            case 1:
                playMedia(dataIndex, "audio/midi", loopMode);
                break;
            case 4:
                playMedia(dataIndex, "audio/amr", loopMode);
                break;
            case 11:
                playTone(dataIndex);
                break;
        }
        // currentSoundIndex holds the entry index, which stopIfPlaying and stopIfCurrent compare
        // against.
        currentSoundIndex = sfxIndex;
    }

    private static void stopIfPlaying(int soundIndex) {
        if (!soundLoaded[soundIndex]) {
            return;
        }
        int soundStart = menuRecords[451 + soundIndex];
        int soundEnd = soundStart + menuRecords[449 + soundIndex];
        // Stops only when the playing entry lies inside this group's range.
        if (soundStart <= currentSoundIndex && soundEnd > currentSoundIndex) {
            stopSound();
        }
    }

    private static void stopSound() {
        if (currentSoundIndex == -1 || !isPaused) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception ignored) {
        }
        musicPlayer = null;
        currentSoundIndex = -1;
    }

    private static int measureText(int alignFlags, String text) {
        return getFont(alignFlags).stringWidth(text);
    }

    private static int getFontHeight(int fontFlags) {
        // The low 7 bits pick the font. Higher bits such as 512 and 1024 are drawing options.
        // Unknown keys give -1.
        switch (fontFlags & 127) {
            case 0:
                return smallBoldFont.getHeight();
            case 1:
                return plainFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipRect(int i, int i2, int i3, int i4) {
        clipX = i;
        clipY = i2;
        boardWidth2 = i3;
        screenHeight = i4;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, boardWidth2, screenHeight);
    }

    // the font is set again only when the target, the frame or the font changes
    private static void setFontFor(Graphics target, int key) {
        key = key & 127;
        boolean valueMatches = cachedGraphics == target;
        // cursorStep2 counts updateTimer steps, so each new frame also forces one setFont.
        boolean levelMatches = currentLevel == cursorStep2;
        boolean indexMatches = lastFontIndex == key;
        if (valueMatches && levelMatches && indexMatches) {
            return;
        }
        cachedGraphics = target;
        currentLevel = cursorStep2;
        lastFontIndex = key;
        target.setFont(getFont(key));
    }

    private static Font getFont(int key) {
        switch (key & 127) {
            case 0:
                return smallBoldFont;
            case 1:
                return plainFont;
            case 2:
                return boldFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    private static int anchorX(int align, int width) {
        // Bits follow MIDP anchors, 1 HCENTER and 8 RIGHT. The result is the offset to subtract,
        // so width 40 centred gives 20.
        if ((align & 1) != 0) {
            return width >> 1;
        }
        if ((align & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int align, int height) {
        // Bits follow MIDP anchors, 2 VCENTER and 32 BOTTOM.
        if ((align & 2) != 0) {
            return height >> 1;
        }
        if ((align & 32) != 0) {
            return height;
        }
        return 0;
    }

    // bit 512 adds a drop shadow, bit 1024 a full outline in the text color
    private static void drawOutlinedString(int fontFlags, String text, int x, int y, int anchor) {
        setFontFor(graphics, fontFlags & 127);
        int color = graphics.getColor();
        // Shadow and outline use textColor and are drawn first. The main text gets the caller's
        // colour back and lands on top.
        graphics.setColor(textColor);
        if ((fontFlags & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((fontFlags & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        // Covers x1 up to x2 - 1. Equal ends draw nothing.
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y2 < y1) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
            int temp2 = x2;
            x2 = x1;
            x1 = temp2;
        }
        if (y3 < y2) {
            int temp = y3;
            y3 = y2;
            y2 = temp;
            int temp2 = x3;
            x3 = x2;
            x2 = temp2;
        }
        // After these three swaps y1 <= y2 <= y3.
        if (y2 < y1) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
            int temp2 = x2;
            x2 = x1;
            x1 = temp2;
        }
        // Skips triangles wholly above the top or below 176, the screen height.
        if (y3 < 0 || y1 > 176) {
            return;
        }
        int dy12 = y2 - y1;
        int dy13 = y3 - y1;
        int dy23 = y3 - y2;
        // edge slopes in 8-bit fixed point
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        if (dy12 != 0) {
            // An x rise of 20 over 8 rows gives (20 << 8) / 8 = 640, which is 2.5 pixels per row.
            slope12 = ((x2 - x1) << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = ((x3 - x1) << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = ((x3 - x2) << 8) / dy23;
        }
        int x12 = 0;
        int x13 = 0;
        for (int i = y1; i < y2; i++) {
            drawHLine(x1 + (x12 >> 8), i, x1 + (x13 >> 8));
            x12 += slope12;
            x13 += slope13;
        }
        int x23 = 0;
        // The long edge x13 carries on from the upper half. Row y3 itself is not drawn.
        for (int i = y2; i < y3; i++) {
            drawHLine(x2 + (x23 >> 8), i, x1 + (x13 >> 8));
            x23 += slope23;
            x13 += slope13;
        }
    }
}
