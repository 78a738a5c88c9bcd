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
     * Always returns -1 instead of the real display width. It is final, so no subclass can report
     * the true width through this method. Any layout code that reads it gets -1.
     */
    public final int getWidth() {
        return -1;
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
