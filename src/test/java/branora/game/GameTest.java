/*
 * Drives a running game through the emulator helpers. Each test lays a chosen board into the live
 * GameScreen by reflection, places the cursor by setting its fields, and sends real key presses to
 * the canvas. It then waits on the screen's private state, score and board. Boards are given as
 * columns stacked from the bottom, so board[0] is the bottom row and a higher row index is higher
 * up. All three tests share one emulated MIDlet and the static GameApp and SoundManager fields,
 * and each begins with the menu helper.
 */
package branora.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import static branora.game.Emulator.*;
import static org.junit.Assert.*;

public class GameTest {
    /**
     * Colour values for the laid tiles, named so each board below reads as a letter pattern.
     */
    private static final byte A = 0, B = 1, C = 2, D = 3, E = 4;

    @Test
    public void groupsPopFallAndCloseUntilNoMoveIsLeft() throws Exception {
        MainMenu menu = menu();
        GameApp.highScore = 5;
        GameController.instance.switchState(3);
        final GameScreen game = (GameScreen) screen();
        // The board is laid while the Clear the playfield panel (state 5) is up, after Wait Ready
        // (state 2), so it is in place before play begins in state 1.
        waitFor("Wait Ready", () -> (Byte) get(game, "state") == 2);
        waitFor("the Clear the playfield panel", () -> (Byte) get(game, "state") == 5);
        // Column 5 holds E, column 6 two D, and column 7 A, A with B on top. Column 8 holds a lone
        // C, column 9 four D and column 10 E. Columns 0 to 4 are empty.
        Particle[][] board = lay(game, new byte[][] { {}, {}, {}, {}, {}, { E }, { D, D }, { A, A, B }, { C }, { D, D, D, D }, { E } });
        pressUntil(key(Canvas.FIRE), "play", () -> (Byte) get(game, "state") == 1);

        set(game, "cursorCol", 8);
        set(game, "cursorRow", 0);
        // A lone tile leaves the score at 0, so there is no score to wait on; the test waits
        // instead for the fire flag to be taken and any selection to end.
        GameController.canvas.keyPressed(key(Canvas.FIRE));
        waitFor("the fire press", () -> !(Boolean) get(game, "fireRequested") && !(Boolean) get(game, "selecting"));
        assertEquals("a lone tile pops nothing", 0, get(game, "score"));
        assertEquals(C, board[0][8].color);

        // Popping the two A tiles scores 2, and B drops from row 2 to row 0 of column 7.
        popAt(game, 7, 0, 2);
        // The click effect's player and stream are kept so the next pop can be shown to close
        // them.
        Player click = SoundManager.player;
        InputStream clickStream = (InputStream) get(SoundManager.instance, "stream");
        assertEquals("the tile above falls", B, board[0][7].color);
        assertNull(board[1][7]);
        assertNull(board[2][7]);

        // The two D tiles in column 6 add 2 more; column 6 empties and the E from column 5 moves
        // in.
        popAt(game, 6, 0, 4);
        assertEquals("each effect closes the one before", Player.CLOSED, click.getState());
        try {
            clickStream.read();
            fail("the effect's stream is closed");
        } catch (IOException closed) {
        }
        assertEquals("the left side closes toward the middle", E, board[0][6].color);
        assertNull(board[0][5]);

        // The four D tiles add 12, from 4 to 16. The E in column 10 then closes in to column 9,
        // leaving E, B, C, E in columns 6 to 9 with no two alike side by side.
        popAt(game, 9, 0, 16);
        final Player last = SoundManager.player;
        assertEquals("the right side closes toward the middle", E, board[0][9].color);
        assertNull(board[0][10]);

        waitFor("game over", () -> (Byte) get(game, "state") == 3);
        waitFor("the game over tracks to close the last sound", () -> last.getState() == Player.CLOSED);
        // The high score was set to 5 above, so 16 replaces it.
        waitFor("the new high score", () -> GameApp.highScore == 16);
        // Fire is sent only after the game over state's stateTime passes 2000 ms.
        waitFor("the high score panel", () -> (Long) get(game, "stateTime") > 2000L);
        pressUntil(key(Canvas.FIRE), "the menu", () -> screen() == menu);
        // Four labels means the menu offers no CONTINUE after the game has ended.
        assertEquals("the short menu", 4, ((String[]) get(menu, "labels")).length);
    }

    @Test
    public void rightSoftKeyGoesToTheMenuAndContinueResumesTheGame() throws Exception {
        final MainMenu menu = menu();
        final GameScreen game = play();
        // Column 7 holds A, A, B, column 8 C and column 9 two D, so popping the A pair scores 2
        // and still leaves a move.
        lay(game, new byte[][] { {}, {}, {}, {}, {}, {}, {}, { A, A, B }, { C }, { D, D } });
        popAt(game, 7, 0, 2);

        pressUntil(SOFT_RIGHT, "the menu", () -> screen() == menu);
        assertEquals("CONTINUE is offered", "CONTINUE", ((String[]) get(menu, "labels"))[1]);
        waitFor("the menu to slide in", () -> !(Boolean) get(menu, "sliding"));
        pressUntil(key(Canvas.DOWN), "CONTINUE", () -> (Integer) get(menu, "selected") == 1);
        // CONTINUE must bring back the same GameScreen object, with its score and the fallen B
        // kept.
        pressUntil(key(Canvas.FIRE), "the game", () -> screen() == game);
        assertEquals(2, get(game, "score"));
        assertEquals(B, ((Particle[][]) get(game, "board"))[0][7].color);
        // The score font is waited on, as it is reloaded after the return rather than with the
        // screen switch.
        waitFor("the score font to be back", () -> GameApp.fontSmallYellow != null);
    }

    @Test
    public void heldArrowsKeepMovingTheCursor() throws Exception {
        menu();
        final GameScreen game = play();
        final int col = (Integer) get(game, "cursorCol");
        final int row = (Integer) get(game, "cursorRow");
        // keyRepeated moves the cursor as a press would; rows count up from the bottom, so UP
        // raises cursorRow by one.
        GameController.canvas.keyRepeated(key(Canvas.LEFT));
        waitFor("the cursor to move left", () -> (Integer) get(game, "cursorCol") == col - 1);
        GameController.canvas.keyRepeated(key(Canvas.UP));
        waitFor("the cursor to move up", () -> (Integer) get(game, "cursorRow") == row + 1);
    }

    // Empties the board and stacks the given colours from the bottom of each column, leftmost first.
    private static Particle[][] lay(GameScreen game, byte[][] columns) throws Exception {
        Particle[][] board = (Particle[][]) get(game, "board");
        for (int y = 0; y < board.length; y++) {
            for (int x = 0; x < board[y].length; x++) {
                // Particle.acquire takes the row first, then the column, then the colour. Cells
                // above a column's list or past the last listed column are set to null.
                board[y][x] = x < columns.length && y < columns[x].length
                        ? Particle.acquire((byte) y, (byte) x, columns[x][y]) : null;
            }
        }
        return board;
    }

    // Fires on the tile at column x, row y and waits until the popped group is gone and the board has settled.
    private static void popAt(final GameScreen game, int x, int y, final int score) throws Exception {
        set(game, "cursorCol", x);
        set(game, "cursorRow", y);
        // Waiting for the exact target score confirms the pop and lets pressUntil resend fire if
        // the press was dropped.
        pressUntil(key(Canvas.FIRE), "score " + score, () -> (Integer) get(game, "score") == score);
        // Board checks after popAt rely on selecting being cleared, the sign taken here that
        // falling and closing are done.
        waitFor("the board to settle", () -> !(Boolean) get(game, "selecting"));
    }
}
