/*
 * Runs one game of falling pieces on a grid of 20 rows by 10 columns and draws it. A separately
 * started thread runs run(), which lowers the current piece one row per tick. When the piece can
 * fall no further, run() locks it into the grid, clears full rows, adds to the score and spawns
 * the next piece. Key handlers on the event thread move or rotate the same piece by trying each
 * move on a copy and keeping it only when collides finds no overlap. Both paths lock the canvas,
 * and paint reads the grid and the piece to draw the board, score and level.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that displays the actual Tetris game. 
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Cell size in pixels; computeLayout makes it equal to cellHeight so cells are square.
     */
    private int cellWidth;

    private int cellHeight;

    /**
     * Set by the MIDlet before the thread starts; keyPressed interrupts it to cut a tick's sleep
     * short after a hard drop.
     */
    private static Thread gameThread;

    private Random random;

    private int boardX;

    private int boardY;

    /**
     * Indexed [row][column], with row 0 at the top; true marks a filled cell.
     */
    private boolean[][] board;

    private boolean gameOver = false;

    private boolean stopped = false;
    
    private boolean fullScreen = true;

    private Piece currentPiece;

    private int level = 1;

    private int score = 0;

    private int linesCleared = 0;
    
    /**
     * Raised by one on every tick, including the tick that locks the piece, and reset to -1 for
     * each new piece. For example, a piece that falls 10 rows by ticks alone ends at 10.
     */
    private int dropsThisPiece = -1;


    public GameCanvas() {
        this.setFullScreenMode(this.fullScreen);
        this.random = new Random();
        this.currentPiece = null;
        // Indexed [y][x] throughout, so the first dimension is the 20 rows.
        this.board = new boolean[20][10];
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                this.board[y][x] = false;
            }
        }
        this.computeLayout();
    }
    
    public static void setGameThread(Thread gameThread) {
        GameCanvas.gameThread = gameThread;
    }

    private void computeLayout() {
        this.cellWidth = this.getWidth() / 10;
        this.cellHeight = this.getHeight() / 20;
        // Takes the smaller of the two sizes so cells are square and the whole grid fits. For
        // example, on a 176x208 screen, 176/10 = 17 and 208/20 = 10, so both sizes become 10.
        if (this.cellWidth > this.cellHeight) {
            this.cellWidth = this.cellHeight;
        } else {
            this.cellHeight = this.cellWidth;
        }
        this.boardX = this.cellWidth;
        // Centres the grid vertically and leaves one cell of margin on the left. In the 176x208
        // example, boardY = (208 - 200) / 2 = 4.
        this.boardY = (this.getHeight() - (20 * this.cellHeight)) / 2;
    }

    private void drawCell(Graphics g, int x, int y) {
        // Rows above the grid are skipped rather than drawn over the top margin.
        if (y < 0) {
            return;
        }
        // Drawing one pixel less than the cell size leaves a one-pixel gap between neighbouring
        // cells.
        g.fillRect(this.boardX + x * this.cellWidth, this.boardY + y * this.cellHeight, this.cellWidth - 1, this.cellHeight - 1);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        g.setColor(0xEFFFC8);
        // The frame starts 2 pixels up and left of the grid and spans 10 cell widths plus 2, so it
        // ends right at the grid's far edge.
        g.fillRect(this.boardX - 2, this.boardY - 2, 10 * this.cellWidth + 2, 20 * this.cellHeight + 2);

        g.setColor(0xFF0000);
        g.drawRect(this.boardX - 2, this.boardY - 2, 10 * this.cellWidth + 2, 20 * this.cellHeight + 2);

        g.setColor(0x4AC33A);

        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                if (this.board[y][x]) {
                    this.drawCell(g, x, y);
                }
            }
        }

        if (this.currentPiece != null) {
            boolean[][] pieceCell = this.currentPiece.getCells();
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    if (pieceCell[y][x]) {
                        this.drawCell(g, this.currentPiece.getX() + x, this.currentPiece.getY() + y);
                    }
                }
            }
        }
        
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // The side panel text is centred at 13 cell widths plus 5, which is to the right of the
        // grid (it ends at 11 cell widths). Score is anchored near the top and level near the
        // bottom.
        g.drawString("Score", (13*this.cellWidth)+5, this.cellHeight, Graphics.TOP|Graphics.HCENTER);
        g.drawString(Integer.toString(this.score), (13*this.cellWidth)+5, this.cellHeight+20, Graphics.TOP|Graphics.HCENTER);
        g.drawString("Level", (13*this.cellWidth)+5, this.getHeight()-40, Graphics.BOTTOM|Graphics.HCENTER);
        g.drawString(Integer.toString(this.level), (13*this.cellWidth)+5, this.getHeight()-20, Graphics.BOTTOM|Graphics.HCENTER);
        if (this.gameOver) {
            g.setColor(0x000000);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("GAME", (13*this.cellWidth)+5, this.getHeight()/2-10, Graphics.BASELINE|Graphics.HCENTER);
            g.drawString("OVER", (13*this.cellWidth)+5, this.getHeight()/2+10, Graphics.BASELINE|Graphics.HCENTER);            
        }
    }

    public final void stop() {
        this.stopped = true;
    }

    public final void run() {
        // The first piece is made here rather than in the constructor, so currentPiece stays null
        // until the thread starts.
        this.currentPiece = new Piece(5, 0, this.random.nextInt(7));

        while (!this.stopped && !this.gameOver) {
            this.repaint();
            try {
                // The tick lasts (11 - level) * 50 ms: 500 ms at level 1 and 50 ms at level 10.
                // The level cap of 10 keeps the delay positive. An interrupt from a hard drop only
                // ends the sleep early.
                Thread.sleep((11 - this.level) * 50);
            } catch (InterruptedException e) {
                // Ignore
            }
            // Keys move the same piece from the event thread, so a tick and a key never interleave.
            synchronized (this) {
                // The fall is tried on a copy; currentPiece itself never overlaps the grid until
                // game over, so its cells can be written into the grid below without index checks.
                Piece testPiece = new Piece(this.currentPiece);
                testPiece.moveDown();
                this.dropsThisPiece++;
                if (this.collides(testPiece)) { // Bottom or other piece collision
                    boolean[][] pieceCell = this.currentPiece.getCells();
                    int offsetY = this.currentPiece.getY();
                    int offsetX = this.currentPiece.getX();
                    for (int y = 0; y < 4; y++) {
                        for (int x = 0; x < 4; x++) {
                            if (pieceCell[y][x]) {
                                this.board[y + offsetY][x + offsetX] = true;
                            }
                        }
                    }
                    // Rows are scanned top to bottom. A row shifted down into y is the former row
                    // y-1, which was already checked and found not full, so moving on to y+1
                    // misses no row.
                    for (int y = 0; y < 20; y++) {
                        boolean fullRow = true;
                        for (int x = 0; x < 10; x++) {
                            if (!this.board[y][x]) {
                                fullRow = false;
                                break;
                            }
                        }
                        if (fullRow) { // Line completed
                            for (int py = y; py > 0; py--) { // "Remove" line by moving all above down
                                for (int px = 0; px < 10; px++) {
                                    this.board[py][px] = this.board[py - 1][px];
                                }
                            }
                            for (int px = 0; px < 10; px++) {
                                this.board[0][px] = false;
                            }
                            this.linesCleared++;
                            // With the count checked after each cleared line, the level rises on
                            // the 11th, 21st, 31st line and so on, and it stops at 10.
                            if (this.linesCleared > 1 && this.level < 10 && this.linesCleared % 10 == 1) {
                                this.level++;
                            }
                        }
                    }
                    // At level 1 a locked piece adds 24 minus its tick count. For example, 24 - 10
                    // = 14 for a piece that fell 10 rows by ticks. Rows skipped by a hard drop
                    // cost no ticks, so dropping early scores more.
                    this.score += 21 + (this.level * 3) - this.dropsThisPiece;
                    this.currentPiece = new Piece(5, 0, this.random.nextInt(7));
                    this.dropsThisPiece = -1;
                    // A new piece that already overlaps the grid ends the game; it stays as
                    // currentPiece and paint still draws it.
                    if (this.collides(this.currentPiece)) {
                        this.gameOver = true;
                    }
                } else {
                    this.currentPiece.moveDown();
                }
            }
        }

        // A stop from the MIDlet skips this. Only a game that ended by itself leaves full-screen
        // mode and lays the grid out again for the new canvas size.
        if (!this.stopped) { // If stopped, ignore.
            this.setFullScreenMode(false);
            this.computeLayout();
            this.repaint();
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (this.gameOver) {
            return;
        }
        // Every move is tried on a copy first, so currentPiece changes only when the result fits.
        Piece testPiece = new Piece(this.currentPiece);
        int gameAction = this.getGameAction(keyCode);
        if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) { // Rotate
            testPiece.rotate();
            if (!this.collides(testPiece)) {
                this.currentPiece.rotate();
                this.repaint();
            }
        } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) { // Move down at once
            // We don't test the actual currentPiece, since we will modify it anyway.
            // testPiece currently equals currentPiece
            testPiece.moveDown();
            // The copy stays one row ahead of currentPiece, so the loop leaves currentPiece on the
            // lowest free row. Locking is left to the next tick.
            while (!this.collides(testPiece)) {
                this.currentPiece.moveDown();
                testPiece.moveDown();
            }
            this.repaint();
            // Ends the game thread's sleep, so the next tick locks the dropped piece without
            // waiting for the rest of the delay.
            gameThread.interrupt();
        } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            testPiece.moveLeft();
            if (!this.collides(testPiece)) {
                this.currentPiece.moveLeft();
                this.repaint();
            }
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            testPiece.moveRight();
            if (!this.collides(testPiece)) {
                this.currentPiece.moveRight();
                this.repaint();
            }
        } else if (keyCode == Canvas.KEY_POUND) { // Full screen mode
            // The '#' key toggles full-screen mode. The cell size and board position are
            // recomputed because the canvas size can change with the mode.
            this.fullScreen = !this.fullScreen;
            this.setFullScreenMode(this.fullScreen);
            this.computeLayout();
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Held keys repeat the same action as a press, so a held direction keeps moving the piece.
        this.keyPressed(keyCode);
    }

    private boolean collides(Piece piece) {
        boolean[][] pieceCell = piece.getCells();
        int offsetX = piece.getX();
        int offsetY = piece.getY();
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (pieceCell[y][x]) {
                    // Column and row bounds are tested before the grid is read, so a cell outside
                    // the grid returns true instead of indexing out of range. A row above 0 also
                    // counts as a collision, which refuses rotations that would poke above the
                    // top.
                    if ((x + offsetX < 0) || (x + offsetX >= 10)) {
                        return true;
                    } 
                    if ((y + offsetY < 0) || (y + offsetY >= 20)) {
                        return true;
                    }
                    if (this.board[y + offsetY][x + offsetX]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
