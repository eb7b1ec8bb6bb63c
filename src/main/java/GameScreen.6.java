import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] intBuffer;
	public static int displayMode;
	public static int displayState;
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static short[][] shortTables;
	public static byte[] readBuffer = new byte[4096];
	public static int readLength;
	public static Image[] images = new Image[423];
	public static int loadedCount;
	public static Player player;
	public static boolean musicPlaying = false;
	public static Font font = Font.getFont(0, 0, 8);
	public static int screen;
	public static int nextScreen = -1;
	public static int lastScreen = -1;
	public static boolean screenChanged;
	public static int tickCount;
	public static int frameCount;
	public static int frameTime;
	public static int lastFrameTime;
	public static int sleepTime;
	public static int[] softKeyValues = new int[4];
	public static int[] keyCodes;
	public static boolean keyPressedFlag;
	public static boolean keyReleasedFlag;
	public static boolean keyRepeatFlag;
	public static int heldKeys;
	public static String[] strings = new String[319];
	public static int[] keyTimes = new int[20];
	public static boolean[] keyLatched = new boolean[20];
	public static int keyQueueSize = 0;
	public static boolean running;
	public static Graphics graphics;
	public static boolean initialized = false;
	public static boolean interrupted;
	public static boolean suspended;
	public static boolean needsRepaint;
	public static boolean needsReset;
	public static boolean exitRequested;
	public static int menuIndex;
	public static boolean menuOpen;
	public static boolean menuChanged;
	public static int menuCount;
	public static int[] menuItems = new int[5];
	public static int[] menuValues = new int[5];
	public static int[] menuPositions = new int[8];
	public static int menuTop;
	public static int menuLeft;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuScroll;
	public static int[] menuLayout;
	public static int lastPage;
	public static String[] textLines = new String[150];
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int textStart;
	public static int textEnd;
	public static int lineCount;
	public static int textIndex;
	public static int page;
	public static int linesPerPage;
	public static int textColor;
	public static int scrollY;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int animFrame;
	public static int animTime;
	public static int animStep;
	public static byte[] saveData;
	public static int totalScore;
	public static int bestScore;
	public static int coins;
	public static int lives;
	public static int stageEndTime;
	public static int stageStartTime;
	public static int nextStageTime;
	public static int scrollOffset;
	public static int stageEndMode;
	public static int stageBackground;
	public static int stageBanner;
	public static int levelWorld;
	public static int levelIndexInWorld;
	public static int stageEndStep;
	public static int stageEndActive;
	public static int levelFailed;
	public static byte[] levelRatings;
	public static int messageTimeout;
	public static int messageImage;
	public static int timerDuration;
	public static int timerElapsed;
	public static boolean timerRunning;
	public static int gameStep;
	public static int previousSlot;
	public static int activeSlot;
	public static int heldItem;
	public static boolean selectionLocked;
	public static int selectionTime;
	public static int selectionTimeout;
	public static int selectionDelay;
	public static int selectionStep;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTarget;
	public static int cameraPoint;
	public static boolean focusing;
	public static short[] cameraPoints;
	public static int noSlot;
	public static int[] slotTypes;
	public static int[] slotVariants;
	public static short[] slotTable;
	public static boolean[] slotFlags;
	public static int[] slotValues;
	public static int cursorColumn;
	public static int cursorRow;
	public static int cursorMoveTime;
	public static int noItem;
	public static int[] pairKinds;
	public static int[] pairValues;
	public static int[] pairExtras;
	public static int[] holderItems;
	public static int[] holderStarts;
	public static int[] holderEnds;
	public static int[] holderProgress;
	public static int[] holderExtras;
	public static int[] workerItems;
	public static int[] workerStarts;
	public static int[] workerStates;
	public static int[] workerProgress;
	public static int[] workerExtras;
	public static int[] deviceItems;
	public static int[] deviceStarts;
	public static int[] deviceStates;
	public static int[] deviceProgress;
	public static int[] deviceExtras;
	public static int[] deviceLevels;
	public static boolean bonusActive;
	public static int eventId;
	public static int eventStep;
	public static boolean eventDone;
	public static int comboCount;
	public static int comboItem;
	public static int lastItem;
	public static int powerLevel;
	public static int[] customerTypes;
	public static int[] customerStates;
	public static int[] customerProgress;
	public static int[] customerStartTimes;
	public static int[] customerEndTimes;
	public static int[] customerMarks;
	public static int[] customerTips;
	public static short[] customerTable;
	public static int hintEndTime;
	public static int hintId;
	public static int tutorialStep;
	public static boolean tutorialMode;
	public static int levelScore;
	public static short[] scoreTable;
	public static int level;
	public static int currentTime;
	public static int frameDelta;
	public static String statusText;

	private static void startStageEnd(int mode) {
		stageEndTime = -1;
		stageStartTime = currentTime;
		// Ratings start at level 2, so level 2 is world 0 index 0 and level 14 is world 1 index 0.
		levelWorld = (level - 2) / 12;
		levelIndexInWorld = (level - 2) % 12;
		stageEndStep = 0;
		// levelWorld is multiplied before the division, so for world 1 this is 220*131072/19 =
		// 1517675, and world 0 gives 0.
		scrollOffset = levelWorld * 220 * 131072 / 19;
		if (mode == 1) {
			nextStageTime = currentTime;
			scrollOffset = 4553027;
			stageEndActive = 1;
			stageBackground = 207;
			stageBanner = 660;
			levelFailed = 0;
		} else if (mode == 2) {
			// Past level 48, mode 2 is handled like mode 0 and is recorded as mode 0 in
			// stageEndMode.
			if (level > 48) {
				mode = 0;
				nextStageTime = -1;
				stageEndTime = currentTime + 5000;
			} else {
				// The next stage begins 4200 ms from now.
				nextStageTime = currentTime + 1800 + 400 + 2000;
				stageEndActive = 1;
			}
		} else {
			nextStageTime = -1;
			stageEndTime = currentTime + 5000;
		}
		if (levelWorld == 0) {
			stageBackground = 207;
		} else {
			stageBackground = 233;
		}
		if (levelWorld < 3) {
			stageBanner = 647;
		} else {
			stageBanner = 641;
		}
		stageEndMode = mode;
		// rate the finished level by its score
		if (level > 1 && mode != 1) {
			if (levelScore <= 0) {
				levelRatings[level - 2] = 0;
				levelFailed = 1;
				return;
			}
			if (levelScore <= 100) {
				levelRatings[level - 2] = 1;
				return;
			}
			levelRatings[level - 2] = 2;
		}
	}

	private static void finishStageEnd() {
		stageEndTime = currentTime;
	}

	private static void handleStageEndInput(int key) {
		if (isKeyEvent(key, 196616)) {
			finishStageEnd();
		}
		// Paging is guarded so that page stays within 0 to lastPage.
		if (isKeyDown(131072) && page > 0) {
			scrollPage(4);
		}
		if (isKeyDown(131074) && page < lastPage) {
			scrollPage(2);
		}
	}

	private static void drawTiles(int offsetX) {
		for (int y = 0; y < 176; y += 19) {
			for (int x = offsetX; x < 220; x += 19) {
				// offsetX may be negative. Tiles starting more than 19 pixels left of the screen
				// are skipped but still iterated over.
				if (x + 19 >= 0) {
					drawSprite(20, x, y, 20, 0);
				}
			}
		}
	}

	private static void resetMessage() {
		messageTimeout = 0;
	}

	private static void closeMessage() {
		hidePanel(7);
	}

	private static void updateMessage() {
		if (messageTimeout != -1 && currentTime >= messageTimeout) {
			advanceMessage();
		}
	}

	private static void drawMessage() {
		for (int y = 0; y < 176; y += 19) {
			for (int x = 0; x < 220; x += 19) {
				drawSprite(20, x, y, 20, 0);
			}
		}
		graphics.setColor(0);
		// Each layout value here is built from the same expression. The text box height is the
		// space left under the 104-pixel image (less 112) rounded down to whole lines of
		// fontMetric(0), plus 4. For example, with metrics 20 and 13 that is 43/13*13+4 = 43, so
		// the panel top is 77 - 73 = 4.
		graphics.fillRect(43,
				(175 - fontMetric(1024)) / 2 - (104 + ((175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4)) / 2 - 2,
				134, 108);
		// Anchor 17 is HCENTER|TOP, so the image is centred on x 110, inside the 134-wide backdrop
		// that spans 43 to 177.
		drawSprite(messageImage, 110, (175 - fontMetric(1024)) / 2 - (104 + ((175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4)) / 2, 17,
				0);
		graphics.setColor(16777200);
		graphics.fillRect(6,
				(175 - fontMetric(1024)) / 2 - (104 + ((175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4)) / 2 + 104
				+ 1, 208, (175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4);
		graphics.setColor(0);
		graphics.drawRect(6,
				(175 - fontMetric(1024)) / 2 - (104 + ((175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4)) / 2 + 104
				+ 1, 207, (175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4);
		graphics.setColor(0);
		drawTextPage(textIndex, textStart, textEnd, page);
		drawSoftKeys(32, 35);
		// The arrows are drawn only when the text has more than one page.
		if (page > 0 || page < lastPage) {
			boolean canScrollUp = false;
			if (page > 0) {
				canScrollUp = true;
			}
			boolean canScrollDown = false;
			if (page < lastPage) {
				canScrollDown = true;
			}
			drawScrollArrows(canScrollUp, canScrollDown);
		}
	}

	private static void openMessage() {
		showPanel(7);
		String text;
		// A timeout of -1 means the message never advances on its own.
		if (level <= 1) {
			messageTimeout = -1;
			text = strings[37];
			messageImage = 400;
		} else {
			messageTimeout = currentTime + 3000;
			text = strings[312];
			messageImage = 401;
		}
		// The text box geometry must match drawMessage, or the laid-out lines will not fit the box
		// that is drawn.
		layoutText(0, text, 6,
				(175 - fontMetric(1024)) / 2 - (104 + ((175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4)) / 2 + 104
				+ 1, 208, (175 - fontMetric(1024) - 104 - 4 - 2 - 2) / fontMetric(0) * fontMetric(0) + 4, 2, 2, 15, true);
	}

	private static void advanceMessage() {
		if (messageImage == 401) {
			messageImage = 402;
			messageTimeout = -1;
			return;
		}
		// The 401 image steps once to 402 and then waits for input. Any other image sets the
		// timeout to now, so the next updateMessage call fires advanceMessage again.
		messageTimeout = currentTime;
	}

	private static void handleMessageInput(int key) {
		if (isKeyEvent(key, 196616)) {
			advanceMessage();
		}
		if (isKeyDown(131072) && page > 0) {
			scrollPage(4);
		}
		if (isKeyDown(131074) && page < lastPage) {
			scrollPage(2);
		}
	}

	private static void startTimer(int duration) {
		timerDuration = duration;
		timerElapsed = 0;
		// A new timer starts stopped, and elapsed time only accumulates while timerRunning is
		// true.
		timerRunning = false;
	}

	private static void updateTimer() {
		if (timerRunning) {
			timerElapsed += frameDelta;
		}
	}

	// brings value into the range [0, range)
	private static int wrap(int value, int range) {
		// range must be positive or this never ends. Cost grows with |value| / range. For example,
		// wrap(-1, 5) is 4 and wrap(5, 5) is 0.
		for (; value < 0; value += range) {}
		for (; value >= range; value -= range) {}
		return value;
	}

	private static void loadCameraPoints() {
		cameraPoints = readShorts(0, 4014, 140, (short[]) null);
	}

	private static void selectSlot(int slot) {
		activeSlot = slot;
		heldItem = noItem;
		selectionDelay = 180;
		selectionTime = 0;
		selectionTimeout = currentTime + 5000;
		focusing = false;
		// focusSlot replaces several values set just above. It sets selectionTime to currentTime
		// and focusing to true (false for type 8). Because focusing is still false and activeSlot
		// already holds slot when it calls currentSlot(), previousSlot ends up equal to slot.
		focusSlot(slot);
		cameraTarget = cameraPoint;
		// The camera snaps straight to the point instead of panning. Points are stored as x,y
		// pairs at index cameraPoint*2 and scaled by 262144/19, so a coordinate of 19 becomes
		// 262144. Stored values above 8191 would overflow an int here.
		cameraX = cameraPoints[cameraPoint << 1] * 262144 / 19;
		cameraY = cameraPoints[(cameraPoint << 1) + 1] * 262144 / 19;
		selectionLocked = false;
		selectionStep = 0;
	}

	private static int currentSlot() {
		// While the camera is focusing, no slot counts as current.
		if (!focusing) {
			return activeSlot;
		}
		return noSlot;
	}

	private static boolean isHoldingItem() {
		boolean holding = false;
		if (heldItem != noItem) {
			holding = true;
		}
		return holding;
	}

	private static boolean isIdle() {
		boolean idle = false;
		// This is idle only after more than 5000 ms since the last selection, with nothing held,
		// no lock, and no focus in progress.
		if (currentTime - selectionTime > 5000 && heldItem == noItem && !selectionLocked && currentSlot() != noSlot) {
			idle = true;
		}
		return idle;
	}

	private static void initSlots() {
		noSlot = -1;
		slotTypes = new int[18];
		slotVariants = new int[18];
		slotFlags = new boolean[18];
		slotValues = new int[18];
		for (int slot = 0; slot < 18; slot++) {
			clearSlot(slot);
		}
		slotTable = readShorts(0, 3094, 280, (short[]) null);
	}

	/**
	 * A free slot has type -1. Duplicates are allowed, and findSlot returns the first match. The
	 * result is -1 when all 18 slots are used.
	 */
	private static int addSlot(int type, int variant) {
		for (int slot = 0; slot < 18; slot++) {
			if (slotTypes[slot] == -1) {
				clearSlot(slot);
				slotTypes[slot] = type;
				slotVariants[slot] = variant;
				return slot;
			}
		}
		return -1;
	}

	private static void clearSlot(int slot) {
		slotTypes[slot] = -1;
		slotVariants[slot] = -1;
		slotFlags[slot] = false;
		slotValues[slot] = -1;
	}

	private static int findSlot(int type, int variant) {
		for (int slot = 0; slot < 18; slot++) {
			if (slotTypes[slot] == type && slotVariants[slot] == variant) {
				return slot;
			}
		}
		return noSlot;
	}

	// slot table rows hold 7 entries: type, variant, then five stats
	private static int slotStat(int type, int variant, int stat) {
		// The result is -1 when no row matches or stat is outside 0 to 4. Stat 0 is in
		// thousandths, so a stored 3 is returned as 3000.
		for (int row = 0; row < slotTable.length; row += 7) {
			if (slotTable[row] == type && slotTable[row + 1] == variant) {
				switch (stat) {
					case 0:
						return slotTable[row + 2] * 1000;
					case 1:
						return slotTable[row + 3];
					case 2:
						return slotTable[row + 4];
					case 3:
						return slotTable[row + 5];
					case 4:
						return slotTable[row + 6];
					default:
						return -1;
				}
			}
		}
		return -1;
	}

	private static void resetCursor() {
		// This puts the cursor in the centre of the 5 by 5 grid. moveCursor wraps at the edges, so
		// column 4 plus 1 becomes 0.
		cursorColumn = 2;
		cursorRow = 2;
		cursorMoveTime = 0;
	}

	private static void moveCursor(int dx, int dy) {
		cursorColumn += dx;
		cursorColumn = wrap(cursorColumn, 5);
		cursorRow += dy;
		cursorRow = wrap(cursorRow, 5);
		cursorMoveTime = currentTime;
	}

	private static int slotAtCursor() {
		for (int slot = 0; slot < 18; slot++) {
			if (cursorColumn == slotColumn(slot) && cursorRow == slotRow(slot)) {
				return slot;
			}
		}
		return noSlot;
	}

	/**
	 * Each pair has two parts stored at index pair*2 and pair*2+1, so 50 pairs fill 100 entries. A
	 * pair is free when the kind of part 0 is -1.
	 */
	private static void initPairs() {
		noItem = -1;
		pairKinds = new int[100];
		pairValues = new int[100];
		pairExtras = new int[100];
		for (int pair = 0; pair < 50; pair++) {
			clearPair(pair);
		}
	}

	private static int addPair(int kind) {
		for (int pair = 0; pair < 50; pair++) {
			if (pairKinds[pair * 2] == -1) {
				clearPair(pair);
				pairKinds[pair * 2] = kind;
				return pair;
			}
		}
		return -1;
	}

	private static void clearPair(int pair) {
		for (int part = 0; part < 2; part++) {
			pairKinds[pair * 2 + part] = -1;
			pairValues[pair * 2 + part] = -1;
			pairExtras[pair * 2 + part] = -1;
		}
	}

	private static boolean pairsEqual(int first, int second) {
		for (int part = 0; part < 2; part++) {
			if (pairKinds[first * 2 + part] != pairKinds[second * 2 + part] || pairValues[first * 2 + part] != pairValues[second * 2 + part]
					|| pairExtras[first * 2 + part] != pairExtras[second * 2 + part]) {
				return false;
			}
		}
		return true;
	}

	private static int pairSize(int pair) {
		int count = 0;
		for (int part = 0; part < 2; part++) {
			if (pairKinds[pair * 2 + part] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The first part of source overwrites the second part of target. The second part of source is
	 * dropped. Copying must come before clearing, and a target equal to source ends up cleared.
	 */
	private static void mergePair(int target, int source) {
		pairKinds[target * 2 + 1] = pairKinds[source * 2];
		pairValues[target * 2 + 1] = pairValues[source * 2];
		pairExtras[target * 2 + 1] = pairExtras[source * 2];
		clearPair(source);
	}

	private static void initHolders() {
		holderItems = new int[3];
		holderStarts = new int[3];
		holderEnds = new int[3];
		holderProgress = new int[3];
		holderExtras = new int[3];
		for (int holder = 0; holder < 3; holder++) {
			clearHolder(holder);
		}
	}

	private static int setHolder(int holder, int item) {
		// clearHolder leaves holderProgress and holderExtras as they were.
		clearHolder(holder);
		holderItems[holder] = item;
		return holder;
	}

	private static void clearHolder(int holder) {
		holderItems[holder] = -1;
		holderStarts[holder] = noItem;
		holderEnds[holder] = noItem;
	}

	private static void initWorkers() {
		workerItems = new int[3];
		workerStarts = new int[3];
		workerStates = new int[3];
		workerProgress = new int[3];
		workerExtras = new int[3];
		for (int worker = 0; worker < 3; worker++) {
			clearWorker(worker);
		}
	}

	private static int setWorker(int worker, int item) {
		clearWorker(worker);
		workerItems[worker] = item;
		return worker;
	}

	private static void clearWorker(int worker) {
		workerItems[worker] = -1;
		workerStarts[worker] = noItem;
		workerStates[worker] = -1;
	}

	private static void initDevices() {
		deviceItems = new int[2];
		deviceStarts = new int[2];
		deviceStates = new int[4];
		deviceProgress = new int[2];
		deviceExtras = new int[2];
		for (int device = 0; device < 2; device++) {
			clearDevice(device);
		}
	}

	private static int setDevice(int device, int item) {
		clearDevice(device);
		deviceItems[device] = item;
		return device;
	}

	private static void clearDevice(int device) {
		deviceItems[device] = -1;
		deviceStarts[device] = noItem;
		deviceStates[device] = -1;
	}

	/**
	 * A level of -1 gives 1, level 0 gives 2, and level 1 gives 3.
	 */
	private static int deviceMultiplier(int device) {
		if (deviceLevels[device] == -1) {
			return 1;
		}
		return 2 + deviceLevels[device];
	}

	private static void initDeviceLevels() {
		deviceLevels = new int[2];
		for (int device = 0; device < 2; device++) {
			clearDeviceLevel(device);
		}
	}

	private static int setDeviceLevel(int device, int value) {
		deviceLevels[device] = value;
		return device;
	}

	private static void clearDeviceLevel(int device) {
		deviceLevels[device] = -1;
	}

	private static void resetBonus() {
		bonusActive = false;
	}

	private static int clearBonus() {
		bonusActive = false;
		return 0;
	}

	private static void resetEvent() {
		eventId = -1;
		eventStep = 0;
	}

	private static int startEvent(int id) {
		eventId = id;
		eventStep = 0;
		eventDone = false;
		return 0;
	}

	private static void cancelEvent() {
		eventId = -1;
	}

	private static void resetCombo() {
		comboCount = 0;
		comboItem = noItem;
	}

	private static int clearCombo() {
		comboCount = 0;
		comboItem = noItem;
		return 0;
	}

	private static void resetLastItem() {
		lastItem = noItem;
	}

	private static boolean hasLastItem() {
		boolean present = false;
		if (lastItem != noItem) {
			present = true;
		}
		return present;
	}

	private static int clearLastItem() {
		lastItem = noItem;
		return 0;
	}

	private static void resetPower() {
		powerLevel = 0;
	}

	private static int setPower(int value) {
		powerLevel = value;
		return 0;
	}

	private static void clearPower() {
		powerLevel = 0;
	}

	private static int activeCustomerCount() {
		int count = 0;
		for (int customer = 0; customer < 4; customer++) {
			if (customerStates[customer] != 0) {
				count++;
			}
		}
		return count;
	}

	// fades from 255 down to 0 as the time moves from the start to the end time
	private static int customerAlpha(int customer, int time) {
		// During the first 22 tutorial steps, customers stay fully opaque.
		if (tutorialMode && tutorialStep <= 21) {
			return 255;
		}
		int alpha;
		// The shift binds looser than the subtraction, so elapsed time is scaled by 256 before
		// dividing. For example, start 0, end 10000 and time 2500 give 64, so alpha is 191. Equal
		// start and end times divide by zero. Elapsed times above 8388607 ms overflow.
		if ((alpha = 255 - (time - customerStartTimes[customer] << 8) / (customerEndTimes[customer] - customerStartTimes[customer])) < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		return alpha;
	}

	private static void initCustomers() {
		customerTypes = new int[4];
		customerStates = new int[4];
		customerProgress = new int[4];
		customerEndTimes = new int[4];
		customerMarks = new int[4];
		customerTips = new int[4];
		customerStartTimes = new int[4];
		customerTable = readShorts(0, 3374, 640, (short[]) null);
		for (int customer = 0; customer < 4; customer++) {
			clearCustomer(customer);
		}
	}

	private static int addCustomer(int type) {
		for (int customer = 0; customer < 4; customer++) {
			// The state is left at 0 here, so this index counts as free until something else sets
			// its state.
			if (customerStates[customer] == 0) {
				clearCustomer(customer);
				customerTypes[customer] = type;
				customerStartTimes[customer] = currentTime;
				// Customer table rows are 8 shorts wide. The patience is entry 0 times entry 2
				// seconds, so entries 4 and 3 give 12000 ms. The result is -1 when all 4 customers
				// are active.
				customerEndTimes[customer] = currentTime + customerTable[customerTypes[customer] << 3] * (1000 * customerTable[(customerTypes[customer] << 3) + 2]);
				return customer;
			}
		}
		return -1;
	}

	private static void clearCustomer(int customer) {
		customerTypes[customer] = -1;
		customerStates[customer] = 0;
		customerProgress[customer] = 0;
		customerEndTimes[customer] = 0;
		customerMarks[customer] = noItem;
		customerTips[customer] = 0;
	}

	private static void moveCustomer(int target, int source) {
		customerTypes[target] = customerTypes[source];
		customerStates[target] = customerStates[source];
		customerProgress[target] = customerProgress[source];
		customerEndTimes[target] = customerEndTimes[source];
		customerMarks[target] = customerMarks[source];
		customerTips[target] = customerTips[source];
		customerStartTimes[target] = customerStartTimes[source];
		clearCustomer(source);
	}

	private static void extendCustomer(int customer, int steps) {
		if (customerStates[customer] >= 4) {
			return;
		}
		// Each step shifts the window later by entry 2 seconds. The start never moves past now,
		// and the end is capped at 5 steps from now, so a unit of 3 gives a cap of 15000 ms.
		// States of 4 and above are left unchanged.
		int extra = 1000 * customerTable[(customerTypes[customer] << 3) + 2] * steps;
		customerStartTimes[customer] += extra;
		if (customerStartTimes[customer] > currentTime) {
			customerStartTimes[customer] = currentTime;
		}
		customerEndTimes[customer] += extra;
		int limit = 5 * (1000 * customerTable[(customerTypes[customer] << 3) + 2]);
		if (customerEndTimes[customer] - currentTime > limit) {
			customerEndTimes[customer] = currentTime + limit;
		}
	}

	/**
	 * The order matters. initSlots and initPairs set noSlot and noItem before anything compares
	 * against them. initCustomers and initDeviceLevels allocate what resetGame clears.
	 * loadCameraPoints must run before resetGame because selectSlot reads cameraPoints.
	 */
	private static void initGame() {
		gameStep = 0;
		initSlots();
		initPairs();
		initHolders();
		initWorkers();
		initDevices();
		resetBonus();
		resetCombo();
		resetEvent();
		initCustomers();
		resetCursor();
		resetLastItem();
		loadCameraPoints();
		resetPower();
		initDeviceLevels();
		resetGame();
	}

	private static void resetGame() {
		for (int slot = 0; slot < 18; slot++) {
			clearSlot(slot);
		}
		for (int pair = 0; pair < 50; pair++) {
			clearPair(pair);
		}
		for (int holder = 0; holder < 3; holder++) {
			clearHolder(holder);
		}
		for (int worker = 0; worker < 3; worker++) {
			clearWorker(worker);
		}
		for (int customer = 0; customer < 4; customer++) {
			clearCustomer(customer);
		}
		for (int device = 0; device < 2; device++) {
			clearDeviceLevel(device);
			clearDeviceLevel(device);
		}
		clearPower();
		cancelEvent();
		int slot;
		// clearCombo returns 0, so this adds a type 5 slot with variant 0. Since every slot was
		// just cleared, addSlot hands back slot 0.
		selectSlot(slot = addSlot(5, clearCombo()));
		setPower(0);
		setStat(1, 0);
		setStat(2, 0);
		gameStep = 0;
	}

	// points the camera at the given slot according to its type
	private static void focusSlot(int slot) {
		previousSlot = currentSlot();
		activeSlot = slot;
		selectionTime = currentTime;
		selectionStep = 0;
		focusing = true;
		int type = slotTypes[slot];
		int variant = slotVariants[slot];
		// Type 8 ends focusing at once. Unlisted types keep focusing with the old cameraPoint.
		switch (type) {
			case 0:
				cameraPoint = 11 + variant;
				return;
			case 1:
				if (variant == 0) {
					cameraPoint = 2;
				} else if (variant == 1) {
					cameraPoint = 1;
				} else {
					cameraPoint = 3;
				}
				return;
			case 2:
				if (variant == 0) {
					cameraPoint = 9;
				} else if (variant == 1) {
					cameraPoint = 10;
				} else {
					cameraPoint = 8;
				}
				return;
			case 3:
				{
					int shift = 0;
					if (variant == 0) {
						shift = 1;
					}
					// Variant 0 maps to point 6, and every other variant maps to point 7.
					cameraPoint = 7 - shift;
					return;
				}
			case 4:
				cameraPoint = 4;
				return;
			case 5:
				cameraPoint = 5;
				return;
			case 6:
				cameraPoint = 0;
				return;
			case 8:
				focusing = false;
				break;
			default:
				break;
		}
	}

	private static int powerInterval() {
		if (powerLevel <= 0) {
			return 1000;
		}
		// A stored 5 gives 500. With no matching row, slotStat returns -1 and this yields 0.
		return slotStat(8, powerLevel, 0) / 10;
	}

	private static void resetHint() {
		hintEndTime = 0;
		hintId = -1;
	}

	private static void updateHint() {
		// A negative end time keeps the hint. resetHint's 0 clears it on the next update.
		if (hintEndTime >= 0 && currentTime >= hintEndTime) {
			hintId = -1;
		}
	}
}
