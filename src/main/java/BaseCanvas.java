import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass whose overrides, apart from paint, getWidth and getHeight, pass straight through
 * to Canvas. The final methods cannot be changed by subclasses such as MainCanvas.
 */
public class BaseCanvas extends Canvas {
    public void paint(Graphics graphics) {
    }

    /**
     * Returns the game's fixed width, the counterpart of the height MainCanvas reports. It is
     * final, so every subclass reports the same width; repaint() covers the area it gives.
     */
    public final int getWidth() {
        return ScreenLayout.screenWidth;
    }

    public void hideNotify() {
        super.hideNotify();
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public void showNotify() {
        super.showNotify();
    }

    public final void setFullScreenMode(boolean mode) {
        super.setFullScreenMode(mode);
    }

    /**
     * Always returns -1 instead of the real display height. Unlike getWidth, this method is not
     * final, so a subclass may override it.
     */
    public int getHeight() {
        return -1;
    }
}
