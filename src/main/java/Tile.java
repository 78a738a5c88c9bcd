/**
 * One board cell, or a pooled node that BoardScreen links into chains and refills.
 */
public final class Tile {
    /**
     * A free pool node keeps row and col at -1 until it is placed on the board.
     */
    public int row;
    public int col;
    /**
     * 0 plain, 1 joker, 2 locked, 3 wild, 4 moving, 5 cleared, 6 and 7 one and two cover layers.
     */
    public int type;
    /**
     * Symbol code, or -1 for none.
     */
    public int code;
    public Tile nextTile;
    public int chainCount;
    public int direction;
    public boolean linked;
    public boolean redraw;
    /**
     * Set while the cell has never been cleared.
     */
    public boolean fresh;
    public int bonusKind;
    public int bonusTurns;
    public boolean visited;
    /**
     * Slide offsets in pixels; 255 means not sliding.
     */
    public int slideX;
    public int slideY;
    public int valueO;
    public int valueN;
    public int reachCount;
    public boolean removed;
    public boolean justSpawned;
    public boolean animated;
    /**
     * Set while a pooled node is not in use.
     */
    public boolean free;

    /**
     * A free pool node, as BoardScreen.resetTile leaves one.
     */
    public Tile() {
        this.free = true;
        this.row = -1;
        this.col = -1;
    }

    /**
     * A board cell for a level grid value: 0 plain, 1 joker, 2 and 3 the cover layers (types 6 and
     * 7).
     */
    public Tile(int row, int col, int gridValue) {
        this.row = row;
        this.col = col;
        // Grid values 2 and 3 move up by four to the cover types, so 2 becomes 6 and 3 becomes 7.
        // Values 0 and 1 keep their type.
        this.type = gridValue > 1 ? gridValue + 4 : gridValue;
        this.code = -1;
        this.fresh = true;
        this.slideX = 255;
        this.slideY = 255;
    }
}
