/*
 * Tests Piece through its public methods: the shapes of each of the seven types over eight turns,
 * copies that move and turn independently, and rejection of types outside 0 to 6.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class PieceTest {

    private static String shape(Piece piece) {
        return Arrays.deepToString(piece.getCells());
    }

    @Test
    public void eachTypeTurnsThroughItsShapes() {
        for (int type = 0; type < 7; type++) {
            Piece piece = new Piece(5, 0, type);
            List<String> shapes = new ArrayList<String>();
            for (int turn = 0; turn < 8; turn++) {
                shapes.add(shape(piece));
                // Splitting on true yields one more part than there are occurrences, so this
                // asserts exactly four filled cells.
                assertEquals(4, shape(piece).split("true").length - 1);
                piece.rotate();
            }
            // Shape period: 1 for type 0, 2 for types 1 to 3, 4 for types 4 to 6.
            int cycle = type == 0 ? 1 : type <= 3 ? 2 : 4;
            for (int turn = 0; turn < 8; turn++) {
                // Only turns inside the first period may show a shape not seen before.
                assertEquals("type " + type + " turn " + turn, turn < cycle,
                        shapes.indexOf(shapes.get(turn)) == turn);
                assertEquals(shapes.get(turn % cycle), shapes.get(turn));
            }
        }
    }

    @Test
    public void aCopyMovesAndTurnsAlone() {
        Piece piece = new Piece(5, 0, 4);
        piece.rotate();
        String shape = shape(piece);
        Piece copy = new Piece(piece);
        assertEquals(shape, shape(copy));
        copy.moveLeft();
        copy.moveDown();
        copy.rotate();
        // The copy went from (3, -1) to (2, 0); the original stayed where it was.
        assertEquals(3, piece.getX());
        assertEquals(-1, piece.getY());
        assertEquals(shape, shape(piece));
        assertEquals(2, copy.getX());
        assertEquals(0, copy.getY());
    }

    @Test
    public void typesOutsideZeroToSixThrow() {
        for (int type : new int[] {-1, 7}) {
            try {
                new Piece(5, 0, type);
                fail("type " + type);
            } catch (IllegalArgumentException e) {
                // Expected
            }
        }
    }
}
