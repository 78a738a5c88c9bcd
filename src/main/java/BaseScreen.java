/*
 * Draws the shared screen chrome (a centred title and a bottom soft-key bar) and stores the
 * per-screen state that subclasses fill in: the last key code, wrapped text lines, the title and
 * the soft-key labels with their modes. Subclasses set labels through setSoftKeys or
 * setSoftKeyLabels, and drawStatusBar later reads those fields to pick a layout and the cost
 * numbers shown beside a label. setKeyCode records a key and forwards non-zero codes to
 * MainCanvas.instance.mapKey. The constructor reads MainCanvas.instance.resources, so the canvas
 * must exist before any screen is built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for all game screens. Provides the shared title and soft-key bar
 * drawing.
 *
 * Concrete screens must implement handleKeys(), paint(), update(), init() and
 * releaseImages().
 */
public abstract class BaseScreen {

    /** Last key event received from the Canvas layer. */
    public int keyCode;

    /**
     * Wrapped text lines built by loadFrames; subclasses pass them to SnakeMenu.drawLines.
     */
    public byte[][] frames = null;
    public byte[] resourceBytes = null;

    /**
     * Static images shared by every screen; drawStatusBar slices panelImage through clip
     * rectangles for the bar backgrounds.
     */
    public static Image panelImage = null;
    public static Image statueImage = null;
    public static Image symbolsImage = null;
    public static Image mapImage = null;
    public static Image gradientImage = null;

    private byte[] leftLabel = null;
    private byte[] rightLabel = null;

    private int leftMode;
    private int rightMode;
    /**
     * Numbers drawn beside soft-key labels in modes 1 and 2; drawStatusBar shows 25 instead when
     * getMode() returns 1.
     */
    public byte shuffleCost = 30;
    public byte swapCost = 30;

    public void onActivate() {
    }

    public int optionIndex = 0;

    public byte[] titleText;
    public int scrollPosition = 0;

    public SnakeMenu resources;

    public final void loadFrames(byte[] data, int count) {
        // Wraps the text to a pixel width of count, replacing any previous lines.
        frames = SnakeMenu.wrapText(data, count, (byte) 4);
    }

    public BaseScreen() {
        resources = MainCanvas.instance.resources;
    }

    public final void drawTitle(Graphics g) {
        if (titleText != null) {
            // Anchor 17 is HCENTER|TOP, so the title is centred horizontally with its top at y 14.
            SnakeMenu.drawText(g, titleText, ScreenLayout.screenWidth >> 1, 14, 17);
        }
    }

    public abstract void update() throws Exception;

    public abstract void handleKeys();

    public abstract void paint(Graphics g);

    public abstract void init();

    public abstract void releaseImages();

    /**
     * Subclasses return 1 to make the status bar show the fixed value 25 instead of swapCost and
     * shuffleCost.
     */
    public int getMode() {
        return 0;
    }

    public boolean paused = false;

    public void setPaused(boolean paused) {
        // onActivate runs before the paused flag is updated.
        this.onActivate();
        this.paused = paused;
    }

    public void paintOverlay(Graphics g) {
    }

    public final void drawStatusBar(Graphics g) {
        int barWidth;
        int barHeight;
        int leftTextWidth;

        byte[] leftValueBytes;

        byte[] rightValueBytes;
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.setColor(0);
        // This is the bar's top y, not a height: the screen bottom minus a 4 px margin, the font
        // height and 1 px. For example, a 400 px screen with a 15 px font gives 380.
        barHeight = ScreenLayout.screenHeight - 4 - ScreenLayout.fontHeight - 1;
        if (leftLabel != null) {
            barWidth = 172;
            // The clip lets only a 172 px wide, one-font-high strip of panelImage show, and the
            // negative y offset brings the matching region of the image into that strip.
            g.setClip(4, barHeight, barWidth, ScreenLayout.fontHeight);

            g.drawImage(panelImage, 4, barHeight - 244, 20);

            // Mode 1 shows one number, swapCost, in an 18x12 slot cut from panelImage.
            if (leftMode == 1) {
                g.setClip(134, 378, 18, 12);
                g.drawImage(panelImage, -176, 200, 20);
                SnakeMenu.setFontSet((byte) 1);
                leftTextWidth = swapCost;
                if (getMode() == 1)
                    leftTextWidth = 25; // Mode 1 shows a fixed value

                leftValueBytes = SnakeMenu.encodeNumber(leftTextWidth);

                SnakeMenu.drawText(g, leftValueBytes, 143, 389, 17);
            }
            // Mode 2 draws two stacked slots: swapCost at y 376 and shuffleCost at y 389.
            if (leftMode == 2) {
                g.setClip(134, 378, 18, 12);
                g.drawImage(panelImage, -176, 200, 20);
                g.setClip(134, 391, 18, 12);
                g.drawImage(panelImage, -176, 201, 20);
                SnakeMenu.setFontSet((byte) 1);
                leftTextWidth = swapCost;
                int rightTextWidth = shuffleCost;

                if (getMode() == 1) {
                    leftTextWidth = 25;
                    rightTextWidth = 25;
                }

                leftValueBytes = SnakeMenu.encodeNumber(leftTextWidth);

                SnakeMenu.drawText(g, leftValueBytes, 121, 376, 17);
                rightValueBytes = SnakeMenu.encodeNumber(rightTextWidth);

                SnakeMenu.drawText(g, rightValueBytes, 121, 389, 17);
            }
            // When a number is shown, the label moves left from x 84 to x 68 to leave room for it.
            if (leftMode > 0) {
                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawText(g, leftLabel, 68, barHeight + (ScreenLayout.fontHeight / 3) - 5, 17);
            } else {

                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawText(g, leftLabel, 84, barHeight + (ScreenLayout.fontHeight / 3) - 5, 17);
            }
        }
        // The clip is reset so that the right label is not cut by the left label's clip.
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        if (rightLabel != null) {
            int barStartX = ScreenLayout.rightX;
            barWidth = 172;

            g.setClip(barStartX, barHeight, barWidth, ScreenLayout.fontHeight);

            g.drawImage(panelImage, barStartX - 168, barHeight - 244, 20);

            // Only mode 1 has its own layout on the right; any other mode draws the plain label.
            if (rightMode == 1) {
                g.setClip(ScreenLayout.labelX, 378, 18, 12);
                g.drawImage(panelImage, ScreenLayout.labelX - 310, 188, 20);
                SnakeMenu.setFontSet((byte) 1);
                int rightTextWidth = shuffleCost;
                if (getMode() == 1)
                    rightTextWidth = 25; // Mode 1 shows a fixed value

                rightValueBytes = SnakeMenu.encodeNumber(rightTextWidth);

                SnakeMenu.drawText(g, rightValueBytes, ScreenLayout.labelX + 9, 391, 17);
                SnakeMenu.setFontSet((byte) 5);

                SnakeMenu.drawText(g, rightLabel,
                        ScreenLayout.screenWidth - 4 - 86 + 22,
                        barHeight + (ScreenLayout.fontHeight / 3) - 5, 17);
            } else {

                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawText(g, rightLabel, ScreenLayout.screenWidth - 4 - 80, barHeight + (ScreenLayout.fontHeight / 3) - 5, 17);
            }
        }
    }

    public final boolean setSoftKeys(int i, int j, int k, int l) {

        // i and k index SnakeMenu.levelText, and -1 means no label on that side; j and l are the
        // modes passed through unchanged.
        return setSoftKeyLabels(i == -1 ? null : SnakeMenu.levelText[i], j, k == -1 ? null : SnakeMenu.levelText[k], l);
    }

    public final boolean setSoftKeyLabels(byte[] leftText, int leftMode, byte[] rightText, int rightMode) {
        // Labels are compared by reference, so an array with the same bytes but a different
        // identity still counts as a change; the result tells callers whether a redraw is needed.
        if (this.leftLabel == leftText && this.leftMode == leftMode && this.rightLabel == rightText
                && this.rightMode == rightMode) {
            return false;
        }
        this.leftLabel = leftText;
        this.leftMode = leftMode;
        this.rightLabel = rightText;
        this.rightMode = rightMode;
        return true;
    }

    /**
     * Stores the value as the current key code and passes it to mapKey. Zero is ignored, and any
     * exception is swallowed.
     */
    public final void setKeyCode(int keyCode) {
        // The code is stored even when it is 0, so a later handleKeys sees 0 rather than the
        // previous key.
        this.keyCode = keyCode;
        try {
            if (keyCode != 0) {
                MainCanvas.instance.mapKey(keyCode);
            }
        } catch (Exception e) {
        }
    }

}
