/**
 * Holds static pixel layout values for a 352x416 screen. The final fields are computed once, top
 * to bottom, when the class loads, from the starting values of the mutable ones, so later changes
 * to screenWidth, fontHeight or tileSize do not update them. For example, contentWidth = 344, midY
 * = 4+(408>>1) = 208, bottomY = 416-8-38-8 = 362, gridWidth = 260 and centerX = (352-72)>>1 = 140.
 */
public abstract class ScreenLayout {
    public static int screenWidth = 352;
    public static int screenHeight = 416;
    public static final int contentWidth = screenWidth - 8;
    public static final int contentHeight = screenHeight - 8;
    public static int fontHeight = 38;
    public static int smallFontHeight = 54;
    public static final int midY = 4 + (contentHeight >> 1);
    public static final int tenPercentWidth = (contentWidth * 10) / 100;
    public static final int sixtyPercentWidth = (contentWidth * 60) / 100;
    public static final int bottomY = screenHeight - 8 - fontHeight - 8;
    public static final int contentRight = contentWidth;
    public static int offsetY = 88;
    public static int offsetX = 6;
    public static final int rightX = screenWidth - 4 - 172;
    public static int tileSize = 26;
    public static final int gridWidth = tileSize * 10;
    public static final int gridHeight = tileSize * 10;
    public static final int listWidth = gridWidth + 12;
    public static final int centerX = (screenWidth - 72) >> 1;
    public static final int buttonX = screenWidth - 70 - 6;
    public static final int buttonRightX = screenWidth - 120 - 2;
    public static final int innerButtonX = buttonRightX + 6;
    public static final int halfWidthX = (screenWidth - 96) >> 1;
    public static final int labelX = screenWidth - 4 - 154 + 6;

     public static int statusY = 54;
    public static int headerHeight = 62;
}
