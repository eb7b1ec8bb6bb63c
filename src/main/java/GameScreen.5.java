import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_BORDER = 0x03ADEA;
    private static final int COLOR_SLOT_NORMAL = 0xA9FFAE;
    private static final int COLOR_SLOT_HIGHLIGHT = 0xEBFFAE;
    private static final int COLOR_SLOT_BG = 0x000000;

    private static final int FONT_SMALL_BOLD = 0;
    private static final int FONT_BOLD = 1024;

    private static final int ANIM_DURATION = 1400;
    private static final int ANIM_CYCLE = 400;

    public static int[] tableData;
    public static int statusValue;
    public static int auxValue;
    public static byte[] dataBuffer = new byte[18749];
    public static int textColor;
    public static String[] labels = new String[319];
    public static Graphics graphics;
    public static int gExtride2;
    public static int runTick;
    public static int wsLevel;
    public static byte[] mapData;
    public static int numberLabels;
    public static int engineSubstate;

    // Draws one page of the slot panel centred on x: shadowed frame, title, 3x4 slot grid and side sprites.
    private static void drawLabelledSlotGrid(int page, int x) {
        // The cull uses a fixed half-width of 110 against a 220-wide screen, not the computed
        // panelWidth, so the whole panel is skipped only once it is completely off either side.
        if(x - 110 > 220) return;
        if(x + 110 < 0) return;

        int availableHeight = 175 - getFontHeight(FONT_BOLD) - 5;
        // Short screens shrink the panel to midway between availableHeight and 124. For example, a
        // font height of 15 gives availableHeight 155, so the height is 155 - 31/2 = 140.
        int panelHeight = 173 > availableHeight ? availableHeight - (availableHeight - 124) / 2 : 173;
        // The width is 3/4 of the height, floored at 112. A height of 140 gives 105, which is then
        // raised to 112.
        int panelWidth = panelHeight * 3 / 4 > 214 ? availableHeight : panelHeight * 3 / 4;
        if (panelWidth < 112) {
            panelWidth = 112;
        }
        int panelLeft = x - (panelWidth >> 1);
        // The shift binds looser than the minus, so this centres the panel in the area above the
        // bold text line and then lifts it 4.
        int panelTop = (175 - getFontHeight(FONT_BOLD) - panelHeight >> 1) - 4;

        // Shadow layers behind the panel
        for(int offset = 3; offset > 0; offset--) {
            graphics.setColor(COLOR_WHITE);
            graphics.fillRect(panelLeft + (2 * offset), panelTop + (2 * offset), panelWidth, panelHeight);
            graphics.setColor(COLOR_BORDER);
            graphics.drawRect(panelLeft + (2 * offset), panelTop + (2 * offset), panelWidth, panelHeight);

            graphics.setColor(COLOR_BORDER);
            graphics.drawRect(panelLeft + (2 * offset), panelTop + (2 * offset) - 3, panelWidth, 2);
        }

        // 96 is the grid height: 3 rows of 32.
        int gridY = panelTop + panelHeight - 96 - 2;
        int boxY = gridY - getFontHeight(FONT_BOLD);

        // Panel background: vertical gradient down to boxY
        fillGradientVertical(panelLeft, panelTop, panelWidth, boxY - panelTop, 16776959, 16756220, 0x08);

        // Solid band from boxY to the bottom of the panel
        graphics.fillRect(panelLeft, boxY, panelWidth, panelTop + panelHeight - boxY);

        // Panel border
        graphics.setColor(COLOR_BORDER);
        graphics.drawRect(panelLeft, panelTop, panelWidth, panelHeight);

        // Thin strip along the top edge
        graphics.setColor(COLOR_BORDER);
        graphics.drawRect(panelLeft + 1, panelTop - 1, panelWidth, 2);

        // Page title
        graphics.setColor(636662);
        textColor = 16719863;
        drawOutlinedString(FONT_BOLD, labels[42 + page].toUpperCase(), x, gridY - 4, 33);

        // === Slot blinking logic ===
        int slot = 0;
        int highlightSlot;
        int blinkActive; // 0: off, 1: on

        // Once gExtride2 + 1800 is reached, the highlight moves on to slot numberLabels - 1, and
        // it shows only while runTick is -1.
        if (engineSubstate >= gExtride2 + 1800) {
            highlightSlot = numberLabels - 1;
            blinkActive = 0;

            if (runTick == -1) {
                blinkActive = 1; // Always on if runTick == -1

                // Blink window after the delay
                int animStart = gExtride2 + 1800 + ANIM_CYCLE + 200;
                // The window starts at gExtride2 + 2400 and lasts 1400, which is 3.5 blink cycles.
                // wsLevel 1 keeps the highlight steady instead.
                if (wsLevel != 1 && engineSubstate >= animStart && engineSubstate < animStart + ANIM_DURATION) {
                    // On for the first 200 of every 400, off for the rest
                    blinkActive = ((engineSubstate - animStart) % 400 < 200) ? 1 : 0;
                }
            }
        } else {
            // Before the delay: highlight stays on
            blinkActive = 1;
            highlightSlot = numberLabels - 2;
        }

        // === Rendering of slots (3 rows x 4 columns) ===
        for(int i = 0; i < 3; ++i) {
            int slotX = panelLeft + 4;

            for(int j = 0; j < 4; ++j) {
                // The global slot index is page * 12 + slot, because each page holds 12 slots.
                if(page * 12 + slot == highlightSlot && blinkActive != 0) {
                    graphics.setColor(COLOR_SLOT_HIGHLIGHT); // Blink ON
                } else {
                    graphics.setColor(COLOR_SLOT_NORMAL); // Blink OFF
                }

                // Draw slot
                graphics.fillRect(slotX + 2, gridY + 14, (panelWidth - 4 - 4) / 4 - 2, 18);

                // Slot label
                graphics.setColor(COLOR_SLOT_BG);
                // Labels are indexed by the slot within the page, so every page shows the same 12
                // labels.
                drawOutlinedString(0, labels[156 + slot], slotX + ((panelWidth - 4 - 4) / 4 >> 1), gridY, 17);

                // Icon from mapData for the slots before the current one
                if (page * 12 + slot < numberLabels - 2) {
                    int iconX = slotX + ((panelWidth - 4 - 4) / 4 >> 1);
                    int iconY = gridY + getFontHeight(FONT_SMALL_BOLD) + (32 - getFontHeight(FONT_SMALL_BOLD) >> 1);
                    drawSprite(
                            321 + mapData[page * 12 + slot],
                            iconX + 0,
                            iconY + 0,
                            3,
                            0
                    );
                }

                slotX += (panelWidth - 4 - 4) / 4;
                slot++;
            }

            gridY += 32;
        }

        // === Decorative sprites on both sides ===
        drawSprite(
                21,
                panelLeft + 4,
                panelTop + 4,
                20,
                0
        );

        drawSprite(
                21,
                x + (panelWidth >> 1) - 4,
                panelTop + 4,
                24,
                0
        );

    }

}
