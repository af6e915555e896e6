/**
 * A piece in the game.
 */
public final class Piece {

    /**
     * A 4x4 shape mask indexed [row][column]; configure replaces it with a new array on every
     * rotation.
     */
    private boolean[][] cells;

    /**
     * Board column and row of the mask's top-left corner, so mask cell [r][c] sits at board row y
     * + r and column x + c. These may be negative or past the edge; GameCanvas.collides decides
     * what is legal.
     */
    private int x, y;

    private int type;

    /**
     * A counter that only grows; configure reduces it modulo 2 or 4 by shape, so a shape keeps
     * cycling through its states.
     */
    private int rotation;

    /**
     * Every new piece starts at column 3, row -1 in rotation 0. All rotation-0 shapes use only
     * mask rows 1 and 2, so they first appear in board rows 0 and 1 and fill columns 3 to 6.
     */
    public Piece(int x, int y, int type) {
        this.configure(type, 0);
        this.x = 3;
        this.y = -1;
    }

    /**
     * Rebuilding the mask from type and rotation gives the copy its own array, so moving or
     * rotating a test copy never changes the original.
     */
    public Piece(Piece piece) {
        this.x = piece.x;
        this.y = piece.y;
        this.configure(piece.type, piece.rotation);
    }

    /**
     * Fresh array, so a mask returned earlier by getCells keeps showing the old shape.
     */
    private void configure(int type, int rotation) {
        this.type = type;
        this.rotation = rotation;
        this.cells = new boolean[4][4];
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                this.cells[y][x] = false;
            }
        }
        switch (type) {
            // Type 0 is a 2x2 block in the middle of the mask and has no rotation states.
            case 0 :
                this.cells[1][1] = true;
                this.cells[1][2] = true;
                this.cells[2][1] = true;
                this.cells[2][2] = true;
                return;
            case 1 :
                // Types 1 to 3 have two states each. Type 1 is four cells in mask row 1 in state 0
                // and four cells in column 2 in state 1. For example, rotation 3 gives 3 % 2 = 1,
                // the column form.
                switch (rotation % 2) {
                    case 0 :
                        this.cells[1][0] = true;
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        return;
                    default :
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        this.cells[3][2] = true;
                        return;
                }
            case 2 :
                switch (rotation % 2) {
                    case 0 :
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][1] = true;
                        this.cells[2][2] = true;
                        return;
                    default :
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][3] = true;
                        return;
                }
            case 3 :
                switch (rotation % 2) {
                    case 0 :
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        this.cells[2][3] = true;
                        return;
                    default :
                        this.cells[0][3] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][2] = true;
                        return;
                }
            case 4 :
                // Types 4 to 6 have four states each, taken from rotation % 4. For example,
                // rotation 5 selects case 1.
                switch (rotation % 4) {
                    case 0 :
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][1] = true;
                        return;
                    case 1 :
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        this.cells[2][3] = true;
                        return;
                    case 2 :
                        this.cells[0][3] = true;
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        return;
                    default :
                        this.cells[0][1] = true;
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        return;
                }
            case 5 :
                switch (rotation % 4) {
                    case 0 :
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][3] = true;
                        return;
                    case 1 :
                        this.cells[0][2] = true;
                        this.cells[0][3] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        return;
                    case 2 :
                        this.cells[0][1] = true;
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        return;
                    default :
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        this.cells[2][1] = true;
                        return;
                }
            case 6 :
                switch (rotation % 4) {
                    case 0 :
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][2] = true;
                        return;
                    case 1 :
                        this.cells[0][2] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        this.cells[2][2] = true;
                        return;
                    case 2 :
                        this.cells[0][2] = true;
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[1][3] = true;
                        return;
                    default :
                        this.cells[0][2] = true;
                        this.cells[1][1] = true;
                        this.cells[1][2] = true;
                        this.cells[2][2] = true;
                        return;
                }
            // Only types 0 to 6 exist; GameCanvas picks them with nextInt(7), which stays inside
            // that range.
            default :
                throw new IllegalArgumentException("No piece of type " + Integer.toString(type) + " available.");
        }
    }

    /**
     * Returns the internal array itself, so callers read it and must not change it.
     */
    public final boolean[][] getCells() {
        return this.cells;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Moves do no bounds checks; callers try the move on a copy and test it with collides first.
     */
    public final void moveDown() {
        this.y++;
    }

    public final void moveLeft() {
        this.x--;
    }

    public final void moveRight() {
        this.x++;
    }

    /**
     * Stepping the counter and rebuilding the mask turns the shape by one state, and it returns to
     * its first state after 2 or 4 calls (1 for type 0).
     */
    public final void rotate() {
        this.rotation++;
        this.configure(this.type, this.rotation);
    }
}
