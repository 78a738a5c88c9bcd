/*
 * Runs one board level of a tile-chaining puzzle on a 10 by 10 grid of Tile objects, either as a
 * timed contest or as a turn-based duel against a computer player. handleKeys() moves a cursor and
 * builds chains by linking Tile.nextTile pointers. update() advances the screenState machine
 * through clearing, sliding refills, shuffles, paid swaps and the computer's search. paint()
 * redraws the chrome regions named in dirtyFlags plus every cell whose redraw flag is set. Cleared
 * cells are refilled by putting pooled off-board tiles (tilePool, obtainTile, resetTile) in front
 * of the chain list and shifting content one cell per step, and resetLinks() hands every pool tile
 * back at once. typeTable rows of {type code, count left} decide when a level is won, and SaveData
 * carries level, score, bonus, wild tiles, rank and hint bits between levels.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BoardScreen extends BaseScreen {

    private byte newRank = 0;
    /**
     * Rank held when the level started, copied from SaveData.rank in startLevel().
     */
    private byte oldRank = 0;
    /**
     * True while a hint group found by countConnected() is lit; update() clears it 2 s later with
     * unlinkAll().
     */
    private boolean hintShown = false;
    /**
     * In duels the computer asks for a best score above 25 + swapMargin before it pays 25 coins
     * for a swap. startLevel() sets it to 20 or 15 by modeChoice.
     */
    public int swapMargin = 10;
    /**
     * Static, so the value is shared by every BoardScreen instance; handleKeys() tests it before
     * the per-state key handling, and a matched cheat key returns before that handling runs.
     */
    public static boolean cheatMode = false;
    /**
     * Direction of the pulseLevel bounce in update(). It is static, so it carries over from one
     * BoardScreen instance to the next.
     */
    private static boolean animTimerForward = true;

    // Blink interval of the bonus marker, indexed by its remaining turns
    public int[] markerBlinkIntervals = {100, 100, 500, 1000};
    /**
     * Indices into SnakeMenu.levelText for the four pause-menu rows. handleKeys() state 21 maps
     * menuIndex 0..3 to resume, options (22), help (23) and state 24.
     */
    public int[] menuItems = {10, 4, 6, 11};
    /**
     * Highlighted pause-menu row, kept within 0..menuItems.length - 1 by the key handler and reset
     * to 0 whenever the menu opens.
     */
    public int menuIndex = 0;
    /**
     * Game state to return to from the pause menu. setState(21) stores it only when the current
     * state is below 21, so coming back to the menu from options or help keeps the original game
     * state.
     */
    public int resumeState;
    public int mode; // 0 = contest (timed), 1 = duel against the computer
    public int screenState; // finite state machine index
    /**
     * -1 in normal play. A wild clear that empties every type sets it to 0, and state 1 then
     * counts ten frames in a contest before calling finishLevel().
     */
    public int moveCount = -1;
    /**
     * Start of the current half-period of the low-time bar blink; -1 means updateTimer() starts a
     * new one on its next call.
     */
    public long blinkStart = -1L;
    /**
     * Base milliseconds per lost time point. updateTimer() subtracts 150 ms for each emptied type
     * and adds tickBonus to a single tick.
     */
    public int tickDelay = 1500;
    /**
     * Milliseconds between blinkOn toggles in updateTimer().
     */
    public int blinkPeriod = 500;
    /**
     * Whether the low-time bar is drawn in this half of its blink; onActivate() turns it back on.
     */
    public boolean blinkOn = true;
    /**
     * Start time of the current time tick; -1 makes updateTimer() restart the tick on its next
     * call.
     */
    public long timerStart = -1L;
    /**
     * Extra milliseconds for the next tick only. A kind-2 bonus marker sets it to chainLength *
     * 1000, and updateTimer() clears it when that tick fires.
     */
    public int tickBonus = 0;
    /**
     * Time points lost per tick.
     */
    public int tickStep = 1;
    /**
     * Full value of the time bar, and the cap on timeLeft.
     */
    public int maxTime = 100;
    /**
     * Contest time points. Each level starts at maxTime / 2 = 50, every cleared tile adds one up
     * to maxTime, and reaching zero ends the level with endingType 1.
     */
    public int timeLeft = maxTime / 2;
    /**
     * Timer bar width in pixels. paint() sets it to 100 at the start of every frame.
     */
    public int barWidth = 50;
    /**
     * In a duel, true while the human is to move and false during the computer's search, swap and
     * chain reveal.
     */
    public boolean playerTurn;
    /**
     * Shared generator. Results are taken as Math.abs(nextInt() % n), which lies in 0..n-1.
     */
    public static Random random = new Random();
    /**
     * Also picks the soft keys in updateSoftKeys() and what the keys do in state 15.
     */
    public int endingType = -1; // 0 = level finished, 1 = out of time, 2 = no moves left
    /**
     * Count of wild tiles (type 3) that shuffleAll() places in mode 0. It is decremented when one
     * is used, and saved back to SaveData.wildTiles on level finish.
     */
    public byte wildTiles = 0;
    /**
     * Set while a chain started on a wild tile (type 3) holds its one plain partner. tryLink()
     * then refuses further links, upgradeTile() gives no points and consumeType() plays no sound.
     */
    public boolean wildUsed = false;
    /**
     * typeTable index of the colour a wild tile just cleared. State 4 passes it to
     * randomTileType() as the preferred index when it refills the emptied cells, then resets it to
     * -1.
     */
    public int lastMoveType = -1;
    /**
     * Tiles cleared while no bonus marker is on the board. When it passes 20, the end of state 2
     * resets it and may place a new marker.
     */
    public int pendingPoints = 0;
    /**
     * Contest score, loaded from SaveData.score in startLevel() and written back by finishLevel().
     */
    public int score = 0;
    /**
     * Score at level start. The ending screen compares it with the top rank threshold to tell
     * whether this level crossed it.
     */
    public int levelStartScore = 0;
    /**
     * Human chain points in a duel, summed from chainScore(); shown in the score panel and in the
     * result table.
     */
    public int scoreA = 0;
    /**
     * Computer chain points in a duel.
     */
    public int scoreB = 0;
    /**
     * Mode 0 currency. Each freshly cleared cell adds 1; shuffles (shuffleCost) and swaps
     * (swapCost) take from it.
     */
    public short bonus = 0;
    /**
     * In a duel, whether the computer may still buy a shuffle or swap. Paying for a shuffle clears
     * it, and setState(1) sets it again when the human's turn starts.
     */
    public boolean coinsFlagB = true;
    /**
     * The human's purchase allowance in a duel. A paid shuffle or swap clears it, and it is set
     * again when the computer hands the turn back.
     */
    public boolean coinsFlagA = true;
    /**
     * Computer coins in a duel. The stake sets the starting amount, a shuffle or swap costs 25,
     * and each fresh cell it clears adds 1.
     */
    public int coinsB = 50;
    /**
     * Human coins in a duel, with the same rules as coinsB.
     */
    public int coinsA = 50;
    /**
     * Fresh cells the computer cleared in a duel; each is worth 2 points in the result.
     */
    public int collectedB = 0;
    /**
     * Fresh cells the human cleared in a duel; each is worth 2 points in the result.
     */
    public int collectedA = 0;
    /**
     * The two duel stakes, picked by modeChoice. startLevel() gives each side the full value
     * (choice 0) or half of it (choice 1) as coins, and a win adds the stake to SaveData.bonus.
     */
    public short[] bonusValues = {50, 200};
    /**
     * Duel stake index, 0 or 1. It also picks board 42 + modeChoice, the computer's reroll chance
     * in chainTiles(), swapMargin and the extra weight scoreFor() gives to emptying the human's
     * types.
     */
    public int modeChoice = 0;
    /**
     * Joker animation column, advanced every second frame and wrapped from 12 back to 0.
     */
    public int animTick = 0;
    /**
     * Wild tile animation frame, 0..2.
     */
    public int spriteFrame = 0;
    /**
     * Pulse frame of the moving special, bouncing between 0 and 3.
     */
    public int pulseLevel = 0;
    /**
     * Flipped on every update(), so the three animation counters above advance on every second
     * frame.
     */
    public boolean animPhase = true;

    /**
     * Slide offset applyMovement() sets when a slide starts. For tileSize = 2h + r, with r 0 or 1,
     * it is 2h + r - h - r = h, the same as halfStep; with tileSize 16 both are 8.
     */
    private static final int otherHalf = ScreenLayout.tileSize - ScreenLayout.tileSize / 2 - ScreenLayout.tileSize % 2;
    /**
     * Half a cell in pixels; applyMovement() moves the slide offset by this amount per call.
     */
    private static final int halfStep = ScreenLayout.tileSize / 2;
    /**
     * Sub-step counter whose meaning depends on the state: intro type index (0), shuffle rounds
     * (3), refill delay (4), swap stage (7, 11), search step (10) or revealed chain length (9).
     */
    public int stepCount = 0;
    /**
     * Upper bound for stepCount in the intro (typeTable.length) and in the computer's chain reveal
     * (path length). A wild clear sets it to 4.
     */
    public int stepLimit;
    /**
     * Bit meanings, taken from paint(): 1 board frame, 2 row above the board, 4 own type panel, 8
     * opponent type panel, 0x10 bonus, 0x20 and 0x40 the two coin counters, 0x80 side art, 0x100
     * borders, 0x200 soft keys, 0x800 score, 0x1000 timer or right score, 0x2000 and 0x4000 frames,
     * 0x8000 turn icons. paint() clears it to 0 at the end.
     */
    public int dirtyFlags; // bitmask of regions to redraw
    /**
     * Reusable tiles for off-board refill lists and for buildChain() search nodes. obtainTile()
     * doubles the array when no tile is free, and resetLinks() frees every one of them.
     */
    public Tile[] tilePool = new Tile[50];
    /**
     * True while a one-cell slide from applyMovement() is in progress. States 2 and 5 start the
     * next shift only when it is false.
     */
    public boolean animating = false;
    /**
     * Computer's best plain-chain value this turn, -1 while no chain of three or more was found;
     * the cells of that chain are in pathCodes.
     */
    public int bestPick = -1;
    /**
     * Cells of the chain the computer will reveal in state 9, each encoded as row * 10 + col.
     */
    public byte[] pathCodes;
    /**
     * Planned path through a swap, built by buildChainCodes(). State 11 copies it into pathCodes
     * once the swap is done.
     */
    public byte[] chainCodes;
    /**
     * Value of the best swap-joined chain found in search steps 0..4, or -1.
     */
    public int bestScore = -1;
    /**
     * Cell the computer takes its swap tile from, as row * 10 + col.
     */
    public int swapCell = -1;
    /**
     * Cell between two groups that the swap fills, as row * 10 + col.
     */
    public int bestCell = -1;
    /**
     * Type code of the best swap plan.
     */
    public int bestType = -1;
    /**
     * Rows of {type code, count still to clear} for the contest or for the human side of a duel.
     * The row order also sets the intro order and the types randomTileType() can return.
     */
    public int[][] typeTable;
    /**
     * The computer's {type code, count} rows in a duel; startLevel() loads it only in mode 1.
     */
    public int[][] typeTableB;
    /**
     * Indexed board[row][col]. The drawing code places a cell at x = 14 + row * tileSize and y =
     * 90 + col * tileSize, so the first index runs across the screen.
     */
    public Tile[][] board;
    /**
     * Tiles that findMatches() found able to start a chain (reachCount of 3 or more); an empty
     * vector means no move is left.
     */
    public Vector legalMoves;

    /**
     * Visibility of the bonus marker in its current blink half, toggled in update() at an interval
     * that depends on the marker's turns left.
     */
    public boolean selectionBlink = true;
    /**
     * Time of the last marker blink toggle.
     */
    public long selectionBlinkTime = -1L;
    /**
     * Whether the two swapped cells are drawn during the blink in states 7 and 11;
     * drawTileOverlay() skips them while it is false.
     */
    public boolean dragBlink = true;
    /**
     * Blink counter for the swap animations; it runs from -1 (state 7) or 0 (state 11) until it
     * passes 4.
     */
    public long blinkCount = -1L;
    /**
     * Start of the current 200 ms blink tick in state 7, or -1.
     */
    public long blinkCountTime = -1L;
    /**
     * Timestamp many states time themselves against; -1 means the state takes the current time on
     * its next frame.
     */
    public long stateStamp = -1L;
    /**
     * Head of the current linked list of tiles: the first cell of a chain while the player or
     * computer builds it, or the front of a refill list while states 2 and 5 slide it.
     */
    public Tile selectedTile = null;
    /**
     * Tile carrying the bonus marker (bonusKind and bonusTurns), or null. Shifts and swaps move
     * the reference along with the marker.
     */
    public Tile activeTile = null;
    /**
     * Cell where the last chain ended. spawnJoker() and state 2 use it as the first tile that is
     * no longer part of the chain.
     */
    public Tile lastTile = null;
    /**
     * The moving special tile (type 4) while bonusSpawned is set. State 6 drops it once it has
     * slid onto an off-board tile (row and col -1).
     */
    public Tile fromTile = null;
    /**
     * Temporary holder for swapTiles(), kept as a field so a swap creates no new object.
     */
    public Tile scratchTile = new Tile();

    /**
     * Cursor cell, started at (4, 4) by startLevel() and moved by keys, corner jumps and the
     * computer's walk in state 12.
     */
    public int cursorRow = 0;
    public int cursorCol = 0;
    /**
     * Cursor position before the last move. update() uses it to widen the redraw area and
     * markEdgeFlags() uses it to repaint the frame.
     */
    public int prevRow = 0;
    public int prevCol = 0;
    /**
     * Destination of the cursor walk in state 12.
     */
    public int targetRow = -1;
    public int targetCol = -1;
    /**
     * Swap source while dragging, -1 until one is picked. After chainTiles() it holds the entry
     * cell of the refill line, whose overlay paint() skips while that slide animates.
     */
    public int dragRow = -1;
    public int dragCol = -1;
    /**
     * Entry cell of the moving special's refill line, skipped by paint() in state 5 while it
     * animates; 255 during the 300 ms wait.
     */
    public int animRow = -1;
    public int animCol = -1;
    /**
     * State and stepCount that state 12 hands control to when the cursor reaches its target.
     */
    public int afterState = -1;
    public int afterStep = -1;
    /**
     * Set while a moving special is on the board; maybeMarkSpecial() creates no second one until
     * state 6 clears it.
     */
    public boolean bonusSpawned = false;
    /**
     * Direction code 4, 8, 16 or 32 for the moving special, also used by applyMovement() outside
     * state 2 and by drawTileOverlay() to pick the special's frame; -1 when unset.
     */
    public int moveDir = -1;
    /**
     * Number of cells in the chain being built, revealed or cleared.
     */
    public int chainLength = 0;
    /**
     * Number of jokers (type 1) in the current chain; it multiplies the duel score.
     */
    public int chainSpecial = 0;
    /**
     * True while the human is building a chain; cursor keys then link and unlink cells.
     */
    public boolean selecting = false;
    /**
     * True while a paid swap is being chosen by the human, or carried out by the computer in state
     * 11.
     */
    public boolean dragging = false;
    /**
     * Wrapped lines of the dialog on screen, or null. While it is set, handleKeys() lets the soft
     * keys dismiss it first.
     */
    public byte[][] messageImage = null;
    /**
     * 0 when no dialog is open, 2 after setMessage(). State 1 stops the contest timer while it is
     * 2.
     */
    public int messageFlag = 0;
    /**
     * Tile cell drawn in the dialog box, or -1 for none.
     */
    public int messageIcon = -1;
    /**
     * Level counters shown on the ending screen: longest removal, best points from one chain,
     * fresh cells cleared and total chain points.
     */
    public int[] stats = new int[4];
    /**
     * Hint bit to show via showHint() on the next state 1 frame, or -1.
     */
    public int pendingHint = -1;
    /**
     * Type accepted by the last assignTypes() call; the next call avoids it.
     */
    private int lastPick = 0;
    /**
     * Tries used by the current assignTypes() call.
     */
    private int pickCount = 0;
    /**
     * Start cells (row * 10 + col) of same-type groups of at least two cells, rebuilt for each
     * type in search steps 0..4.
     */
    public Vector candidates;
    /**
     * Next free slot in the array collectGroup() fills.
     */
    public int chainIndex = 0;
    /**
     * Points per fresh cell in scoreFor().
     */
    public int spaceMultiplier = 2;

    /**
     * Jumps the cursor to a board corner for keys 1, 3, 7 and 9; nothing happens while a chain is
     * being built. The 3 by 3 block around the old cursor, clipped to the board, is marked for
     * redraw so the old cursor frame is erased.
     */
    private void selectCell(int row, int col) {
        if (!this.selecting) {
            this.prevRow = this.cursorRow;
            this.prevCol = this.cursorCol;
            this.cursorRow = row;
            this.cursorCol = col;

            for (int dx = -1; dx < 2; ++dx) {
                for (int dy = -1; dy < 2; ++dy) {
                    if (dx + this.prevRow >= 0 && dy + this.prevCol >= 0 && dx + this.prevRow <= 9 && dy + this.prevCol <= 9) {
                        this.board[dx + this.prevRow][dy + this.prevCol].redraw = true;
                    }
                }
            }
        }
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Exchanges the contents of two cells (type, code and bonus marker) while their positions and
     * flags such as fresh stay in place. activeTile points at the cell holding the marker, so it
     * is moved to whichever cell now holds it.
     */
    private void swapTiles(Tile first, Tile second) {
        this.scratchTile.type = first.type;
        this.scratchTile.code = first.code;
        this.scratchTile.bonusKind = first.bonusKind;
        this.scratchTile.bonusTurns = first.bonusTurns;
        first.type = second.type;
        first.code = second.code;
        first.bonusKind = second.bonusKind;
        first.bonusTurns = second.bonusTurns;
        second.type = this.scratchTile.type;
        second.code = this.scratchTile.code;
        second.bonusKind = this.scratchTile.bonusKind;
        second.bonusTurns = this.scratchTile.bonusTurns;
        if (this.activeTile == second) {
            this.activeTile = first;
        } else if (this.activeTile == first) {
            this.activeTile = second;
        }
    }

    /**
     * Upgrades every layered neighbour (type 6 or 7) of a cleared cell, and returns whether any
     * changed.
     */
    private boolean upgradeNeighbours(int row, int col) {
        // Each of the four orthogonal neighbours is bounds-checked on its own. The first result is
        // assigned and the others are OR-ed in, so every neighbour is upgraded even after one has
        // changed.
        boolean changed = false;
        if (row + 1 <= 9) {
            changed = this.upgradeTile(this.board[row + 1][col]);
        }

        if (row - 1 >= 0) {
            changed |= this.upgradeTile(this.board[row - 1][col]);
        }

        if (col + 1 <= 9) {
            changed |= this.upgradeTile(this.board[row][col + 1]);
        }

        if (col - 1 >= 0) {
            changed |= this.upgradeTile(this.board[row][col - 1]);
        }

        return changed;
    }

    /**
     * Runs the entry actions of a state, then records the state and refreshes the soft keys. The
     * final assignment decides the state whatever a case wrote to screenState before it.
     */
    private void setState(int state) {
        switch (state) {
            case 0:
                // Entering state 0 reloads the level from SaveData; retrying after time runs out
                // uses this path.
                this.resources.playSong(2, false);
                this.startLevel();
                break;
            case 1:
                // In a duel, entering play re-arms the purchase flag of the waiting side: the
                // computer's when it is the human's turn, the human's otherwise. The turn icons
                // are redrawn.
                if (this.mode == 1) {
                    if (this.playerTurn) {
                        this.coinsFlagB = true;
                    } else {
                        this.coinsFlagA = true;
                    }

                    this.dirtyFlags |= 0x8000;
                }

                // Starts the idle clock state 1 uses for its 4 s move hint.
                this.stateStamp = System.currentTimeMillis();
                break;
            case 3:
                // Shuffle payment. In a contest the level's shuffleCost comes out of bonus and the
                // bonus counter is redrawn.
                if (this.mode == 0) {
                    this.bonus -= this.shuffleCost;
                    this.dirtyFlags |= 0x10;
                    break;
                }
                // A duel shuffle costs 25 coins from the side whose turn it is. Paying clears that
                // side's flag, so it cannot buy again this turn, and re-arms the other side's.
                if (this.playerTurn) {
                    this.coinsA -= 25;
                    this.coinsFlagA = false;
                    this.coinsFlagB = true;
                    this.dirtyFlags |= 0x20;
                    break;
                }
                this.coinsB -= 25;
                this.screenState = 10;
                this.coinsFlagB = false;
                this.coinsFlagA = true;
                this.dirtyFlags |= 0x8040;
                break;
            case 7:
                // Entering the paid swap only moves the duel purchase flags. The cost is taken in
                // update() state 7 once the swap animation ends.
                this.resources.playSong(8, false);
                if (this.mode == 0) {
                    break;
                }
                if (this.playerTurn) {
                    this.coinsFlagA = false;
                    this.coinsFlagB = true;
                    break;
                }
                this.coinsFlagB = false;
                this.coinsFlagA = true;
                break;
            case 14: {
                // Level intro text. Levels form chapters of seven: level 9 is chapter 9 / 7 + 1 =
                // 2, stage 9 % 7 + 1 = 3.
                byte level = SaveData.level;
                this.resourceBytes = SnakeMenu.joinEncoded(55, 144, true);
                this.resourceBytes = SnakeMenu.replaceBytes(this.resourceBytes, SnakeMenu.chapterMarker, SnakeMenu.encodeNumber(level / 7 + 1));
                this.resourceBytes = SnakeMenu.replaceBytes(this.resourceBytes, SnakeMenu.stageMarker, SnakeMenu.encodeNumber(level % 7 + 1));
                // Stage index 0..6 becomes text kind 0, 1, 2, 0, 3, 4, 5: stage 3 shares kind 0
                // and the later stages shift down by one. Kind-0 texts name the reward
                // finishLevel() pays for the same stages.
                int kind;
                if ((kind = level % 7) == 3) {
                    kind = 0;
                } else if (kind > 3) {
                    --kind;
                }

                byte[] text = level == 41 ? SnakeMenu.levelText[153] : SnakeMenu.levelText[kind + 56];
                if (kind == 0) {
                    // Same reward formula as finishLevel(): level 9 gives (1 * 10 + 20) >> 1 = 15.
                    text = SnakeMenu.replaceBytes(text, SnakeMenu.amountMarker, SnakeMenu.encodeNumber(level / 7 * 10 + 20 >> 1));
                }

                this.resourceBytes = SnakeMenu.joinText(this.resourceBytes, text, true);
                this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 9, (byte) 5);
                this.dirtyFlags |= 0xda95;
                break;
            }
            // After-level text. finishLevel() has already raised SaveData.level, so level - 1 is
            // the stage just finished and the kind mapping above applies to it.
            case 17: {
                int kind;
                if ((kind = (SaveData.level - 1) % 7) == 3) {
                    kind = 0;
                } else if (kind > 3) {
                    --kind;
                }

                if (kind != 5) {
                    this.resourceBytes = SnakeMenu.levelText[kind + 97];
                    if (kind == 0) {
                        int reward = SaveData.level / 7 * 10 + 20 >> 1;
                        this.resourceBytes = SnakeMenu.replaceBytes(this.resourceBytes, SnakeMenu.amountMarker, SnakeMenu.encodeNumber(reward));
                    }

                    this.resourceBytes = SnakeMenu.joinText(SnakeMenu.levelText[96], this.resourceBytes, true);
                } else if (SaveData.level == 42) {
                    this.resourceBytes = SnakeMenu.joinEncoded(62, 118, true);
                } else {
                    this.resourceBytes = SnakeMenu.levelText[117];
                }

                this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 8, (byte) 5);
            }
            // falls through
            case 15:
                this.dirtyFlags |= 0xda95;
                break;
            case 16:
                this.dirtyFlags |= 0xda95;
                this.frames = SnakeMenu.wrapText(SnakeMenu.levelText[54], ScreenLayout.tileSize * 9, (byte) 5);
                break;
            case 18:
                // 8704 is 0x2200, the 0x2000 frame plus the soft keys. It replaces the pending
                // flags instead of adding to them.
                this.dirtyFlags = 8704;
                this.titleText = SnakeMenu.levelText[105];
                break;
            case 19:
                this.frames = SnakeMenu.wrapText(SnakeMenu.levelText[109], ScreenLayout.tileSize * 9, (byte) 5);
                this.dirtyFlags |= 0xda6d;
                break;
            case 20:
                // Each side's total is chain score + 50 per emptied type + 2 per fresh cell
                // collected, for example 120 + 2 * 50 + 15 * 2 = 250. Only a strictly higher human
                // total wins, so a tie pays nothing.
                if (this.scoreA + this.countEmptyTypes(true) * 50 + this.collectedA * 2 > this.scoreB + this.countEmptyTypes(false) * 50 + this.collectedB * 2) {
                    // A win adds the chosen stake to the saved contest bonus and saves at once.
                    SaveData.bonus += this.bonusValues[this.modeChoice];
                    this.resourceBytes = SnakeMenu.replaceBytes(SnakeMenu.levelText[115], SnakeMenu.amountMarker, SnakeMenu.encodeNumber(this.bonusValues[this.modeChoice]));
                    this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 10, (byte) 5);
                    SaveData.saveGame();
                } else {
                    this.frames = SnakeMenu.wrapText(SnakeMenu.levelText[116], ScreenLayout.tileSize * 10, (byte) 5);
                }

                this.titleText = SnakeMenu.levelText[110];
                this.dirtyFlags |= 0x200;
                break;
            case 21:
                this.titleText = null;
                this.menuIndex = 0;
                this.resources.stopMusic();
                // Entering the menu from options or help (states 21 and above) leaves resumeState
                // as it was.
                if (this.screenState < 21) {
                    this.resumeState = this.screenState;
                }

                this.onActivate();
                break;
            case 22:
                this.optionIndex = 0;
                break;
            case 23:
                this.scrollPosition = 0;
                this.titleText = SnakeMenu.levelText[6];
                this.onActivate();
                break;
            case 24:
                this.frames = SnakeMenu.wrapText(SnakeMenu.levelText[18], ScreenLayout.tileSize * 9, (byte) 5);
                this.onActivate();
                break;
            default:
                break;
        }

        this.screenState = state;
        this.updateSoftKeys();
    }

    /**
     * Chooses the two soft-key labels for the current state. A visible message always takes
     * priority.
     */
    private void updateSoftKeys() {
        boolean changed = false;
        if (this.messageImage != null) {
            // A visible dialog always shows the same two labels, whatever the state.
            if (this.setSoftKeys(139, 0, 130, 0)) {
                this.dirtyFlags |= 0x200;
            }
            return;
        }

        switch (this.screenState) {
            case 0:
                changed = this.setSoftKeys(149, 2, 130, 0);
                break;
            case 1:
            case 9:
            case 10:
            case 11:
            case 12:
                // While a swap source is being chosen the left label is removed (-1), and the
                // borders are marked along with the soft keys.
                if (this.dragging) {
                    changed = this.setSoftKeys(-1, 0, 130, 0);
                    this.dirtyFlags |= 0x300;
                    break;
                }
                changed = this.setSoftKeys(149, 2, 130, 0);
                break;
            case 3:
                changed = this.setSoftKeys(149, 2, 130, 0);
                break;
            case 13:
                changed = this.setSoftKeys(131, 1, 132, 1);
                break;
            case 14:
                changed = this.setSoftKeys(133, 0, 130, 0);
                break;
            case 15:
                // The labels depend on how the level ended and match the branches of handleKeys()
                // state 15.
                if (this.endingType == 0) {
                    changed = this.setSoftKeys(139, 0, 130, 0);
                } else if (this.endingType == 1) {
                    changed = this.setSoftKeys(134, 0, 135, 0);
                } else if (this.endingType == 2) {
                    changed = this.setSoftKeys(140, 0, 141, 0);
                }
                break;
            case 16:
                changed = this.setSoftKeys(134, 0, 135, 0);
                break;
            case 17:
                changed = this.setSoftKeys(139, 0, 130, 0);
                break;
            case 18:
                changed = this.setSoftKeys(140, 0, 141, 0);
                break;
            case 19:
                changed = this.setSoftKeys(140, 0, 130, 0);
                break;
            case 20:
                changed = this.setSoftKeys(139, 0, 130, 0);
                break;
            case 21:
                changed = this.setSoftKeys(143, 0, -1, 0);
                break;
            case 22:
                changed = this.setSoftKeys(148, 0, 130, 0);
                break;
            case 23:
                changed = this.setSoftKeys(-1, 0, 130, 0);
                break;
            case 24:
                changed = this.setSoftKeys(134, 0, 135, 0);
                break;
            default:
                break;
        }

        // setSoftKeys() results decide whether the soft-key band is marked for repaint.
        if (changed) {
            this.dirtyFlags |= 0x200;
        }
    }

    /**
     * Shows a one-time hint for a bit flag kept in SaveData.hintsShown. Flag 4 is shown at every
     * such level. With tutorial off, or in a duel, the bit is still recorded but any message is
     * cleared.
     */
    private void showHint(int hint) {
        // The test skips a hint only when all of its bits are already recorded.
        if ((SaveData.hintsShown & hint) != hint || hint == 4) {
            SaveData.hintsShown |= hint;
            // The silent path also drops pendingHint through clearMessage(), so a queued hint is
            // lost with it.
            if (!SaveData.tutorialOn || this.mode == 1) {
                this.clearMessage(false);
                return;
            }

            // Each bit maps to a title text, a body text and an icon cell. Hints 512, 1024 and
            // 2048 have no icon, and 1024 and 2048 have no title (titleId -1).
            switch (hint) {
                case 1:
                    this.setMessage(38, 122, 2, 65295);
                    break;
                case 2:
                    this.setMessage(45, 121, 2, 65317);
                    break;
                case 4:
                    this.setMessage(39, 126, 2, 65316);
                    break;
                case 8:
                    this.setMessage(44, 127, 2, 65285);
                    break;
                case 16:
                    this.setMessage(42, 119, 2, 65284);
                    break;
                case 32:
                    this.setMessage(43, 120, 2, 65283);
                    break;
                case 64:
                    this.setMessage(37, 123, 2, 11038);
                    break;
                case 128:
                    this.setMessage(36, 124, 2, 14878);
                    break;
                case 256:
                    this.setMessage(35, 125, 2, 18718);
                    break;
                case 512:
                    this.setMessage(146, 147, 2, -1);
                    break;
                case 1024:
                    this.setMessage(-1, 22, 2, -1);
                    break;
                case 2048:
                    this.setMessage(-1, 26, 2, -1);
                    break;
                default:
                    break;
            }
        }

        this.updateSoftKeys();
    }

    /**
     * Builds the dialog text, joining title and body unless titleId is -1, and wraps it to 240
     * pixels. A request whose flag is already showing is ignored; every caller passes 2, so an
     * open dialog stays until clearMessage() resets messageFlag to 0.
     */
    private void setMessage(int titleId, int textId, int flag, int icon) {
        if (flag == this.messageFlag) {
            return;
        }
        this.messageIcon = icon;
        this.messageFlag = flag;
        byte[] text;
        if (titleId == -1) {
            text = SnakeMenu.levelText[textId];
        } else {
            text = SnakeMenu.joinEncoded(titleId, textId, true);
        }

        this.messageImage = SnakeMenu.wrapText(text, 240, (byte) 0);
    }

    /**
     * Resets all per-level state from SaveData and the level data, then shuffles until the board
     * has a move. init(), setState(0) and the duel start all call it, so anything that must not
     * carry over between attempts is reset here.
     */
    private void startLevel() {
        int level = SaveData.level;
        this.wildTiles = SaveData.wildTiles;
        this.oldRank = SaveData.rank;
        // gameInProgress is set false only for level 42.
        SaveData.gameInProgress = level != 42;
        // A duel plays board 42 + modeChoice whatever the saved level is, and the computer's table
        // is loaded from that level too.
        if (this.mode == 1) {
            level = 42 + this.modeChoice;
            this.typeTableB = SnakeMenu.getLevelPairs(level);
            // Starting coins: stake 0 gives its full value, 50; stake 1 gives half of 200, which
            // is 100.
            int coins = this.modeChoice == 0 ? this.bonusValues[this.modeChoice] : this.bonusValues[this.modeChoice] >> 1;
            this.coinsA = coins;
            this.coinsB = coins;
            this.collectedA = 0;
            this.collectedB = 0;
            this.swapMargin = this.modeChoice == 0 ? 20 : 15;
        } else {
            // A contest carries bonus and score across levels; levelStartScore keeps this level's
            // starting point for the ending screen.
            this.bonus = SaveData.bonus;
            this.score = SaveData.score;
            this.levelStartScore = this.score;
            this.dirtyFlags |= 0x810;
        }

        int[][] grid = SnakeMenu.loadLevelGrid(level);
        this.typeTable = SnakeMenu.getLevelPairs(level);
        // Tiles are created once and then reused. On later starts grid values above 1 are shifted
        // by 4, so grid 2 and 3 become layered types 6 and 7. Every cell also loses its colour
        // (code -1), marker and link, and becomes fresh again.
        if (this.board == null) {
            this.board = new Tile[10][10];

            for (int row = 0; row < 10; ++row) {
                for (int col = 0; col < 10; ++col) {
                    this.board[row][col] = new Tile(row, col, grid[row][col]);
                }
            }
        } else {
            for (int row = 0; row < 10; ++row) {
                for (int col = 0; col < 10; ++col) {
                    int cellType = grid[row][col];
                    this.board[row][col].type = cellType > 1 ? cellType + 4 : cellType;
                    this.board[row][col].code = -1;
                    this.board[row][col].fresh = true;
                    this.board[row][col].bonusKind = 0;
                    this.board[row][col].nextTile = null;
                }
            }
        }

        this.dirtyFlags |= 4;
        // Both costs fall by 2 per chapter and by 2 more part-way through it. Level 9 is chapter
        // 1, stage 2, so shuffleCost = 30 - (1 + 1) * 2 = 26 and swapCost = 30 - (1 + 0) * 2 = 28.
        int chapter = SaveData.level / 7;
        this.shuffleCost = (byte) (30 - (chapter + (SaveData.level % 7 > 1 ? 1 : 0)) * 2);
        this.swapCost = (byte) (30 - (chapter + (SaveData.level % 7 > 5 ? 1 : 0)) * 2);
        this.animating = false;
        this.bestPick = -1;
        this.pathCodes = null;
        this.tickDelay = 1500;
        this.tickBonus = 0;
        this.tickStep = 1;
        this.timeLeft = this.maxTime / 2;
        this.bestScore = -1;
        this.swapCell = -1;
        this.bestCell = -1;
        this.bestType = -1;
        // legalMoves exists only after the first findMatches() call.
        if (this.legalMoves != null) {
            this.legalMoves.removeAllElements();
        }

        this.selectionBlink = true;
        this.selectionBlinkTime = -1L;
        this.dragBlink = true;
        this.blinkCount = -1L;
        this.blinkCountTime = -1L;
        this.stateStamp = System.currentTimeMillis();
        this.selectedTile = null;
        this.activeTile = null;
        this.lastTile = null;
        this.fromTile = null;
        this.cursorRow = 4;
        this.cursorCol = 4;
        this.prevRow = 0;
        this.prevCol = 0;
        this.targetRow = -1;
        this.targetCol = -1;
        this.dragRow = -1;
        this.dragCol = -1;
        this.animRow = -1;
        this.animCol = -1;
        this.afterState = -1;
        this.afterStep = -1;
        this.bonusSpawned = false;
        this.moveDir = -1;
        this.chainLength = 0;
        this.chainSpecial = 0;
        this.selecting = false;
        this.dragging = false;
        this.messageImage = null;
        this.frames = null;
        this.titleText = null;
        this.scoreA = 0;
        this.scoreB = 0;
        this.playerTurn = true;
        this.coinsFlagB = false;
        this.coinsFlagA = true;
        this.moveCount = -1;
        this.lastMoveType = -1;
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = 0;
        }

        // The intro animation takes one step per type row.
        this.stepLimit = this.typeTable.length;
        // shuffleAll() returns true while no legal move exists, so this loop rerolls the whole
        // board until one does.
        while (this.shuffleAll()) {
        }
    }

    /**
     * Copies a chain found by buildChain() into pathCodes, head first, as row * 10 + col; cell (3,
     * 7) is stored as 37. The array length is head.chainCount, which buildChain() sets to the
     * number of nodes from the head to the end of the list.
     */
    private void buildPath(Tile head) {
        int index = 0;
        this.pathCodes = new byte[head.chainCount];

        for (; head != null; head = head.nextTile) {
            this.pathCodes[index] = (byte) (head.row * 10 + head.col);
            ++index;
        }
    }

    /**
     * Lays out a path through a swap: the first chain's cells in reverse, then the middle cell,
     * then the second chain in order. State 9 therefore walks from the far end of one group,
     * through the swapped cell, to the far end of the other. Chains of 2 and 3 cells give 6
     * entries with the middle at index 2.
     */
    private void buildChainCodes(Tile first, Tile second, int middle) {
        int firstLength = first.chainCount;
        int secondLength = second.chainCount;
        this.chainCodes = new byte[firstLength + secondLength + 1];
        this.chainCodes[firstLength] = (byte) middle;

        int index = firstLength - 1;
        for (; first != null; first = first.nextTile) {
            this.chainCodes[index] = (byte) (first.row * 10 + first.col);
            --index;
        }

        index = firstLength + 1;
        for (; second != null; second = second.nextTile) {
            this.chainCodes[index] = (byte) (second.row * 10 + second.col);
            ++index;
        }
    }

    /**
     * Linear search for a type code in column 0; returns the row index or -1.
     */
    private static int indexOfType(int[][] table, int type) {
        for (int i = 0; i < table.length; ++i) {
            if (type == table[i][0]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Lowers a type's remaining count by amount, stopping at 0, and picks the sound: 7 when the
     * count reaches zero from above, 3 otherwise. An unknown type changes nothing.
     */
    private void consumeType(int type, int amount, boolean opponent) {
        int[][] table = opponent ? this.typeTableB : this.typeTable;
        int index = indexOfType(table, type);
        int sound = 3;
        if (index != -1) {
            if (table[index][1] - amount > 0) {
                table[index][1] -= amount;
            } else {
                if (table[index][1] != 0) {
                    sound = 7;
                }

                table[index][1] = 0;
            }

            // No sound plays once every count is zero or while a wild tile is in use;
            // finishLevel() and the wild path play their own.
            int remaining = 0;

            for (int i = 0; i < table.length; ++i) {
                remaining += table[i][1];
            }

            if (remaining > 0 && !this.wildUsed) {
                this.resources.playSong(sound, false);
            }
        }
    }

    /**
     * Same as consumeType(); used by the wild clear and by the computer's chain.
     */
    private void consumeTypeAt(int type, int amount, boolean opponent) {
        this.consumeType(type, amount, opponent);
    }

    /**
     * Counts one side's types whose remaining count is zero. Both branches loop over typeTable's
     * length, so typeTableB must have at least as many rows whenever own is false.
     */
    private int countEmptyTypes(boolean own) {
        int count = 0;

        for (int i = 0; i < this.typeTable.length; ++i) {
            if (own ? this.typeTable[i][1] == 0 : this.typeTableB[i][1] == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Colour of a chain: the code of the first plain (0), cleared (5) or block (2) tile from tile
     * onward, skipping jokers and wild tiles. It returns -1 when there is none, as in a chain made
     * only of jokers.
     */
    private static int chainValue(Tile tile) {
        for (; tile != null; tile = tile.nextTile) {
            if (tile.type == 0 || tile.type == 5 || tile.type == 2) {
                return tile.code;
            }
        }

        return -1;
    }

    /**
     * Decides whether the cursor may step from one cell onto the next while building a chain, and
     * if so links them and updates the counters. A normal chain takes plain, joker or block tiles
     * whose code matches its colour, or jokers. A chain standing on its wild tile takes exactly
     * one plain tile and sets wildUsed.
     */
    private boolean tryLink(Tile from, Tile to) {
        if (from.type != 3 && !this.wildUsed) {
            int value = chainValue(this.selectedTile);
            if (to.type <= 2) {
                // A joker at the end of a chain with no colour yet accepts any plain, joker or
                // block tile; the tile linked here then fixes the colour.
                if (from.type == 1 && value == -1) {
                    to.linked = true;
                    to.redraw = true;
                    ++this.chainLength;
                    from.nextTile = to;
                    return true;
                }

                if (to.code == value || to.type == 1) {
                    to.linked = true;
                    to.redraw = true;
                    ++this.chainLength;
                    if (to.type == 1) {
                        ++this.chainSpecial;
                    }

                    from.nextTile = to;
                    return true;
                }
            }

            return false;
        }
        // The wild tile pairs with one plain tile only; jokers and blocks are refused.
        if (to.type == 0 && !this.wildUsed) {
            this.wildUsed = true;
            to.linked = true;
            to.redraw = true;
            ++this.chainLength;
            from.nextTile = to;
            return true;
        }
        return false;
    }

    /**
     * Undoes the last link when the cursor steps back onto the previous cell, which holds
     * previous.nextTile == current; stepping onto any other linked cell is refused. Undoing the
     * wild tile's partner lets it take a new one.
     */
    private boolean unlinkTile(Tile current, Tile previous) {
        if (previous.nextTile == current) {
            if (previous.type == 3) {
                this.wildUsed = false;
            }

            current.linked = false;
            current.redraw = true;
            previous.nextTile = null;
            previous.direction = 0;
            if (current.type == 1) {
                --this.chainSpecial;
            }

            --this.chainLength;
            return true;
        }
        return false;
    }

    /**
     * Peels one layer off a layered tile next to a cleared cell: 6 becomes plain, with justSpawned
     * set so paint() draws its background, and 7 becomes 6. Each layer is worth 5 points, except
     * during a wild clear.
     */
    private boolean upgradeTile(Tile tile) {
        if (tile.type == 6 && !tile.removed) {
            tile.type = 0;
            tile.justSpawned = true;
            tile.redraw = true;
            if (!this.wildUsed) {
                this.score += 5;
            }

            return true;
        }
        // Marking the new 6 as removed stops a second neighbour clear from peeling it again before
        // resetLinks() resets the flag, so one clear takes off one layer.
        if (tile.type == 7 && !tile.removed) {
            tile.type = 6;
            tile.redraw = true;
            tile.removed = true;
            if (!this.wildUsed) {
                this.score += 5;
            }

            return true;
        }
        return false;
    }

    /**
     * Marks the board frame when the cursor's previous cell touches an edge, since the cursor
     * redraw area then reaches the frame.
     */
    private void markEdgeFlags() {
        if (this.prevRow == 0 || this.prevRow >= 8 || this.prevCol == 0 || this.prevCol == 9) {
            this.dirtyFlags |= 1;
        }

        // In a duel with a chain of two or more, drawHighlights() paints a score box one cell
        // toward higher row and lower col. Near those edges this marks the type panels (4 and 8)
        // or the frame and the row above the board (3) for repaint.
        if (this.mode == 1 && this.chainLength > 1) {
            if (this.prevCol <= 1 && this.prevRow >= 8) {
                this.dirtyFlags |= 4;
            }

            if (this.prevRow >= 8) {
                if (this.prevCol <= 6) {
                    this.dirtyFlags |= 4;
                }

                if (this.prevCol >= 4) {
                    this.dirtyFlags |= 8;
                }
            }

            if (this.prevCol == 0) {
                this.dirtyFlags |= 3;
            }
        }
    }

    /**
     * Removes the dialog and resets its flag, icon and any queued hint. With redrawBoard, all 100
     * cells are marked so the area under the dialog box is repainted.
     */
    private void clearMessage(boolean redrawBoard) {
        this.messageImage = null;
        this.messageIcon = -1;
        this.pendingHint = -1;
        this.messageFlag = 0;
        this.dirtyFlags |= 0x200;
        if (!redrawBoard) {
            return;
        }
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                this.board[row][col].redraw = true;
            }
        }
    }

    /**
     * Builds the refill list after a cleared chain. From the chain head it walks away from the
     * chain's first step, linking each plain, joker, wild or special tile toward the head until
     * the edge, a block or a type above 4 stops it. New pool tiles go in front, so selectedTile
     * becomes new tiles, entry cell, ..., head, cleared cells, which state 2 shifts one step per
     * cycle.
     */
    private void chainTiles(int skipped) {
        int dir = this.selectedTile.direction;
        int row = this.selectedTile.row;
        int col = this.selectedTile.col;
        switch (dir) {
            case 4:
                // chainCount takes the direction so that applyMovement() in state 2 slides these
                // tiles the same way as the chain.
                while (++row <= 9 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                    this.board[row][col].nextTile = this.selectedTile;
                    this.board[row][col].chainCount = dir;
                    this.board[row][col].direction = dir;
                    this.selectedTile = this.board[row][col];
                }
                break;
            case 8:
                while (--row >= 0 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                    this.board[row][col].nextTile = this.selectedTile;
                    this.board[row][col].chainCount = dir;
                    this.board[row][col].direction = dir;
                    this.selectedTile = this.board[row][col];
                }
                break;
            case 16:
                while (++col <= 9 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                    this.board[row][col].nextTile = this.selectedTile;
                    this.board[row][col].chainCount = dir;
                    this.board[row][col].direction = dir;
                    this.selectedTile = this.board[row][col];
                }
                break;
            case 32:
                while (--col >= 0 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                    this.board[row][col].nextTile = this.selectedTile;
                    this.board[row][col].chainCount = dir;
                    this.board[row][col].direction = dir;
                    this.selectedTile = this.board[row][col];
                }
                break;
            default:
                break;
        }

        // Until a moving special exists, moveDir follows the direction of the latest clear; a
        // special made among these new tiles starts moving that way.
        if (!this.bonusSpawned) {
            this.moveDir = dir;
        }

        Tile head;
        // chainLength - skipped is the number of cleared cells. Blocks in a chain turn plain and
        // stay, so they need no refill.
        Tile node = head = this.createTiles(this.chainLength - skipped);
        Tile tail = null;
        Tile source = this.selectedTile;
        for (; node != null; node = node.nextTile) {
            if (node.nextTile == null) {
                tail = node;
            }

            int threshold;
            // Chance of rerolling a new tile away from the colours beside its partner cell.
            // |nextInt % 100| lies in 0..99, so > 90 is 9 in 100 in a contest, and > 75 (24 in
            // 100) or > 15 (84 in 100) for the two duel stakes.
            if (this.mode == 1) {
                threshold = this.modeChoice == 0 ? 75 : 15;
            } else {
                threshold = 90;
            }

            if (Math.abs(random.nextInt() % 100) > threshold) {
                this.assignTypes(node, this.neighbourTypes(source));
            }

            // source advances along the board part of the line in step with the new tiles, so each
            // new tile is compared with a different cell's neighbours.
            source = source.nextTile;
        }

        // The last new tile links to the entry cell; its position is kept in dragRow and dragCol
        // so paint() can skip it while the slide animates.
        tail.nextTile = this.selectedTile;
        this.dragRow = this.selectedTile.row;
        this.dragCol = this.selectedTile.col;
        this.selectedTile = head;
    }

    /**
     * Draws the outline of the header box that holds the bonus or coin counters and repaints its
     * two end pieces from panelImage. Each counter redraw calls it afterwards, so the outline
     * stays on top of the new digits.
     */
    private static void drawHeaderBackground(Graphics graphics) {
        graphics.setColor(14595658);
        graphics.setClip(ScreenLayout.halfWidthX, 1, 96, 56);
        graphics.drawRect(ScreenLayout.halfWidthX, 1, 95, 56);
        graphics.setClip(ScreenLayout.halfWidthX - 11, 1, 22, 11);
        graphics.drawImage(panelImage, ScreenLayout.halfWidthX - 11 - 352, -208, 20);
        graphics.setClip(ScreenLayout.halfWidthX - 1 - 11 + 96, 1, 22, 11);
        graphics.drawImage(panelImage, ScreenLayout.halfWidthX - 1 - 11 + 96 - 352, -208, 20);
    }

    /**
     * A clear of more than five tiles leaves a joker in the chain's last cell instead of refilling
     * it. The tail becomes type 1 and is cut from the list, and chainLength drops by one, so
     * chainTiles() makes one new tile fewer. lastTile then points at the node before the tail.
     */
    private void spawnJoker(int count) {
        if (count > 5) {
            Tile node = this.selectedTile;
            // Finds the second-to-last node; a chain that cleared more than five cells has enough
            // nodes for this.
            while (node.nextTile.nextTile != null) {
                node = node.nextTile;
            }

            // The tail must have become a cleared cell; a block at the chain's end turned plain
            // and gets no joker.
            if (this.lastTile.type == 5) {
                this.lastTile = node;
                node.nextTile.type = 1;
                if (SaveData.level < 4) {
                    this.pendingHint = 1;
                }

                node.nextTile.linked = false;
                node.nextTile.redraw = true;
                node.nextTile.direction = -1;
                node.nextTile = null;
                --this.chainLength;
            }
        }
    }

    /**
     * Handles the key in keyCode. Dialogs and most states treat fire (-5 or '5') as the left soft
     * key (-6), and the right soft key (-7) usually opens the pause menu. In play, the arrows and
     * 2/4/6/8 move the cursor and, while selecting, extend or shorten the chain; fire starts,
     * confirms or cancels a chain, and the left soft key opens the shuffle and swap prompt.
     */
    public final void handleKeys() {
        // In play and in the prompt, fire keeps its own meaning unless a dialog is showing.
        if ((this.messageImage != null || this.screenState != 1 && this.screenState != 13) && (this.keyCode == -5 || this.keyCode == 53)) {
            this.keyCode = -6;
        }

        if (this.messageImage != null) {
            if (this.keyCode == -6 || this.keyCode == -7) {
                if (this.keyCode == -7) {
                    this.setPaused(true);
                }

                this.clearMessage(true);
                this.updateSoftKeys();
            }

            // State 8 still receives the key, and its handler returns to play when the left soft
            // key closes the dialog.
            if (this.screenState != 8) {
                return;
            }
        }

        // In cheat mode, number keys edit game values directly: slower timer, full bonus or
        // zero coins, +1000 score, the duel screen, or all but one type emptied.
        if (cheatMode) {
            // '*' slows the contest timer to 5000 ms per point.
            if (this.keyCode == 42) {
                this.tickDelay = 5000;
                return;
            }

            if (this.keyCode == 35) {
                if (this.mode == 1) {
                    this.coinsB = 0;
                    this.dirtyFlags |= 64;
                } else {
                    this.bonus = 999;
                    this.dirtyFlags |= 16;
                }

                return;
            }

            if (this.keyCode == 48) {
                return;
            }

            if (this.keyCode == 49) {
                this.score += 1000;
                this.dirtyFlags |= 0x800;
                return;
            }

            if (this.keyCode == 51) {
                this.setState(18);
                this.updateSoftKeys();
                return;
            }

            if (this.keyCode == 55) {
                return;
            }

            // '9' leaves one type with 3 to clear and empties the rest, then redraws the type
            // panel and score.
            if (this.keyCode == 57) {
                this.typeTable[0][1] = 3;

                for (int i = 1; i < this.typeTable.length; ++i) {
                    this.typeTable[i][1] = 0;
                }

                this.dirtyFlags |= 0x804;
                return;
            }
        }

        switch (this.screenState) {
            case 1:
                // The position before the move feeds the redraw area in update() and
                // markEdgeFlags().
                this.prevRow = this.cursorRow;
                this.prevCol = this.cursorCol;
                switch (this.keyCode) {
                    case -7:
                        this.setPaused(true);
                        break;
                    case -6:
                        // A contest needs bonus for a shuffle; the swap cost is checked only when
                        // the swap is picked in state 13. A duel needs the human's turn, 25 coins
                        // and an unused purchase this turn; in both modes no chain or swap may be
                        // in progress.
                        if (this.mode == 0 && !this.dragging && !this.selecting && this.screenState == 1 && this.bonus >= this.shuffleCost
                                || this.mode == 1 && !this.dragging && !this.selecting && this.coinsFlagA && this.screenState == 1 && this.playerTurn && this.coinsA >= 25) {
                            this.setState(13);
                            this.showHint(512);
                        }
                        break;
                    case -5:
                    case 53: {
                        // Swap selection. The first confirm picks a source that is plain, a joker
                        // or wild (type below 4, not a block). A second confirm on another such
                        // cell starts the swap animation, and confirming the source again cancels.
                        // The two cells need not be adjacent.
                        if (this.dragging) {
                            if (this.dragRow == -1 && this.dragCol == -1) {
                                if (this.board[this.cursorRow][this.cursorCol].type < 4 && this.board[this.cursorRow][this.cursorCol].type != 2) {
                                    this.dragRow = this.cursorRow;
                                    this.dragCol = this.cursorCol;
                                    break;
                                }
                                return;
                            }

                            if (this.board[this.cursorRow][this.cursorCol].type < 4 && this.board[this.cursorRow][this.cursorCol].type != 2) {
                                // A source on the board edge needs the frame repainted once its
                                // green box goes.
                                if (this.dragCol == 0 || this.dragRow == 0 || this.dragCol == 9 || this.dragRow == 9) {
                                    this.dirtyFlags |= 1;
                                }

                                this.stepCount = 0;
                                if (this.cursorRow == this.dragRow && this.cursorCol == this.dragCol) {
                                    this.setState(1);
                                    this.dragging = false;
                                    this.dragCol = -1;
                                    this.dragRow = -1;
                                    this.updateSoftKeys();
                                    return;
                                }

                                this.setState(7);
                                return;
                            }
                            return;
                        }

                        // Only plain, joker, block or wild tiles (type 3 or below) can start a
                        // chain. Links left from the idle hint or an earlier chain are cleared
                        // first.
                        if (!this.selecting) {
                            Tile tile;
                            if ((tile = this.board[this.cursorRow][this.cursorCol]).type <= 3) {
                                this.selecting = true;
                                this.unlinkAll(true);
                                this.resetLinks(true);
                                this.chainLength = 1;
                                this.chainSpecial = tile.type == 1 ? 1 : 0;
                                tile.linked = true;
                                this.selectedTile = tile;
                            }
                            break;
                        }

                        // A chain of three or more needs a colour; a joker-only chain is refused
                        // and selection stays on.
                        int chainType = chainValue(this.selectedTile);
                        if (this.chainLength > 2 && chainType == -1) {
                            return;
                        }

                        // lastTile is the cell under the cursor, which is the chain's last linked
                        // cell; spawnJoker() checks its type.
                        this.lastTile = this.board[this.cursorRow][this.cursorCol];
                        this.selecting = false;
                        Tile node = this.selectedTile;
                        int blocks = 0;
                        int jokers = 0;
                        int multiplier = 1;
                        // Clearing: blocks in the chain turn plain and stay, plain tiles and
                        // jokers become cleared cells (type 5). Each step also peels layered
                        // neighbours and copies the step's direction into the next node's
                        // chainCount, which state 2 uses to slide it.
                        if (this.chainLength > 2) {
                            if (this.chainLength <= 5) {
                                // Chains of three to five cells queue hint bit 2048.
                                this.pendingHint = 2048;
                            }

                            node.chainCount = node.direction;
                            for (; node != null; node = node.nextTile) {
                                if (node.type == 2) {
                                    ++blocks;
                                    node.type = 0;
                                } else if (node.type <= 1) {
                                    if (node.type == 1) {
                                        ++jokers;
                                    }

                                    node.type = 5;
                                }

                                this.upgradeNeighbours(node.row, node.col);
                                if (node.nextTile != null) {
                                    node.nextTile.chainCount = node.direction;
                                }

                                // A cell pays out only the first time it is cleared. fresh then
                                // stays false, and drawTileBackground() shows the cleared
                                // background for it.
                                if (node.fresh && node.type == 5) {
                                    node.fresh = false;
                                    if (this.mode == 0) {
                                        this.dirtyFlags |= 0x10;
                                        ++this.bonus;
                                        ++this.stats[2];
                                    } else {
                                        ++this.coinsA;
                                        ++this.collectedA;
                                        this.dirtyFlags |= 0x20;
                                    }
                                }

                                // Markers act only in a contest. Kind 1 doubles both the count
                                // taken from the type and the points, kind 2 lengthens the next
                                // timer tick by chainLength seconds, and kind 3 peels one layer
                                // off every layered tile and turns every block plain.
                                if (node.bonusKind > 0 && this.mode == 0) {
                                    switch (node.bonusKind) {
                                        case 1:
                                            multiplier = 2;
                                            break;
                                        case 2:
                                            this.tickBonus = this.chainLength * 1000;
                                            break;
                                        case 3:
                                            for (int row = 0; row < 10; ++row) {
                                                for (int col = 0; col < 10; ++col) {
                                                    if (this.board[row][col].type >= 6) {
                                                        this.upgradeTile(this.board[row][col]);
                                                    } else if (this.board[row][col].type == 2) {
                                                        this.board[row][col].type = 0;
                                                        this.board[row][col].redraw = true;
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    node.bonusKind = 0;
                                    node.bonusTurns = 0;
                                    this.activeTile = null;
                                }

                                node.linked = false;
                                node.redraw = true;
                            }

                            // removed excludes blocks. A five-tile chain with one joker scores 5 *
                            // (5 - 2) * 2 = 30, and three tiles score 3 * 1 = 3.
                            int removed = this.chainLength - blocks;
                            this.consumeType(chainType, removed * multiplier, false);
                            if (this.mode == 0) {
                                int points = removed * (removed - 2) * (jokers + 1) * multiplier;
                                if (removed > this.stats[0]) {
                                    this.stats[0] = removed;
                                }

                                if (points > this.stats[1]) {
                                    this.stats[1] = points;
                                }

                                this.stats[3] += points;
                                this.score += points;
                            } else {
                                // In a duel the chain score counts every cell in the chain, blocks
                                // included.
                                this.scoreA += chainScore(this.chainLength, jokers);
                            }

                            // spawnJoker() runs before chainTiles() because it shortens the chain
                            // and so the number of new tiles.
                            this.spawnJoker(removed);
                            if (removed > 0) {
                                this.chainTiles(blocks);
                            }

                            // Each cleared tile adds one time point, capped at maxTime: 95 with
                            // six removed gives 100.
                            int gain = removed;
                            if (this.timeLeft + gain > this.maxTime) {
                                this.timeLeft = this.maxTime;
                            } else {
                                this.timeLeft = this.timeLeft + gain;
                            }

                            // Each block in the chain adds 5 points.
                            this.score += blocks * 5;
                            // With a marker on the board each chain uses one of its turns, and the
                            // marker goes at 0. Without a marker, cleared tiles build toward the
                            // next one, which state 2 may place once pendingPoints passes 20.
                            if (this.activeTile != null) {
                                --this.activeTile.bonusTurns;
                                if (this.activeTile.bonusTurns <= 0) {
                                    this.activeTile.bonusKind = 0;
                                    this.activeTile.redraw = true;
                                    this.activeTile = null;
                                }
                            } else {
                                this.pendingPoints += removed;
                            }

                            this.dirtyFlags |= 0x1804;
                            // Written directly because setState() has no entry action for state 2;
                            // the soft keys are refreshed at the end of handleKeys().
                            this.screenState = 2;
                            break;
                        }

                        // Wild clear: a wild tile linked to one plain tile removes every plain or
                        // block tile of that tile's colour. The wild cell becomes an uncoloured
                        // plain cell (code -1), which state 4 refills.
                        if (this.chainLength == 2 && this.wildUsed) {
                            this.selectedTile.type = 0;
                            this.selectedTile.code = -1;
                            this.selectedTile.nextTile.linked = false;
                            this.selectedTile.linked = false;
                            this.selectedTile.redraw = true;
                            this.upgradeNeighbours(this.selectedTile.row, this.selectedTile.col);
                            if (this.selectedTile.fresh) {
                                this.selectedTile.fresh = false;
                                this.dirtyFlags |= 0x10;
                                ++this.bonus;
                                ++this.stats[2];
                            }

                            // The colour comes from the partner tile, which the board scan below
                            // clears too.
                            int clearedType = this.selectedTile.nextTile.code;
                            int cleared = 0;

                            for (int row = 0; row < 10; ++row) {
                                for (int col = 0; col < 10; ++col) {
                                    if (this.board[row][col].code == clearedType && (this.board[row][col].type == 0 || this.board[row][col].type == 2)) {
                                        this.board[row][col].redraw = true;
                                        this.board[row][col].type = 0;
                                        this.board[row][col].code = -1;
                                        this.upgradeNeighbours(row, col);
                                        if (this.board[row][col].fresh) {
                                            this.board[row][col].fresh = false;
                                            this.dirtyFlags |= 0x10;
                                            ++this.bonus;
                                            ++this.stats[2];
                                        }

                                        // A marker on a cleared cell is dropped with it.
                                        if (this.activeTile == this.board[row][col]) {
                                            this.activeTile.bonusKind = 0;
                                            this.activeTile.bonusTurns = 0;
                                            this.activeTile = null;
                                        }

                                        ++cleared;
                                    }
                                }
                            }

                            // The count taken is the number of cells cleared. wildUsed is still
                            // set here, so consumeType() plays no sound; song 8 follows below.
                            this.consumeTypeAt(clearedType, cleared, false);
                            this.wildUsed = false;
                            this.dirtyFlags |= 0x804;
                            if (this.activeTile == null) {
                                this.pendingPoints += cleared;
                            }

                            this.stepCount = 0;
                            this.stepLimit = 4;
                            // One wild tile is used up; the next shuffle places one fewer.
                            --this.wildTiles;
                            int remaining = 0;

                            for (int i = 0; i < this.typeTable.length; ++i) {
                                remaining += this.typeTable[i][1];
                            }

                            // If this emptied every type, moveCount starts the short delay in
                            // state 1 before finishLevel().
                            if (remaining == 0) {
                                this.moveCount = 0;
                            }

                            // The cleared colour's index is the preferred colour when state 4
                            // refills.
                            this.lastMoveType = indexOfType(this.typeTable, clearedType);
                            this.screenState = 4;
                            this.resources.playSong(8, false);
                            break;
                        }

                        // A chain of one or two cells without a wild cancels the selection;
                        // stateStamp restarts the idle hint clock.
                        this.resetLinks(true);
                        this.stateStamp = System.currentTimeMillis();
                        break;
                    }
                    case -4:
                    case 54:
                        // Cursor moves. While selecting, stepping onto a linked cell tries to undo
                        // the last link and stepping onto an unlinked one tries to extend, and the
                        // cursor moves only if that succeeds. The cell being left stores the
                        // direction (8 for row + 1, 4 for row - 1, 32 for col + 1, 16 for col -
                        // 1), which chainTiles(), drawHighlights() and state 2 later read.
                        if (this.cursorRow < 9) {
                            if (this.selecting) {
                                Tile current = this.board[this.cursorRow][this.cursorCol];
                                Tile next;
                                if ((next = this.board[this.cursorRow + 1][this.cursorCol]).linked) {
                                    if (!this.unlinkTile(current, next)) {
                                        break;
                                    }
                                } else {
                                    if (!this.tryLink(current, next)) {
                                        break;
                                    }
                                    current.direction = 8;
                                }
                                ++this.cursorRow;
                                break;
                            }
                            ++this.cursorRow;
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.cursorRow > 0) {
                            if (this.selecting) {
                                Tile current = this.board[this.cursorRow][this.cursorCol];
                                Tile next;
                                if ((next = this.board[this.cursorRow - 1][this.cursorCol]).linked) {
                                    if (!this.unlinkTile(current, next)) {
                                        break;
                                    }
                                } else {
                                    if (!this.tryLink(current, next)) {
                                        break;
                                    }
                                    current.direction = 4;
                                }
                                --this.cursorRow;
                                break;
                            }
                            --this.cursorRow;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.cursorCol < 9) {
                            if (this.selecting) {
                                Tile current = this.board[this.cursorRow][this.cursorCol];
                                Tile next;
                                if ((next = this.board[this.cursorRow][this.cursorCol + 1]).linked) {
                                    if (!this.unlinkTile(current, next)) {
                                        break;
                                    }
                                } else {
                                    if (!this.tryLink(current, next)) {
                                        break;
                                    }
                                    current.direction = 32;
                                }
                                ++this.cursorCol;
                                break;
                            }
                            ++this.cursorCol;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.cursorCol > 0) {
                            if (this.selecting) {
                                Tile current = this.board[this.cursorRow][this.cursorCol];
                                Tile next;
                                if ((next = this.board[this.cursorRow][this.cursorCol - 1]).linked) {
                                    if (!this.unlinkTile(current, next)) {
                                        break;
                                    }
                                } else {
                                    if (!this.tryLink(current, next)) {
                                        break;
                                    }
                                    current.direction = 16;
                                }
                                --this.cursorCol;
                                break;
                            }
                            --this.cursorCol;
                        }
                        break;
                    // Corner jumps for keys 1, 3, 7 and 9.
                    case 49:
                        this.selectCell(0, 0);
                        break;
                    case 51:
                        this.selectCell(9, 0);
                        break;
                    case 55:
                        this.selectCell(0, 9);
                        break;
                    case 57:
                        this.selectCell(9, 9);
                        break;
                    default:
                        break;
                }

                // Runs after every key in play so any cursor move repaints the edges it touched.
                this.markEdgeFlags();
                break;
            case 8:
                if (this.keyCode == -6) {
                    this.clearMessage(true);
                    this.setState(1);
                    this.stepCount = 0;
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            case 13:
                if (this.keyCode == -6) {
                    // Paid swap: mode 0 needs swapCost. In a duel the prompt is only reachable
                    // with 25 coins, so no check is repeated here.
                    if (this.mode == 0 && this.bonus >= this.swapCost || this.mode == 1) {
                        // The swap starts in state 1 with dragging set and no source; the first
                        // confirm there picks the source.
                        this.unlinkAll(true);
                        this.dragCol = -1;
                        this.dragRow = -1;
                        this.dragging = true;
                        this.setState(1);
                    }
                    break;
                }
                // The right soft key buys the shuffle: setState(3) takes the payment, and update()
                // state 3 runs four shuffle rounds.
                if (this.keyCode == -7) {
                    this.setState(3);
                    this.resources.playSong(2, false);
                    this.stepCount = 0;
                    this.stateStamp = -1L;
                    break;
                }
                // Any other key closes the prompt.
                this.setState(1);
                break;
            case 14:
                if (this.keyCode == -6) {
                    this.stepCount = 0;
                    // On the first level the tutorial question (state 16) is asked once, while
                    // tutorialAsked is still -1.
                    this.setState(SaveData.level == 0 && SaveData.tutorialAsked == -1 ? 16 : 0);
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            case 15:
                if (this.keyCode != -6 && this.keyCode != -7) {
                    break;
                }

                // Ending keys. After a won level, the left key shows the after-level text. After
                // time runs out, it retries the level and the right key leaves. With no moves
                // left, it offers a duel (state 18) and the right key leaves.
                switch (this.endingType) {
                    case 0:
                        if (this.keyCode == -7) {
                            this.setPaused(true);
                            break;
                        }
                        this.setState(17);
                        break;
                    case 1:
                        if (this.keyCode == -7) {
                            MainCanvas.instance.setScreen(new LevelScreen());
                            break;
                        }
                        this.stepCount = 0;
                        this.setState(0);
                        this.dirtyFlags |= 2;
                        break;
                    case 2:
                        if (this.keyCode == -7) {
                            MainCanvas.instance.setScreen(new GameScreen((byte) 4));
                            break;
                        }
                        this.setState(18);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                if (this.keyCode != -6 && this.keyCode != -7) {
                    break;
                }
                // The left key turns the tutorial on, the right key off. tutorialAsked is no
                // longer -1, so the question is not asked again.
                SaveData.tutorialOn = this.keyCode != -7;
                SaveData.tutorialAsked = 0;
                this.setState(0);
                break;
            case 17:
                // After the last level, both keys leave the board screen.
                if (SaveData.level == 42 && (this.keyCode == -6 || this.keyCode == -7)) {
                    if (this.keyCode == -7) {
                        MainCanvas.instance.setScreen(new GameScreen((byte) 4));
                    } else {
                        MainCanvas.instance.setScreen(new LevelScreen());
                    }

                    return;
                }

                if (this.keyCode == -6) {
                    MainCanvas.instance.setScreen(new LevelScreen());
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            case 18:
                switch (this.keyCode) {
                    case -7:
                        MainCanvas.instance.setScreen(new LevelScreen());
                        break;
                    case -6:
                        // Starting a duel switches this screen to mode 1. SaveData.finished shows
                        // the duel introduction (state 19) once before the board.
                        this.mode = 1;
                        this.startLevel();
                        this.stepCount = 0;
                        if (SaveData.finished) {
                            SaveData.finished = false;
                            this.setState(19);
                        } else {
                            this.setState(0);
                        }

                        this.dirtyFlags |= 0xda6d;
                        break;
                    case -2:
                    case 56:
                        this.modeChoice = 1;
                        break;
                    case -1:
                    case 50:
                        this.modeChoice = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                if (this.keyCode == -6) {
                    this.setState(0);
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            case 20:
                if (this.keyCode == -6) {
                    MainCanvas.instance.setScreen(new LevelScreen());
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            case 21:
                switch (this.keyCode) {
                    case -6:
                        switch (this.menuIndex) {
                            case 0:
                                // resumeState 0 is the intro animation, so resume goes to play (1)
                                // instead of replaying it.
                                this.setState(this.resumeState == 0 ? 1 : this.resumeState);
                                this.stateStamp = System.currentTimeMillis();
                                break;
                            case 1:
                                this.setState(22);
                                break;
                            case 2:
                                this.titleText = SnakeMenu.levelText[6];
                                this.setState(23);
                                break;
                            case 3:
                                this.setState(24);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Menu rows are laid out vertically and the down/up keys (-2 and 8, -1 and
                        // 2) move within the row count.
                        if (this.menuIndex < this.menuItems.length - 1) {
                            ++this.menuIndex;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                switch (this.keyCode) {
                    case -7:
                        this.setState(21);
                        break;
                    case -6:
                        // Options rows 0..2 toggle effects, music and the tutorial.
                        if (this.optionIndex == 0) {
                            SaveData.effectsOn = !SaveData.effectsOn;
                        } else if (this.optionIndex == 1) {
                            SaveData.musicOn = !SaveData.musicOn;
                        } else if (this.optionIndex == 2) {
                            SaveData.tutorialOn = !SaveData.tutorialOn;
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.optionIndex < 2) {
                            ++this.optionIndex;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.optionIndex > 0) {
                            --this.optionIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                switch (this.keyCode) {
                    case -7:
                        this.setState(21);
                        break;
                    case -2:
                    case 56:
                        // Help has nine scroll positions, 0 to 8.
                        if (this.scrollPosition < 8) {
                            ++this.scrollPosition;
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.scrollPosition > 0) {
                            --this.scrollPosition;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                if (this.keyCode == -6) {
                    // Confirming saves and leaves for the main menu screen.
                    MainCanvas.instance.setScreen(new GameScreen((byte) 4));
                    SaveData.saveGame();
                }

                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
            default:
                if (this.keyCode == -7) {
                    this.setPaused(true);
                }
                break;
        }

        // Soft and fire keys may have changed state or dialog, so the labels are rechecked.
        if (this.keyCode == -6 || this.keyCode == -7 || this.keyCode == -5 || this.keyCode == 53) {
            this.updateSoftKeys();
        }
    }

    /**
     * Returns a pool tile to the free list and puts it off the board (row and col -1), clearing
     * its link, slide and search fields. Both tile drawing methods skip cells at -1.
     */
    private static void resetTile(Tile tile) {
        tile.nextTile = null;
        tile.free = true;
        tile.col = -1;
        tile.row = -1;
        tile.slideY = 0;
        tile.slideX = 0;
        tile.type = 0;
        tile.valueN = 0;
        tile.code = 0;
        tile.valueO = 0;
        tile.direction = 0;
        tile.chainCount = 0;
    }

    /**
     * Builds a singly linked list of count new tiles from newTile() and returns its head; a count
     * of 0 gives null.
     */
    private Tile createTiles(int count) {
        Tile head = null;
        Tile tail = null;

        for (int i = 0; i < count; ++i) {
            Tile tile = this.newTile();
            if (head == null) {
                tail = tile;
                head = tile;
            } else {
                tail.nextTile = tile;
                tail = tail.nextTile;
            }
        }

        return head;
    }

    /**
     * Picks one of the four direction codes for the moving special: 4 shifted left by 0..3 gives
     * 4, 8, 16 or 32.
     */
    private void chooseRandomSpeed() {
        this.moveDir = 4;
        this.moveDir <<= Math.abs(random.nextInt() % 4);
    }

    /**
     * Takes a pool tile for a refill and gives it a random colour. In a contest maybeMarkSpecial()
     * may first turn it into a layered tile or the moving special.
     */
    private Tile newTile() {
        Tile tile = this.obtainTile();
        tile.type = 0;
        if (this.mode == 0) {
            this.maybeMarkSpecial(tile, false);
        }

        tile.code = this.randomTileType(-1);
        return tile;
    }

    /**
     * Random upgrades for a newly placed tile. From level 28, while no moving special exists, a 25
     * in 1000 chance makes it one (type 4) and queues hint 8. Otherwise, from level 1, a 50 in
     * 1000 chance makes it layered: type 6, or type 7 from level 14. With startMoving, the
     * special's refill chain is built at once through chainTiles(0).
     */
    private void maybeMarkSpecial(Tile tile, boolean startMoving) {
        byte level = SaveData.level;
        if (!this.bonusSpawned && level >= 28 && Math.abs(random.nextInt() % 1000) < 25) {
            this.bonusSpawned = true;
            this.pendingHint = 8;
            tile.type = 4;
            tile.code = -1;
            if (startMoving) {
                this.fromTile = tile;
                this.chooseRandomSpeed();
                this.fromTile.direction = this.moveDir;
                this.chainTiles(0);
                return;
            }
        } else if (level > 0 && Math.abs(random.nextInt() % 1000) < 50) {
            tile.type = 6;
            // Hint bits are queued on the levels where each layered kind first appears.
            if (level == 1) {
                this.pendingHint = 16;
            }

            if (level >= 14) {
                tile.type = 7;
                if (level == 14) {
                    this.pendingHint = 32;
                }
            }
        }
    }

    /**
     * Codes of the plain neighbours of tile in the order row - 1, col - 1, row + 1, col + 1; a
     * slot without a plain neighbour stays 0.
     */
    private int[] neighbourTypes(Tile tile) {
        int row = tile.row;
        int col = tile.col;
        int[] types = new int[4];
        if (row > 0 && this.board[row - 1][col].type == 0) {
            types[0] = this.board[row - 1][col].code;
        }

        if (col > 0 && this.board[row][col - 1].type == 0) {
            types[1] = this.board[row][col - 1].code;
        }

        if (row < 9 && this.board[row + 1][col].type == 0) {
            types[2] = this.board[row + 1][col].code;
        }

        if (col < 9 && this.board[row][col + 1].type == 0) {
            types[3] = this.board[row][col + 1].code;
        }

        return types;
    }

    /**
     * Gives tile a random colour that differs from the previous pick and from the given neighbour
     * codes, so refills are less likely to form ready-made groups. lastPick carries over between
     * calls, so consecutive new tiles also avoid repeating each other.
     */
    private void assignTypes(Tile tile, int[] neighbours) {
        boolean searching = true;
        this.pickCount = 0;

        while (searching) {
            int type = this.randomTileType(-1);
            ++this.pickCount;
            boolean clash = false;
            if (type == this.lastPick) {
                clash = true;
            } else {
                for (int i = 0; i < neighbours.length; ++i) {
                    if (type == neighbours[i]) {
                        clash = true;
                    }
                }
            }

            // give up avoiding repeats after 15 tries
            if (clash && this.pickCount <= 15) {
                continue;
            }

            this.lastPick = type;
            searching = false;
            tile.code = type;
        }
    }

    /**
     * Sets the screen up when it is shown: fills the pool with 50 tiles, starts the level from
     * SaveData and opens the level intro text (state 14).
     */
    public final void init() {
        this.optionIndex = 0;
        this.scrollPosition = 0;

        for (int i = 0; i < this.tilePool.length; ++i) {
            this.tilePool[i] = new Tile();
        }

        this.startLevel();
        this.stepCount = 0;
        this.setState(14);
        this.dirtyFlags |= 0xda95;
    }

    /**
     * Closes a won contest level: pays the stage reward, saves bonus, wild tiles, level, score and
     * rank, then shows the ending (state 15, endingType 0).
     */
    private void finishLevel() {
        this.endingType = 0;
        this.clearMessage(false);
        // Stages 0 and 3 of a chapter pay (level / 7 * 10 + 20) >> 1 bonus, which is 10 at level 0
        // and 15 at level 10; stage 4 grants one extra wild tile.
        int kind = SaveData.level % 7;
        SaveData.wildTiles = this.wildTiles;
        switch (kind) {
            case 0:
            case 3: {
                int reward = SaveData.level / 7 * 10 + 20 >> 1;
                this.bonus += reward;
                break;
            }
            case 4:
                ++SaveData.wildTiles;
                break;
            default:
                break;
        }

        SaveData.bonus = this.bonus;
        ++SaveData.level;
        // Leftover time is worth 12 points a point: 40 left adds 480.
        this.score += this.timeLeft * 12;
        SaveData.score = this.score;
        this.newRank = 0;
        // Thresholds are stored in hundreds of points. A score at or above the last one gives the
        // top rank. Otherwise newRank climbs while the next threshold is still below the score; if
        // a table began 0, 10, 25, a score of 1500 would stop at rank 1. The saved rank is only
        // ever raised.
        if (this.score >= SnakeMenu.rankThresholds[SnakeMenu.rankThresholds.length - 1] * 100) {
            byte topRank = (byte) (SnakeMenu.rankThresholds.length - 1);
            this.newRank = topRank;
            this.oldRank = topRank;
            SaveData.rank = topRank;
        } else {
            while (SnakeMenu.rankThresholds[this.newRank + 1] * 100 < this.score) {
                ++this.newRank;
            }

            if (this.newRank > this.oldRank) {
                SaveData.rank = this.newRank;
            }
        }

        this.resourceBytes = SnakeMenu.joinEncoded(62, 63, true);
        this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 9, (byte) 5);
        // The ending is set directly and the soft keys are updated by hand.
        this.screenState = 15;
        this.dirtyFlags |= 0xda95;
        this.updateSoftKeys();
        SaveData.saveGame();
        this.resources.playSong(9, false);
        this.stepCount = 0;
    }

    public final void releaseImages() {
    }

    /**
     * Marks what a freshly shown screen needs. Game states mark all 100 cells. Menu states mark
     * the full chrome for the mode: 55917 is 0xda6d and 55957 is 0xda95, the masks setState()
     * uses. Every case repaints the timer or right score and the soft keys. setState() calls it
     * when menus open, and update() calls it each frame in states 21 and 22.
     */
    public final void onActivate() {
        switch (this.screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        this.board[row][col].redraw = true;
                    }
                }
                break;
            case 21:
            case 22:
            case 24:
                // Duel chrome swaps the bonus and side art bits for the coin counters and the
                // computer's panel.
                this.dirtyFlags |= this.mode == 1 ? 55917 : 55957;
                break;
            default:
                break;
        }

        this.dirtyFlags |= 0x1000;
        this.blinkOn = true;
        this.dirtyFlags |= 0x200;
    }

    /**
     * Flood fill over linked cells, which countConnected() marked earlier, starting at (row, col);
     * each cell goes into group at chainIndex. visited stops revisits, and the array must be as
     * large as the linked region.
     */
    private void collectGroup(Tile[] group, int row, int col) {
        this.board[row][col].visited = true;
        group[this.chainIndex] = this.board[row][col];
        ++this.chainIndex;
        if (row - 1 >= 0 && this.board[row - 1][col].linked && !this.board[row - 1][col].visited) {
            this.collectGroup(group, row - 1, col);
        }

        if (col - 1 >= 0 && this.board[row][col - 1].linked && !this.board[row][col - 1].visited) {
            this.collectGroup(group, row, col - 1);
        }

        if (row + 1 <= 9 && this.board[row + 1][col].linked && !this.board[row + 1][col].visited) {
            this.collectGroup(group, row + 1, col);
        }

        if (col + 1 <= 9 && this.board[row][col + 1].linked && !this.board[row][col + 1].visited) {
            this.collectGroup(group, row, col + 1);
        }
    }

    /**
     * Decodes a candidate cell (row * 10 + col, so 47 is row 4, col 7), collects its linked group,
     * then clears visited so the next call can walk the same cells.
     */
    private Tile[] collectGroupCells(Integer cell) {
        int value = cell;
        int row = value / 10;
        int col = value % 10;
        // reachCount holds the group size countConnected() returned during the search.
        Tile[] group = new Tile[this.board[row][col].reachCount];
        this.chainIndex = 0;
        this.collectGroup(group, row, col);

        for (int i = 0; i < group.length; ++i) {
            group[i].visited = false;
        }

        return group;
    }

    /**
     * True when a cell code lies on the planned swap path in chainCodes; state 10 refuses such
     * cells as the swap source.
     */
    private boolean containsCode(int code) {
        for (int i = 0; i < this.chainCodes.length; ++i) {
            if (this.chainCodes[i] == code) {
                return true;
            }
        }

        return false;
    }

    /**
     * Contest timer and low-time blink, called each play frame while no dialog is open.
     */
    private void updateTimer() {
        if (this.timerStart == -1L) {
            this.timerStart = System.currentTimeMillis();
        }

        if (this.blinkStart == -1L) {
            this.blinkStart = System.currentTimeMillis();
        }

        // The blink toggles every blinkPeriod milliseconds and repaints the timer region.
        if (System.currentTimeMillis() - this.blinkStart > this.blinkPeriod) {
            this.blinkStart = -1L;
            this.dirtyFlags |= 0x1000;
            this.blinkOn = !this.blinkOn;
        }

        // With tickDelay 1500 and two types emptied, a point goes every 1500 - 300 = 1200 ms; with
        // tickBonus 5000 from a five-cell chain, that one tick takes 6200 ms.
        int interval = this.tickDelay - this.countEmptyTypes(true) * 150 + this.tickBonus;
        if (System.currentTimeMillis() - this.timerStart > interval) {
            this.timerStart = -1L;
            this.tickBonus = 0;
            this.timeLeft -= this.tickStep;
            // Time is up: the level ends with endingType 1, whose keys offer a retry.
            if (this.timeLeft <= 0) {
                this.screenState = 15;
                this.endingType = 1;
                this.dirtyFlags |= 0xda95;
                this.resourceBytes = SnakeMenu.joinEncoded(102, 103, true);
                this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 9, (byte) 5);
                this.updateSoftKeys();
            }
        }
    }

    /**
     * With a 5 in 1000 chance, turns an on-board cell into a block (type 2), whatever its current
     * type.
     */
    private void maybeSpawnBlock(int row, int col) {
        if (row >= 0 && row <= 9 && col >= 0 && col <= 9 && Math.abs(random.nextInt() % 1000) < 5) {
            this.board[row][col].type = 2;
            this.board[row][col].redraw = true;
        }
    }

    /**
     * Advances the slide of every tile in the selectedTile list by one frame. Cleared cells are
     * not moved. In state 2 each tile uses its own chainCount direction; other states use moveDir.
     */
    private void applyMovement() {
        boolean complete = false;
        for (Tile tile = this.selectedTile; tile != null; tile = tile.nextTile) {
            tile.redraw = true;
            tile.animated = true;

            if (tile.type == 5) continue;

            // The same code drives both lists: state 2's per-tile directions come from the cleared
            // chain, state 5 moves the whole line one way.
            int dir = this.screenState == 2 ? tile.chainCount : this.moveDir;

            switch (dir) {
                case 4:
                    // 255 means no offset. From it one call sets otherHalf, and the next finds
                    // halfStep, returns to 255 and reports completion, so a step takes two calls
                    // (8, then 255, with tileSize 16).
                    if (tile.slideX == 255) tile.slideX = otherHalf;
                    else if (tile.slideX == halfStep) { tile.slideX = 255; complete = true; }
                    else tile.slideX -= halfStep;
                    break;

                case 8:
                    if (tile.slideX == 255) tile.slideX = -otherHalf;
                    else if (tile.slideX == -halfStep) { tile.slideX = 255; complete = true; }
                    else tile.slideX += halfStep;
                    break;

                case 16:
                    if (tile.slideY == 255) tile.slideY = otherHalf;
                    else if (tile.slideY == halfStep) { tile.slideY = 255; complete = true; }
                    else tile.slideY -= halfStep;
                    break;

                case 32:
                    if (tile.slideY == 255) tile.slideY = -otherHalf;
                    else if (tile.slideY == -halfStep) { tile.slideY = 255; complete = true; }
                    else tile.slideY += halfStep;
                    break;

                default:
                    break;
            }
        }

        // Completion clears animating so the next shift can start; in state 5 it also ends the
        // special's step and hands over to state 6.
        if (complete) {
            this.animating = false;

            if (this.screenState == 5) {
                this.stepCount = 0;

                for (Tile t = this.selectedTile; t != null; t = t.nextTile)
                    t.redraw = true;

                this.screenState = 6;
                this.stateStamp = -1L;
            }
        }
    }

    /**
     * One frame of game logic for the current state. The shared animation counters, the marker
     * blink and the cursor redraw area follow it.
     */
    public final void update() {
        byte level = SaveData.level;
        // In a contest, a marker on the moving special's cell is dropped; in a duel both
        // references are cleared every frame.
        if (this.mode == 0) {
            if (this.fromTile != null && this.fromTile == this.activeTile) {
                this.activeTile.bonusKind = 0;
                this.activeTile.bonusTurns = 0;
                this.activeTile = null;
            }
        } else {
            this.activeTile = null;
            this.fromTile = null;
        }

        switch (this.screenState) {
            case 0:
                // The intro advances one step every 350 ms.
                if (System.currentTimeMillis() - this.stateStamp > 350L) {
                    this.stateStamp = System.currentTimeMillis();
                    ++this.stepCount;
                }

                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        // Step 0 redraws layered tiles. Steps 1..stepLimit highlight the plain
                        // tiles of typeTable row stepCount - 1, one type at a time.
                        if (this.stepCount == 0 && this.board[row][col].type >= 6) {
                            this.board[row][col].redraw = true;
                        }

                        if (this.stepCount > 0 && this.stepCount <= this.stepLimit && this.board[row][col].type == 0 && this.board[row][col].code == this.typeTable[this.stepCount - 1][0]) {
                            this.board[row][col].redraw = true;
                        }
                    }
                }

                // Once every type has been shown, play starts and any level-specific hints are
                // shown.
                if (this.stepCount >= this.stepLimit) {
                    this.setState(1);
                    if (level == 0) {
                        this.showHint(1024);
                    }
                    if (level == 2) {
                        this.showHint(16);
                    }
                    if (level == 4) {
                        this.showHint(1);
                    }
                    if (level == 16) {
                        this.showHint(32);
                    }
                    // Stage 5 of every chapter shows hint 4 each time.
                    if (level % 7 == 5) {
                        this.showHint(4);
                    }

                    this.stateStamp = System.currentTimeMillis();
                }
                break;
            case 1:
                // A contest level emptied by a wild tile waits here ten frames before
                // finishLevel(), and nothing else in state 1 runs meanwhile.
                if (this.moveCount > -1 && this.mode == 0) {
                    if (this.moveCount >= 10) {
                        this.finishLevel();
                        return;
                    }

                    ++this.moveCount;
                    return;
                }

                // A hint queued by a chain or a new tile is shown on the next play frame.
                if (this.pendingHint != -1) {
                    this.showHint(this.pendingHint);
                    this.pendingHint = -1;
                }

                // The contest timer stops while a dialog is open (messageFlag 2).
                if (this.mode == 0 && this.messageFlag != 2) {
                    this.updateTimer();
                }

                if (!this.selecting && !this.dragging) {
                    // Idle hint: a group lit by countConnected() is cleared after 2 s.
                    if (this.hintShown && System.currentTimeMillis() - this.stateStamp > 2000L) {
                        this.unlinkAll(true);
                        this.hintShown = false;
                    }

                    // After 4 s without a new stateStamp, a random legal move's group is lit.
                    if (System.currentTimeMillis() - this.stateStamp > 4000L) {
                        this.stateStamp = System.currentTimeMillis();
                        this.hintShown = true;
                        // countConnected() marks the group linked, which drawTileBackground()
                        // shows highlighted; with no legal move nothing is lit.
                        if (this.legalMoves.size() != 0) {
                            int index = Math.abs(random.nextInt() % this.legalMoves.size());
                            Tile hint = (Tile) this.legalMoves.elementAt(index);
                            this.countConnected(hint.row, hint.col, hint.code);
                        }
                    }
                }
                break;
            case 2: {
                // The slide is over once the list head is a board cell, meaning every off-board
                // tile has moved in, and no step is animating. The end-of-move checks run then.
                if (this.selectedTile.row != -1 && this.selectedTile.col != -1 && !this.animating) {
                    this.stateStamp = -1L;
                    this.resetLinks(true);
                    // resetLinks() frees the pool tiles of the finished slide before findMatches()
                    // rebuilds legalMoves.
                    boolean stuck = this.findMatches();
                    int remaining = 0;
                    if (this.mode == 0) {
                        for (int i = 0; i < this.typeTable.length; ++i) {
                            remaining += this.typeTable[i][1];
                        }

                        if (remaining == 0) {
                            this.finishLevel();
                            return;
                        }

                        // More than 20 tiles cleared without a marker: from level 2, 5 or 7, one,
                        // two or three marker kinds are possible. With an 800 in 1000 chance a
                        // random plain or block cell gets a marker of kind 1..kinds with 3 turns.
                        if (this.pendingPoints > 20) {
                            this.pendingPoints = 0;
                            int kinds = 0;
                            if (level >= 2) {
                                kinds = 1;
                            }

                            if (level >= 5) {
                                kinds = 2;
                            }

                            if (level >= 7) {
                                kinds = 3;
                            }

                            if (kinds > 0 && Math.abs(random.nextInt() % 1000) < 800) {
                                int row;
                                int col;
                                do {
                                    // Draws random cells until a plain or block one comes up, so
                                    // at least one must exist.
                                    int cell = Math.abs(random.nextInt() % 100);
                                    row = cell / 10;
                                    col = cell % 10;
                                } while (this.board[row][col].type != 0 && this.board[row][col].type != 2);

                                this.activeTile = this.board[row][col];
                                int kind = Math.abs(random.nextInt() % kinds) + 1;
                                this.activeTile.bonusKind = kind;
                                this.activeTile.bonusTurns = 3;
                                // Hint bit per kind: 64, 128, 256, matching showHint().
                                this.pendingHint = 64 << this.activeTile.bonusKind - 1;
                                this.activeTile.redraw = true;
                            }
                        }

                        // From level 4, each plain tile has a 1 in 1000 chance to become a block,
                        // and each block tries to spread to its four neighbours at 5 in 1000 each.
                        // Blocks made earlier in the same scan can spread at once.
                        if (level >= 4) {
                            for (int row = 0; row < 10; ++row) {
                                for (int col = 0; col < 10; ++col) {
                                    if (this.board[row][col].type == 0 && Math.abs(random.nextInt() % 1000) < 1) {
                                        this.board[row][col].type = 2;
                                        this.pendingHint = 2;
                                        this.board[row][col].redraw = true;
                                    }

                                    if (this.board[row][col].type == 2) {
                                        this.maybeSpawnBlock(row - 1, col);
                                        this.maybeSpawnBlock(row + 1, col);
                                        this.maybeSpawnBlock(row, col - 1);
                                        this.maybeSpawnBlock(row, col + 1);
                                    }
                                }
                            }
                        }

                        // A moving special on the board takes its step (state 5) after every
                        // contest chain.
                        if (this.bonusSpawned) {
                            this.setState(5);
                            this.stepCount = 0;
                            this.selectedTile = null;
                            this.animCol = -1;
                            this.animRow = -1;
                            return;
                        }

                        // No legal move left opens state 8; otherwise play continues.
                        if (stuck) {
                            this.screenState = 8;
                        } else {
                            this.setState(1);
                        }

                        this.dragCol = -1;
                        this.dragRow = -1;
                        this.stepCount = 0;
                        return;
                    }

                    // Duel: after the human's chain, an emptied own table ends the duel. Otherwise
                    // the computer's search starts in state 10 at step 0.
                    if (this.playerTurn) {
                        for (int i = 0; i < this.typeTable.length; ++i) {
                            remaining += this.typeTable[i][1];
                        }

                        if (remaining == 0) {
                            this.setState(20);
                            return;
                        }

                        this.playerTurn = false;
                        this.stepCount = 0;
                        this.bestScore = -1;
                        this.bestPick = -1;
                        this.screenState = 10;
                        this.dirtyFlags |= 0x8000;
                        this.dragCol = -1;
                        this.dragRow = -1;
                        return;
                    }

                    // After the computer's chain, its own empty table ends the duel.
                    for (int i = 0; i < this.typeTableB.length; ++i) {
                        remaining += this.typeTableB[i][1];
                    }

                    if (remaining == 0) {
                        this.setState(20);
                        return;
                    }

                    // The computer left no move. With fewer than 25 coins the human cannot buy a
                    // shuffle or swap, so the duel ends; otherwise a dialog tells them to buy one.
                    if (this.legalMoves.size() == 0) {
                        if (this.coinsA < 25) {
                            this.setState(20);
                            return;
                        }

                        this.setMessage(128, 129, 2, -1);
                    }

                    this.playerTurn = true;
                    this.coinsFlagA = true;
                    this.dragCol = -1;
                    this.dragRow = -1;
                    this.setState(1);
                    return;
                }

                // valueO and valueN carry each node's previous code and type through the shift
                // below, starting with the head.
                Tile node = this.selectedTile;
                node.valueO = node.code;
                node.valueN = node.type;
                if (!this.animating) {
                    // lastTile ends on the last cleared cell in the list. Everything after it is
                    // cut loose, because tiles beyond the last gap do not move.
                    for (Tile tile = this.selectedTile; tile != null; tile = tile.nextTile) {
                        if (tile.type == 5) {
                            this.lastTile = tile;
                        }
                    }

                    Tile rest = this.lastTile;
                    while (rest != null) {
                        Tile detached = rest;
                        rest = rest.nextTile;
                        detached.nextTile = null;
                        detached.linked = false;
                    }

                    this.lastTile.nextTile = null;
                    this.lastTile.linked = false;

                    // shift codes and types one step along the chain
                    for (; node.nextTile != null; node = node.nextTile) {
                        node.nextTile.valueO = node.nextTile.code;
                        node.nextTile.code = node.valueO;
                        node.nextTile.valueN = node.nextTile.type;
                        node.nextTile.type = node.valueN;
                        // A marker travels with its content, and activeTile follows it.
                        if (node.bonusKind > 0) {
                            node.nextTile.bonusKind = node.bonusKind;
                            node.nextTile.bonusTurns = node.bonusTurns;
                            this.activeTile = node.nextTile;
                            node.bonusKind = 0;
                            node.bonusTurns = 0;
                        }

                        // When the special moves along, it loses any marker and becomes fromTile.
                        if (node.nextTile.type == 4) {
                            this.fromTile = node.nextTile;
                            this.fromTile.bonusKind = 0;
                            this.fromTile.bonusTurns = 0;
                            if (this.fromTile == this.activeTile) {
                                this.activeTile = null;
                            }
                        }

                        node.redraw = true;
                    }

                    // The head is an off-board tile whose content has moved on, so it returns to
                    // the pool and the next node becomes the head. When that node is a board cell
                    // the slide is complete.
                    this.animating = true;
                    Tile head = this.selectedTile;
                    this.selectedTile = this.selectedTile.nextTile;
                    resetTile(head);
                }

                this.applyMovement();
                break;
            }
            case 3:
                // Shuffle animation: one round every 350 ms, four rounds in all.
                if (this.stateStamp == -1L) {
                    this.stateStamp = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - this.stateStamp > 350L) {
                    this.stateStamp = -1L;
                    // shuffleStep() returns true while no legal move exists, so each round repeats
                    // until there is one.
                    while (this.shuffleStep()) {
                    }

                    ++this.stepCount;

                    for (int row = 0; row < 10; ++row) {
                        for (int col = 0; col < 10; ++col) {
                            if (this.board[row][col].type == 0) {
                                this.board[row][col].redraw = true;
                            }
                        }
                    }
                }

                // After four rounds play resumes, or the computer returns to state 10 if it bought
                // the shuffle.
                if (this.stepCount > 3) {
                    this.stateStamp = -1L;
                    if (this.mode == 1 && !this.playerTurn) {
                        this.setState(10);
                        break;
                    }
                    this.setState(1);
                }
                break;
            case 4:
                // Wild refill after five frames. Every uncoloured plain cell (code -1) gets a
                // colour that favours the one just cleared, and may first become a layered tile or
                // the moving special.
                if (this.stepCount++ > 4) {
                    this.stepCount = 0;

                    for (int row = 0; row < 10; ++row) {
                        for (int col = 0; col < 10; ++col) {
                            if (this.board[row][col].code == -1 && this.board[row][col].type == 0) {
                                this.maybeMarkSpecial(this.board[row][col], true);
                                this.board[row][col].code = this.randomTileType(this.lastMoveType);
                                this.board[row][col].redraw = true;
                            }
                        }
                    }

                    this.lastMoveType = -1;
                    if (this.bonusSpawned) {
                        this.setState(5);
                        this.stepCount = 0;
                        this.selectedTile = null;
                        this.animCol = -1;
                        this.animRow = -1;
                        break;
                    }
                    this.setState(1);
                }
                break;
            case 5:
                // Moving special step. During the first 300 ms animRow and animCol hold 255, a
                // position no cell has, and animating stays false.
                if (this.stateStamp == -1L) {
                    this.stateStamp = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - this.stateStamp < 300L) {
                    this.animating = false;
                    this.animRow = 255;
                    this.animCol = 255;
                    break;
                }

                // The line is built like chainTiles(), but from the special. Its nextTile is the
                // cell it moves into, or a new off-board tile at the edge, and the tiles behind it
                // follow.
                if (!this.animating) {
                    this.selectedTile = this.fromTile;
                    int row = this.fromTile.row;
                    int col = this.fromTile.col;
                    switch (this.moveDir) {
                        case 4:
                            this.fromTile.nextTile = row - 1 >= 0 ? this.board[row - 1][col] : this.newTile();
                            while (++row <= 9 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                                this.board[row][col].nextTile = this.selectedTile;
                                this.board[row][col].direction = this.board[row][col].chainCount = this.moveDir;
                                this.selectedTile = this.board[row][col];
                            }
                            break;
                        case 8:
                            this.fromTile.nextTile = row + 1 <= 9 ? this.board[row + 1][col] : this.newTile();
                            while (--row >= 0 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                                this.board[row][col].nextTile = this.selectedTile;
                                this.board[row][col].direction = this.board[row][col].chainCount = this.moveDir;
                                this.selectedTile = this.board[row][col];
                            }
                            break;
                        case 16:
                            this.fromTile.nextTile = col - 1 >= 0 ? this.board[row][col - 1] : this.newTile();
                            while (++col <= 9 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                                this.board[row][col].nextTile = this.selectedTile;
                                this.board[row][col].direction = this.board[row][col].chainCount = this.moveDir;
                                this.selectedTile = this.board[row][col];
                            }
                            break;
                        case 32:
                            this.fromTile.nextTile = col + 1 <= 9 ? this.board[row][col + 1] : this.newTile();
                            while (--col >= 0 && this.board[row][col].type <= 4 && this.board[row][col].type != 2) {
                                this.board[row][col].nextTile = this.selectedTile;
                                this.board[row][col].direction = this.board[row][col].chainCount = this.moveDir;
                                this.selectedTile = this.board[row][col];
                            }
                            break;
                        default:
                            break;
                    }

                    // The entry cell of the line is remembered so paint() skips it while the step
                    // animates, and a new tile in front refills the cell the line leaves.
                    this.animCol = this.selectedTile.col;
                    this.animRow = this.selectedTile.row;
                    Tile head = this.newTile();
                    head.nextTile = this.selectedTile;
                    this.selectedTile = head;
                    // The cell moved into is eaten: it becomes a cleared cell, and a wild tile
                    // lost this way is taken off wildTiles.
                    if (this.fromTile.nextTile.type == 3) {
                        --this.wildTiles;
                    }

                    this.fromTile.nextTile.type = 5;
                    Tile node = this.selectedTile;
                    node.valueO = node.code;
                    node.valueN = node.type;

                    for (; node.nextTile != null; node = node.nextTile) {
                        node.nextTile.valueO = node.nextTile.code;
                        node.nextTile.code = node.valueO;
                        node.nextTile.valueN = node.nextTile.type;
                        node.nextTile.type = node.valueN;
                        if (node.bonusKind > 0) {
                            node.nextTile.bonusKind = node.bonusKind;
                            node.nextTile.bonusTurns = node.bonusTurns;
                            this.activeTile = node.nextTile;
                            node.bonusKind = 0;
                            node.bonusTurns = 0;
                        }

                        // fromTile follows the special as its content shifts forward.
                        if (node.nextTile.type == 4) {
                            this.fromTile = node.nextTile;
                        }

                        node.redraw = true;
                    }

                    this.animating = true;
                    Tile first = this.selectedTile;
                    this.selectedTile = this.selectedTile.nextTile;
                    resetTile(first);
                }

                this.applyMovement();
                break;
            case 6: {
                // Pause after the special's step; the line is redrawn until 300 ms have passed.
                for (Tile tile = this.selectedTile; tile != null; tile = tile.nextTile) {
                    tile.redraw = true;
                }

                if (this.stateStamp == -1L) {
                    this.stateStamp = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - this.stateStamp < 300L) {
                    break;
                }

                this.chooseRandomSpeed();
                // A special that slid onto an off-board tile has left the board. Its tile goes
                // back to the pool and a new special may appear.
                if (this.fromTile.row == -1 && this.fromTile.col == -1) {
                    resetTile(this.fromTile);
                    this.fromTile = null;
                    this.moveDir = -1;
                    this.bonusSpawned = false;
                }

                this.stateStamp = -1L;
                // Links and pool are reset before legal moves are recomputed on the changed board.
                this.resetLinks(true);
                if (this.findMatches()) {
                    this.screenState = 8;
                } else {
                    this.setState(1);
                }

                this.stepCount = 0;
                break;
            }
            // Human swap animation, in three stages kept in stepCount.
            case 7: {
                this.markEdgeFlags();
                // Stage 0 exchanges the two cells and marks the area around the source for redraw.
                if (this.stepCount == 0) {
                    this.swapTiles(this.board[this.cursorRow][this.cursorCol], this.board[this.dragRow][this.dragCol]);
                    this.board[this.dragRow][this.dragCol].redraw = true;

                    for (int dx = -1; dx < 2; ++dx) {
                        for (int dy = -1; dy < 2; ++dy) {
                            if (dx + this.dragRow >= 0 && dy + this.dragCol >= 0 && dx + this.dragRow <= 9 && dy + this.dragCol <= 9) {
                                this.board[dx + this.dragRow][dy + this.dragCol].redraw = true;
                            }
                        }
                    }

                    this.dragging = false;
                    this.stateStamp = -1L;
                    this.stepCount = 1;
                    break;
                }

                // Stage 1 blinks the source every 200 ms.
                if (this.stepCount == 1) {
                    if (this.blinkCountTime == -1L) {
                        this.blinkCountTime = System.currentTimeMillis();
                    }

                    if (System.currentTimeMillis() - this.blinkCountTime > 200L) {
                        this.board[this.dragRow][this.dragCol].redraw = true;
                        this.blinkCountTime = System.currentTimeMillis();
                        this.dragBlink = !this.dragBlink;
                        // blinkCount starts at -1, so the test first passes when it reads 5: seven
                        // toggles, about 1.4 s, before dragBlink is forced back on.
                        if (this.blinkCount++ > 4L) {
                            this.dragBlink = true;
                            this.blinkCount = -1L;
                            this.blinkCountTime = -1L;
                            this.stepCount = 2;
                        }
                    }
                    break;
                }

                // Stage 2 recomputes moves and only then charges for the swap.
                this.dragCol = -1;
                this.dragRow = -1;
                this.resetLinks(true);
                if (this.findMatches()) {
                    this.screenState = 8;
                } else {
                    this.setState(1);
                }

                // A contest swap costs swapCost bonus; a duel swap costs 25 coins.
                if (this.mode == 0) {
                    this.bonus -= this.swapCost;
                    this.dirtyFlags |= 16;
                } else {
                    this.coinsA -= 25;
                    this.dirtyFlags |= 32;
                }

                this.stepCount = 0;
                break;
            }
            case 8:
                // Contest with no legal move: the dialog depends on what the player can still use.
                if (this.mode == 0) {
                    if (this.legalMoves.size() == 0) {
                        // Neither a swap nor a shuffle is affordable. With no wild tile left the
                        // level is lost (endingType 2); with one left a different dialog is shown.
                        if (this.bonus < this.swapCost && this.bonus < this.shuffleCost) {
                            if (this.wildTiles <= 0) {
                                this.screenState = 15;
                                this.endingType = 2;
                                this.resourceBytes = SnakeMenu.joinEncoded(102, 104, true);
                                this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 9, (byte) 5);
                                this.dirtyFlags |= 0xda95;
                                this.stepCount = 0;
                            } else {
                                this.setMessage(128, 151, 2, -1);
                            }
                        } else {
                            this.setMessage(128, 129, 2, -1);
                        }

                        this.updateSoftKeys();
                    }
                    break;
                }

                // Duel with no move: the human gets the buy dialog if they may still buy this
                // turn, otherwise the duel ends.
                if (this.coinsFlagA) {
                    this.setMessage(128, 129, 2, -1);
                } else {
                    this.setState(20);
                }

                this.updateSoftKeys();
                break;
            case 9:
                // Computer chain reveal: every 200 ms one more cell of pathCodes is linked and the
                // cursor moves onto it.
                if (this.stateStamp == -1L) {
                    this.stateStamp = System.currentTimeMillis();
                    this.selectedTile = null;
                }

                if (System.currentTimeMillis() - this.stateStamp > 200L) {
                    this.prevRow = this.cursorRow;
                    this.prevCol = this.cursorCol;
                    this.markEdgeFlags();
                    this.stateStamp = System.currentTimeMillis();
                    // Each step relinks the path from its start, so the shown chain grows by one
                    // cell per step.
                    if (this.stepCount < this.stepLimit) {
                        ++this.stepCount;
                        this.lastTile = this.board[this.pathCodes[this.stepCount - 1] / 10][this.pathCodes[this.stepCount - 1] % 10];
                        this.selectedTile = this.board[this.pathCodes[0] / 10][this.pathCodes[0] % 10];

                        for (int i = 0; i < this.stepCount; ++i) {
                            int row = this.pathCodes[i] / 10;
                            int col = this.pathCodes[i] % 10;
                            this.board[row][col].linked = true;
                            this.board[row][col].redraw = true;
                            if (i + 1 < this.stepCount) {
                                int nextRow = this.pathCodes[i + 1] / 10;
                                int nextCol = this.pathCodes[i + 1] % 10;
                                this.board[row][col].nextTile = this.board[nextRow][nextCol];
                                // Directions follow the same codes tryLink() uses for a human
                                // chain, so clearing and sliding work the same way.
                                if (row > nextRow) {
                                    this.board[row][col].direction = 4;
                                } else if (row < nextRow) {
                                    this.board[row][col].direction = 8;
                                } else if (col > nextCol) {
                                    this.board[row][col].direction = 16;
                                } else if (col < nextCol) {
                                    this.board[row][col].direction = 32;
                                }
                            }
                        }

                        this.chainLength = this.stepCount;
                        this.cursorRow = this.lastTile.row;
                        this.cursorCol = this.lastTile.col;
                        break;
                    }

                    // Whole chain shown: it clears like a human chain, but scores chainScore() and
                    // credits coinsB/collectedB to the computer side.
                    Tile node = this.selectedTile;
                    // The head's chainCount takes its own direction, and each later node takes its
                    // predecessor's, as in the human clear.
                    node.chainCount = node.direction;
                    this.chainSpecial = 0;

                    for (; node != null; node = node.nextTile) {
                        if (node.type == 1) {
                            ++this.chainSpecial;
                        }

                        node.type = 5;
                        if (node.nextTile != null) {
                            node.nextTile.chainCount = node.direction;
                        }

                        if (node.fresh) {
                            node.fresh = false;
                            ++this.coinsB;
                            ++this.collectedB;
                            this.dirtyFlags |= 0x40;
                        }

                        node.linked = false;
                        node.redraw = true;
                    }

                    // The computer's chain counts against its own table, and its points use
                    // chainScore() with the jokers counted above.
                    this.consumeTypeAt(chainValue(this.selectedTile), this.chainLength, true);
                    this.scoreB += chainScore(this.chainLength, this.chainSpecial);
                    this.dirtyFlags |= 0x1008;
                    // A computer chain of more than five cells also leaves a joker.
                    this.spawnJoker(this.chainLength);
                    this.chainTiles(0);
                    this.setState(2);
                    return;
                }
                break;
            case 10:
                // Decision after the ten search steps.
                if (this.stepCount >= 10) {
                    if (this.coinsFlagB) {
                        // No plain chain and no swap worth more than 25 + swapMargin: with 25
                        // coins the computer shuffles, otherwise the turn passes, or the duel ends
                        // if the human cannot pay either.
                        if (this.bestPick == -1 && this.bestScore < 25 + this.swapMargin) {
                            // With 25 coins or more the computer shuffles; state 3 then returns to
                            // state 10.
                            if (25 <= this.coinsB) {
                                this.setState(3);
                                this.resources.playSong(2, false);
                                this.stepCount = 0;
                                this.stateStamp = -1L;
                                this.updateSoftKeys();
                                return;
                            }

                            if (this.coinsA >= 25) {
                                this.playerTurn = true;
                                this.coinsFlagA = true;
                                this.dragCol = -1;
                                this.dragRow = -1;
                                this.setState(8);
                            } else {
                                this.setState(20);
                            }
                            return;
                        }

                        // A swap is used only when it beats the best plain chain, clears the
                        // margin and is affordable.
                        if (this.bestScore > this.bestPick && this.bestScore > 25 + this.swapMargin && 25 <= this.coinsB) {
                            this.stateStamp = -1;
                            int foundRow = -1;
                            int foundCol = -1;

                            // The swap tile's source is the first joker not on the path, taken at
                            // once, or else the first cell of bestType not on the path. Cells are
                            // scanned as row * 10 + col.
                            for (int cell = 0; cell < 100; ++cell) {
                                int row = cell / 10;
                                int col = cell % 10;
                                if (this.board[row][col].code == this.bestType || this.board[row][col].type == 1) {
                                    if (this.board[row][col].type == 1) {
                                        if (!this.containsCode(cell)) {
                                            foundRow = row;
                                            foundCol = col;
                                            break;
                                        }
                                    } else if (foundRow == -1 && foundCol == -1 && !this.containsCode(cell)) {
                                        foundRow = row;
                                        foundCol = col;
                                    }
                                }
                            }

                            if (foundRow != -1 && foundCol != -1) {
                                // Paid only once a source is found; otherwise the plain chain stays.
                                this.bestPick = -1;
                                this.coinsB -= 25;
                                this.dirtyFlags |= 0x40;
                                this.swapCell = foundRow * 10 + foundCol;
                                this.dragging = true;
                                this.resetLinks(true);
                                this.screenState = 11;
                                this.stepCount = 0;
                                this.updateSoftKeys();
                                return;
                            }
                        }

                        this.dirtyFlags |= 1;
                    }

                    // No plain chain: the human takes the turn only with 25 coins or more;
                    // otherwise the duel ends.
                    if (this.bestPick == -1) {
                        if (this.coinsA >= 25) {
                            this.playerTurn = true;
                            this.coinsFlagA = true;
                            this.dragCol = -1;
                            this.dragRow = -1;
                            if (this.findMatches()) {
                                this.setState(8);
                            } else {
                                this.setState(1);
                            }
                        } else {
                            this.setState(20);
                        }
                        return;
                    }

                    // Plain chain: the cursor walks to its first cell in state 12, then the reveal
                    // runs in state 9.
                    this.bestType = -1;
                    this.bestCell = -1;
                    this.bestScore = -1;
                    this.bestPick = -1;
                    this.stateStamp = -1;
                    this.selectedTile = null;
                    this.stepLimit = this.chainLength = this.pathCodes.length;
                    this.afterStep = 0;
                    this.afterState = 9;
                    this.targetRow = this.pathCodes[0] / 10;
                    this.targetCol = this.pathCodes[0] % 10;
                    this.screenState = 12;
                    return;
                }

                if (this.stepCount < 5) {
                    // look for two groups of the same type that a single swap can join
                    try {
                        // Steps 0..4 each search one type, typeTable[stepCount]. An exception
                        // during the search is caught and ignored, so that step ends with whatever
                        // it found before it.
                        if (this.candidates == null) {
                            this.candidates = new Vector();
                        }

                        // The flood marks are cleared, then countConnected() floods each cell of
                        // the type that no earlier flood reached.
                        this.unlinkAll(true);
                        int type = this.typeTable[this.stepCount][0];
                        this.candidates.removeAllElements();

                        for (int row = 0; row < 10; ++row) {
                            for (int col = 0; col < 10; ++col) {
                                if (!this.board[row][col].linked && this.board[row][col].code == type && this.board[row][col].type == 0) {
                                    // The group size goes into reachCount so collectGroupCells()
                                    // can size its array.
                                    int size = this.countConnected(row, col, type);
                                    this.board[row][col].reachCount = size;
                                    int cell = row * 10 + col;
                                    if (size >= 2) {
                                        this.candidates.addElement(new Integer(cell));
                                    }
                                }
                            }
                        }

                        // resetLinks(false) frees the pool and visited flags but keeps the linked
                        // marks collectGroup() follows.
                        this.resetLinks(false);
                        if (this.candidates.size() >= 2) {
                            for (int first = 0; first < this.candidates.size(); ++first) {
                                for (int second = first + 1; second < this.candidates.size(); ++second) {
                                    // Both groups are collected fresh for every pair, since
                                    // collectGroupCells() clears visited each time.
                                    Tile[] groupA = this.collectGroupCells((Integer) this.candidates.elementAt(first));
                                    Tile[] groupB = this.collectGroupCells((Integer) this.candidates.elementAt(second));

                                    for (int a = 0; a < groupA.length; ++a) {
                                        for (int b = 0; b < groupB.length; ++b) {
                                            int dx = Math.abs(groupA[a].row - groupB[b].row);
                                            int dy = Math.abs(groupA[a].col - groupB[b].col);
                                            // Cells of two different groups can be joined through
                                            // one cell between them when they are diagonal
                                            // neighbours or two apart in a line. That middle cell
                                            // is the swap target.
                                            if (dx == 1 && dy == 1 || dx == 0 && dy == 2 || dy == 0 && dx == 2) {
                                                Tile chainA = this.buildChain(groupA[a].row, groupA[a].col, type);
                                                Tile chainB = this.buildChain(groupB[b].row, groupB[b].col, type);
                                                int row;
                                                int col;
                                                // Diagonal pair: the corner at chainA's row and
                                                // chainB's column is used when it is fresh or a
                                                // joker, both of which add value; otherwise the
                                                // other corner is used.
                                                if (dx == 1 && dy == 1) {
                                                    if (!this.board[chainA.row][chainB.col].fresh && this.board[chainA.row][chainB.col].type != 1) {
                                                        row = chainB.row;
                                                        col = chainA.col;
                                                    } else {
                                                        row = chainA.row;
                                                        col = chainB.col;
                                                    }
                                                } else if (dx == 0 && dy == 2) {
                                                    row = chainA.row;
                                                    if (chainA.col < chainB.col) {
                                                        col = chainA.col + 1;
                                                    } else {
                                                        col = chainB.col + 1;
                                                    }
                                                } else {
                                                    col = chainA.col;
                                                    row = (chainA.row < chainB.row ? chainA : chainB).row + 1;
                                                }

                                                int value;
                                                // The joined path's value counts both chains plus
                                                // the middle, adding its joker and fresh cell if
                                                // present. Two 2-cell chains give 5 cells and a base
                                                // of 15.
                                                if ((value = this.scoreFor(chainA.chainCount + chainB.chainCount + 1,
                                                        chainA.valueO + chainB.valueO + (this.board[row][col].type == 1 ? 1 : 0),
                                                        chainA.valueN + chainB.valueN + (this.board[row][col].fresh ? 1 : 0), indexOfType(this.typeTableB, type))) > this.bestScore) {
                                                    this.bestScore = value;
                                                    this.bestCell = row * 10 + col;
                                                    this.bestType = type;
                                                    this.buildChainCodes(chainA, chainB, this.bestCell);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // evaluate plain chains, two board rows per step
                    int firstRow = (this.stepCount - 5) * 2;
                    // stepCount 7 covers rows 4 and 5, so steps 5 to 9 cover the whole board.
                    int lastRow = (this.stepCount - 5) * 2 + 1;
                    for (int row = firstRow; row <= lastRow; ++row) {
                        for (int col = 0; col < 10; ++col) {
                            // buildChain() returns the best path starting at each cell. Only
                            // chains of three or more count, and resetLinks() frees the search
                            // nodes after each cell.
                            Tile chain = this.buildChain(row, col, this.board[row][col].code);
                            int value = this.scoreOf(chain, indexOfType(this.typeTableB, this.board[row][col].code));
                            if (chain.chainCount > 2 && value > this.bestPick) {
                                this.bestPick = value;
                                this.buildPath(chain);
                            }

                            this.resetLinks(true);
                        }
                    }
                }

                ++this.stepCount;
                break;
            case 11:
                // Computer swap, one stage per 200 ms tick.
                if (System.currentTimeMillis() - this.stateStamp > 200L) {
                    this.stateStamp = System.currentTimeMillis();
                    switch (this.stepCount) {
                        case 0:
                            this.dragBlink = true;
                            this.afterStep = 1;
                            this.afterState = 11;
                            this.targetRow = this.swapCell / 10;
                            this.targetCol = this.swapCell % 10;
                            this.stateStamp = System.currentTimeMillis();
                            this.screenState = 12;
                            break;
                        // The cursor has reached swapCell, which becomes the source; it then walks
                        // to the target.
                        case 1:
                            this.afterStep = 2;
                            this.afterState = 11;
                            this.dragRow = this.cursorRow;
                            this.dragCol = this.cursorCol;
                            this.targetRow = this.bestCell / 10;
                            this.targetCol = this.bestCell % 10;
                            this.stateStamp = System.currentTimeMillis();
                            this.screenState = 12;
                            break;
                        case 2: {
                            this.resources.playSong(8, false);
                            // Only type and code are exchanged; fresh flags and markers stay with
                            // their cells.
                            int type = this.board[this.dragRow][this.dragCol].type;
                            int code = this.board[this.dragRow][this.dragCol].code;
                            this.board[this.dragRow][this.dragCol].type = this.board[this.cursorRow][this.cursorCol].type;
                            this.board[this.dragRow][this.dragCol].code = this.board[this.cursorRow][this.cursorCol].code;
                            this.board[this.cursorRow][this.cursorCol].type = type;
                            this.board[this.cursorRow][this.cursorCol].code = code;
                            this.stateStamp = -1L;
                            this.dragBlink = false;
                            this.blinkCount = 0L;
                            this.stepCount = 3;
                            break;
                        }
                        case 3:
                            this.dragBlink = !this.dragBlink;
                            // Starting from 0 this gives six toggles, one per tick.
                            if (this.blinkCount++ > 4L) {
                                this.dragBlink = true;
                                this.blinkCount = -1L;
                                this.stepCount = 4;
                            }
                            break;
                        // Stage 4 redraws the area, then plays the joined path like a plain chain
                        // from its first cell.
                        case 4:
                            for (int dx = -1; dx < 2; ++dx) {
                                for (int dy = -1; dy < 2; ++dy) {
                                    if (dx + this.dragRow >= 0 && dy + this.dragCol >= 0 && dx + this.dragRow <= 9 && dy + this.dragCol <= 9) {
                                        this.board[dx + this.dragRow][dy + this.dragCol].redraw = true;
                                    }
                                }
                            }

                            if (this.dragRow == 0 || this.dragRow == 9 || this.dragCol == 0 || this.dragCol == 9) {
                                this.dirtyFlags |= 1;
                            }

                            this.dragCol = -1;
                            this.dragRow = -1;
                            this.resetLinks(true);
                            this.targetRow = this.chainCodes[0] / 10;
                            this.targetCol = this.chainCodes[0] % 10;
                            this.afterStep = 0;
                            this.afterState = 9;
                            this.bestType = -1;
                            this.bestCell = -1;
                            this.bestScore = -1;
                            this.bestPick = -1;
                            this.stateStamp = -1;
                            this.selectedTile = null;
                            this.pathCodes = this.chainCodes;
                            this.stepCount = 0;
                            this.stepLimit = this.chainLength = this.chainCodes.length;
                            this.resetLinks(true);
                            this.dragging = false;
                            this.screenState = 12;
                            break;
                        default:
                            break;
                    }

                    // During the exchange and blink (stages 2 and 3) the area around the source is
                    // redrawn each tick.
                    if (this.stepCount != 2 && this.stepCount != 3) {
                        break;
                    }

                    for (int dx = -1; dx < 2; ++dx) {
                        for (int dy = -1; dy < 2; ++dy) {
                            if (dx + this.dragRow >= 0 && dy + this.dragCol >= 0 && dx + this.dragRow <= 9 && dy + this.dragCol <= 9) {
                                this.board[dx + this.dragRow][dy + this.dragCol].redraw = true;
                            }
                        }
                    }
                }
                break;
            case 12:
                // Cursor walk: one cell per 200 ms, rows first, then columns; on arrival control
                // passes to afterState at afterStep.
                if (System.currentTimeMillis() - this.stateStamp > 200L) {
                    this.stateStamp = System.currentTimeMillis();
                    this.prevRow = this.cursorRow;
                    this.prevCol = this.cursorCol;
                    if (this.prevRow == 0 || this.prevRow >= 8 || this.prevCol == 0 || this.prevCol == 9) {
                        this.dirtyFlags |= 1;
                    }

                    if (this.targetRow != this.cursorRow) {
                        if (this.cursorRow > this.targetRow) {
                            --this.cursorRow;
                            break;
                        }
                        ++this.cursorRow;
                        break;
                    }

                    if (this.targetCol != this.cursorCol) {
                        if (this.cursorCol > this.targetCol) {
                            --this.cursorCol;
                            break;
                        }
                        ++this.cursorCol;
                        break;
                    }

                    this.screenState = this.afterState;
                    this.stepCount = this.afterStep;
                }
                break;
            // The result screen repaints its soft keys every frame.
            case 20:
                this.dirtyFlags |= 0x200;
                break;
            case 21:
            case 22:
                this.onActivate();
                break;
            case 23:
                this.dirtyFlags |= 0x200;
                break;
            default:
                break;
        }

        // The assignment sits inside the test: animPhase flips each frame and the counters advance
        // only when it turns true.
        if (this.animPhase = !this.animPhase) {
            ++this.animTick;
            ++this.spriteFrame;
            if (this.pulseLevel < 0) {
                this.pulseLevel = 0;
                animTimerForward = true;
            }

            if (animTimerForward) {
                this.pulseLevel = this.pulseLevel + 1;
            } else {
                this.pulseLevel = this.pulseLevel - 1;
            }

            // It reverses at 3 and below 1, so from 0 it runs 1, 2, 3, 2, 1, 0, 1 and so on.
            if (this.pulseLevel >= 3 || this.pulseLevel < 1) {
                animTimerForward = !animTimerForward;
            }
        }

        if (this.animTick >= 12) {
            this.animTick = 0;
        }

        if (this.spriteFrame >= 3) {
            this.spriteFrame = 0;
        }

        if (this.activeTile != null) {
            // A marker blinks faster as it nears its end. bonusTurns 0..3 indexes
            // markerBlinkIntervals, so it must stay within 0..3.
            if (System.currentTimeMillis() - this.selectionBlinkTime >= this.markerBlinkIntervals[this.activeTile.bonusTurns]) {
                this.selectionBlinkTime = System.currentTimeMillis();
                this.selectionBlink = !this.selectionBlink;
            }

            // The marker cell is redrawn every frame so its blink shows.
            this.activeTile.redraw = true;
        }

        // Cursor redraw area, by default the 3 by 3 block around the cursor, clipped to the board.
        if (this.screenState != 0 && this.screenState < 14) {
            int fromX = -1;
            int fromY = -1;
            int toX = 2;
            int toY = 2;
            // The block is widened one cell toward the previous position; moving to a higher row
            // sets fromX to -2, which covers the old cursor's outer neighbours.
            if (this.prevRow > this.cursorRow) {
                toX = 3;
            }

            if (this.prevRow < this.cursorRow) {
                fromX = -2;
            }

            if (this.prevCol > this.cursorCol) {
                toY = 3;
            }

            if (this.prevCol < this.cursorCol) {
                fromY = -2;
            }

            // A duel score box adds one more column on the higher-row side and one more row on the
            // lower-col side.
            if (this.mode == 1 && this.chainLength > 1) {
                ++toX;
                --fromY;
            }

            for (int dx = fromX; dx < toX; ++dx) {
                for (int dy = fromY; dy < toY; ++dy) {
                    if (dx + this.cursorRow >= 0 && dy + this.cursorCol >= 0 && dx + this.cursorRow <= 9 && dy + this.cursorCol <= 9) {
                        this.board[dx + this.cursorRow][dy + this.cursorCol].redraw = true;
                    }
                }
            }
        }
    }

    /**
     * True when taking amount more would leave that side's count at zero or below; index must be
     * valid for the chosen table.
     */
    private boolean isTypeEmpty(int index, boolean own, int amount) {
        int[][] table = !own ? this.typeTableB : this.typeTable;
        return table[index][1] - amount <= 0;
    }

    /**
     * Computer's value of a chain: the duel chain score for count cells and jokers, plus
     * spaceMultiplier per fresh cell. Four cells, no joker and two fresh give 10 + 4 = 14.
     */
    private int scoreFor(int count, int jokers, int fresh, int index) {
        int value = count * (count + 1) / 2 * (jokers + 1) + fresh * this.spaceMultiplier;
        // A type the computer has already finished earns no bonus.
        if (this.typeTableB[index][1] == 0) {
            return value;
        }
        // Finishing one of the computer's own types adds 25.
        if (this.isTypeEmpty(index, false, count)) {
            value += 25;
        }

        // At stake 1, also emptying the same row index in the human's table adds 16.
        if (this.modeChoice == 1 && this.isTypeEmpty(index, true, count)) {
            value += 16;
        }

        return value;
    }

    /**
     * Triangular number times (jokers + 1): four cells with one joker give 4 * 5 / 2 * 2 = 20.
     */
    private static int chainScore(int count, int jokers) {
        return count * (2 + (count - 1)) / 2 * (jokers + 1);
    }

    /**
     * A missing chain scores -1, so any real chain beats it.
     */
    private int scoreOf(Tile chain, int index) {
        if (chain == null) {
            return -1;
        }
        return this.scoreFor(chain.chainCount, chain.valueO, chain.valueN, index);
    }

    /**
     * Depth-first search for the highest-valued simple path from (row, col) over cells whose code
     * matches or that are jokers. visited marks only the current path and is cleared on return, so
     * every path is tried. Each call returns a pool node linked to its best branch, with
     * chainCount, valueO and valueN holding the path's length, jokers and fresh cells.
     */
    private Tile buildChain(int row, int col, int type) {
        this.board[row][col].visited = true;
        Tile[] branches = new Tile[4];
        if (row - 1 >= 0 && !this.board[row - 1][col].visited && (type == this.board[row - 1][col].code || this.board[row - 1][col].type == 1)) {
            branches[0] = this.buildChain(row - 1, col, type);
        }

        if (col - 1 >= 0 && !this.board[row][col - 1].visited && (type == this.board[row][col - 1].code || this.board[row][col - 1].type == 1)) {
            branches[1] = this.buildChain(row, col - 1, type);
        }

        if (row + 1 <= 9 && !this.board[row + 1][col].visited && (type == this.board[row + 1][col].code || this.board[row + 1][col].type == 1)) {
            branches[2] = this.buildChain(row + 1, col, type);
        }

        if (col + 1 <= 9 && !this.board[row][col + 1].visited && (type == this.board[row][col + 1].code || this.board[row][col + 1].type == 1)) {
            branches[3] = this.buildChain(row, col + 1, type);
        }

        int bestValue = -1;
        int bestBranch = 0;
        int branchCount = -1;
        int branchJokers = -1;
        int branchFresh = -1;

        // Branches compete by scoreFor(). A tie keeps the earlier branch in the order row - 1, col
        // - 1, row + 1, col + 1.
        for (int i = 0; i < 4; ++i) {
            int value = this.scoreOf(branches[i], indexOfType(this.typeTableB, type));
            if (branches[i] != null && value > bestValue) {
                bestBranch = i;
                bestValue = value;
                branchCount = branches[i].chainCount;
                branchJokers = branches[i].valueO;
                branchFresh = branches[i].valueN;
            }
        }

        // Unmarking on the way back lets other paths through this cell be tried.
        this.board[row][col].visited = false;
        int fresh = 0;
        if (this.board[row][col].fresh) {
            fresh = 1;
        }

        int joker = 0;
        if (this.board[row][col].type == 1) {
            joker = 1;
        }

        // With no branch, the cell alone is a one-node path.
        if (bestValue == -1) {
            return this.makeNode(1, joker, fresh, null, row, col);
        }
        return this.makeNode(1 + branchCount, joker + branchJokers, fresh + branchFresh, branches[bestBranch], row, col);
    }

    /**
     * Hands out the first free pool tile, fully reset, with slide offsets at 255 and position off
     * the board.
     */
    private Tile obtainTile() {
        Tile tile = null;

        for (int i = 0; i < this.tilePool.length; ++i) {
            if (this.tilePool[i].free) {
                tile = this.tilePool[i];
                break;
            }
        }

        // With no free tile the pool doubles: 50 in use gives 100, the old 50 stay in place, and
        // tile 50 is returned.
        if (tile == null) {
            int length = this.tilePool.length;
            Tile[] grown = new Tile[length * 2];

            for (int i = 0; i < length * 2; ++i) {
                grown[i] = i < length ? this.tilePool[i] : new Tile();
            }

            this.tilePool = grown;
            tile = this.tilePool[length];
        }

        tile.free = false;
        tile.type = 0;
        tile.code = 0;
        tile.fresh = true;
        tile.nextTile = null;
        tile.bonusKind = 0;
        tile.bonusTurns = 0;
        tile.slideX = 255;
        tile.slideY = 255;
        tile.col = -1;
        tile.row = -1;
        tile.direction = -1;
        tile.reachCount = 0;
        tile.valueN = 0;
        tile.valueO = 0;
        tile.chainCount = 0;
        tile.visited = false;
        tile.redraw = false;
        tile.animated = false;
        tile.linked = false;
        tile.justSpawned = false;
        tile.removed = false;
        return tile;
    }

    /**
     * Wraps a search result in a pool tile: count in chainCount, jokers in valueO, fresh cells in
     * valueN.
     */
    private Tile makeNode(int count, int jokers, int fresh, Tile next, int row, int col) {
        Tile tile = this.obtainTile();
        tile.chainCount = count;
        tile.valueO = jokers;
        tile.valueN = fresh;
        tile.nextTile = next;
        tile.row = row;
        tile.col = col;
        return tile;
    }

    /**
     * Flood fill over cells of type code (plain or block tiles, or jokers) joined to (row, col).
     * Every cell reached is marked linked and for redraw, and the marks stay for the caller to use
     * or clear. Returns the group size including the start cell.
     */
    private int countConnected(int row, int col, int type) {
        this.board[row][col].linked = true;
        this.board[row][col].redraw = true;
        int[] counts = new int[4];
        if (row - 1 >= 0 && this.board[row - 1][col].type <= 2 && !this.board[row - 1][col].linked
                && (type == this.board[row - 1][col].code || this.board[row - 1][col].type == 1)) {
            counts[0] = this.countConnected(row - 1, col, type);
        }

        if (col - 1 >= 0 && this.board[row][col - 1].type <= 2 && !this.board[row][col - 1].linked
                && (type == this.board[row][col - 1].code || this.board[row][col - 1].type == 1)) {
            counts[1] = this.countConnected(row, col - 1, type);
        }

        if (row + 1 <= 9 && this.board[row + 1][col].type <= 2 && !this.board[row + 1][col].linked
                && (type == this.board[row + 1][col].code || this.board[row + 1][col].type == 1)) {
            counts[2] = this.countConnected(row + 1, col, type);
        }

        if (col + 1 <= 9 && this.board[row][col + 1].type <= 2 && !this.board[row][col + 1].linked
                && (type == this.board[row][col + 1].code || this.board[row][col + 1].type == 1)) {
            counts[3] = this.countConnected(row, col + 1, type);
        }

        // Group size is this cell plus the groups reached from each neighbour; a neighbour already
        // linked adds nothing.
        int total = 1;

        for (int i = 0; i < 4; ++i) {
            total += counts[i];
        }

        return total;
    }

    /**
     * Resets link, walk and slide-state flags on every cell, and with clearLinked the linked flags
     * too. It also frees the whole tile pool, so any refill or search list built from it ends
     * here.
     */
    private void resetLinks(boolean clearLinked) {
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                this.board[row][col].animated = false;
                this.board[row][col].nextTile = null;
                this.board[row][col].direction = 0;
                this.board[row][col].removed = false;
                // In a duel the search fields are also zeroed on board cells.
                if (this.mode == 1) {
                    this.board[row][col].valueO = 0;
                    this.board[row][col].chainCount = 0;
                    this.board[row][col].valueN = 0;
                }

                this.board[row][col].visited = false;
                if (clearLinked) {
                    this.board[row][col].linked = false;
                }
            }
        }

        for (int i = 0; i < this.tilePool.length; ++i) {
            resetTile(this.tilePool[i]);
        }
    }

    /**
     * Zeroes reachCount on every cell before findMatches() recounts it.
     */
    private void clearReachCounts() {
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                this.board[row][col].reachCount = 0;
            }
        }
    }

    /**
     * Draws the cell background by offsetting symbolsImage so only the wanted frame falls inside
     * the clip: frame 0 normal, 1 linked, 2 cleared at least once. Layered tiles (type 6 and up)
     * get none.
     */
    private void drawTileBackground(Graphics graphics, Tile tile) {
        int frame = 0;
        if (tile.row != -1 && tile.col != -1) {
            graphics.setClip(tile.row * ScreenLayout.tileSize + 14, tile.col * ScreenLayout.tileSize + 90, ScreenLayout.tileSize, ScreenLayout.tileSize);
            if (tile.type < 6) {
                // Linked cells are not highlighted in state 10, where the computer's search uses
                // linked as scratch marks.
                if (tile.linked && this.screenState != 10) {
                    frame = 1;
                } else if (!tile.fresh) {
                    frame = 2;
                }

                graphics.drawImage(this.symbolsImage, tile.row * ScreenLayout.tileSize + 14 - ScreenLayout.tileSize * frame, tile.col * ScreenLayout.tileSize + 90, 20);
            }

            // Drawing a background consumes the justSpawned request set by upgradeTile().
            tile.justSpawned = false;
        }
    }

    /**
     * Draws a cell's symbol, slide offset and bonus marker. Cleared cells and off-board tiles draw
     * nothing. Unless the tile is sliding, its background is drawn first.
     */
    private void drawTileOverlay(Graphics graphics, Tile tile, boolean clipToSlide) {
        if (tile.type == 5 || tile.row == -1 || tile.col == -1) {
            return;
        }

        int frameX = 0;
        int frameY = 0;
        if (!tile.animated) {
            this.drawTileBackground(graphics, tile);
        }

        // The swapped cells vanish on the off half of the swap blink.
        if (this.screenState == 11 && !this.dragBlink && (tile.row == this.cursorRow && tile.col == this.cursorCol || tile.row == this.dragRow && tile.col == this.dragCol)) {
            return;
        }

        if (this.screenState == 7 && !this.dragBlink && (tile.row == this.cursorRow && tile.col == this.cursorCol || tile.row == this.dragRow && tile.col == this.dragCol)) {
            return;
        }

        // Frame choice on the symbol sheet: jokers animate along row 1, wild tiles through column
        // 6, the special by direction and pulse, layered tiles use fixed columns.
        switch (tile.type) {
            case 1:
                frameX = this.animTick;
                frameY = 1;
                break;
            case 3:
                frameX = 6;
                frameY = 2 + this.spriteFrame;
                break;
            case 4:
                switch (this.moveDir) {
                    case 4:
                        frameX = 14;
                        frameY = this.pulseLevel;
                        break;
                    case 8:
                        frameX = 14;
                        frameY = 4 + this.pulseLevel;
                        break;
                    case 16:
                        frameX = 9 + this.pulseLevel;
                        frameY = 0;
                        break;
                    case 32:
                        frameX = 5 + this.pulseLevel;
                        frameY = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                frameX = 4;
                break;
            case 7:
                frameX = 3;
                break;
            default:
                // Plain and block colours use 14 frames per sheet row, so code 17 is column 3 of
                // row 1; a block uses the frame seven columns to the right.
                frameX = tile.code % 14;
                frameY = tile.code / 14;
                if (tile.type == 2) {
                    frameX += 7;
                }
                break;
        }

        int offsetX = 0;
        int offsetY = 0;
        // 255 means no slide; any other value shifts the drawing by that many pixels.
        if (tile.slideX != 255) {
            offsetX = tile.slideX;
        }

        if (tile.slideY != 255) {
            offsetY = tile.slideY;
        }

        // With clipToSlide the clip is shortened by the offset instead of moving the drawing.
        if (clipToSlide) {
            if (offsetY != 255) {
                graphics.setClip(tile.row * ScreenLayout.tileSize + 14, tile.col * ScreenLayout.tileSize + 90, ScreenLayout.tileSize, ScreenLayout.tileSize - offsetY);
            } else {
                graphics.setClip(tile.row * ScreenLayout.tileSize + 14, tile.col * ScreenLayout.tileSize + 90, ScreenLayout.tileSize - offsetX, ScreenLayout.tileSize);
            }
        } else {
            graphics.setClip(tile.row * ScreenLayout.tileSize + 14 + offsetX, tile.col * ScreenLayout.tileSize + 90 + offsetY, ScreenLayout.tileSize, ScreenLayout.tileSize);
        }

        graphics.drawImage(this.symbolsImage, tile.row * ScreenLayout.tileSize + 14 + offsetX - frameX * ScreenLayout.tileSize, tile.col * ScreenLayout.tileSize + 90 + offsetY - frameY * ScreenLayout.tileSize, 20);
        // Markers are shown only in a contest and not during the wild refill.
        if (this.mode == 0 && tile.bonusKind > 0 && this.screenState != 4) {
            graphics.setClip(tile.row * ScreenLayout.tileSize + 14 + offsetX, tile.col * ScreenLayout.tileSize + 90 + offsetY, ScreenLayout.tileSize, ScreenLayout.tileSize);
            int markX;
            int markY;
            // With selectionBlink set, the sheet is placed one cell right of and below the cell,
            // so nothing of it falls in the clip and the marker is hidden for that blink half.
            if (this.selectionBlink) {
                markX = -1;
                markY = -1;
            } else {
                markX = 13;
                markY = 2 + (tile.bonusKind - 1);
            }

            graphics.drawImage(this.symbolsImage, tile.row * ScreenLayout.tileSize + 14 + offsetX - markX * ScreenLayout.tileSize, tile.col * ScreenLayout.tileSize + 90 + offsetY - markY * ScreenLayout.tileSize, 20);
        }

        // The cell is up to date until something marks it again.
        tile.redraw = false;
    }

    /**
     * Draws the chain outline, the swap source box, the cursor and, in a duel, the running chain
     * score; nothing is drawn while paused.
     */
    private void drawHighlights(Graphics graphics) {
        if (this.paused) {
            return;
        }

        graphics.setColor(16711680);
        // The chain outline is drawn while the human selects or the computer reveals.
        if (this.selecting || this.screenState == 9) {
            Tile node = this.selectedTile;
            int incoming = 0;
            // During the reveal the joker count is recounted, since the score box reads it.
            if (this.screenState == 9) {
                this.chainSpecial = 0;
            }

            for (; node != null; node = node.nextTile) {
                node.redraw = true;
                if (this.screenState == 9 && node.type == 1) {
                    ++this.chainSpecial;
                }

                // sides of the cell that connect to its chain neighbours get no border
                boolean[] open = new boolean[4];
                // incoming carries the previous node's direction, so the side facing it is opened
                // as well. Sides 0..3 are left, top, right and bottom of the cell as drawn.
                if (node != this.selectedTile) {
                    switch (incoming) {
                        case 4:
                            open[2] = true;
                            break;
                        case 8:
                            open[0] = true;
                            break;
                        case 16:
                            open[3] = true;
                            break;
                        case 32:
                            open[1] = true;
                            break;
                        default:
                            break;
                    }
                }

                // The side toward the next node is opened, and its direction becomes the next
                // node's incoming side.
                if (node.nextTile != null) {
                    switch (node.direction) {
                        case 4:
                            open[0] = true;
                            incoming = 4;
                            break;
                        case 8:
                            open[2] = true;
                            incoming = 8;
                            break;
                        case 16:
                            open[1] = true;
                            incoming = 16;
                            break;
                        case 32:
                            open[3] = true;
                            incoming = 32;
                            break;
                        default:
                            break;
                    }
                }

                graphics.setColor(16776960);
                if (node.row >= 0 && node.col >= 0) {
                    for (int side = 0; side < 4; ++side) {
                        if (!open[side]) {
                            int x = node.row * ScreenLayout.tileSize + 14;
                            int y = node.col * ScreenLayout.tileSize + 90;
                            switch (side) {
                                case 0:
                                    graphics.drawLine(x, y, x, y + ScreenLayout.tileSize - 1);
                                    break;
                                case 1:
                                    graphics.drawLine(x, y, x + ScreenLayout.tileSize - 1, y);
                                    break;
                                case 2:
                                    graphics.drawLine(x + ScreenLayout.tileSize - 1, y, x + ScreenLayout.tileSize - 1, y + ScreenLayout.tileSize - 1);
                                    break;
                                case 3:
                                    graphics.drawLine(x, y + ScreenLayout.tileSize - 1, x + ScreenLayout.tileSize - 1, y + ScreenLayout.tileSize - 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // The chosen swap source gets a double frame.
        if (this.dragging) {
            graphics.setColor(65280);
            if (this.dragRow != -1 && this.dragCol != -1) {
                int x = this.dragRow * ScreenLayout.tileSize + 14;
                int y = this.dragCol * ScreenLayout.tileSize + 90;
                graphics.drawRect(x, y, ScreenLayout.tileSize - 1, ScreenLayout.tileSize - 1);
                graphics.drawRect(x - 1, y - 1, ScreenLayout.tileSize + 1, ScreenLayout.tileSize + 1);
            }
        } else {
            // The cursor colour shows whose turn it is in a duel.
            graphics.setColor(this.mode == 1 && !this.playerTurn ? 255 : 16711680);
        }

        int x = this.cursorRow * ScreenLayout.tileSize + 14;
        int y = this.cursorCol * ScreenLayout.tileSize + 90;
        graphics.drawRect(x, y, ScreenLayout.tileSize - 1, ScreenLayout.tileSize - 1);
        graphics.drawRect(x - 1, y - 1, ScreenLayout.tileSize + 1, ScreenLayout.tileSize + 1);
        // A duel shows the chain's score beside the cursor once it has three or more cells.
        if (this.mode == 1 && (this.selecting || this.screenState == 9 && this.stepCount > 2) && this.chainLength > 2) {
            graphics.setColor(0);
            int boxX = (this.cursorRow + 1) * ScreenLayout.tileSize + 14;
            int boxY = (this.cursorCol - 1) * ScreenLayout.tileSize + 90;
            graphics.fillRect(boxX, boxY, ScreenLayout.tileSize + (ScreenLayout.tileSize >> 1), ScreenLayout.tileSize - 2);
            SnakeMenu.setFontSet((byte) 1);
            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(chainScore(this.chainLength, this.chainSpecial)), boxX + (ScreenLayout.tileSize + (ScreenLayout.tileSize >> 1) >> 1), boxY + (ScreenLayout.tileSize >> 2), 17);
        }
    }

    /**
     * Draws one frame: chrome regions named in dirtyFlags, then the board or text of the current
     * state, then soft keys, title and any dialog on top. Board states repaint only cells marked
     * redraw, plus jokers, wild tiles and the special every frame because they animate.
     */
    public final void paint(Graphics graphics) {
        this.barWidth = 100;
        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        // top and areaHeight bound the side column between the top text row and the soft keys.
        int top = ScreenLayout.smallFontHeight + 5 + 5;
        int areaHeight = ScreenLayout.screenHeight - top - (ScreenLayout.fontHeight + 5) - 5;
        if (this.dirtyFlags > 0) {
            if ((this.dirtyFlags & 0x4000) == 16384) {
                SnakeMenu.drawFrame(graphics, 2);
            }

            if ((this.dirtyFlags & 0x2000) == 8192) {
                SnakeMenu.drawFrame(graphics, 0);
            }

            if ((this.dirtyFlags & 0x80) == 128) {
                graphics.setClip(ScreenLayout.buttonX, top + areaHeight - 114, 70, 114);
                graphics.drawImage(panelImage, ScreenLayout.buttonX - 272, top + areaHeight - 114 - 0, 20);
            }

            // Clearing the row above the board also cuts into the frame, so the frame is requested
            // too.
            if ((this.dirtyFlags & 2) == 2) {
                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                graphics.setColor(1251874);
                graphics.fillRect(8, 90 - ScreenLayout.tileSize, ScreenLayout.gridWidth + 12, ScreenLayout.tileSize);
                this.dirtyFlags |= 1;
            }

            if ((this.dirtyFlags & 1) == 1) {
                graphics.setClip(8, 90, 6, ScreenLayout.gridHeight);
                graphics.drawImage(panelImage, -366, 90, 20);
                graphics.setClip(14 + ScreenLayout.gridWidth, 90, 6, ScreenLayout.gridHeight);
                graphics.drawImage(panelImage, 14 + ScreenLayout.gridWidth - 380, 90, 20);
                graphics.setClip(8, 84, ScreenLayout.listWidth, 6);
                graphics.drawImage(panelImage, 8, -198, 20);
                graphics.setClip(8, 90 + ScreenLayout.gridHeight, ScreenLayout.listWidth, 6);
                graphics.drawImage(panelImage, 8, 90 + ScreenLayout.gridHeight - 288, 20);
            }

            // The own type panel shares space with the turn icons, so repainting it also requests
            // them.
            if ((this.dirtyFlags & 4) == 4) {
                int panelX = ScreenLayout.screenWidth - 8 - 62;
                int areaX = 14 + ScreenLayout.gridWidth + 6;
                int areaWidth = ScreenLayout.screenWidth - 8 - areaX;
                graphics.setColor(1251874);
                graphics.setClip(areaX, top, areaWidth, areaHeight >> 1);
                graphics.fillRect(areaX, top, areaWidth, areaHeight >> 1);
                this.dirtyFlags |= 0x8000;
                SnakeMenu.drawPanel(graphics, panelX, 68, 64, 144, 1);
                SnakeMenu.drawCellGrid(graphics, panelX + 2, 74, this.typeTable, 16);
                graphics.setClip(panelX, top, 62, areaHeight >> 1);
            }

            // The computer's panel fills the lower half of the side column and is drawn only in a
            // duel.
            if ((this.dirtyFlags & 8) == 8 && this.mode == 1) {
                int panelX = ScreenLayout.screenWidth - 8 - 62;
                int areaX = 14 + ScreenLayout.gridWidth + 6;
                int areaWidth = ScreenLayout.screenWidth - 8 - areaX;
                graphics.setColor(1251874);
                graphics.setClip(areaX, top + (areaHeight >> 1), areaWidth, areaHeight >> 1);
                graphics.fillRect(areaX, top + (areaHeight >> 1), areaWidth, areaHeight >> 1);
                this.dirtyFlags |= 0x8000;
                int panelY = top + areaHeight - 3 - 144;
                SnakeMenu.drawPanel(graphics, panelX, panelY, 64, 144, 2);
                SnakeMenu.drawCellGrid(graphics, panelX + 2, top + areaHeight - 3 - 144 + 41, this.typeTableB, 32);
            }

            // The counter redraws end with drawHeaderBackground() so the box outline stays intact.
            if ((this.dirtyFlags & 0x10) == 16) {
                graphics.setClip(ScreenLayout.halfWidthX, 1, 96, 56);
                graphics.drawImage(panelImage, ScreenLayout.halfWidthX - 0, -147, 20);
                SnakeMenu.setFontSet((byte) 6);
                SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.bonus), ScreenLayout.screenWidth >> 1, 10, 17);
                drawHeaderBackground(graphics);
            }

            if ((this.dirtyFlags & 0x20) == 32) {
                graphics.setClip(ScreenLayout.halfWidthX, 1, 48, 56);
                graphics.drawImage(panelImage, ScreenLayout.halfWidthX - 96, -147, 20);
                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.coinsA), (ScreenLayout.screenWidth >> 1) - 24, 10, 17);
                drawHeaderBackground(graphics);
            }

            if ((this.dirtyFlags & 0x40) == 64) {
                graphics.setClip(ScreenLayout.halfWidthX + 48, 1, 48, 56);
                graphics.drawImage(panelImage, ScreenLayout.halfWidthX + 48 - 96 - 48, -147, 20);
                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.coinsB), (ScreenLayout.screenWidth >> 1) + 24 - 1, 10, 17);
                drawHeaderBackground(graphics);
            }

            // The left panel shows the human's duel score or the contest score.
            if ((this.dirtyFlags & 0x800) == 2048) {
                SnakeMenu.setFontSet((byte) 1);
                graphics.setClip(10, 24, 111, 30);
                graphics.drawImage(panelImage, 10, -180, 20);
                SnakeMenu.drawText(graphics, SnakeMenu.levelText[142], 65, 8, 17);
                if (this.mode == 1) {
                    SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreA), 65, 32, 17);
                } else {
                    SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.score), 65, 32, 17);
                }
            }

            // The right panel shows the computer's score in a duel, or the time bar in a contest.
            if ((this.dirtyFlags & 0x1000) == 4096) {
                SnakeMenu.setFontSet((byte) 1);
                graphics.setClip(ScreenLayout.buttonRightX, 24, 111, 30);
                graphics.drawImage(panelImage, ScreenLayout.buttonRightX - 0, -180, 20);
                if (this.mode == 1) {
                    SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreB), ScreenLayout.buttonRightX + 55, 32, 17);
                    SnakeMenu.drawText(graphics, SnakeMenu.levelText[142], ScreenLayout.buttonRightX + 55, 8, 17);
                } else {
                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(ScreenLayout.innerButtonX, 30, this.barWidth, 20);
                    // filled = barWidth * timeLeft / maxTime, so 100 * 37 / 100 = 37 px; the clamp
                    // keeps it at full width when timeLeft reaches maxTime.
                    int filled = this.barWidth * this.timeLeft / this.maxTime;
                    if (this.timeLeft >= this.maxTime) {
                        filled = this.barWidth;
                    }

                    // At maxTime / 6 = 16 points or fewer the bar changes colour and is drawn only
                    // in blinkOn halves, so it flashes.
                    if (this.timeLeft > this.maxTime / 6) {
                        graphics.setColor(255);
                        graphics.fillRect(ScreenLayout.innerButtonX, 30, filled, 20);
                    } else if (this.blinkOn) {
                        graphics.setColor(16711680);
                        graphics.fillRect(ScreenLayout.innerButtonX, 30, filled, 20);
                    }

                    SnakeMenu.drawText(graphics, SnakeMenu.levelText[154], ScreenLayout.buttonRightX + 55, 8, 17);
                }
            }

            // Turn icons: the two 16-pixel icons swap sheet rows depending on playerTurn.
            if ((this.dirtyFlags & 0x8000) == 32768 && this.mode == 1) {
                int iconX = ScreenLayout.screenWidth - 8 - 20;
                int middleY = top + (areaHeight >> 1);
                if (this.playerTurn) {
                    graphics.setClip(iconX, middleY - 13 - 10, 16, 16);
                    graphics.drawImage(panelImage, iconX - 358, middleY - 13 - 16 - 0 - 10, 20);
                    graphics.setClip(iconX, middleY + 5 + 3, 16, 16);
                    graphics.drawImage(panelImage, iconX - 358, middleY + 5 - 0 + 3, 20);
                } else {
                    graphics.setClip(iconX, middleY - 13 - 10, 16, 16);
                    graphics.drawImage(panelImage, iconX - 358, middleY - 13 - 0 - 10, 20);
                    graphics.setClip(iconX, middleY + 5 + 3, 16, 16);
                    graphics.drawImage(panelImage, iconX - 358, middleY + 5 - 16 - 0 + 3, 20);
                }
            }

            if ((this.dirtyFlags & 0x100) == 256) {
                SnakeMenu.drawBorders(graphics, false, true);
            }
        }

        // State-specific body.
        switch (this.screenState) {
            case 0:
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        // The intro draws every background once at step 0; later steps only redraw
                        // highlighted cells.
                        if (this.stepCount == 0) {
                            this.drawTileBackground(graphics, this.board[row][col]);
                        }

                        if (this.board[row][col].redraw) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }
                break;
            case 1:
            case 3:
            case 4:
            case 8:
            case 13:
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        if (this.board[row][col].redraw || this.board[row][col].type == 1 || this.board[row][col].type == 3 || this.board[row][col].type == 4) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }

                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                if (this.screenState == 1) {
                    this.drawHighlights(graphics);
                }
                break;
            case 2:
            case 5:
                // Sliding states redraw backgrounds under the whole moving list first, then the
                // overlays above them.
                for (Tile tile = this.selectedTile; tile != null; tile = tile.nextTile) {
                    this.drawTileBackground(graphics, tile);
                }

                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        // Newly unlayered tiles get their background before their symbol.
                        if (this.board[row][col].redraw && this.board[row][col].justSpawned) {
                            this.drawTileBackground(graphics, this.board[row][col]);
                        }

                        // The entry cell of a sliding line is skipped while it animates.
                        if ((this.screenState != 2 || row != this.dragRow || col != this.dragCol || !this.animating)
                                && (this.screenState != 5 || row != this.animRow || col != this.animCol || !this.animating)
                                && (this.board[row][col].redraw || this.board[row][col].type == 1 || this.board[row][col].type == 3 || this.board[row][col].type == 4)) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }
                break;
            case 6:
                for (Tile tile = this.selectedTile; tile != null; tile = tile.nextTile) {
                    this.drawTileBackground(graphics, tile);
                }

                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        if (this.board[row][col].redraw || this.board[row][col].type == 1 || this.board[row][col].type == 3 || this.board[row][col].type == 4) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }
                break;
            case 7:
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        if (this.board[row][col].redraw || this.board[row][col].type == 1 || this.board[row][col].type == 3 || this.board[row][col].type == 4) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 10; ++col) {
                        if (this.board[row][col].redraw || this.board[row][col].type == 1 || this.board[row][col].type == 3 || this.board[row][col].type == 4) {
                            this.drawTileOverlay(graphics, this.board[row][col], false);
                        }
                    }
                }

                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                this.drawHighlights(graphics);
                break;
            case 14:
            case 16:
            case 17:
            case 19:
            case 24:
                SnakeMenu.setFontSet((byte) 5);
                if (this.frames != null) {
                    SnakeMenu.drawLines(graphics, this.frames, 140, 90 + ScreenLayout.tileSize * 5, 3, 0);
                }
                break;
            case 15:
                // A won level shows the four stats and a rank line; the other endings show the
                // wrapped text built when they began.
                if (this.endingType == 0) {
                    SnakeMenu.setFontSet((byte) 1);
                    SnakeMenu.drawText(graphics, SnakeMenu.levelText[62], ScreenLayout.centerX, 100, 17);
                    SnakeMenu.drawText(graphics, SnakeMenu.levelText[63], ScreenLayout.centerX, 120, 17);

                    for (int i = 0; i < 4; ++i) {
                        SnakeMenu.drawText(graphics, SnakeMenu.levelText[64 + i], 30, 150 + i * 20, 20);
                        SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.stats[i]), 260, 150 + i * 20, 24);
                    }

                    int y = 150 + 4 * SnakeMenu.glyphHeight + (SnakeMenu.glyphHeight >> 1);
                    byte[][] lines;
                    // When the rank did not rise, the text depends on whether the top threshold
                    // was crossed this level.
                    if (this.newRank <= this.oldRank) {
                        int topScore = SnakeMenu.rankThresholds[SnakeMenu.rankThresholds.length - 1] * 100;
                        if (this.levelStartScore < topScore && this.score >= topScore) {
                            this.resourceBytes = SnakeMenu.joinText(SnakeMenu.levelText[70], SnakeMenu.levelText[SaveData.rank + 71], true);
                        } else {
                            this.resourceBytes = SnakeMenu.joinText(SnakeMenu.levelText[68], SnakeMenu.levelText[SaveData.rank + 71], true);
                        }

                        lines = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.tileSize * 9, (byte) 2);
                        SnakeMenu.drawLines(graphics, lines, ScreenLayout.centerX, y, 17, 0);
                        if (this.oldRank < 24) {
                            lines = SnakeMenu.wrapText(SnakeMenu.joinText(SnakeMenu.levelText[69], SnakeMenu.encodeNumber(SnakeMenu.rankThresholds[SaveData.rank + 1] * 100), true), 280, (byte) 2);
                        }

                        y += 40;
                    } else {
                        lines = SnakeMenu.wrapText(SnakeMenu.joinText(SnakeMenu.levelText[70], SnakeMenu.levelText[SaveData.rank + 71], true), 280, (byte) 2);
                    }

                    if (this.oldRank < 24) {
                        SnakeMenu.drawLines(graphics, lines, ScreenLayout.centerX, y, 17, 0);
                    }
                    break;
                }

                SnakeMenu.setFontSet((byte) 5);
                if (this.frames != null) {
                    SnakeMenu.drawLines(graphics, this.frames, ScreenLayout.centerX, 90 + ScreenLayout.tileSize * 5, 3, 0);
                }
                break;
            case 18: {
                SnakeMenu.setFontSet((byte) 5);
                byte[][] lines = SnakeMenu.wrapText(SnakeMenu.levelText[106], 280, (byte) 5);
                SnakeMenu.drawLines(graphics, lines, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3, 0);
                // The stake box sits under the text lines; the loop walks y down over the lines
                // that are not empty.
                int y = (ScreenLayout.screenHeight >> 1) - (SnakeMenu.glyphHeight * (lines.length / 2) + 3);

                for (int i = 0; i < lines.length - 1 && lines[i].length != 0; ++i) {
                    y += SnakeMenu.glyphHeight + 2;
                }

                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                graphics.setColor(1251874);
                // The highlighted stake is drawn 28 pixels lower for choice 1.
                graphics.fillRect((ScreenLayout.screenWidth >> 1) - 80 - 1, y - 3 - 1, 162, 64);
                graphics.setColor(14595658);
                graphics.fillRect((ScreenLayout.screenWidth >> 1) - 80 - 1, y + this.modeChoice * 28 + 2 - 3 - 1, 162, 30);
                graphics.setColor(7887404);
                graphics.fillRect((ScreenLayout.screenWidth >> 1) - 80, y + this.modeChoice * 28 + 2 - 3, 160, 28);

                for (int i = 0; i < this.bonusValues.length; ++i) {
                    SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.bonusValues[i]), ScreenLayout.screenWidth >> 1, y + i * 28 + 2, 17);
                }
                break;
            }
            case 20: {
                SnakeMenu.setFontSet((byte) 6);
                int headerY = 100 - SnakeMenu.glyphHeight;
                SnakeMenu.drawFrame(graphics, 0);
                SnakeMenu.drawText(graphics, SnakeMenu.levelText[107], 204, headerY, 17);
                SnakeMenu.setFontSet((byte) 4);
                SnakeMenu.drawText(graphics, SnakeMenu.levelText[108], 284, headerY, 17);
                SnakeMenu.setFontSet((byte) 5);

                // Result rows: chain score, emptied types at 50 each, collected cells at 2 each,
                // and the total, matching the rule setState(20) applies.
                for (int i = 0; i < 4; ++i) {
                    int y = 100 + i * SnakeMenu.glyphHeight;
                    if (i > 2) {
                        y += SnakeMenu.glyphHeight;
                    }

                    if (i == 2) {
                        SnakeMenu.drawLines(graphics, SnakeMenu.wrapText(SnakeMenu.levelText[111 + i], 300, (byte) 5), 30, y, 20, 0);
                    } else {
                        SnakeMenu.drawText(graphics, SnakeMenu.levelText[111 + i], 30, y, 20);
                    }

                    switch (i) {
                        case 0:
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreA), 200, y, 20);
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreB), 280, y, 20);
                            break;
                        case 1:
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.countEmptyTypes(true) * 50), 200, y, 20);
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.countEmptyTypes(false) * 50), 280, y, 20);
                            break;
                        case 2:
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.collectedA * 2), 200, y + SnakeMenu.glyphHeight, 20);
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.collectedB * 2), 280, y + SnakeMenu.glyphHeight, 20);
                            break;
                        case 3:
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreA + this.countEmptyTypes(true) * 50 + this.collectedA * 2), 200, y, 20);
                            SnakeMenu.drawText(graphics, SnakeMenu.encodeNumber(this.scoreB + this.countEmptyTypes(false) * 50 + this.collectedB * 2), 280, y, 20);
                            break;
                        default:
                            break;
                    }

                    SnakeMenu.setFontSet((byte) 5);
                    if (this.frames != null) {
                        SnakeMenu.drawLines(graphics, this.frames, ScreenLayout.screenWidth >> 1, 90 + ScreenLayout.tileSize * 8, 3, 0);
                    }
                }
                break;
            }
            case 21:
                this.drawPauseMenu(graphics);
                break;
            case 22:
                graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                graphics.setColor(1251874);
                graphics.fillRect(14, 90, ScreenLayout.tileSize * 10, ScreenLayout.tileSize * 10);
                SnakeMenu.drawMenu(graphics, this.optionIndex, 38, false);
                break;
            case 23:
                SnakeMenu.drawHelpPage(graphics, this.scrollPosition);
                break;
            default:
                break;
        }

        // Soft keys are drawn after the body so the body cannot cover them.
        if ((this.dirtyFlags & 0x200) == 512) {
            this.drawStatusBar(graphics);
        }

        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        if (this.titleText != null) {
            SnakeMenu.drawText(graphics, this.titleText, ScreenLayout.screenWidth >> 1, 14, 17);
        }

        // The dialog is drawn last, over everything else.
        if (this.messageImage != null) {
            graphics.setColor(7554061);
            graphics.fillRoundRect(19, 99, 252, 222, 20, 20);
            graphics.setColor(16578768);
            graphics.fillRoundRect(20, 100, 250, 220, 20, 20);
            graphics.setClip(214, 320, 30, 16);
            graphics.drawImage(panelImage, -114, 140, 20);
            SnakeMenu.setFontSet((byte) 0);
            SnakeMenu.drawLines(graphics, this.messageImage, 145, 100 + SnakeMenu.glyphHeight, 17, 0);
            if (this.messageIcon != -1) {
                SnakeMenu.drawTileCell(graphics, this.messageIcon, 145 - (ScreenLayout.tileSize >> 1), 144);
            }
        }

        this.dirtyFlags = 0;
    }

    /**
     * Passes the pause to the base screen and refreshes the soft keys. Pausing also drops any
     * dialog and opens the pause menu, which records the state to resume.
     */
    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        this.titleText = null;
        this.updateSoftKeys();
        if (paused) {
            if (this.messageImage != null) {
                this.clearMessage(false);
            }

            this.menuIndex = 0;
            this.setState(21);
        }
    }

    /**
     * Draws the pause menu over the board area with the selected row highlighted and scroll arrows
     * when more rows lie above or below.
     */
    public final void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        graphics.setColor(1251874);
        graphics.fillRect(14, 90, ScreenLayout.tileSize * 10, ScreenLayout.tileSize * 10);
        SnakeMenu.setFontSet((byte) 5);
        graphics.setColor(14595658);
        graphics.fillRect(14 + ScreenLayout.tileSize - 1, 90 + ScreenLayout.tileSize * 3 + this.menuIndex * (SnakeMenu.glyphHeight + 2) - 1, ScreenLayout.sixtyPercentWidth + 2, SnakeMenu.glyphHeight + 2);
        graphics.setColor(7887404);
        graphics.fillRect(14 + ScreenLayout.tileSize, 90 + ScreenLayout.tileSize * 3 + this.menuIndex * (SnakeMenu.glyphHeight + 2), ScreenLayout.sixtyPercentWidth, SnakeMenu.glyphHeight);
        SnakeMenu.drawText(graphics, SnakeMenu.levelText[9], 14 + ScreenLayout.tileSize + 4, 98, 20);

        for (int i = 0; i < this.menuItems.length; ++i) {
            SnakeMenu.drawText(graphics, SnakeMenu.levelText[this.menuItems[i]], 14 + ScreenLayout.tileSize + 4, 90 + ScreenLayout.tileSize * 3 + 3 + i * (SnakeMenu.glyphHeight + 2), 20);
            if (this.menuIndex > 0) {
                SnakeMenu.drawArrow(graphics, 14 + ScreenLayout.tileSize * 5, 90 + ScreenLayout.tileSize * 2, false);
            }

            if (this.menuIndex < this.menuItems.length - 1) {
                SnakeMenu.drawArrow(graphics, 14 + ScreenLayout.tileSize * 5, 90 + ScreenLayout.tileSize * 9, true);
            }
        }
    }

    /**
     * Random type from typeTable. Without a preference, |nextInt % 50| / 10 gives index 0..4, or
     * 0..5 with range 60 from level 21 in a contest. An index past the table end falls back to
     * preferred.
     */
    private int randomTileType(int preferred) {
        int range = 50;
        if (SaveData.level >= 21 && this.mode == 0) {
            range = 60;
        }

        int index;
        // A preference adds 10 before the division. For example, with five rows, 47 + 10 = 57
        // gives index 5, which falls back to the preferred index, so that type comes up more
        // often.
        if ((index = Math.abs(random.nextInt() % range + (preferred > -1 ? 10 : 0)) / 10) > this.typeTable.length - 1) {
            index = preferred;
        }

        return this.typeTable[index][0];
    }

    /**
     * Rerolls every plain and layered colour, turns wild tiles back to plain and places wildTiles
     * new wild tiles. It returns true when there is still no legal move.
     */
    private boolean shuffleAll() {
        // Wild tiles from the last shuffle turn plain again so the full count can be placed anew.
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (this.board[row][col].type == 3) {
                    this.board[row][col].type = 0;
                }

                this.board[row][col].reachCount = 0;
            }
        }

        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                // Plain and layered tiles get new colours; jokers, blocks, cleared cells and the
                // special keep theirs.
                if (this.board[row][col].type == 0 || this.board[row][col].type >= 6) {
                    this.board[row][col].code = this.randomTileType(-1);
                }
            }
        }

        // Wild tiles go on random plain cells, drawn until a plain one is found; a contest only.
        if (this.mode == 0) {
            for (int i = 0; i < this.wildTiles; ++i) {
                int row;
                int col;
                do {
                    int cell = Math.abs(random.nextInt() % 100);
                    row = cell / 10;
                    col = cell % 10;
                } while (this.board[row][col].type != 0);

                this.board[row][col].type = 3;
            }
        }

        return this.findMatches();
    }

    /**
     * One random shuffle pass: each cell swaps with a random later cell when both are plain,
     * jokers or wild. Returns true while no legal move exists.
     */
    private boolean shuffleStep() {
        outer:
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                int cell = col + row * 10;
                // Stops at cell 98, when fewer than two later cells remain.
                if (100 - cell - 1 < 2) {
                    break outer;
                }

                // The offset lies in 1..(99 - cell): cell 95 may swap with 96 to 99.
                int offset = Math.abs(random.nextInt()) % (100 - cell - 1) + 1;
                int otherRow = (cell + offset) / 10;
                int otherCol = (cell + offset) % 10;
                // Blocks, the special, cleared and layered cells keep their places.
                if (this.board[row][col].type < 4 && this.board[row][col].type != 2 && this.board[otherRow][otherCol].type < 4 && this.board[otherRow][otherCol].type != 2) {
                    this.swapTiles(this.board[row][col], this.board[otherRow][otherCol]);
                }
            }
        }

        // The return value tells state 3 whether to run the pass again.
        return this.findMatches();
    }

    // Collects the cells that start a move; returns true when there is none
    private boolean findMatches() {
        // Collects the tiles that can start a chain. The reachCount each tile gets here is also
        // what idle hints and the joker checks use.
        this.clearReachCounts();
        if (this.legalMoves == null) {
            this.legalMoves = new Vector();
        } else {
            this.legalMoves.removeAllElements();
        }

        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                Tile tile;
                // Tiles other than plain and blocks keep reachCount 0 unless they are jokers, so
                // they never count as moves.
                if ((tile = this.board[row][col]).type != 0 && tile.type != 2) {
                    // A joker tries each neighbouring plain or block colour in turn and takes the
                    // first that gives a group of three or more, changing its own code to that
                    // colour.
                    if (tile.type == 1) {
                        int[] around = new int[4];
                        if (row - 1 >= 0 && (this.board[row - 1][col].type == 0 || this.board[row - 1][col].type == 2)) {
                            around[0] = this.board[row - 1][col].code;
                        }

                        if (row + 1 <= 9 && (this.board[row + 1][col].type == 0 || this.board[row + 1][col].type == 2)) {
                            around[1] = this.board[row + 1][col].code;
                        }

                        if (col - 1 >= 0 && (this.board[row][col - 1].type == 0 || this.board[row][col - 1].type == 2)) {
                            around[2] = this.board[row][col - 1].code;
                        }

                        if (col + 1 <= 9 && (this.board[row][col + 1].type == 0 || this.board[row][col + 1].type == 2)) {
                            around[3] = this.board[row][col + 1].code;
                        }

                        for (int i = 0; i < around.length; ++i) {
                            if (around[i] != 0) {
                                this.unlinkAll(false);
                                int size;
                                // The flood marks from the previous colour are cleared before each
                                // try.
                                if ((size = this.countConnected(tile.row, tile.col, around[i])) >= 3) {
                                    tile.code = around[i];
                                    tile.reachCount = size;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Plain or block tile: itself plus each matching neighbour (same code, or a
                    // joker). Three needs two matching neighbours, so a straight line of three is
                    // found through its middle cell.
                    tile.reachCount = 1;
                    Tile neighbour;
                    if (row - 1 >= 0 && this.board[row - 1][col].type <= 2 && ((neighbour = this.board[row - 1][col]).code == tile.code || neighbour.type == 1)) {
                        ++tile.reachCount;
                    }

                    if (row + 1 <= 9 && this.board[row + 1][col].type <= 2 && ((neighbour = this.board[row + 1][col]).code == tile.code || neighbour.type == 1)) {
                        ++tile.reachCount;
                    }

                    if (col - 1 >= 0 && this.board[row][col - 1].type <= 2 && ((neighbour = this.board[row][col - 1]).code == tile.code || neighbour.type == 1)) {
                        ++tile.reachCount;
                    }

                    if (col + 1 <= 9 && this.board[row][col + 1].type <= 2 && ((neighbour = this.board[row][col + 1]).code == tile.code || neighbour.type == 1)) {
                        ++tile.reachCount;
                    }
                }

                // Three or more reachable cells make the tile a legal move.
                if (tile.reachCount >= 3) {
                    this.legalMoves.addElement(this.board[row][col]);
                }
            }
        }

        // Flood marks from the joker checks are cleared without asking for a redraw.
        this.unlinkAll(false);
        return this.legalMoves.size() < 1;
    }

    /**
     * Clears linked on every linked cell and sets that cell's redraw to the argument, so false
     * also cancels a pending redraw on those cells.
     */
    private void unlinkAll(boolean redraw) {
        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (this.board[row][col].linked) {
                    this.board[row][col].linked = false;
                    this.board[row][col].redraw = redraw;
                }
            }
        }
    }
}
