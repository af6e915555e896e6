/*
 * Drives the game MIDlet on MicroEmulator's headless device and checks its behaviour by reading
 * and writing private fields of the MIDlet and its GameCanvas through reflection. start launches
 * the emulator once for the class and waits for a canvas with a piece, and restart sends the
 * Restart command before each test and waits for a different canvas. Tests send keys and commands
 * through DisplayAccess, then either poll with waitFor or wait for earlier events with sync,
 * because the game runs on its own thread and the emulator handles events asynchronously.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * What the game does, played on MicroEmulator's headless device through the keys and commands
 * that the phone hands the MIDlet. Each test begins from Restart.
 */
public class TetrisMidletTest {

    @BeforeClass
    public static void start() {
        // Loading the MIDlet with the system class loader lets the casts to GameCanvas and Piece
        // below succeed, since they need the same classes the test uses.
        Headless.main(new String[] {"--appclassloader", "system", "TetrisMidlet"});
        // display() is null until the MIDlet is running, so it is checked before gameRuns reads
        // it.
        waitFor("the game", () -> display() != null && gameRuns(null));
    }

    @Before
    public void restart() {
        // The shown canvas is kept so the wait can tell the new game's canvas from this one.
        Displayable before = display().getCurrent();
        display().commandAction(command("restartCommand"), before);
        waitFor("a new game", () -> gameRuns(before));
    }

    /**
     * Whether a game other than the one given is shown and its thread has its first piece.
     */
    private static boolean gameRuns(Displayable other) {
        Displayable current = display().getCurrent();
        return current != other && current instanceof GameCanvas && get(current, "currentPiece") != null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Command command(String name) {
        // Commands are read from the current MIDlet's private fields, so the given name must match
        // a field there.
        return (Command) get(MIDletBridge.getCurrentMIDlet(), name);
    }

    private static Field field(Object object, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so an inherited field would
            // not be found.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // Reflection failures become assertion errors, so callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms and fails with the given description once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns once the emulator has handled every key and command handed to it before.
     */
    private static void sync() {
        // An array so that the lambda can set the flag.
        boolean[] done = {false};
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor("the events before", () -> done[0]);
    }

    private static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    private static Piece piece(GameCanvas canvas) {
        return (Piece) get(canvas, "currentPiece");
    }

    private static int number(GameCanvas canvas, String name) {
        return ((Integer) get(canvas, name)).intValue();
    }

    /**
     * Returns just after the game thread's tick has moved or replaced the piece, so that a whole
     * tick lies ahead.
     */
    private static void afterTick(GameCanvas canvas) {
        Piece piece = piece(canvas);
        int y = piece.getY();
        // Either the same piece fell a row or a new piece replaced it after locking.
        waitFor("a tick", () -> piece(canvas) != piece || piece.getY() != y);
    }

    private static int cells(boolean[][] board) {
        int count = 0;
        // The board is indexed row first, 20 rows of 10 columns.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                count += board[y][x] ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void startShowsTheGameFullScreenWithItsPieceFalling() {
        GameCanvas canvas = canvas();
        assertTrue(display().isFullScreenMode());
        // Starting just after a tick, each wait below covers one tick.
        afterTick(canvas);
        Piece piece = piece(canvas);
        int first = piece.getY() + 1;
        for (int row = first; row < first + 2; row++) {
            int next = row;
            // The wait ends at this row or beyond, and the assertion rejects a jump past it, so
            // each tick moves the piece exactly one row.
            waitFor("row " + next, () -> piece.getY() >= next);
            assertEquals(next, piece.getY());
        }
    }

    @Test
    public void leftAndRightMoveOneColumnUntilTheWall() {
        GameCanvas canvas = canvas();
        Piece piece = new Piece(5, 0, 1);
        set(canvas, "currentPiece", piece);
        // One column per press from this piece's column 3: left to 2, key 4 to 1, right to 2, key
        // 6 to 3.
        int[][] moves = {{canvas.getKeyCode(Canvas.LEFT), 2}, {Canvas.KEY_NUM4, 1},
                {canvas.getKeyCode(Canvas.RIGHT), 2}, {Canvas.KEY_NUM6, 3}};
        for (int[] move : moves) {
            display().keyPressed(move[0]);
            waitFor("column " + move[1], () -> piece.getX() == move[1]);
        }
        // Five repeats from column 3 would reach -2, so ending at 0 shows repeats move like
        // presses and the wall stops them.
        for (int i = 0; i < 5; i++) {
            display().keyRepeated(canvas.getKeyCode(Canvas.LEFT));
        }
        sync();
        assertEquals(0, piece.getX());
    }

    @Test
    public void upTurnsThePieceUnlessTheTurnCollides() {
        GameCanvas canvas = canvas();
        Piece piece = null;
        for (int type = 0; type < 7; type++) {
            // Waiting for a tick first leaves a whole tick for the key before gravity moves the
            // swapped piece.
            afterTick(canvas);
            piece = new Piece(5, 0, type);
            set(canvas, "currentPiece", piece);
            // A turn shows up as getCells returning a different array, so the array is compared by
            // identity.
            boolean[][] cells = piece.getCells();
            display().keyPressed(canvas.getKeyCode(Canvas.UP));
            sync();
            // Every turned shape but the square's reaches the row above the board.
            assertEquals("type " + type, type != 0, cells == piece.getCells());
        }
        Piece last = piece;
        // Key 2 acts like up: once gravity has brought the last piece to row 0 or below, its turn
        // is accepted.
        waitFor("the piece on the board", () -> last.getY() >= 0);
        boolean[][] cells = last.getCells();
        display().keyPressed(Canvas.KEY_NUM2);
        waitFor("a turn", () -> last.getCells() != cells);
    }

    @Test
    public void downDropsThePieceAndLocksItAtOnce() {
        GameCanvas canvas = canvas();
        boolean[][] board = (boolean[][]) get(canvas, "board");
        int score = 0;
        for (int locked = 1; locked <= 2; locked++) {
            afterTick(canvas);
            Piece piece = piece(canvas);
            // From its spawn row, -1, the piece has fallen this many rows by gravity.
            score += 21 + 3 * 1 - (piece.getY() + 1);
            long pressed = System.currentTimeMillis();
            display().keyPressed(Canvas.KEY_NUM8);
            waitFor("the lock", () -> piece(canvas) != piece);
            // The next tick was still about 500 ms away.
            assertTrue(System.currentTimeMillis() - pressed < 300);
            // Each lock adds four cells and completes no row, so the board holds 4, then 8.
            assertEquals(4 * locked, cells(board));
            assertEquals(score, number(canvas, "score"));
        }
        // The first dropped piece lands on the empty bottom row somewhere in columns 3 to 6.
        assertTrue(board[19][3] || board[19][4] || board[19][5] || board[19][6]);
    }

    @Test
    public void fullRowsAreRemovedAndTheEleventhLineRaisesTheLevel() {
        GameCanvas canvas = canvas();
        boolean[][] board = (boolean[][]) get(canvas, "board");
        // Two rows at a time: from 0 to 2 lines the level stays 1, from 10 to 12 it goes to 2.
        for (int level = 1; level <= 2; level++) {
            for (int x = 0; x < 10; x++) {
                // Rows 18 and 19 lack only columns 4 and 5, the gap the dropped square fills to
                // complete both rows.
                board[18][x] = x != 4 && x != 5;
                board[19][x] = x != 4 && x != 5;
            }
            // This lone cell must fall to row 19 when both rows are removed, which the count of 1
            // and board[19][0] confirm.
            board[17][0] = true;
            set(canvas, "linesCleared", Integer.valueOf(10 * (level - 1)));
            Piece square = new Piece(5, 0, 0);
            set(canvas, "currentPiece", square);
            display().keyPressed(Canvas.KEY_NUM8);
            waitFor("the lock", () -> piece(canvas) != square);
            assertEquals(10 * (level - 1) + 2, number(canvas, "linesCleared"));
            assertEquals(level, number(canvas, "level"));
            assertEquals(1, cells(board));
            assertTrue(board[19][0]);
            // Cleared so the second pass starts from an empty board.
            board[19][0] = false;
        }
    }

    @Test
    public void aStackAtTheSpawnRowsEndsTheGame() {
        GameCanvas canvas = canvas();
        boolean[][] board = (boolean[][]) get(canvas, "board");
        // Column 9 stays empty, so no row is complete and the stack is never cleared.
        for (int y = 1; y < 20; y++) {
            for (int x = 0; x < 9; x++) {
                board[y][x] = true;
            }
        }
        waitFor("game over", () -> ((Boolean) get(canvas, "gameOver")).booleanValue());
        waitFor("full screen off", () -> !display().isFullScreenMode());
        Piece piece = piece(canvas);
        int x = piece.getX();
        display().keyPressed(canvas.getKeyCode(Canvas.LEFT));
        display().keyPressed(Canvas.KEY_POUND);
        display().keyPressed(Canvas.KEY_POUND);
        sync();
        // The piece keeps its column because moves are ignored once the game is over.
        assertEquals(x, piece.getX());
        assertFalse(display().isFullScreenMode());
    }

    @Test
    public void poundLeavesAndEntersFullScreenAndTheLayoutFollows() {
        GameCanvas canvas = canvas();
        // Leaving full screen makes the canvas shorter, and the second press restores this height.
        int fullHeight = canvas.getHeight();
        for (int press = 1; press <= 2; press++) {
            display().keyPressed(Canvas.KEY_POUND);
            sync();
            assertEquals(press == 2, display().isFullScreenMode());
            assertEquals(press == 2, canvas.getHeight() == fullHeight);
            // The cell is the largest square fitting 10 columns and 20 rows, centred vertically:
            // on 176 by 208 it is min(17, 10) = 10 and boardY is (208 - 200) / 2 = 4.
            int cell = Math.min(canvas.getWidth() / 10, canvas.getHeight() / 20);
            assertEquals(cell, number(canvas, "cellHeight"));
            assertEquals(cell, number(canvas, "cellWidth"));
            assertEquals((canvas.getHeight() - 20 * cell) / 2, number(canvas, "boardY"));
        }
    }

    @Test
    public void aboutShowsTheAboutScreenAndRestartLeavesIt() {
        display().commandAction(command("aboutCommand"), display().getCurrent());
        waitFor("the About screen", () -> display().getCurrent() instanceof AboutCanvas);
        Canvas about = (Canvas) display().getCurrent();
        // Painting into an offscreen image lets the test count the pixels that are not white.
        Image image = Image.createImage(about.getWidth(), about.getHeight());
        display().paint(image.getGraphics());
        int[] pixels = new int[about.getWidth() * about.getHeight()];
        image.getRGB(pixels, 0, about.getWidth(), 0, 0, about.getWidth(), about.getHeight());
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Masking drops the alpha byte so only the colour is compared with white.
            drawn += (pixels[i] & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertTrue(drawn > 0);
        // Restart from the About screen must bring back a game canvas, which restart waits for.
        this.restart();
    }

    @Test
    public void restartStartsANewGameAndStopsTheOldOne() {
        GameCanvas old = canvas();
        Thread oldThread = (Thread) get(MIDletBridge.getCurrentMIDlet(), "gameThread");
        // A drop locks the piece and scores, so the zero checked later shows the new game starts
        // afresh.
        display().keyPressed(old.getKeyCode(Canvas.DOWN));
        waitFor("a score", () -> number(old, "score") > 0);
        this.restart();
        GameCanvas canvas = canvas();
        assertEquals(0, cells((boolean[][]) get(canvas, "board")));
        assertEquals(0, number(canvas, "score"));
        assertEquals(1, number(canvas, "level"));
        // The old game thread must end by itself, while the MIDlet's field now holds a running
        // thread.
        waitFor("the old thread to stop", () -> !oldThread.isAlive());
        assertTrue(((Thread) get(MIDletBridge.getCurrentMIDlet(), "gameThread")).isAlive());
    }

    @Test
    public void resumeAfterPauseGoesOnWithTheSameGame() throws Exception {
        GameCanvas canvas = canvas();
        Thread thread = (Thread) get(MIDletBridge.getCurrentMIDlet(), "gameThread");
        // As the phone window does when it is minimized and restored.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        sync();
        // The same canvas and thread after startApp mean no new game was started, and the tick
        // shows the game still runs.
        assertSame(canvas, display().getCurrent());
        assertSame(thread, get(MIDletBridge.getCurrentMIDlet(), "gameThread"));
        afterTick(canvas);
    }
}
