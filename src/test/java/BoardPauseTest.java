/*
 * Checks the pause menu, which is screen state 21, and what its items and the cheat keys do on an
 * open level. Items are picked by counting DOWN presses from the top, so the tests rely on the
 * order continue, options, help, main menu. Soft right backs out of each sub-screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pause menu and cheat mode on the board. */
public class BoardPauseTest extends BoardCase {

    @Test
    public void thePauseMenuStopsTheTimerAndContinueResumesPlay() {
        BoardScreen b = BoardPlay.open(1, false);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(21, b.screenState);
        int time = b.timeLeft;
        GameHost.pause(1800);
        // The value is unchanged after 1.8 s, so the timer is stopped while paused.
        assertEquals(time, b.timeLeft);
        GameHost.press(GameHost.SELECT);
        assertEquals(1, b.screenState);
        GameHost.waitFor(() -> b.timeLeft < time, 2500);
    }

    @Test
    public void optionsAndHelpComeBackToThePauseMenu() {
        // Both flags start on, so each select in options shows up as a switch to off.
        SaveData.effectsOn = SaveData.musicOn = true;
        BoardScreen b = BoardPlay.open(1, false);
        GameHost.press(GameHost.SOFT_RIGHT, GameHost.DOWN, GameHost.SELECT);
        assertEquals(22, b.screenState);
        GameHost.press(GameHost.SELECT);
        assertEquals(false, SaveData.effectsOn);
        // The next two items are music and the tutorial hints. BoardCase left the hints off, so
        // this select turns them on.
        GameHost.press(GameHost.DOWN, GameHost.SELECT, GameHost.DOWN, GameHost.SELECT);
        assertEquals(false, SaveData.musicOn);
        assertEquals(true, SaveData.tutorialOn);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(21, b.screenState);

        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.SELECT);
        assertEquals(23, b.screenState);
        for (int i = 0; i < 9; i++) {
            GameHost.press(GameHost.DOWN);
        }
        // Nine presses leave the scroll at 8, so it goes no further than 8.
        assertEquals(8, b.scrollPosition);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(21, b.screenState);
    }

    @Test
    public void mainMenuFromThePauseMenuAsksFirstThenSaves() {
        BoardScreen b = BoardPlay.open(1, false);
        GameHost.press(GameHost.SOFT_RIGHT, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.SELECT);
        assertEquals(24, b.screenState);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.levelText[18], 234, (byte) 5), b.frames);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(21, b.screenState);
        // The bonus is set before confirming and zeroed before loadGame, so 55 can only come from
        // the save that leaving for the main menu writes.
        SaveData.bonus = 55;
        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.SELECT, GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof GameScreen);
        assertEquals(4, GameScreen.state);
        SaveData.bonus = 0;
        SaveData.loadGame();
        assertEquals(55, SaveData.bonus);
    }

    @Test
    public void hidingTheGameOpensThePauseMenu() {
        BoardScreen b = BoardPlay.open(1, false);
        MainCanvas.instance.hideNotify();
        assertEquals(21, b.screenState);
        // Showing the game again does not resume it; only the select press returns to play.
        MainCanvas.instance.showNotify();
        GameHost.press(GameHost.SELECT);
        assertEquals(1, b.screenState);
    }

    @Test
    public void cheatModeNumberKeysEditTheGame() {
        BoardScreen b = BoardPlay.open(1, false);
        BoardScreen.cheatMode = true;
        int score = b.score;
        // Together these keys set the tick delay to 5000 and the bonus to 999, add 1000 to the
        // score and leave three cells to clear, all of the first symbol.
        GameHost.press('*', '#', '1', '9');
        assertEquals(5000, b.tickDelay);
        assertEquals(999, b.bonus);
        assertEquals(score + 1000, b.score);
        assertEquals(3, BoardPlay.total(b.typeTable));
        assertEquals(3, b.typeTable[0][1]);
        GameHost.press('3');
        assertEquals("the duel screen", 18, b.screenState);
    }
}
