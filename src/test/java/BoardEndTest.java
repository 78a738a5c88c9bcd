/*
 * Drives levels to their end and checks the board fields and SaveData values left behind. The win
 * helper opens a level, fixes the dice, clears a prepared last chain and waits for screen state
 * 15, which the time-out test also reaches. Select presses then step through the end text in
 * frames and on to the next screen. SaveData fields are zeroed before loadGame, which shows which
 * values were written to the save.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The end of a level: won, or out of time. */
public class BoardEndTest extends BoardCase {

    /** Leaves three of the first symbol to clear, and clears them. */
    private static BoardScreen win(int level) {
        BoardScreen b = BoardPlay.open(level, false);
        // quiet comes after open, so the level is set up with real dice and only the clearing and
        // refill run on fixed ones.
        BoardPlay.quiet();
        BoardPlay.clearTheLastThree();
        GameHost.waitFor(() -> b.screenState == 15, 5000);
        return b;
    }

    private static byte[][] wrap(byte[] text) {
        return SnakeMenu.wrapText(text, 208, (byte) 5);
    }

    @Test
    public void aWonLevelShowsStatsPromotesPaysSavesAndOpensTheMapAtTheNext() {
        // Ten short of 1500, so any win crosses the promotion mark.
        SaveData.score = 1490;
        BoardScreen b = win(0);
        assertEquals(0, b.endingType);
        assertEquals(3, b.stats[0]);
        assertEquals(3, b.stats[1]);
        assertEquals(3, b.stats[2]);
        assertEquals(3, b.stats[3]);
        // The score gains three for the cleared cells plus 12 per second left: with 40 seconds
        // that is 1490 + 3 + 480 = 1973.
        assertEquals(1490 + 3 + b.timeLeft * 12, b.score);
        assertEquals("promoted at 1500", 1, SaveData.rank);
        assertEquals(1, SaveData.level);
        assertEquals("3 new cells and the level's 10", 13, SaveData.bonus);

        // These are zeroed first, so matching values can only have come back from the save.
        SaveData.level = 0;
        SaveData.rank = 0;
        SaveData.bonus = 0;
        SaveData.loadGame();
        assertEquals(1, SaveData.level);
        assertEquals(1, SaveData.rank);
        assertEquals(13, SaveData.bonus);
        assertEquals(b.score, SaveData.score);

        GameHost.press(GameHost.SELECT);
        assertEquals(17, b.screenState);
        // Text 97 carries the level's reward of 10 in place of its amount marker.
        assertArrayEquals(wrap(SnakeMenu.joinText(SnakeMenu.levelText[96],
                SnakeMenu.replaceBytes(SnakeMenu.levelText[97], SnakeMenu.amountMarker, SnakeMenu.encodeNumber(10)), true)), b.frames);
        GameHost.press(GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof LevelScreen);
        assertEquals(1, GameHost.field(GameHost.screen(), "state"));
    }

    @Test
    public void theFifthLevelOfAChapterGivesAMagicTileAndTheLastSaysTheChapterIsDone() {
        // Level index 4 is the fifth of a seven-level chapter, since BoardPlay.start counts
        // chapters as level / 7 + 1.
        BoardScreen b = win(4);
        assertEquals(1, SaveData.wildTiles);
        GameHost.press(GameHost.SELECT);
        assertArrayEquals(wrap(SnakeMenu.joinText(SnakeMenu.levelText[96], SnakeMenu.levelText[100], true)), b.frames);

        b = win(6);
        GameHost.press(GameHost.SELECT);
        assertArrayEquals(wrap(SnakeMenu.levelText[117]), b.frames);
        GameHost.press(GameHost.SELECT);
        assertEquals("the next chapter's story", 2, GameHost.field(GameHost.screen(), "state"));
    }

    @Test
    public void theLastLevelEndsTheGame() {
        // Index 41 is the last level, and winning it moves SaveData.level to 42. The closing
        // screens then set it back to 0.
        BoardScreen b = win(41);
        assertEquals(42, SaveData.level);
        GameHost.press(GameHost.SELECT);
        assertArrayEquals(wrap(SnakeMenu.joinEncoded(62, 118, true)), b.frames);
        GameHost.press(GameHost.SELECT);
        assertEquals("the closing story", 2, GameHost.field(GameHost.screen(), "state"));
        assertTrue(SaveData.finished);
        GameHost.press(GameHost.SELECT);
        assertEquals(4, GameScreen.state);
        assertEquals(0, SaveData.level);
    }

    @Test
    public void outOfTimeAsksToRetryTheLevelOrGoesToTheMap() {
        BoardScreen b = BoardPlay.open(3, false);
        // With one second left, the timer runs out within the 2500 ms wait.
        b.timeLeft = 1;
        GameHost.waitFor(() -> b.screenState == 15, 2500);
        assertEquals(1, b.endingType);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.joinEncoded(102, 103, true), 234, (byte) 5), b.frames);
        GameHost.press(GameHost.SELECT);
        // Select retries the same level with the timer back at 50. Soft right, below, leaves for
        // the map instead.
        GameHost.waitFor(() -> b.screenState == 1, 5000);
        assertEquals(50, b.timeLeft);
        assertEquals(3, SaveData.level);

        b.timeLeft = 1;
        GameHost.waitFor(() -> b.screenState == 15, 2500);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.screen() instanceof LevelScreen);
        assertEquals(3, SaveData.level);
    }
}
