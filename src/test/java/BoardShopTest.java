/*
 * Checks the shuffle and swap bought with bonus points, what happens when no move is left, and the
 * duel. Soft left offers both when points allow: the tests show 30 each at level index 0 and a
 * shuffle for 28 at index 2. swapIntoNoMoves pays for a swap on the noMoves pattern. When points
 * or a wild tile remain, the board then shows a hint in state 8; otherwise it ends in state 15
 * with endingType 2, from which state 18 starts a duel against a computer player.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Shuffle, swap, no moves left and the duel. */
public class BoardShopTest extends BoardCase {

    /**
     * Flattens the board row by row, with cell (r, c) at index r * 10 + c.
     */
    private static int[] codes(BoardScreen b) {
        int[] codes = new int[100];
        for (int i = 0; i < 100; i++) {
            codes[i] = b.board[i / 10][i % 10].code;
        }
        return codes;
    }

    /** Swaps two cells that leave the patterned board without a move, paying its price. */
    private static void swapIntoNoMoves(BoardScreen b) {
        // On the noMoves pattern, swapping rows 4 and 5 in col 4 leaves no move. The wait lasts
        // until swap state 7 ends.
        BoardPlay.noMoves();
        // The first soft left opens the offer and the second picks the swap.
        GameHost.press(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        BoardPlay.moveTo(4, 4);
        GameHost.press(GameHost.SELECT, GameHost.RIGHT, GameHost.SELECT);
        GameHost.waitFor(() -> b.screenState != 7, 3000);
    }

    @Test
    public void shuffleAndSwapArePaidFromTheBonusPoints() {
        BoardScreen b = BoardPlay.open(0, false);
        b.bonus = 100;
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(13, b.screenState);
        // assertSame requires the labels to be the very text arrays held in levelText.
        assertSame(SnakeMenu.levelText[131], GameHost.field(b, "leftLabel"));
        assertSame(SnakeMenu.levelText[132], GameHost.field(b, "rightLabel"));
        assertEquals(30, b.swapCost);
        assertEquals(30, b.shuffleCost);

        int[] before = codes(b);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(3, b.screenState);
        // The shuffle is paid at once: 100 - 30 = 70.
        assertEquals(70, b.bonus);
        GameHost.waitFor(() -> b.screenState == 1, 3000);
        int[] after = codes(b);
        assertFalse(Arrays.equals(before, after));
        Arrays.sort(before);
        Arrays.sort(after);
        // Sorted, the codes match, so the shuffle only moves symbols around.
        assertArrayEquals("the same symbols, mixed", before, after);

        int left = b.board[4][4].code;
        int right = b.board[5][4].code;
        GameHost.press(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        assertTrue(b.dragging);
        BoardPlay.moveTo(4, 4);
        // RIGHT moves the cursor to row 5, and the swap leaves 70 - 30 = 40.
        GameHost.press(GameHost.SELECT, GameHost.RIGHT, GameHost.SELECT);
        assertEquals(7, b.screenState);
        GameHost.waitFor(() -> b.screenState != 7, 3000);
        assertEquals(right, b.board[4][4].code);
        assertEquals(left, b.board[5][4].code);
        assertEquals(40, b.bonus);
    }

    @Test
    public void withoutEnoughPointsNeitherIsOffered() {
        BoardScreen b = BoardPlay.open(2, false);
        b.bonus = 10;
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals("no prompt", 1, b.screenState);

        // Level 3 of a chapter: a shuffle costs 28, a swap still 30.
        b.bonus = 29;
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(13, b.screenState);
        GameHost.press(GameHost.SOFT_LEFT);
        assertFalse("no swap for 29", b.dragging);
        GameHost.press(GameHost.SOFT_RIGHT);
        // Only the shuffle was bought: 29 - 28 = 1.
        assertEquals(1, b.bonus);
    }

    @Test
    public void noMovesLeftWithPointsAsksForAShuffleOrSwap() {
        BoardScreen b = BoardPlay.open(0, false);
        // 60 pays for the 30 swap and leaves enough for a shuffle, so a hint comes instead of an
        // ending.
        b.bonus = 60;
        swapIntoNoMoves(b);
        assertEquals(8, b.screenState);
        GameHost.waitFor(() -> b.messageImage != null, 1000);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.joinEncoded(128, 129, true), 240, (byte) 0), b.messageImage);
        GameHost.press(GameHost.SELECT);
        assertEquals(1, b.screenState);
        GameHost.press(GameHost.SOFT_LEFT, GameHost.SOFT_RIGHT);
        GameHost.waitFor(() -> b.screenState == 1, 3000);
        // Buying the shuffle spends the other 30 and gives the board moves again.
        assertEquals(0, b.bonus);
        assertTrue(b.legalMoves.size() > 0);
    }

    @Test
    public void noMovesLeftWithAMagicTileHintsToUseIt() {
        SaveData.wildTiles = 1;
        BoardScreen b = BoardPlay.open(0, false);
        b.bonus = 30;
        swapIntoNoMoves(b);
        GameHost.waitFor(() -> b.messageImage != null, 1000);
        // With no points left but a wild tile, the hint ends with text 151 instead of 129.
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.joinEncoded(128, 151, true), 240, (byte) 0), b.messageImage);
    }

    @Test
    public void noMovesLeftAndNoPointsOffersADuelThatAWinPays() {
        BoardScreen b = BoardPlay.open(0, false);
        // The swap spends all 30, so with no points and no wild tile the level ends with
        // endingType 2.
        b.bonus = 30;
        swapIntoNoMoves(b);
        GameHost.waitFor(() -> b.screenState == 15, 1000);
        assertEquals(2, b.endingType);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.joinEncoded(102, 104, true), 234, (byte) 5), b.frames);

        GameHost.press(GameHost.SELECT);
        assertEquals(18, b.screenState);
        GameHost.press(GameHost.DOWN);
        // DOWN chooses mode 1, which gives 100 coins each. The first choice, in the next test,
        // gives the computer 50.
        assertEquals(1, b.modeChoice);
        GameHost.press(GameHost.SELECT);
        assertEquals(1, b.mode);
        assertEquals(100, b.coinsB);
        assertEquals(100, b.coinsA);
        assertEquals(5, b.typeTable.length);
        assertEquals(20, b.typeTable[0][1]);
        GameHost.waitFor(() -> b.screenState == 1, 5000);

        // The player moves, then the computer takes its turn and gives it back.
        BoardPlay.draw(BoardPlay.findChain(3));
        assertTrue(b.scoreA > 0);
        GameHost.waitFor(() -> !b.playerTurn, 5000);
        // Waits for the computer's turn to start and then to end, accepting either play or state
        // 8.
        GameHost.waitFor(() -> b.playerTurn && (b.screenState == 1 || b.screenState == 8), 30000);
        assertTrue("the computer played", b.scoreB > 0 || b.coinsB < 100);
        BoardPlay.closeMessage();

        int bonus = SaveData.bonus;
        BoardPlay.clearTheLastThree();
        GameHost.waitFor(() -> b.screenState == 20, 5000);
        // A won duel adds 200 to SaveData.bonus and saves it at once.
        assertEquals(bonus + 200, SaveData.bonus);
        SaveData.bonus = 0;
        SaveData.loadGame();
        assertEquals("saved", bonus + 200, SaveData.bonus);
        GameHost.press(GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof LevelScreen);
    }

    @Test
    public void aDuelLostOrTiedPaysNothing() {
        BoardScreen b = BoardPlay.open(0, false);
        b.bonus = 30;
        swapIntoNoMoves(b);
        GameHost.waitFor(() -> b.screenState == 15, 1000);
        GameHost.press(GameHost.SELECT, GameHost.SELECT);
        assertEquals(0, b.modeChoice);
        assertEquals(50, b.coinsB);
        GameHost.waitFor(() -> b.screenState == 1, 5000);
        // A large computer score means clearing the last three ends the duel lost, so nothing is
        // paid.
        b.scoreB = 10000;
        BoardPlay.clearTheLastThree();
        GameHost.waitFor(() -> b.screenState == 20, 5000);
        assertEquals(0, SaveData.bonus);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.levelText[116], 260, (byte) 5), b.frames);
    }
}
