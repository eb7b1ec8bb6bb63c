import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int[] intBuffer;
	public static int mainState;
	public static int subState;
	public static final byte[] PNG_PLTE = "PLTE".getBytes();
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static int keyState;
	public static int frameCount;
	public static Player player;
	public static int textColor;
	public static int pendingIndex = -1;
	public static int screenWidth = 220;
	public static int screenHeight = 176;
	public static boolean running;
	public static String[] strings = new String[319];
	public static boolean[] flags = new boolean[110];
	public static Graphics graphics;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean paused;
	public static boolean repaintNeeded;
	public static String[] messages = new String[150];
	public static int revealTime;
	public static int elapsedTime;
	public static int tableLeft;
	public static int tableTop;
	public static int tableRight;
	public static int tableBottom;
	public static int dealerIndex;
	public static int turnIndex;
	public static int scrollX;
	public static int scrollY;
	public static int round;
	public static int phase;
	public static boolean roundOver;
	public static int slotCount;
	public static int emptySlot;
	public static int[] slotTypes;
	public static int[] slotLanes;
	public static boolean[] slotFlashing;
	public static int[] revealedCards;
	public static int cursorColumn;
	public static int cursorRow;
	public static int cursorMode;
	public static int noCard;
	public static int[] topCards;
	public static int[] topPlayed;
	public static int[] topPlayTimes;
	public static int[] bottomCards;
	public static int[] bottomPlayed;
	public static int[] bottomMoods;
	public static int[] bottomShowTimes;
	public static int[] bottomHideTimes;
	public static int centerCount;
	public static int centerIndex;
	public static int centerOffset;
	public static int centerTimer;
	public static int centerState;
	public static int[] laneEffects;
	public static int[] laneStates;
	public static int[] laneTimes;
	public static int[] laneCards;
	public static short[] effectTable;
	public static int markerOffset;
	public static int leftArrowFrame;
	public static int rightArrowFrame;
	public static boolean topMarkerDrawn;
	public static boolean bottomMarkerDrawn;
	public static int tableStyle;
	public static int leftPanelSprite;
	public static int rightPanelSprite;
	public static int rightLabelSprite;
	public static int bottomPanelSprite;
	public static int deckSprite;
	public static int tableSprite;
	public static int tileSprite;
	public static int markerSprite;
	public static int seatSprite;
	public static int blinkCounter;
	public static boolean hideMarkers;
	public static boolean markersLocked;
	public static int noticeTime;
	public static int now;
	public static int idleTicks;

	private static void paintTable() {
		int compassY = 166;
		if (tableStyle == 0) {
			drawDefaultBar();
			compassY = 142;
		} else if (tableStyle == 1) {
			drawWaveBar();
		} else if (tableStyle == 2) {
			drawBlackBar();
		} else {
			drawSlider();
		}

		int i6 = 66;
		int i_6 = 5;
		int var_106e = glyphWidth(tileSprite);
		int var_106d = glyphHeight(tileSprite);
		if (tableStyle == 3) {
			i_6 = 3;
		}
		if (tableStyle == 1) {
			i6 = 17 + var_106e;
		}
		// left side of the table, drawn row by row with a growing indent
		int i7;
		// Rows run from y = 52 to below 154, and each row's start moves right by i_6 (5, or 3 in
		// style 3).
		for (i7 = 52; i7 < 154; i7 += var_106d) {
			for (int x_28 = i6; x_28 >= 0; x_28 -= var_106e) {
				drawSprite(tileSprite, x_28, i7, 24, 0);
			}
			i6 += i_6;
		}
		// right side of the table, drawn back upwards
		int rightX = i6 - i_6;
		int topY = 52 + glyphHeight(tileSprite);
		for (; i7 >= topY; i7 -= var_106d) {
			for (int x_28 = rightX; x_28 < 220; x_28 += var_106e) {
				drawSprite(tileSprite, x_28, i7, 36, 0);
			}
			rightX -= i_6;
		}
		drawSprite(tableSprite, 70, 52, 20, 0);
		drawSeatMarker(true, false);
		drawSeatMarker(true, true);
		if (tableStyle == 0) {
			drawHeaderIcons();
		} else if (tableStyle == 1) {
			drawIconRow();
		} else if (tableStyle == 2) {
			drawFooterA();
		} else {
			drawFooterB();
		}

		drawSprite(rightPanelSprite, 155, 45, 20, 0);
		drawSecondPanel();
		if (tableStyle == 2) {
			drawSprite(90, 155 + glyphWidth(rightPanelSprite) + 1, 45 + glyphHeight(rightPanelSprite), 40, 0);
			drawSprite(rightLabelSprite, 161, 77, 20, 0);
		} else if (tableStyle == 3) {
			drawSprite(90, 155 + glyphWidth(rightPanelSprite) - 2, 45 + glyphHeight(rightPanelSprite), 40, 0);
			drawSprite(rightLabelSprite, 160, 77, 20, 0);
		} else {
			drawSprite(90, 155 + glyphWidth(rightPanelSprite), 45 + glyphHeight(rightPanelSprite), 40, 0);
			drawSprite(rightLabelSprite, 165, 77, 20, 0);
		}

		drawPlayerHands();
		if (tableStyle == 2) {
			drawSprite(leftPanelSprite, 48, 45, 20, 0);
		} else {
			drawSprite(leftPanelSprite, 45, 45, 20, 0);
		}

		drawFirstPanel();

		// the status panel goes on top when the scrolled deck overlaps it
		boolean statusLast = false;
		int deckX;
		// Scroll is fixed point: scrollX * 19 >> 18 moves 19 px per 1 << 18, so 262144 gives 19.
		// The multiply overflows int once scrollX is beyond about 113 million.
		if ((deckX = 110 + (scrollX * 19 >> 18)) + 17 >= 109 && deckX < 109 + glyphWidth(deckSprite)
				&& 77 + (scrollY * 19 >> 18) + 50 < 77 + (glyphHeight(deckSprite) >> 1)) {
			statusLast = true;
		}
		boolean bannerLast = false;
		if (phase == 5 && !roundOver) {
			bannerLast = true;
		}
		// In phase 5 before the round ends, the banner and card row move after the toggle so they
		// paint on top. Otherwise they sit underneath.
		if (!bannerLast) {
			drawBanner();
			drawCardRow();
		}
		if (!statusLast) {
			drawStatusPanel2();
		}
		drawToggle();
		if (bannerLast) {
			drawBanner();
			drawCardRow();
		}
		if (statusLast) {
			drawStatusPanel2();
		}
		drawSprite(bottomPanelSprite, 59, 119, 20, 0);

		drawOpponentHands();
		// Skipped when a hand or slot already drew the cursor highlight during this paint. This
		// keeps the corners from being painted twice.
		if (!topMarkerDrawn) {
			boolean skip = false;
			int slot;
			// A type-0 slot whose lane is active gets no fallback highlight here.
			if ((slot = findCursorSlot()) != emptySlot && slotTypes[slot] == 0 && isActiveSlot(slotLanes[slot])) {
				skip = true;
			}
			if (!skip) {
				drawSeatMarker(false, false);
				drawDealerPanel();
			}
		}

		if (!bottomMarkerDrawn) {
			drawSeatMarker(false, true);
			drawPanelTwo();
		}

		if (!hideMarkers) {
			boolean showNotice = false;
			// A negative noticeTime disables the notice. Otherwise it lasts 3000 ms.
			if (noticeTime >= 0 && now < noticeTime + 3000) {
				showNotice = true;
			}
			if (elapsedTime >= revealTime) {
				int sc = 0;
				// During the first second after the reveal the compass slides out: the offset goes
				// from 0 to -28.
				if (revealTime - elapsedTime > -1000) {
					drawCompass(compassY, (revealTime - elapsedTime) * 29 / 1000);
				} else if (!showNotice) {
					int boxHeight = getFontHeight(1024) + 4;
					// Between 1 and 2 s after the reveal, sc falls from boxHeight to 0, so the box
					// slides down from just above the screen. After that it rests at y = 0.
					if (revealTime - elapsedTime > -2000) {
						sc = (2000 + (revealTime - elapsedTime)) * boxHeight / 1000;
					}
					int wd = measureText(1024, strings[64]);
					int i3 = 110 - (wd >> 1);
					int i4 = 2 - sc;
					graphics.setColor(16767557);
					graphics.fillRect(i3 - 3, -sc, wd + 6, boxHeight);
					graphics.setColor(8388608);
					graphics.drawRect(i3 - 3, -sc, wd + 6, boxHeight - 1);
					textColor = 16764960;
					graphics.setColor(8388608);
					drawOutlinedString(1024, strings[64], i3, i4, 20);
				}
			} else {
				int offset = 0;
				if (elapsedTime < 1000) {
					// The compass slides in over the first second. At 500 ms the offset is -14500
					// / 1000 = -14.
					offset = -((1000 - elapsedTime) * 29) / 1000;
				}
				drawCompass(compassY, offset);
			}
			if (showNotice) {
				int i5 = measureText(1024, strings[315]);
				int ww = measureText(1024, strings[316]);
				int wd = i5 >= ww ? i5 : ww;
				int max = 2 * getFontHeight(1024);
				// The frame is 5/4 of the wider line, so 80 px text gives 100 px, and it is two
				// font lines tall.
				drawFrame(110, max >> 1, wd * 5 / 4, max);
				textColor = 16776192;
				graphics.setColor(1014754);
				drawOutlinedString(1024, strings[315], 110, 0, 17);
				drawOutlinedString(1024, strings[316], 110, getFontHeight(1024), 17);
				wd = measureText(1024, strings[316]);
				drawSprite(120, 110 - wd / 2 - 4, getFontHeight(0), 24, 0);
				drawSprite(120, 110 + wd / 2 + 4, getFontHeight(0), 20, 0);
			}
		}
	}

	private static void drawSeatMarker(boolean z, boolean selected) {
		if (hideMarkers && markersLocked) return;

		// Cell origin. For row 2 and column 1 this is x = 40 + 8 + 1 + 28 = 77 and y = 78.
		// row*col/2 truncates.
		int x = 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28;
		int y = 40 + cursorRow * 19;

		/* figure out the size of the box we will use for highlighting */
		int sz = (cursorColumn < 1 || cursorColumn > 3) ? 2
				: ((1 == cursorRow || 3 == cursorRow || 0 == cursorRow) ? 1
						: (2 == cursorRow ? (2 == cursorColumn ? 2 - (z ? 1 : 0) : 1) : 2));
		// The z pass draws only size-1 markers and the other pass the rest. paintTable calls both
		// passes at different layers, so each cell gets its marker once.
		if (z && sz != 1) return;
		if (!z && sz == 1) return;
		int slot = findCursorSlot();
		int cardslot = -1;
		if (slot >= 0)
			cardslot = slotTypes[slot];
		if (cardslot == 2 || cardslot == 4 || cardslot == 3) {
			return;
		}
		int h = (sz == 2 ? 2 : 12);

		if (!selected) {
			// No unselected marker is drawn at row 1, column 4.
			if (cursorRow != 1 || cursorColumn != 4) {
				if (sz == 1) {
					drawSprite(markerSprite, x - markerOffset, y + h - markerOffset, 20, 0);
					drawSprite(markerSprite + 1, x + markerOffset + 30, y + h - markerOffset, 24, 0);
				} else {
					drawSprite(140, x - markerOffset, y + h - markerOffset, 20, 0);
					drawSprite(141, x + markerOffset + 30, y + h - markerOffset, 24, 0);
				}
			}
			return;
		}
		// the lower edge belongs to the next row
		int x2 = 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28;
		int y2 = 40 + (cursorRow + 1) * 19;
		if (sz == 1) {
			drawSprite(markerSprite + 2, x2 - markerOffset - 1, y2 + h + markerOffset, 36, 0);
			drawSprite(markerSprite + 3, x2 + markerOffset + 30, y2 + h + markerOffset, 40, 0);
			return;
		}
		drawSprite(142, x2 - markerOffset, y2 + h + markerOffset, 36, 0);
		drawSprite(143, x2 + markerOffset + 30, y2 + h + markerOffset, 40, 0);
	}

	private static void drawDealerPanel() {
		if (hideMarkers && markersLocked) return;

		drawHighlight(true);
	}

	private static void drawHighlight(boolean check) {
		if (hideMarkers && markersLocked) return;

		drawSprite(136, 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28 - markerOffset,
				40 + cursorRow * 19 - markerOffset, 20, 0);
		// The right corner uses the next column's origin, and drawPanelTwo uses the next row's
		// origin for the bottom corners.
		drawSprite(137, 40 + cursorRow * 4 + cursorRow * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + markerOffset,
				40 + cursorRow * 19 - markerOffset, 24, 0);
		if (check) {
			drawSelector();
		}
		topMarkerDrawn = true;
	}

	private static void drawPanelTwo() {
		if (hideMarkers && markersLocked) return;

		drawSprite(138, 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28 - markerOffset,
				40 + (cursorRow + 1) * 19 + markerOffset, 36, 0);
		drawSprite(139, 40 + (cursorRow + 1) * 4 + (cursorRow + 1) * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + markerOffset,
				40 + (cursorRow + 1) * 19 + markerOffset, 40, 0);
		bottomMarkerDrawn = true;
	}

	private static void drawSelector() {
		if (hideMarkers && markersLocked) return;

		int adix = 12;
		int adiy = 8;
		// Column 0 shifts the selector by (6, -4) instead of (12, 8).
		if (0 == cursorColumn) {
			adix -= 6;
			adiy -= 12;
		}
		drawSprite(125, 40 + cursorRow * 4 + cursorRow * cursorColumn / 2 + cursorColumn * 28 + adix,
				40 + cursorRow * 19 + adiy, 40, 0);
	}

	/**
	 * Returns true while the slot should be visible and false during a blink gap. A non-flashing
	 * slot is always visible. In the first second there are two gaps (250–500 and 750–1000 ms), in
	 * the second second four shorter ones, and in the third it toggles every 100 ms. Calling this
	 * has side effects once 3000 ms is reached.
	 */
	private static boolean isFlashing(int cursor) {
		if (!slotFlashing[cursor]) return true;

		int var_172 = elapsedTime;
		if (idleTicks > 150 && elapsedTime < 2000) {
			return (blinkCounter % 2 == 0);
		}

		if (var_172 < 1000) {
			return ((var_172 > 250 && var_172 < 500) ||
					(var_172 > 750 && var_172 < 1000));
		}

		if (elapsedTime < 2000) {
			var_172 = var_172 - 1000;
			return ((var_172 > 125 && var_172 < 250) ||
					(var_172 > 375 && var_172 < 500) ||
					(var_172 > 625 && var_172 < 750) ||
					(var_172 > 875 && var_172 < 1000));
		}

		if (elapsedTime < 3000) {
			return (elapsedTime / 100 % 2 == 1);
		}

		// Clearing the flag here makes the burst below spawn only once per slot, and later calls
		// return true straight away.
		slotFlashing[cursor] = false;

		// Same cell formula as the marker code, with getCategory in the row place and getCost in
		// the column place, plus 14 and 9.
		var_172 = 40 + getCategory(cursor) * 4 + getCategory(cursor) * getCost(cursor) / 2 + getCost(cursor) * 28 + 14;
		int var_174 = 40 + getCategory(cursor) * 19 + 9;

		for (int var_17c = 0; var_17c < 10; var_17c++) {
			/* radius between 80 and 139 */
			int var_175 = 80 + randomNonNegative() % 60;
			int var_176 = randomNonNegative() % var_175;
			// var_177 is half of the other leg of a right triangle with hypotenuse var_175. For
			// example, radius 100 and var_176 60 give sqrt(6400) = 80, halved to 40, and var_178 =
			// 480.
			int var_179_sq = var_175 * var_175 - var_176 * var_176;
			int var_177 = integerSqrt(var_179_sq) >> 1;
			int var_178 = var_176 << 3;
			// Two independent random bits pick the signs, so all four quadrants occur.
			int bits = randomNonNegative();
			if ((bits & 2) == 0) {
				var_178 = -var_178;
			}
			if ((bits & 1) == 0) {
				var_177 = -var_177;
			}
			spawnParticle(var_172, var_174, var_178, var_177, 3000, 8);
		}

		return true;
	}

	/* method isFaceDown()
	 *  check if the cards are faced down
	 * @return true if is face down
	 *         false if otherwise
	 */
	private static boolean isFaceDown(int cursor) {
		// The short-circuit means isFlashing, which can end the flash and spawn particles, only
		// runs for flashing slots with no revealed card.
		if (revealedCards[cursor] == -1
				&& slotFlashing[cursor]
				&& !isFlashing(cursor)) return true;

		return false;
	}

	private static boolean isRevealed(int cursor) {
		if (!slotFlashing[cursor]) return false;

		if (revealedCards[cursor] == -1) return false;

		if (isFlashing(cursor)) return false;

		return true;
	}

	private static void drawPlayerHands() {
		// The first pass draws every seat. The second pass adds arrows, played cards and markers
		// so they lie above all seats.
		for (int loop = 0; loop < 3; ++loop) {
			int slot = findEntry(1, loop);
			if (slot == emptySlot) continue;
			if (isFaceDown(slot)) continue;
			int var_1;
			if (isRevealed(slot)) {
				var_1 = revealedCards[slot];
			} else {
				var_1 = topCards[loop];
			}

			int gcolor2 = 72;
			// Seat x is 99 for index 0, 72 for index 1 and 126 for index 2.
			if (loop == 0) {
				gcolor2 += 27;
			} else if (loop == 2) {
				gcolor2 += 54;
			}
			int var_7 = lookupEntryParam(1, var_1, 4);

			drawSprite(seatSprite, gcolor2 + 1, 63, 36, 0);
			drawSprite(seatSprite + 1, gcolor2 + 7, 72, 36, 0);
			drawSprite(var_7, gcolor2, 72, 36, 0);

			if (isMarked(loop)) {
				drawBar(gcolor2 + 4, 25, markValue(loop));
			}
		}

		for (int loop = 0; loop < 3; ++loop) {
			int slot = findEntry(1, loop);
			if (slot == emptySlot) continue;
			if (isFaceDown(slot)) continue;
			int cx = 72;
			if (loop == 0) {
				cx += 27;
			} else if (loop == 2) {
				cx += 54;
			}

			if (slot == findCursorSlot()) {
				if (leftArrowFrame < 12) {
					drawSprite(8 + leftArrowFrame, cx + 3, 27, 3, 0);
				}
				if (rightArrowFrame < 12) {
					drawSprite(8 + rightArrowFrame, cx + 27, 46, 3, 0);
				}
				drawDealerPanel();
			}

			if (topPlayed[loop] != noCard) {
				// the played card slides in during its first half second
				if (now >= topPlayTimes[loop] && now < topPlayTimes[loop] + 500) {
					// Over 500 ms, dy goes from -8 to 0 and dx from -2 to 0. At 250 ms they are -4
					// and -1.
					int dy = -8 + 8 * (now - topPlayTimes[loop]) / 500;
					int dx = -2 + 2 * (now - topPlayTimes[loop]) / 500;
					drawCard(topPlayed[loop], cx + 16 + dx, 57 + dy, false, -1, false);
					drawSprite(74 + topCards[loop], cx + 3, 32, 20, 0);
				} else {
					drawCard(topPlayed[loop], cx + 16, 57, false, -1, false);
				}
			}

			if (containsValue(slot)) {
				drawSprite(118, cx + 13 + 2 + 1, 42, 3, 0);
			}

			if (slot == findCursorSlot()) drawPanelTwo();
		}
	}

	/* method drawOpponentHands()
	 *  draw the opponent's hands
	 */
	private static void drawOpponentHands() {
		for (int var_58 = 0; var_58 < 3; ++var_58) {
			int slot = findEntry(2, var_58);
			if (slot == emptySlot) continue;
			if (isFaceDown(slot)) continue;
			int var_1;
			if (isRevealed(slot)) {
				var_1 = revealedCards[slot];
			} else {
				var_1 = bottomCards[var_58];
			}
			int cx = 86;
			// Opponent x is 117 for index 0, 86 for index 1 and 148 for index 2.
			if (var_58 == 0) {
				cx += 31;
			} else if (var_58 == 2) {
				cx += 62;
			}
			int var_7a = lookupEntryParam(2, var_1, 4);
			drawSprite(var_7a, cx, 120, 20, 0);
			if (slot == findCursorSlot()) {
				if (bottomPlayed[var_58] == noCard) {
					if (leftArrowFrame < 12) {
						drawSprite(8 + leftArrowFrame, cx + 4, 128, 3, 0);
					}
					if (rightArrowFrame < 12) {
						drawSprite(8 + rightArrowFrame, cx + 21, 134, 3, 0);
					}
				}
				drawDealerPanel();
			}
			if (bottomPlayed[var_58] != noCard) {
				drawCard(bottomPlayed[var_58], cx + 16, 136, false, -1, false);
			}

			if (hasIndicator(var_58)) {
				drawBar(cx + 7, 137, indicatorValue(var_58));
			}
			if (hasIndicator(var_58) || bottomPlayed[var_58] != noCard && now - bottomHideTimes[var_58] < 500) {
				int mood = bottomMoods[var_58];
				int x = cx + glyphWidth(var_7a) - 1;
				int y = 120 + glyphHeight(var_7a) * 2 / 3;
				int sinceShow = now - bottomShowTimes[var_58];
				int sinceHide = now - bottomHideTimes[var_58];
				// bubble grows when shown, shrinks when hidden, and idles in between
				int ai;
				// Frames 0..4 while growing and 5..1 while shrinking. When idle it alternates
				// frames 5 and 6 every 200 ms.
				if (sinceShow >= 0 && sinceShow < 500) {
					ai = sinceShow / 100;
				} else if (sinceHide >= 0 && sinceHide < 500) {
					ai = (500 - sinceHide) / 100;
				} else {
					ai = 5 + (sinceShow + 100) % 400 / 200;
				}
				drawSprite(96 + ai, x, y, 40, 0);
				// The mood sprite appears only after the bubble is fully grown and while the hide
				// time is not yet past. It alternates two frames every 200 ms.
				if (sinceShow > 500 && sinceHide <= 0) {
					drawSprite(103 + 2 * mood + sinceShow % 400 / 200, x - 17, y - 18, 17, 0);
				}
			}

			if (containsValue(slot)) {
				drawSprite(118, cx + 16 + 2, 124, 3, 0);
			}
			if (slot == findCursorSlot()) drawPanelTwo();
		}
	}

	private static void drawCenterCards() {
		int slot2draw = -1;
		for (int slotidx = 3; slotidx >= 0; --slotidx) {
			int slot = findEntry(0, slotidx);
			if (slot == emptySlot) continue;
			drawSlot(slotidx, slot);
			if (isActiveSlot(slotidx)) {
				if (slot == findCursorSlot()) {
					slot2draw = slotidx;
				} else {
					drawLaneHighlight(slotidx, false);
				}
			}
		}

		// the lane under the cursor is drawn last so it stays on top
		if (slot2draw >= 0) drawLaneHighlight(slot2draw, true);

		if (cursorColumn == 1 && cursorRow > 0) {
			drawSelector();
		}
	}

	/* method isActiveSlot()
	 *  check if the lane is in an active state
	 */
	private static boolean isActiveSlot(int slotidx) {
		int ea = laneStates[slotidx];

		// Lane states 2, 5 and 6 count as inactive.
		return (ea != 5
				&& ea != 6
				&& ea != 2);
	}

	private static void drawSlot(int slotidx, int cursor) {
		if (laneStates[slotidx] == 0) return;

		// Lanes map to rows 5 - slotidx, so lane 3 is row 2 at x = 48, y = 78, and lane 0 is row
		// 5.
		int x = 40 + (5 - slotidx) * 4 + 0;
		int y = 40 + (5 - slotidx) * 19;

		if (laneStates[slotidx] != 5 && laneStates[slotidx] != 6) {
			drawSlotIcon(slotidx, x - 8, y - 12);
		}

		if (cursor == findCursorSlot()) {
			drawHighlight(!isActiveSlot(slotidx));
		}

		if (laneStates[slotidx] != 6) {
			int x0 = 40 + (5 - slotidx - 1) * 4 + 0;
			int y0 = 40 + (5 - slotidx - 1) * 19;
			int cy = y0 + (40 + (5 - slotidx) * 19 - y0 >> 1);
			int column = x0 + (40 + (5 - slotidx - 1) * 4 + (5 - slotidx - 1) / 2 + 28 - x0 >> 1);
			// In state 4 the card shows until 1000 ms before laneTimes, and sprite 124 replaces it
			// after that.
			if (laneStates[slotidx] == 4) {
				if (laneTimes[slotidx] - now > 1000) {
					drawCard(laneCards[slotidx], column + 4, cy + 11, false, -1, false);
				} else {
					drawSprite(124, column + 4, cy, 3, 0);
				}
				if (containsValue(cursor)) {
					drawSprite(118, column, cy, 20, 0);
				}
			} else if (laneStates[slotidx] == 5) {
				drawSprite(115, column + 4, cy, 3, 0);
				if (containsValue(cursor)) {
					drawSprite(118, column, cy, 20, 0);
				}
			}
		}

		if (cursor == findCursorSlot()) {
			drawPanelTwo();
		}
	}

	/* method drawSlotIcon()
	 *  draw the effect icon of a lane
	 */
	private static void drawSlotIcon(int slotidx, int x, int y) {
		// effectTable holds 8 shorts per effect, and the icon sits in field 7. A value of -1 means
		// the effect has no icon.
		int var_119 = effectTable[(laneEffects[slotidx] << 3) + 7];
		if (-1 == var_119) {
			// look for the next effect that has an icon, skipping 24..27
			int oid = laneEffects[slotidx];

			while (effectTable[(oid << 3) + 7] == -1
					|| (oid >= 24 && oid <= 27)) {
				// The search wraps from 39 back to 0. At least one effect in 0..39 outside 24..27
				// must have an icon, or this loop never ends.
				if (++oid > 39) oid = 0;
			}

			var_119 = effectTable[(oid << 3) + 7];
		}

		// States below 4 with a fade value under 24 use the icon two frames on, and state 2 uses
		// the next frame.
		if (computeFadeAlpha(slotidx, now) < 24 && laneStates[slotidx] < 4) {
			var_119 += 2;
		} else if (2 == laneStates[slotidx]) {
			++var_119;
		}

		int iy = y - glyphHeight(var_119) / 2;
		x = x - glyphWidth(var_119);
		if (x < 0) x = 0;
		if (laneEffects[slotidx] >= 24 && laneEffects[slotidx] <= 27) {
			// these effects bob up and down over a 4 second cycle
			int time = now % 4000;
			int dir;
			if (time > 2000) {
				// This is a triangle wave of ±3 px: +3 at time 0, -3 at 2000 ms, and back to +3 at
				// 4000 ms.
				dir = -3 + (time - 2000) * 3 / 1000;
			} else {
				dir = -3 + (2000 - time) * 3 / 1000;
			}

			if (dir > 3) dir = 3;
			if (dir < -3) dir = -3;
			iy = iy + dir;
		}
		drawSprite(var_119, x, iy, 20, 0);
	}
}
