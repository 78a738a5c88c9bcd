/*
 * Drives the main menu of a game started once in English. Before each test a fresh menu screen
 * replaces whatever is shown, with no game in progress. Most tests move the cursor with the select
 * helper, then check GameScreen.state and the SaveData fields that the chosen entry changes.
 */
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The exit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * 42 and 35 are the character codes of '*' and '#'; CLEAR is the clear key's code, used beside
     * GameHost's constants.
     */
    private static final int STAR = 42, POUND = 35, CLEAR = -8;

    @BeforeClass
    public static void startInEnglish() throws Exception {
        GameHost.startToMenu(0);
    }

    @Before
    public void backToTheMenu() {
        // gameInProgress is cleared before the screen is built, so Continue starts hidden and the
        // cursor starts on row 1.
        SaveData.gameInProgress = false;
        MainCanvas.instance.setScreen(new GameScreen((byte) 4));
    }

    private static int cursor() {
        // The value is read through Number so the helper works whatever integer type the field is
        // declared with.
        return ((Number) GameHost.field(GameHost.screen(), "menuCursor")).intValue();
    }

    /** Moves the menu cursor to a row, counted from the first visible item. */
    private static void select(int row) {
        // Steps one row at a time and reads the cursor again after each press before it selects.
        while (cursor() > row) {
            GameHost.press(GameHost.UP);
        }
        while (cursor() < row) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.SELECT);
    }

    private static boolean contains(byte[] text, byte[] part) {
        // Slides a window the length of part along text and compares each slice; an empty part
        // matches at once.
        for (int i = 0; i + part.length <= text.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(text, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aKeyPressedWhileAFrameRunsIsHandledInTheNextFrame() throws Exception {
        // inUpdate signals that the frame thread is inside update, and release holds it there, so
        // the key below arrives in the middle of a frame and handleKeys must still see it in a
        // later frame.
        CountDownLatch inUpdate = new CountDownLatch(1), release = new CountDownLatch(1);
        Vector<Integer> handled = new Vector<>();
        MainCanvas.instance.setScreen(new BaseScreen() {
            public void update() throws Exception {
                inUpdate.countDown();
                release.await();
            }

            public void handleKeys() {
                handled.addElement(keyCode);
            }

            public void paint(Graphics g) {
            }

            public void init() {
            }

            public void releaseImages() {
            }
        });
        inUpdate.await();
        MainCanvas.instance.keyPressed(GameHost.SELECT);
        release.countDown();
        GameHost.waitFor(() -> handled.contains(GameHost.SELECT), 2000);
        // The key is released by hand because it was pressed directly rather than through
        // GameHost.press.
        MainCanvas.instance.keyReleased(GameHost.SELECT);
    }

    @Test
    public void continueIsHiddenUntilAGameExists() {
        // With Continue hidden, the cursor starts on row 1 and UP cannot go above it; eight DOWNs
        // stop at row 6. Once a game exists, UP reaches row 0.
        assertEquals(1, cursor());
        GameHost.press(GameHost.UP);
        assertEquals(1, cursor());
        for (int i = 0; i < 8; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertEquals(6, cursor());

        SaveData.gameInProgress = true;
        MainCanvas.instance.setScreen(new GameScreen((byte) 4));
        GameHost.press(GameHost.UP);
        assertEquals(0, cursor());
    }

    @Test
    public void optionsToggleEffectsMusicTutorialAndLeadToTheLanguageScreen() {
        SaveData.effectsOn = SaveData.musicOn = SaveData.tutorialOn = true;
        // Row 2 opens options in state 5, where each SELECT flips the highlighted option. Music
        // turned back on must request track 0, which is why the request is cleared to -1 first.
        select(2);
        assertEquals(5, GameScreen.state);
        GameHost.press(GameHost.SELECT);
        assertFalse(SaveData.effectsOn);
        GameHost.press(GameHost.DOWN, GameHost.SELECT);
        assertFalse(SaveData.musicOn);
        SnakeMenu.requestedTrack = -1;
        GameHost.press(GameHost.SELECT);
        assertTrue(SaveData.musicOn);
        assertEquals(0, SnakeMenu.requestedTrack);
        GameHost.press(GameHost.DOWN, GameHost.SELECT);
        assertFalse(SaveData.tutorialOn);

        // Option 3 opens the language screen. Choosing row 1 there returns to options rather than
        // the sound question, saves "1", and changes the left soft key label kept from the English
        // screen.
        GameHost.press(GameHost.DOWN, GameHost.DOWN);
        assertEquals(3, GameHost.screen().optionIndex);
        byte[] englishKey = (byte[]) GameHost.field(GameHost.screen(), "leftLabel");
        GameHost.press(GameHost.SELECT);
        assertEquals(1, GameScreen.state);
        GameHost.press(GameHost.DOWN, GameHost.SELECT);
        assertEquals(5, GameScreen.state);
        assertEquals("1", new String(SaveData.readRecord("lang")));
        assertFalse("the soft key is French", Arrays.equals(englishKey, (byte[]) GameHost.field(GameHost.screen(), "leftLabel")));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void nicknameIsTypedWithMultiTapAndSaved() {
        // Row 3 opens nickname entry in state 6, holding the default name from entry 150. Eight
        // CLEAR presses empty it, and an empty name is refused.
        select(3);
        assertEquals(6, GameScreen.state);
        MultiTapInput input = ((GameScreen) GameHost.screen()).player;
        assertArrayEquals(SnakeMenu.levelText[150], input.getBytes());
        for (int i = 0; i < 8; i++) {
            GameHost.press(CLEAR);
        }
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals("an empty name is not saved", 6, GameScreen.state);
        assertNull(SaveData.readRecord("nick"));

        // 4 4 4 is I, 2 2 is B, 0 is 0, 3 is D, removed with *.
        GameHost.press('4', '4', '4', '2', '2', '0', '3', STAR);
        assertArrayEquals(SnakeMenu.encodeText("IB0"), input.getBytes());
        // Saving returns to the menu and shows the new name after entry 1 in the title.
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(4, GameScreen.state);
        assertArrayEquals(SnakeMenu.encodeText("IB0"), SaveData.readRecord("nick"));
        assertArrayEquals(SnakeMenu.joinText(SnakeMenu.levelText[1], SnakeMenu.encodeText("IB0"), false), GameHost.screen().titleText);
    }

    @Test
    public void helpHasNinePages() {
        // Row 4 opens help. Ten DOWNs stop at scroll position 8, the ninth page, and UP steps back
        // to 7.
        select(4);
        assertEquals(7, GameScreen.state);
        for (int i = 0; i < 10; i++) {
            GameHost.press(GameHost.DOWN);
        }
        assertEquals(8, GameHost.screen().scrollPosition);
        GameHost.press(GameHost.UP);
        assertEquals(7, GameHost.screen().scrollPosition);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptorTheTextAndTheFooter() {
        // Row 5 opens the about screen in state 8. Its text must hold the version 1.0.0 from the
        // descriptor, entry 17 and the encoded footer.
        select(5);
        assertEquals(8, GameScreen.state);
        byte[] about = GameHost.screen().resourceBytes;
        assertTrue(contains(about, SnakeMenu.encodeText("1.0.0")));
        assertTrue(contains(about, SnakeMenu.levelText[17]));
        assertTrue(contains(about, SnakeMenu.encodedFooter));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
    }

    @Test
    public void sevenPoundKeysToggleCheatMode() {
        // Seven POUND presses in a row flip cheatMode whatever its starting value. Six followed by
        // DOWN break the run, and seven more flip it back.
        boolean before = BoardScreen.cheatMode;
        for (int i = 0; i < 7; i++) {
            GameHost.press(POUND);
        }
        assertEquals(!before, BoardScreen.cheatMode);
        GameHost.press(POUND, POUND, POUND, POUND, POUND, POUND, GameHost.DOWN);
        assertEquals("a broken sequence does nothing", !before, BoardScreen.cheatMode);
        for (int i = 0; i < 7; i++) {
            GameHost.press(POUND);
        }
        assertEquals(before, BoardScreen.cheatMode);
    }

    @Test
    public void zzExitAsksFirstAndYesEndsTheMidlet() {
        // Row 6 asks first, in state 9. The right soft key answers no, and on the menu the same
        // key opens the question again. SELECT answers yes, which stops the canvas's running flag
        // and ends Kernel as the emulator's current MIDlet.
        select(6);
        assertEquals(9, GameScreen.state);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(9, GameScreen.state);
        GameHost.press(GameHost.SELECT);
        GameHost.waitFor(() -> !(Boolean) GameHost.field(MainCanvas.instance, "running"), 2000);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Kernel.instance);
    }
}
