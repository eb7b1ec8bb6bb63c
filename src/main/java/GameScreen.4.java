import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int frameCounter;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static byte[] inflateBuffer = new byte[4096];
    public static int dialogAnswer;
    public static byte[] dataBuffer2 = new byte[18749];
    public static int frameDelay;
    public static int textColor;
    public static int selectedRow;
    public static int carCenter;
    public static int stepCounter;
    public static byte[] saveData;
    public static byte[] overlayBytes;
    public static String[] labels = new String[319];
    public static boolean[] cardRevealed = new boolean[110];
    public static Graphics graphics;
    public static int frameTick;
    public static int highlightY;
    public static int pauseTimer;
    public static int dragOffset;
    public static int spareCounter;
    public static int cursorY;
    public static int[] particles;
    public static int cutsceneTimer;
    public static int levelDeadline;
    public static int startTick;
    public static int endTick;
    public static int mapWidthScale;
    public static int level;
    public static int baseX1;
    public static int baseX2;
    public static int currentIndex;
    public static int anchorY;
    public static int sceneHeight;
    public static int accel;
    public static int burstFlag;
    public static byte[] mapData;
    public static int level2;
    public static int now;
    public static int frameDelta;

    // Each particle takes 7 ints: x and y in fixed point, color at 4, expiry time at 5 (-1 = unused),
    // sprite id at 6 (negative = plain dot).
    private static void drawParticles() {
        // This walks all 40 slots of 7 ints each, so particles must hold at least 280 entries.
        for (int index = 0; index < 40; index++) {
            if (particles[7 * index + 5] != -1) {
                // Fixed point maps to pixels around (110, 77) by * 19 >> 18, so 138000 becomes 10.
                // A coordinate beyond about 113 million overflows the multiplication.
                int px = 110 + (particles[7 * index] * 19 >> 18);
                int py = 77 + (particles[7 * index + 1] * 19 >> 18);
                graphics.setColor(particles[7 * index + 4]);
                // Dots shrink as expiry nears: 3 pixels, then 2 once under half of cutsceneTimer
                // remains, then 1 under a quarter.
                int remaining = particles[7 * index + 5] - now;
                if (particles[7 * index + 6] >= 0) {
                    // This cycles through 12 frames every 2000 ticks of now, starting at the
                    // stored sprite id.
                    drawSpriteAt(particles[7 * index + 6] + 12 * (now % 2000) / 2000, px, py, 3, 0);
                } else if (remaining < cutsceneTimer >> 2) {
                    graphics.fillRect(px, py, 1, 1);
                } else if (remaining < cutsceneTimer >> 1) {
                    graphics.fillRect(px, py, 2, 2);
                } else {
                    graphics.fillRect(px, py, 3, 3);
                }
            }
        }
    }

    private static void freeStates() {
        mapData = null;
    }

    /**
     * The 48-byte array is reused when present and zeroed. The level2 > 1 paths index
     * mapData[level2 - 2], so they need this after freeStates or clearMapData has nulled it.
     */
    private static void resetStates() {
        if (mapData == null) {
            mapData = new byte[48];
        }

        for (int index = 0; index < 48; index++) {
            mapData[index] = 0;
        }

        levelDeadline = 0;
    }

    private static void clearMapData() {
        mapData = null;
        mapData = null;
    }

    private static int computeTrackX(int slot) {
        // Slots sit in a 4-column grid centered on x = 110. The grid height is 173, or, when 175 -
        // fontHeight(1024) - 5 is smaller, that value less half its excess over 124. The width is
        // three quarters of the height, at least 112, with 4-pixel margins. If fontHeight(1024) is
        // 10, the height is 142 and the width 106 is raised to 112. Cells are then 26 wide, with
        // slot 0 centered at 71 and slot 3 at 149.
        return 110 - (((173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4) / 2
                + 4 + slot % 4 * (((((173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2
                : 173) * 3 / 4 > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4) - 8)
                / 4) + (((((173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3
                / 4 > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4)
                < 112 ? 112
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4
                > 214 ? 175 - fontHeight(1024) - 5
                : (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) * 3 / 4) - 8)
                / 4 >> 1);
    }

    private static int computeTrackY(int slot) {
        // The row is slot / 4, with rows 32 pixels apart, starting 98 above the grid bottom. The
        // grid bottom is the grid height plus half the free space above it, less 4. Within a row,
        // y is fontHeight(0) plus half of what is left of 32.
        return (175 - fontHeight(1024)
                - (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) >> 1) - 4
                + (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) - 96 - 2
                + slot / 4 * 32 + fontHeight(0) + (32 - fontHeight(0) >> 1);
    }

    private static void updateMotion() {
        if (endTick != -1 && now >= endTick) {
            // sceneHeight acts as scroll speed and never drops below 256, so a run of negative
            // accel still reaches its end.
            sceneHeight += frameDelta * accel;
            if (sceneHeight < 256) {
                sceneHeight = 256;
            }

            int step = frameDelta * sceneHeight;
            if (level == 1) {
                mapWidthScale -= step;
                int scrolled = mapWidthScale * 19 >> 17;
                // Returning to the first panel, the scroll slows within 220 pixels of zero, holds
                // speed within 440, and stops at 0.
                if (scrolled < 220) {
                    accel = -1;
                } else if (scrolled < 440) {
                    accel = 0;
                }

                if (scrolled <= 0) {
                    mapWidthScale = 0;
                    endTick = -1;
                }
            } else {
                mapWidthScale += step;
                int scrolled = mapWidthScale * 19 >> 17;
                int target = 220 * (currentIndex + 1);
                // The scroll slows over the last half panel (110 pixels) before the target.
                if (target - scrolled < 110) {
                    accel = -1;
                    if (scrolled >= target) {
                        // snap to the target panel (inverse of the * 19 >> 17 scaling)
                        mapWidthScale = target * 131072 / 19;
                        endTick = -1;
                        levelDeadline = now + 2000;
                        // Moving startTick 2400 back puts now past both the 1800 message window
                        // and the 2200 to 2350 burst window, so arrival shows the sprite steadily
                        // without replaying either.
                        startTick = now - 2400;
                    }
                }
            }
        }

        if (level != 1 && level2 > 1 && now >= startTick + 1800 && burstFlag == 1) {
            burstFlag = 0;
        }

        // This runs on every update inside the 150-tick window, so each such frame spawns a full
        // burst.
        if (level != 1 && level2 > 1 && now >= startTick + 1800 + 400 && now <= startTick + 1800 + 400 + 150) {
            int originX = computeTrackX(anchorY);
            int originY = computeTrackY(anchorY);
            burstFlag = 0;
            // A mapData value of 0 gives 20 particles, 1 gives 12, and anything else 6.
            int count = 6;
            if (mapData[level2 - 2] == 1) {
                count = 12;
            } else if (mapData[level2 - 2] == 0) {
                count = 20;
            }

            for (int index = 0; index < count; index++) {
                // radius is at least 80, so the modulo below never divides by zero. dy is half the
                // other leg, which flattens the burst into an ellipse.
                int radius = 80 + randomNonNegative() % 60;
                int dx = randomNonNegative() % radius;
                int dy = integerSqrt(radius * radius - dx * dx) >> 1;
                int vx = dx << 3;
                // Bits 1 and 0 pick the horizontal and vertical sign, covering all four quadrants.
                int signs = randomNonNegative();
                if ((signs & 2) == 0) {
                    vx = -vx;
                }

                if ((signs & 1) == 0) {
                    dy = -dy;
                }

                spawnParticle(originX, originY, vx, dy, 3000, 8);
            }
        }

        updateParticles();
    }

    private static void drawScene() {
        int scroll = mapWidthScale * 19 >> 17;
        // A return scroll draws all four panels 220 apart. A forward scroll draws only the current
        // and next panels, and after arrival the next one is drawn centered.
        if (level == 1 && now >= endTick && endTick != -1) {
            drawBackgroundTiles(-scroll);

            for (int panel = 0; panel < 4; panel++) {
                drawPanel(panel, 110 - scroll + panel * 220);
            }

            drawHorizon(-scroll);
        } else if (level == 2 && now >= endTick) {
            if (endTick != -1) {
                drawBackgroundTiles(-scroll);
                drawHorizon(-scroll);
                drawPanel(currentIndex, 110 - scroll + currentIndex * 220);
                drawPanel(currentIndex + 1, 110 - scroll + (currentIndex + 1) * 220);
                drawCarSprite(scroll);
            } else {
                drawBackgroundTiles(-scroll);
                drawHorizon(-scroll);
                drawPanel(currentIndex + 1, 110);
                drawCarSprite(scroll);
            }
        } else {
            drawBackgroundTiles(-scroll);
            drawHorizon(-scroll);
            drawPanel(currentIndex, 110);
            drawCarSprite(scroll);
        }

        // foreground sprites move slightly faster than the scroll (parallax)
        int firstX = baseX1 - scroll;
        // Each sprite is shifted by an eighth of its distance from center; at x = 190 that adds
        // 10.
        int firstShift = (firstX - 110) / 8;
        drawSpriteAt(324, firstX + firstShift, 175 - fontHeight(1024) + 1, 33, 0);
        int secondX = baseX2 - scroll;
        int secondShift = (secondX - 110) / 8;
        drawSpriteAt(325, secondX + secondShift, 175 - fontHeight(1024) + 1, 33, 0);
        drawSpriteAt(325, secondX + secondShift + 36 + 1, 175 - fontHeight(1024) + 1, 33, 0);
        if (level2 > 1 && now < startTick + 1800) {
            boolean visible = true;
            // The message blinks 200 on and 200 off for the first 800 ticks after startTick, then
            // stays until 1800.
            if (now < startTick + 800) {
                visible = (now - startTick) % 400 < 200;
            }

            if (visible) {
                String message;
                if (mapData[level2 - 2] == 0) {
                    message = labels[143];
                } else if (mapData[level2 - 2] == 1) {
                    message = labels[142];
                } else {
                    message = labels[141];
                }

                int textWidth = measureText(1025, message);
                int textHeight = fontHeight(1025);
                int frameY = computeTrackY(4);
                // The height is rounded up to even so the half used for centering is exact.
                if (textHeight % 2 == 1) {
                    textHeight++;
                }

                // With text 80 by 12, the frame is 100 by 18.
                drawFrame(110, frameY, textWidth * 5 >> 2, textHeight * 6 >> 2);
                graphics.setColor(1289471);
                textColor = 17370;
                drawOutlinedString(1025, message, 110, computeTrackY(4) - (textHeight >> 1), 17);
            }
        }

        drawTitleLabels(32, 35);
    }

    private static void drawCarSprite(int scroll) {
        if (level2 < 2) {
            return;
        }

        // The car and particles appear only 1800 ticks after startTick and blink until 2200.
        if (now < startTick + 1800) {
            return;
        }

        drawParticles();
        boolean visible = true;
        if (now < startTick + 1800 + 400) {
            visible = now % 400 < 200;
        }

        if (visible) {
            int trackX = computeTrackX(anchorY);
            int trackY = computeTrackY(anchorY);
            int spriteX = trackX + (currentIndex * 220 - scroll);
            drawSpriteAt(321 + mapData[level2 - 2], spriteX, trackY, 3, 0);
        }
    }

    private static void drawHorizon(int offset) {
        // The ground sits 10 below the grid bottom (159 when fontHeight(1024) is 10), clamped to
        // 136 through 174 - fontHeight(1024).
        int groundY = (175 - fontHeight(1024)
                - (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) >> 1) - 4
                + (173 > 175 - fontHeight(1024) - 5 ? 175 - fontHeight(1024) - 5 - (175 - fontHeight(1024) - 5 - 124) / 2 : 173) + 6 + 4;
        if (groundY > 175 - fontHeight(1024) - 1) {
            groundY = 175 - fontHeight(1024) - 1;
        }

        if (groundY < 136) {
            groundY = 136;
        }

        fillGradient(0, groundY, 220, 176 - groundY, 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, groundY, 220, groundY);
        graphics.setColor(13994805);
        // perspective lines fanning out from the screen center
        for (int lineX = offset; lineX < 220; lineX += 24) {
            // Each line leans out by half its distance from x = 110, so the fan widens downward.
            graphics.drawLine(lineX, groundY + 1, lineX + (lineX - 110 >> 1), 176);
        }

        int gap = 2;
        // Gaps double (2, 4, 8, ...), so lines crowd near the horizon; the last one may land at or
        // past y = 176.
        while (groundY < 176) {
            groundY += gap;
            drawHLine(0, groundY, 220);
            gap *= 2;
        }
    }
}
