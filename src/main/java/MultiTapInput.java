/*
 * Provides phone-keypad text entry for a fixed-length field, held as a Vector of glyph bytes.
 * handleKey appends, cycles or deletes characters; tick, which must be called regularly, commits a
 * cycling character after timeoutMs and blinks the cursor. paint draws a box sized for maxLength+1
 * glyphs with the text and cursor, and getBytes returns the current contents. In digit mode each
 * key maps straight to one glyph, while otherwise repeated presses of one key step through its row
 * of keyTable.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MultiTapInput  {
    /**
     * Position within the current key's row of keyTable; -1 means no character is being cycled.
     */
    private byte cycleIndex = -1;
    private int maxLength = 0;
    private int lastKey = 0;
    private boolean digitsOnly = false;
    private int textWidth = 0;
    private boolean pending = false;
    private long expireTime = 0L;
    private boolean cursorVisible = false;
    private int timeoutMs = 2000;
    private int blinkMs = 500;
    private Vector chars;
    public boolean focused = false;
    public long blinkStart = -1L;

    // Characters produced by each digit key, cycled on repeated presses
    private static byte[][] keyTable = new byte[][]{
        {15}, {16}, {32, 33, 34, 17}, {35, 36, 37, 18}, 
        {38, 39, 40, 19}, {41, 42, 43, 20}, {44, 45, 46, 21}, 
        {47, 48, 49, 50, 22}, {51, 52, 53, 23}, {54, 55, 56, 57, 24}
    };

    public MultiTapInput(byte[] data, boolean digitsOnlyParam, int maxLen, int blinkMsParam, int timeoutMsParam) {
        this.setBytes(data);
        this.digitsOnly = digitsOnlyParam;
        this.maxLength = maxLen;
        this.blinkMs = (blinkMsParam > 0) ? blinkMsParam : this.blinkMs;
        this.timeoutMs = (timeoutMsParam > 0) ? timeoutMsParam : this.timeoutMs;
        this.textWidth = 0;
        SnakeMenu.setFontSet((byte)5);

        // The box is sized for maxLen+1 glyphs of code 54 in font set 5, whatever the real text
        // will be.
        for(int i = 0; i < maxLen + 1; ++i) {
            this.textWidth += SnakeMenu.charAdvance(54);
        }

    }

    public final void setBytes(byte[] data) {
        int length = data != null ? data.length : 0;
        this.chars = new Vector();
        for(int i = 0; i < length; ++i) {
            this.chars.addElement(new Byte(data[i]));
        }

    }

    public final void handleKey(int key) {
        // Keys -8 and 42 delete the last character and end any cycling; with an empty field they
        // do nothing.
        if (key != -8 && key != 42) {
            if (key >= 48 && key <= 57) {
                this.resetTimeout();
                ++this.cycleIndex;
                // In digit mode and for keys 0 and 1 every press starts a new character, since
                // there is nothing to cycle.
                boolean noCycle = this.digitsOnly || key <= 49;
                // Example: pressing key 50 three times within the timeout gives keyTable[2][0],
                // then [2][1], then [2][2], each replacing the last character. A fifth press wraps
                // back to [2][0]. A different key, or the same key after tick has committed,
                // starts a new character.
                if (key != this.lastKey || noCycle) {
                    this.pending = !noCycle;
                    this.cycleIndex = 0;
                    if (this.chars.size() < this.maxLength) {
                        this.chars.addElement(new Byte(this.keyToByte(key)));
                    } else {
                        // When the field is full, a new character overwrites the last one instead
                        // of growing the text.
                        this.chars.setElementAt(new Byte(this.keyToByte(key)), this.chars.size() - 1);
                    }

                    this.lastKey = key;
                } else {
                    this.chars.setElementAt(new Byte(this.keyToByte(key)), this.chars.size() - 1);
                }
            }
        } else if (this.chars.size() > 0) {
            this.chars.removeElementAt(this.chars.size() - 1);
            this.resetTimeout();
            this.cycleIndex = -1;
            this.lastKey = 0;
            this.pending = false;
        }

    }

    public final void tick() {
        // Once the timeout passes with no new press, the cycling character is fixed; clearing
        // lastKey makes the next press of the same key start a new character.
        if (System.currentTimeMillis() >= this.expireTime && this.pending) {
            this.resetTimeout();
            this.cycleIndex = -1;
            this.lastKey = 0;
            this.pending = false;
        }

        // The cursor toggles every blinkMs; -1 marks that the next tick starts a new blink
        // period.
        if (this.blinkStart == -1L) {
            this.blinkStart = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.blinkStart > this.blinkMs) {
            this.cursorVisible = !this.cursorVisible;
            this.blinkStart = -1L;
        }

    }

    public final byte[] getBytes() {
        byte[] result = new byte[this.chars.size()];

        for(int i = 0; i < result.length; ++i) {
            result[i] = (Byte)this.chars.elementAt(i);
        }

        return result;
    }

    public final void paint(Graphics g, int x, int y, int align) {
        // Bit 1 centres the box horizontally on x, using the fixed textWidth rather than the
        // current text length.
        if ((align & 1) != 0) {
            x -= this.textWidth >> 1;
        }

        int h = SnakeMenu.glyphHeight + 2;
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.setColor(14595658);
        g.fillRect(x - 2, y - 5, this.textWidth + 2, h + 2);
        g.setColor(7887404);
        g.fillRect(x - 1, y - 4, this.textWidth, h);
        byte[] bytes = new byte[this.chars.size()];

        for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = (Byte)this.chars.elementAt(i);
        }

        int cursorX = x + SnakeMenu.measureText(bytes);
        ++cursorX;
        if (this.cursorVisible) {
            g.setColor(16777215);
            // While a character is still cycling, or the field is full, the cursor is a block over
            // the last glyph; otherwise it is a 1-pixel bar after the text.
            if ((this.pending || this.chars.size() == this.maxLength) && bytes.length > 0) {
                g.fillRect(cursorX - (SnakeMenu.charAdvance(bytes[bytes.length - 1]) + 1), y - 3, SnakeMenu.charAdvance(bytes[bytes.length - 1]) + 1, h - 2);
            } else {
                g.fillRect(cursorX, y - 3, 1, h - 2);
            }
        }

        SnakeMenu.drawText(g, bytes, x, y, 20);
    }

    private byte keyToByte(int key) {
        if (this.digitsOnly) {
            // Digit mode maps the key code linearly to a glyph; key 48 gives 15, which is also
            // keyTable's first entry.
            return (byte)(key - 33);
        } else {
            byte[] options = keyTable[key - 48];
            // The modulo lets cycling wrap around rows of any length; keys 48 and 49 have one
            // option each and always give the same glyph.
            return options[this.cycleIndex % options.length];
        }
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        // Resetting the timeout here gives a character being cycled a full timeout window again.
        this.resetTimeout();
        this.cursorVisible = focused;
    }

    private void resetTimeout() {
        this.expireTime = System.currentTimeMillis() + this.timeoutMs;
    }}
