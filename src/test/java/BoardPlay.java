import java.util.ArrayList;
import java.util.List;

/**
 * Plays the board as a player does: finds chains of like symbols and draws them with the keys.
 */
public final class BoardPlay {
    private BoardPlay() {
    }

    public static BoardScreen board() {
        return (BoardScreen) GameHost.screen();
    }

    /**
     * Opens the board at a level from the map, passes its intro (and the tutorial question, with
     * the given answer), waits for play and closes a pop-up that comes.
     */
    public static BoardScreen open(int level, boolean tutorial) {
        BoardScreen board = start(level, tutorial);
        closeMessage();
        return board;
    }

    /** As {@link #open}, but leaves a pop-up up. */
    public static BoardScreen start(int level, boolean tutorial) {
        SaveData.level = (byte) level;
        // Seven levels make a chapter. Level 9 sets 2, so the level's own chapter counts as seen.
        SaveData.chaptersSeen = (byte) (level / 7 + 1);
        MainCanvas.instance.setScreen(new LevelScreen());
        GameHost.press(GameHost.SELECT);
        BoardScreen board = board();
        GameHost.waitFor(() -> board.screenState == 14, 2000);
        GameHost.press(GameHost.SELECT);
        // State 16 is the tutorial question, which does not come on every level.
        if (board.screenState == 16) {
            GameHost.press(tutorial ? GameHost.SOFT_LEFT : GameHost.SOFT_RIGHT);
        }
        GameHost.waitFor(() -> board.screenState == 1, 5000);
        return board;
    }

    public static void closeMessage() {
        // The short wait lets a pop-up appear before it is checked for.
        GameHost.pause(150);
        if (board().messageImage != null) {
            GameHost.press(GameHost.SELECT);
        }
    }

    /** Moves the cursor to a cell with the arrow keys (row is the screen column). */
    public static void moveTo(int row, int col) {
        BoardScreen b = board();
        while (b.cursorRow != row || b.cursorCol != col) {
            // The cursor is packed as row * 10 + col. If a key press leaves it unchanged, an error
            // is thrown instead of looping forever at an edge.
            int before = b.cursorRow * 10 + b.cursorCol;
            // Row is the screen column, so RIGHT and LEFT change the row and DOWN and UP change
            // the column.
            GameHost.press(b.cursorRow < row ? GameHost.RIGHT : b.cursorRow > row ? GameHost.LEFT : b.cursorCol < col ? GameHost.DOWN : GameHost.UP);
            if (b.cursorRow * 10 + b.cursorCol == before) {
                throw new AssertionError("the cursor did not move");
            }
        }
    }

    /** Draws a chain through the given cells, {row, col} each, and clears it with select. */
    public static void draw(List<int[]> cells) {
        moveTo(cells.get(0)[0], cells.get(0)[1]);
        // The first SELECT starts the chain, moving extends it, and the final SELECT clears it.
        GameHost.press(GameHost.SELECT);
        for (int[] cell : cells.subList(1, cells.size())) {
            moveTo(cell[0], cell[1]);
        }
        GameHost.press(GameHost.SELECT);
    }

    /** A path of plain cells of one symbol, at least the given length, or null. */
    public static List<int[]> findChain(int length) {
        Tile[][] board = board().board;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                List<int[]> path = new ArrayList<>();
                if (extend(board, r, c, board[r][c].code, path, length)) {
                    return path;
                }
            }
        }
        return null;
    }

    private static boolean extend(Tile[][] board, int r, int c, int code, List<int[]> path, int length) {
        // Only plain cells (type 0) inside the 10 by 10 board can join.
        if (r < 0 || c < 0 || r > 9 || c > 9 || board[r][c].type != 0 || board[r][c].code != code) {
            return false;
        }
        // A cell may appear once in a path.
        for (int[] p : path) {
            if (p[0] == r && p[1] == c) {
                return false;
            }
        }
        path.add(new int[] {r, c});
        // The search is depth first and stops at the first path that reaches the length, which
        // need not be the longest one.
        if (path.size() >= length || extend(board, r + 1, c, code, path, length) || extend(board, r - 1, c, code, path, length)
                || extend(board, r, c + 1, code, path, length) || extend(board, r, c - 1, code, path, length)) {
            return true;
        }
        // Backtracking frees the cell so that other branches can use it.
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * Gives every plain and locked cell a symbol that differs from its neighbours, so that no
     * move is left.
     */
    public static void noMoves() {
        BoardScreen b = board();
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                // The index (r + 2c) mod n differs by 1 between row neighbours and by 2 between
                // column neighbours. Neighbours therefore differ when there are at least three
                // distinct codes. With n = 3: (0,0)→0, (1,0)→1, (0,1)→2.
                b.board[r][c].code = b.typeTable[(r + 2 * c) % b.typeTable.length][0];
                b.board[r][c].redraw = true;
            }
        }
    }

    /** Cells from row, col pairs. */
    public static List<int[]> cells(int... rowCol) {
        List<int[]> list = new ArrayList<>();
        for (int i = 0; i < rowCol.length; i += 2) {
            list.add(new int[] {rowCol[i], rowCol[i + 1]});
        }
        return list;
    }

    /** Makes the given cells plain cells of one symbol. */
    public static void put(int code, List<int[]> cells) {
        for (int[] cell : cells) {
            Tile t = board().board[cell[0]][cell[1]];
            t.type = 0;
            t.code = code;
            t.redraw = true;
        }
    }

    /**
     * Makes the given cells plain cells of one symbol, and their neighbours plain cells of
     * another, so that no cover or lock lies beside them.
     */
    public static void putAlone(int code, int other, List<int[]> cells) {
        for (int[] cell : cells) {
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int r = cell[0] + d[0];
                int c = cell[1] + d[1];
                if (r >= 0 && c >= 0 && r <= 9 && c <= 9) {
                    put(other, cells(r, c));
                }
            }
        }
        // The chain goes in last because a chain cell is also a neighbour of the next one. Writing
        // it last restores the cells that the loop gave the other symbol.
        put(code, cells);
    }

    /**
     * Makes the game's dice fall the same way every time: no chance event fires and new tiles
     * take one symbol. The real dice come back with {@link #loud()}.
     */
    public static void quiet() {
        // 999 is the highest roll out of 1000, so no chance event fires.
        dice(999);
    }

    /** Dice that always say the given number. */
    public static void dice(int roll) {
        // Only nextInt() is overridden. Calls to nextInt(int) or the other Random methods still
        // give real random values.
        BoardScreen.random = new java.util.Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    public static void loud() {
        BoardScreen.random = new java.util.Random();
    }

    /** Leaves three of the first symbol to clear and clears them, which empties the player's counts. */
    public static void clearTheLastThree() {
        BoardScreen b = board();
        // All counts drop to 0 except 3 of the first symbol, so clearing this chain empties them.
        for (int[] row : b.typeTable) {
            row[1] = 0;
        }
        b.typeTable[0][1] = 3;
        List<int[]> chain = cells(2, 5, 3, 5, 4, 5);
        putAlone(b.typeTable[0][0], b.typeTable[1][0], chain);
        draw(chain);
    }

    /** Waits until the board is back in play after a move. */
    public static void settle() {
        BoardScreen b = board();
        // States 2, 4, 5 and 6 are the ones a move passes through.
        GameHost.waitFor(() -> b.screenState != 2 && b.screenState != 4 && b.screenState != 5 && b.screenState != 6, 5000);
    }

    public static int total(int[][] table) {
        int sum = 0;
        for (int[] row : table) {
            sum += row[1];
        }
        return sum;
    }
}
