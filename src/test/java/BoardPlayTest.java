/*
 * Checks how a level starts and how play goes on the board: the intro, tutorial pop-ups, cursor
 * keys, drawing and clearing chains, covers, locks, jokers, the wild tile, the moving tile and
 * bonus markers. Most tests open a level, fix the dice with quiet, write known symbols into cells
 * with put or putAlone, draw a chain by keys and wait with settle. They then compare typeTable
 * counts, cell types as numbered on Tile.type, and the score. Dice fixed at 3 are used to make
 * locks spread and a new tile move.
 */
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Level start and play on the board. */
public class BoardPlayTest extends BoardCase {

    /**
     * Returns the remaining count for a symbol code. Each typeTable row holds the code in column 0
     * and, in column 1, a count that clearing lowers.
     */
    private static int count(BoardScreen b, int code) {
        return b.typeTable[indexOf(b, code)][1];
    }

    /**
     * Throws AssertionError when the code is not in the table, so a wrong code fails the test
     * instead of reading another row.
     */
    private static int indexOf(BoardScreen b, int code) {
        for (int i = 0; i < b.typeTable.length; i++) {
            if (b.typeTable[i][0] == code) {
                return i;
            }
        }
        throw new AssertionError();
    }

    private static int cellsOf(BoardScreen b, int type) {
        int n = 0;
        for (Tile[] column : b.board) {
            for (Tile t : column) {
                n += t.type == type ? 1 : 0;
            }
        }
        return n;
    }

    /** Checks that no pop-up comes at the start of play, nor after a first chain. */
    private static void noPopUpAtTheStartOrAfterAChain(BoardScreen b) {
        GameHost.pause(300);
        assertNull("no pop-up at the start", b.messageImage);
        BoardPlay.draw(BoardPlay.findChain(3));
        BoardPlay.settle();
        GameHost.pause(300);
        assertNull("none after the first chain", b.messageImage);
    }

    @Test
    public void introShowsChapterLevelAndRewardThenTheSymbolsAppearOneKindAtATime() {
        // The level is entered by hand rather than through BoardPlay.start, so the intro, which is
        // state 14, can be inspected before it is passed.
        SaveData.level = 3;
        SaveData.chaptersSeen = 1;
        MainCanvas.instance.setScreen(new LevelScreen());
        GameHost.press(GameHost.SELECT);
        BoardScreen b = BoardPlay.board();
        assertEquals(14, b.screenState);
        // Level index 3 is shown as stage 4 of chapter 1, and the third line puts in the level
        // reward of 10.
        byte[] intro = SnakeMenu.joinText(SnakeMenu.replaceBytes(SnakeMenu.levelText[55], SnakeMenu.chapterMarker, SnakeMenu.encodeNumber(1)),
                SnakeMenu.replaceBytes(SnakeMenu.levelText[144], SnakeMenu.stageMarker, SnakeMenu.encodeNumber(4)), true);
        intro = SnakeMenu.joinText(intro, SnakeMenu.replaceBytes(SnakeMenu.levelText[56], SnakeMenu.amountMarker, SnakeMenu.encodeNumber(10)), true);
        assertArrayEquals(intro, b.resourceBytes);

        GameHost.press(GameHost.SELECT);
        // State 0 brings the symbols in over stepLimit steps. The board is still in it at step 2,
        // so they are not all placed at once.
        assertEquals(0, b.screenState);
        assertEquals(5, b.stepLimit);
        GameHost.waitFor(() -> b.stepCount == 2, 1500);
        assertEquals("one kind at a time", 0, b.screenState);
        GameHost.waitFor(() -> b.screenState == 1, 2000);
        assertEquals(50, b.timeLeft);
    }

    @Test
    public void firstLevelAsksForTutorialHintsAndNoTurnsThemOff() {
        SaveData.tutorialOn = true;
        BoardScreen b = BoardPlay.start(0, false);
        assertFalse(SaveData.tutorialOn);
        assertEquals(0, SaveData.tutorialAsked);
        noPopUpAtTheStartOrAfterAChain(b);
    }

    @Test
    public void tutorialPopUpsComeWithTheirFirstCaseAndOkClosesThem() {
        SaveData.level = 0;
        SaveData.chaptersSeen = 1;
        MainCanvas.instance.setScreen(new LevelScreen());
        // Enters the level, passes the intro and answers yes to the tutorial question with soft
        // left.
        GameHost.press(GameHost.SELECT, GameHost.SELECT, GameHost.SOFT_LEFT);
        BoardScreen b = BoardPlay.board();
        GameHost.waitFor(() -> b.screenState == 1 && b.messageImage != null, 5000);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.levelText[22], 240, (byte) 0), b.messageImage);
        int time = b.timeLeft;
        GameHost.pause(1700);
        assertEquals("the timer waits for the pop-up", time, b.timeLeft);
        GameHost.press(GameHost.SELECT);
        assertNull(b.messageImage);

        List<int[]> chain = BoardPlay.findChain(3);
        BoardPlay.draw(chain);
        BoardPlay.settle();
        // The second hint, text 26, waits for the first cleared chain and is closed here by soft
        // left instead of select.
        GameHost.waitFor(() -> b.messageImage != null, 1000);
        assertArrayEquals(SnakeMenu.wrapText(SnakeMenu.levelText[26], 240, (byte) 0), b.messageImage);
        GameHost.press(GameHost.SOFT_LEFT);
        assertNull(b.messageImage);

        // Each pop-up comes once.
        BoardScreen again = BoardPlay.start(0, true);
        noPopUpAtTheStartOrAfterAChain(again);
    }

    @Test
    public void theCursorMovesWithArrowsAndDigitsAndJumpsToTheCorners() {
        BoardScreen b = BoardPlay.open(1, false);
        // Positions are read as row * 10 + col. LEFT and RIGHT change the row and UP and DOWN the
        // col, as BoardPlay.moveTo relies on.
        assertEquals(44, b.cursorRow * 10 + b.cursorCol);
        GameHost.press('6', GameHost.RIGHT, '8', GameHost.DOWN);
        assertEquals(66, b.cursorRow * 10 + b.cursorCol);
        GameHost.press('4', GameHost.UP, '2');
        assertEquals(54, b.cursorRow * 10 + b.cursorCol);
        // Key 3 jumps to row 9, col 0; 9 to row 9, col 9; 7 to row 0, col 9; and 1 to row 0, col
        // 0.
        GameHost.press('3');
        assertEquals(90, b.cursorRow * 10 + b.cursorCol);
        GameHost.press(GameHost.RIGHT, '2');
        assertEquals("the edge stops it", 90, b.cursorRow * 10 + b.cursorCol);
        GameHost.press('9');
        assertEquals(99, b.cursorRow * 10 + b.cursorCol);
        GameHost.press('7');
        assertEquals(9, b.cursorRow * 10 + b.cursorCol);
        GameHost.press('1');
        assertEquals(0, b.cursorRow * 10 + b.cursorCol);
    }

    @Test
    public void aChainGrowsShrinksAndClearsForPointsBonusAndTime() {
        BoardScreen b = BoardPlay.open(1, false);
        BoardPlay.quiet();
        b.tickDelay = 100000;
        int x = b.typeTable[0][0];
        // Four cells of x fill column 2 from row 2 to row 5, fenced at rows 1 and 6 by another
        // symbol. Three RIGHT presses from row 2 therefore give a chain of exactly four.
        BoardPlay.put(x, BoardPlay.cells(2, 2, 3, 2, 4, 2, 5, 2));
        BoardPlay.put(b.typeTable[1][0], BoardPlay.cells(1, 2, 6, 2));
        int before = count(b, x);
        BoardPlay.moveTo(2, 2);
        GameHost.press(GameHost.SELECT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT);
        assertEquals(4, b.chainLength);
        GameHost.press(GameHost.LEFT);
        assertEquals("moving back shortens it", 3, b.chainLength);
        // With three cleared cells, the count falls by 3, score and bonus gain 3 each, and the
        // timer goes from 50 to 53.
        GameHost.press(GameHost.SELECT);
        assertEquals(before - 3, count(b, x));
        assertEquals(3, b.score);
        assertEquals(3, b.bonus);
        assertEquals(53, b.timeLeft);
        BoardPlay.settle();
        assertEquals(1, b.screenState);
        for (int r = 2; r <= 4; r++) {
            assertTrue("refilled", b.board[r][2].type == 0 && b.board[r][2].code > 0 && !b.board[r][2].fresh);
        }

        BoardPlay.put(x, BoardPlay.cells(7, 7, 8, 7));
        BoardPlay.draw(BoardPlay.cells(7, 7, 8, 7));
        assertEquals("a chain of two clears nothing", before - 3, count(b, x));
        assertEquals(1, b.screenState);
        assertFalse("the selection is dropped", b.selecting);
    }

    @Test
    public void aChainPeelsTheCoversBesideIt() {
        BoardScreen b = BoardPlay.open(16, false);
        BoardPlay.quiet();
        int x = b.typeTable[0][0];
        // putAlone fences the chain first, then the two cells to its right are covered. Each cover
        // beside the chain loses one layer: type 6 becomes 0 and type 7 becomes 6.
        BoardPlay.putAlone(x, b.typeTable[1][0], BoardPlay.cells(3, 4, 4, 4, 5, 4));
        b.board[3][5].type = 6;
        b.board[5][5].type = 7;
        int score = b.score;
        BoardPlay.draw(BoardPlay.cells(3, 4, 4, 4, 5, 4));
        BoardPlay.settle();
        assertEquals(0, b.board[3][5].type);
        assertEquals(6, b.board[5][5].type);
        // The score gains three for the cells and 10 more for the peeled covers.
        assertEquals(score + 3 + 10, b.score);
    }

    @Test
    public void aChainOfMoreThanFiveLeavesAJoker() {
        BoardScreen b = BoardPlay.open(1, false);
        BoardPlay.quiet();
        int x = b.typeTable[0][0];
        // Six cells fill column 3 from row 1 to row 6. The joker appears on the last drawn cell,
        // at row 6, and the clear scores 24 where three cells score 3.
        List<int[]> six = BoardPlay.cells(1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 3);
        BoardPlay.put(x, six);
        BoardPlay.draw(six);
        BoardPlay.settle();
        assertEquals(1, b.board[6][3].type);
        assertEquals(24, b.score);
    }

    @Test
    public void locksOpenInAChainAndSpread() {
        BoardScreen b = BoardPlay.open(5, false);
        BoardPlay.quiet();
        int x = b.typeTable[0][0];
        BoardPlay.putAlone(x, b.typeTable[1][0], BoardPlay.cells(1, 1, 2, 1, 3, 1));
        // The middle cell is locked after putAlone, so the lock sits inside the chain.
        b.board[2][1].type = 2;
        int before = count(b, x);
        int score = b.score;
        BoardPlay.draw(BoardPlay.cells(1, 1, 2, 1, 3, 1));
        BoardPlay.settle();
        // Only two of the three cells come off the symbol's count, and the score still rises by 5.
        assertEquals("the lock opens and stays", before - 2, count(b, x));
        assertEquals(score + 5, b.score);
        assertEquals(0, cellsOf(b, 2));

        b.board[7][7].type = 2;
        BoardPlay.put(x, BoardPlay.cells(1, 8, 2, 8, 3, 8));
        // Dice that always say 3 of 1000: no new lock, but every lock spreads.
        BoardPlay.dice(3);
        BoardPlay.draw(BoardPlay.cells(1, 8, 2, 8, 3, 8));
        BoardPlay.settle();
        BoardPlay.quiet();
        // The lock at row 7, col 7 has spread to row 6, col 7 and to row 7, col 8. quiet is
        // restored right after settle.
        assertEquals(2, b.board[6][7].type);
        assertEquals(2, b.board[7][8].type);
    }

    @Test
    public void theMagicTileClearsOneSymbolEverywhere() {
        SaveData.wildTiles = 1;
        BoardScreen b = BoardPlay.open(1, false);
        // One wild tile in SaveData puts exactly one type 3 cell on the board.
        assertEquals(1, cellsOf(b, 3));
        int wr = -1;
        int wc = -1;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                if (b.board[r][c].type == 3) {
                    wr = r;
                    wc = c;
                }
            }
        }
        BoardPlay.quiet();
        int x = b.typeTable[2][0];
        // The neighbour at the next row, or at the previous row when the wild tile is on row 9, is
        // given symbol x so the two form a chain.
        int nr = wr < 9 ? wr + 1 : wr - 1;
        BoardPlay.put(x, BoardPlay.cells(nr, wc));
        int onBoard = 0;
        for (Tile[] column : b.board) {
            for (Tile t : column) {
                onBoard += t.type == 0 && t.code == x ? 1 : 0;
            }
        }
        int before = count(b, x);
        BoardPlay.draw(BoardPlay.cells(wr, wc, nr, wc));
        // Every plain x cell is cleared with the wild tile, so the count drops by that many but
        // not below zero: 5 before and 7 on the board gives 0.
        assertEquals(Math.max(0, before - onBoard), count(b, x));
        BoardPlay.settle();
        assertEquals(0, b.wildTiles);
        assertEquals(0, cellsOf(b, 3));
        for (Tile[] column : b.board) {
            for (Tile t : column) {
                assertTrue(t.code != -1);
            }
        }
    }

    @Test
    public void theMovingTileSlidesAcrossTheBoard() {
        BoardScreen b = BoardPlay.open(28, false);
        int x = b.typeTable[0][0];
        BoardPlay.put(x, BoardPlay.cells(3, 3, 4, 3, 5, 3));
        // Dice that always say 3 of 1000: the first new tile moves.
        BoardPlay.dice(3);
        BoardPlay.draw(BoardPlay.cells(3, 3, 4, 3, 5, 3));
        BoardPlay.quiet();
        GameHost.waitFor(() -> b.screenState == 5, 3000);
        BoardPlay.settle();
        assertEquals(1, cellsOf(b, 4));
        // fromTile holds the moving tile, type 4, and its position is kept as row * 10 + col.
        Tile moving = b.fromTile;
        assertEquals(4, moving.type);
        int at = moving.row * 10 + moving.col;

        List<int[]> chain = BoardPlay.findChain(3);
        BoardPlay.draw(chain);
        // State 5 is waited for before settle. After another chain, the single moving tile sits on
        // a different cell.
        GameHost.waitFor(() -> b.screenState == 5, 3000);
        BoardPlay.settle();
        assertEquals(1, cellsOf(b, 4));
        assertTrue("it moved on", b.fromTile.row * 10 + b.fromTile.col != at);
    }

    @Test
    public void bonusMarkersComeAfterTwentyClearedCellsAndDoubleAddTimeOrClear() {
        BoardScreen b = BoardPlay.open(9, false);
        // Each tried chain of three crosses the 20 cleared cells from just under them.
        for (int i = 0; i < 10 && b.activeTile == null; i++) {
            b.pendingPoints = 18;
            BoardPlay.draw(BoardPlay.findChain(3));
            BoardPlay.settle();
            BoardPlay.closeMessage();
        }
        assertNotNull(b.activeTile);
        assertEquals(3, b.activeTile.bonusTurns);

        BoardPlay.quiet();
        int x = b.typeTable[0][0];
        int[] counts = new int[4];
        for (int kind = 1; kind <= 3; kind++) {
            if (b.activeTile != null) {
                // The previous marker is set to kind 0, so only the marker placed in this round
                // acts.
                b.activeTile.bonusKind = 0;
            }
            // Each kind gets its own chain in column 2 * kind, rows 2 to 4, with the marker on its
            // middle cell.
            List<int[]> chain = BoardPlay.cells(2, 2 * kind, 3, 2 * kind, 4, 2 * kind);
            BoardPlay.putAlone(x, b.typeTable[1][0], chain);
            b.activeTile = b.board[3][2 * kind];
            b.activeTile.bonusKind = kind;
            b.activeTile.bonusTurns = 3;
            // A lock, a cover and a count of 50 give each kind something to act on, and the drop
            // from 50 measures how much was cleared.
            b.board[8][8].type = 2;
            b.board[0][0].type = 6;
            b.typeTable[0][1] = 50;
            int score = b.score;
            BoardPlay.draw(chain);
            counts[kind] = 50 - b.typeTable[0][1];
            if (kind == 1) {
                // Double takes six off the count from a chain of three and scores 6.
                assertEquals("double", 6, counts[kind]);
                assertEquals(score + 6, b.score);
            }
            if (kind == 2) {
                // The time kind sets tickBonus to 3000 and takes only the chain's three off the
                // count.
                assertEquals("time", 3000, b.tickBonus);
                assertEquals(3, counts[kind]);
            }
            BoardPlay.settle();
            BoardPlay.closeMessage();
            if (kind == 3) {
                // Clear removes every lock and the cover at row 0, col 0.
                assertEquals("clear", 0, cellsOf(b, 2));
                assertEquals(0, b.board[0][0].type);
            }
        }
    }
}
