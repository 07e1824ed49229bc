/*
 * Runs a tile-clearing puzzle. The board is a grid of coloured tiles with a cursor moved by keys,
 * and a fire key removes a connected same-colour group of two or more tiles. update drives a small
 * state machine by elapsed time (build level, wait ready, instructions, play, game over), and
 * paint draws whatever the current state shows. Key handlers only set flags under the screen's
 * lock; advanceState consumes those flags once per tick, so cursor moves and selections happen on
 * the update path. A clear runs as chained phases: selectGroup removes the group and starts the
 * clear and drop animations, the end of the drop starts column shifting, and once all phases
 * finish checkNoMoves decides whether the level is over.
 */
package branora.game;

import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseScreen {
    /**
     * prepareLevel uses this single path for both of the first two image slots.
     */
    private final String[] imagePaths = { "/yoshe/yoshe_1.png" };
    private boolean moveLeft;
    private boolean moveRight;
    private boolean moveUp;
    private boolean moveDown;
    private boolean fireRequested;
    private boolean levelDone = false;
    private int score;
    /**
     * Tiles of the group being cleared. selectGroup removes them from board, so drawSelected
     * paints them from here while their clear animation runs.
     */
    private EntityList selectedCells = new EntityList();
    /**
     * Work stack for the flood fill in selectGroup; it is empty again once the fill loop ends.
     */
    private Stack cellStack = new Stack();
    private boolean clearing = false;
    /**
     * Tiles moved down by dropTiles; updateFalling animates them until none is active.
     */
    private Vector fallingTiles = new Vector();
    /**
     * Bit i is set when column i lost a tile in the last clear, and dropTiles compacts only those
     * columns. The 240-pixel width at cellSize 16 gives 15 columns, well within the 32 bits.
     */
    private int clearMask = 0;
    private boolean falling = false;
    /**
     * Tiles moved sideways by shiftColumns; updateShifting animates them.
     */
    private EntityList shiftedCells = new EntityList();
    private boolean shifting = false;
    /**
     * Indexed [row][col], with null for an empty cell. Row 0 is the bottom row: drawCursor places
     * row 0 just above the HUD.
     */
    private Particle[][] board;
    /**
     * Colour of the last tile generated for each column in prepareLevel.
     */
    private byte[] columnTypes;
    private int rows;
    private int cols;
    /**
     * Slots set by prepareLevel: 0 and 1 are the background, 2 to 6 are tile images indexed by 2 +
     * colour for colours 0 to 4, 7 is the cursor, and 8 is the cursor while a selection is in
     * progress.
     */
    private Image[] images = null;
    private Random random;
    private int cursorCol;
    private int cursorRow;
    private boolean boardReady;
    /**
     * True from a fire press until the clear, fall and shift phases have all ended. While it is
     * true, a new fire press is not acted on.
     */
    private boolean selecting;
    /**
     * Starts at 24, but prepareLevel sets 16 before any board exists.
     */
    private int cellSize = 24;
    private int hudHeight = 32;
    /**
     * Milliseconds since the current state began; the state changes in update reset it to zero.
     */
    private long stateTime;
    /**
     * 0 builds the level, 1 is play, 2 is wait ready, 3 is game over and 5 is the instructions
     * panel. update and keyPressed set it, and paint reads it.
     */
    private byte state = 0;
    /**
     * Set by paint when the score beats GameApp.highScore. While it is set, the game over screen
     * stays until a key press instead of leaving on a timer.
     */
    private boolean newHighScore = false;
    /**
     * Makes update play track 2 once, 2000 ms into the game over state.
     */
    private boolean highScorePending = false;
    private boolean cursorHidden = false;
    private int[] lastCursor = {0, 0};
    private int[] frameBuffer;
    int bufferSize;
    SoundManager soundPlayer;
    private long freeMemory;
    private long totalMemory;
    Runtime runtime;
    
    /**
     * Allocates the frame buffer up front and fills every entry with one constant. The memory
     * fields are still zero when printed here; only reset, update and keyPressed read them from
     * the runtime.
     */
    public GameScreen(final GameCanvas gameCanvas) {
        super(gameCanvas);
        this.bufferSize = 25520;
        this.freeMemory = 0L;
        this.totalMemory = 0L;
        this.runtime = Runtime.getRuntime();
        this.random = new Random();
        this.fireRequested = false;
        this.moveDown = false;
        this.moveUp = false;
        this.moveRight = false;
        this.moveLeft = false;
        this.state = 0;
        this.score = 0;
        this.stateTime = 0L;
        this.levelDone = false;
        // releaseResources clears this reference; reset and prepareLevel fetch the shared instance
        // again.
        this.soundPlayer = SoundManager.instance;
        this.frameBuffer = new int[this.bufferSize];
        for (int i = 0; i < this.bufferSize; ++i) {
            this.frameBuffer[i] = -1627389952;
        }
        System.out.println(" <<<<<<<<<<-----------After GameShame Constractor CALLED---------->>>>>>");
        System.out.println(" Freememory =" + this.freeMemory);
        System.out.println(" totalmemory =" + this.totalMemory);
    }
    
    /**
     * Frees the board, images and buffers, reallocates the frame buffer and sound reference, and
     * returns to state 0 with a zero score. The next update then builds a fresh board through
     * prepareLevel.
     */
    public final void reset() {
        this.releaseResources();
        System.out.println("reload () CalledMemory Release FreeMemory ");
        System.out.println(" <<<<<<<<<<---------reload() called GameShame---------->>>>>>");
        this.freeMemory = this.runtime.freeMemory();
        this.totalMemory = this.runtime.totalMemory();
        System.out.println(" Freememory =" + this.freeMemory);
        System.out.println(" totalmemory =" + this.totalMemory);
        System.out.println(" Img BG reload ");
        this.soundPlayer = SoundManager.instance;
        System.out.println(" SOUND  reload");
        this.frameBuffer = new int[this.bufferSize];
        for (int i = 0; i < this.bufferSize; ++i) {
            this.frameBuffer[i] = -1627389952;
        }
        this.state = 0;
        this.stateTime = 0L;
        this.score = 0;
        this.levelDone = false;
    }
    
    protected final void paint(final Graphics graphics) {
        switch (this.state) {
            // Nothing is drawn in state 0, because the board does not exist until the first update
            // runs prepareLevel.
            case 0: {
                break;
            }
            case 1: {
                this.drawBoard(graphics);
                break;
            }
            case 2: {
                this.drawWaitReady(graphics);
                break;
            }
            case 3: {
                // The high score is recorded during painting, on the first frame of state 3. After
                // the assignment the comparison no longer holds for the same score, so it fires
                // once.
                if (this.score > GameApp.highScore) {
                    GameApp.highScore = this.score;
                    this.newHighScore = true;
                    this.highScorePending = true;
                }
                // With a new high score, Well Done shows for the first 2000 ms and the high score
                // message after that. Otherwise Well Done stays for the whole state.
                if (this.newHighScore) {
                    if (this.stateTime < 2000L) {
                        this.drawWellDone(graphics);
                        break;
                    }
                    this.drawHighScore(graphics);
                    break;
                }
                else {
                    this.drawWellDone(graphics);
                    break;
                }
            }
            case 5: {
                this.drawLevelClear(graphics);
                break;
            }
        }
    }
    
    /**
     * Black 238x100 box with a white outline. Its top is centerX - 26, which is 94 on the 240-wide
     * layout, and the message lines in the callers are placed relative to that same value.
     */
    private void drawPanel(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(1, super.centerX - 26, 238, 100);
        graphics.setColor(16777215);
        graphics.drawRect(1, super.centerX - 26, 238, 100);
    }
    
    private void drawLevelClear(final Graphics graphics) {
        this.drawBoard(graphics);
        this.drawPanel(graphics);
        // Text lines land at y 94 + 23 = 117 and 94 + 100 - 42 = 152, inside the panel.
        GameApp.drawText(graphics, "Clear the", super.centerX - 58, super.centerX - 26 + 23, 1, 2);
        GameApp.drawText(graphics, "playfield", super.centerX - 58, super.centerX - 26 + 100 - 42, 1, 2);
    }
    
    private void drawHighScore(final Graphics graphics) {
        this.drawBoard(graphics);
        this.drawPanel(graphics);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(graphics, "Game Over", super.centerX, super.centerY + 1, 17, 16631041);
        GameApp.drawText(graphics, "CONGRATULATIONS!", super.centerX - 117, super.centerX - 11, 1, 2);
        GameApp.drawText(graphics, "you set a new", super.centerX - 86, super.centerX + 15, 1, 2);
        GameApp.drawText(graphics, "high score!", super.centerX - 72, super.centerX + 40, 1, 2);
    }
    
    private void drawWellDone(final Graphics graphics) {
        this.drawBoard(graphics);
        this.drawPanel(graphics);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(graphics, "Game Over", super.centerX, super.centerY + 1, 17, 16631041);
        GameApp.drawText(graphics, "Well Done!", super.centerX - 64, super.centerX - 26 + 50 - 9, 1, 2);
        System.gc();
    }
    
    /**
     * Board with a centred message, shown for the first second after a level is built.
     */
    private void drawWaitReady(final Graphics graphics) {
        this.drawBoard(graphics);
        graphics.setClip(0, 0, super.width, super.height);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        drawText(graphics, "Wait Ready", super.centerX, super.centerY + 1, 17, 16631041);
    }
    
    /**
     * Paints a full frame in this order: background, board tiles, tiles of a clearing group, HUD,
     * then the cursor last so it sits on top. The clip is reset to the full layout first, because
     * drawCursor leaves it narrowed to the cursor cell.
     */
    private void drawBoard(final Graphics graphics) {
        graphics.setClip(0, 0, super.width, super.height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.width, super.height);
        this.clearScreen(graphics);
        this.drawTiles(graphics);
        // Cleared tiles are no longer in board, so they appear only through this call while their
        // animation runs.
        if (this.clearing) {
            this.drawSelected(graphics);
        }
        this.drawHud(graphics);
        this.drawCursor(graphics);
    }
    
    private static void drawText(final Graphics graphics, final String text, final int x, final int y, final int font, final int color) {
        GameApp.drawText(graphics, text, x, y, font, color);
    }
    
    private void clearScreen(final Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.width, super.height);
    }
    
    /**
     * setColor(255) gives a blue strip across the bottom hudHeight pixels.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setColor(255);
        graphics.fillRect(0, super.height - this.hudHeight, super.width, this.hudHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Shift binds looser than minus. With hudHeight 32 and cellSize 16, (32 - 16 - 8) >> 1 is
        // 4, so textY is 316 minus half the font height, and both texts sit 16 pixels above that.
        final int textY = super.height - (this.hudHeight - this.cellSize - 8 >> 1) - (graphics.getFont().getHeight() >> 1);
        drawText(graphics, "SCORE:", 5, textY - 16, 1, 2);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawText(graphics, String.valueOf(this.score), 96, textY - 16, 1, 2);
    }
    
    /**
     * Each tile is drawn at its own pixelX and pixelY, anchored bottom-left, rather than at a
     * position computed from row and col.
     */
    private void drawTiles(final Graphics graphics) {
        for (int i = 0; i < this.cols; ++i) {
            for (int j = 0; j < this.rows; ++j) {
                final Particle particle;
                if ((particle = this.board[j][i]) != null) {
                    graphics.drawImage(this.images[2 + particle.color], particle.pixelX, particle.pixelY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * The cursor is hidden while a group is clearing and outside play.
     */
    private void drawCursor(final Graphics graphics) {
        if (this.clearing) {
            return;
        }
        if (this.boardReady && this.state == 1) {
            final int x = this.cursorCol * this.cellSize;
            // Converts the row to screen space from the bottom: at row 0 with height 320, HUD 32
            // and cell 16, y is 272, the cell just above the HUD.
            final int y = super.height - this.hudHeight - this.cursorRow * this.cellSize - this.cellSize;
            if (!this.cursorHidden) {
                // This clip stays in place after the method returns; drawBoard resets it at the
                // start of the next frame.
                graphics.setClip(x, y, this.cellSize, this.cellSize);
            }
            graphics.drawImage(this.selecting ? this.images[8] : this.images[7], x, y, Graphics.TOP | Graphics.LEFT);
            this.lastCursor[0] = this.cursorCol;
            this.lastCursor[1] = this.cursorRow;
        }
    }
    
    protected final void update(final long dt) {
        // dt is added before the switch, so the time thresholds below include the current tick.
        this.stateTime += dt;
        switch (this.state) {
            case 0: {
                // Builds the board, plays effect 3, then shows the wait-ready message.
                this.prepareLevel();
                this.soundPlayer.playEffect(3);
                this.state = 2;
                this.stateTime = 0L;
                break;
            }
            case 1: {
                // checkNoMoves sets levelDone; play then ends with track 1 and the game over
                // screen.
                if (this.levelDone) {
                    this.state = 3;
                    this.stateTime = 0L;
                    this.playSound(1);
                    break;
                }
                this.advanceState(dt);
                break;
            }
            case 2: {
                // After 1000 ms, the wait-ready message gives way to the instructions panel.
                if (this.stateTime > 1000L) {
                    this.state = 5;
                    this.stateTime = 0L;
                    break;
                }
                break;
            }
            case 3: {
                if (this.highScorePending && this.stateTime > 2000L) {
                    this.playSound(2);
                    this.highScorePending = false;
                }
                // Without a new high score, the game over screen leaves by itself after 3000 ms.
                // With one, only keyPressed leaves it, once 2000 ms have passed.
                if (this.stateTime > 3000L && !this.newHighScore) {
                    this.stateTime = 0L;
                    this.releaseResources();
                    System.out.println("<<<<<<-------update () GameShame FreeMemory -->>Before Shrot Menu display----->>>>>>> ");
                    this.freeMemory = this.runtime.freeMemory();
                    this.totalMemory = this.runtime.totalMemory();
                    System.out.println(" update() GameShame Freememory =" + this.freeMemory);
                    System.out.println(" update() GameShame totalmemory =" + this.totalMemory);
                    GameController.instance.switchState(12);
                    break;
                }
                break;
            }
            case 5: {
                // Play starts on fire or after 5000 ms.
                if (this.fireRequested || this.stateTime > 5000L) {
                    this.state = 1;
                    this.stateTime = 0L;
                    break;
                }
                break;
            }
        }
        // Cleared at the end of every tick. A fire press that arrives while a selection is still
        // animating, or in a state that ignores it, is dropped rather than queued.
        this.fireRequested = false;
    }
    
    /**
     * Applies each cursor flag once and clears it, wrapping at the edges: left from column 0 lands
     * on cols - 1. Down lowers the row number because row 0 is the bottom.
     */
    private void advanceState(final long dt) {
        if (this.moveLeft) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = this.cols - 1;
            }
            this.moveLeft = false;
        }
        if (this.moveRight) {
            ++this.cursorCol;
            if (this.cursorCol >= this.cols) {
                this.cursorCol = 0;
            }
            this.moveRight = false;
        }
        if (this.moveDown) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = this.rows - 1;
            }
            this.moveDown = false;
        }
        if (this.moveUp) {
            ++this.cursorRow;
            if (this.cursorRow >= this.rows) {
                this.cursorRow = 0;
            }
            this.moveUp = false;
        }
        // Once every phase of a selection has finished, the selection ends and the board is
        // checked for remaining moves. This runs before the fire check, so a new selection can
        // start in the same tick.
        if (this.selecting && !this.clearing && !this.falling && !this.shifting) {
            this.selecting = false;
            this.checkNoMoves();
        }
        if (this.fireRequested && !this.selecting) {
            this.selecting = true;
            this.fireRequested = false;
            this.selectGroup();
        }
        // Phases are ticked in the order clear, fall, shift. A fall that ends this tick calls
        // shiftColumns, which can set shifting so the shift's first step also runs now.
        if (this.selecting) {
            if (this.clearing) {
                this.updateClearing((int)dt);
            }
            if (this.falling) {
                this.updateFalling((int)dt);
            }
            if (this.shifting) {
                this.updateShifting((int)dt);
            }
        }
    }
    
    /**
     * Every falling particle is updated; done stays true only if none is still active. When the
     * fall ends, shiftColumns starts the sideways phase, so shifting never begins while tiles are
     * still falling.
     */
    private void updateFalling(final int dt) {
        boolean done = true;
        for (int count = this.fallingTiles.size(), j = 0; j < count; ++j) {
            final Particle particle;
            (particle = (Particle)this.fallingTiles.elementAt(j)).update(dt);
            if (done && particle.active) {
                done = false;
            }
        }
        if (done) {
            this.fallingTiles.removeAllElements();
            this.falling = false;
            this.shiftColumns();
        }
    }
    
    /**
     * Ends the shift phase once no moved tile is active.
     */
    private void updateShifting(final int dt) {
        boolean done = true;
        for (int count = this.shiftedCells.size(), j = 0; j < count; ++j) {
            final Particle particle;
            (particle = (Particle)this.shiftedCells.elementAt(j)).update(dt);
            if (done && particle.active) {
                done = false;
            }
        }
        if (done) {
            this.shifting = false;
            this.shiftedCells.removeAllElements();
        }
    }
    
    /**
     * selectedCells is released only after all launched particles stop, because drawSelected
     * paints from it until then.
     */
    private void updateClearing(final int dt) {
        boolean done = true;
        for (int count = this.selectedCells.size(), j = 0; j < count; ++j) {
            final Particle particle;
            (particle = (Particle)this.selectedCells.elementAt(j)).update(dt);
            if (done && particle.active) {
                done = false;
            }
        }
        if (done) {
            this.clearing = false;
            this.selectedCells.release();
        }
    }
    
    private void drawSelected(final Graphics graphics) {
        // Paints from the last tile to the first; an index error for one tile is ignored and
        // drawing continues.
        for (int i = this.selectedCells.size() - 1; i >= 0; --i) {
            try {
                final Particle particle = (Particle)this.selectedCells.elementAt(i);
                graphics.drawImage(this.images[2 + particle.color], particle.pixelX, particle.pixelY, Graphics.BOTTOM | Graphics.LEFT);
            }
            catch (ArrayIndexOutOfBoundsException ex) {}
        }
        System.gc();
    }
    
    private void playSound(final int track) {
        this.soundPlayer.playTrack(track);
    }
    
    /**
     * Awards size * (size - 1) points, so a group of 2 gives 2 and a group of 5 gives 20. Each
     * tile is launched with its index within the group.
     */
    private void scoreClear() {
        this.soundPlayer.playEffect(1);
        final int size = this.selectedCells.size();
        this.score += size * (size - 1);
        for (int i = 0; i < size; ++i) {
            ((Particle)this.selectedCells.elementAt(i)).launch(i);
        }
    }
    
    /**
     * For each column flagged in clearMask, scans from the bottom row up. gap counts the empty
     * cells seen so far as a negative number, and each tile above a gap moves down by that amount.
     * Example: rows 0 and 1 empty with a tile at row 2 gives gap -2, so the tile moves to row 0
     * and hop(-2) is called.
     */
    private void dropTiles() {
        this.fallingTiles.removeAllElements();
        for (int i = 0; i < this.cols; ++i) {
            if ((this.clearMask & 1 << i) != 0x0) {
                byte gap = 0;
                for (int j = 0; j < this.rows; ++j) {
                    Particle particle;
                    if ((particle = this.board[j][i]) == null) {
                        --gap;
                    }
                    else if (gap < 0) {
                        this.board[j][i] = null;
                        this.board[j + gap][i] = particle;
                        particle.hop(gap);
                        this.fallingTiles.addElement(particle);
                    }
                }
            }
        }
        // If nothing fell, the column shift starts at once; otherwise updateFalling starts it when
        // the fall ends.
        if (this.fallingTiles.size() > 0) {
            this.falling = true;
            return;
        }
        this.shiftColumns();
    }
    
    // Closes empty columns by sliding both halves of the board toward the middle.
    private void shiftColumns() {
        this.shiftedCells.removeAllElements();
        // Evaluates as (1 + cols) >> 1, because + binds tighter than >>. With 15 columns it is 8,
        // so columns 8 to 14 move left and columns 0 to 7 move right.
        final int middle = 1 + this.cols >> 1;
        byte gap = 0;
        for (int i = middle; i < this.cols; ++i) {
            // A column counts as empty when its bottom cell is null, which holds once dropTiles
            // has settled tiles to the bottom. gap grows more negative with each empty column: one
            // empty column at 9 makes column 10 move to 9 with slide(-1).
            if (this.board[0][i] == null) {
                --gap;
            }
            else if (gap != 0) {
                // Moves the column's tiles up to its first empty cell; a settled column holds no
                // tiles above that point.
                for (int j = 0; j < this.rows && this.board[j][i] != null; ++j) {
                    final Particle particle = this.board[j][i];
                    this.board[j][i + gap] = particle;
                    this.board[j][i] = null;
                    particle.slide(gap);
                    this.shiftedCells.addElement(particle);
                }
            }
        }
        byte leftGap = 0;
        // Mirror of the right-half pass: leftGap counts empty columns as a positive number, so
        // columns left of a gap slide right toward the middle.
        for (int k = middle - 1; k >= 0; --k) {
            if (this.board[0][k] == null) {
                ++leftGap;
            }
            else if (leftGap != 0) {
                for (int l = 0; l < this.rows && this.board[l][k] != null; ++l) {
                    final Particle particle = this.board[l][k];
                    this.board[l][k + leftGap] = particle;
                    this.board[l][k] = null;
                    particle.slide(leftGap);
                    this.shiftedCells.addElement(particle);
                }
            }
        }
        // If no column moved, shifting stays false, so advanceState can end the selection on its
        // next tick.
        if (this.shiftedCells.size() > 0) {
            this.shifting = true;
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        // In game over after 2000 ms, any key leaves to state 12. Earlier presses fall through and
        // are ignored, because state is not 1.
        if (this.state == 3 && this.stateTime > 2000L) {
            this.stateTime = 0L;
            this.newHighScore = false;
            this.releaseResources();
            System.out.println("<<<<<<<----- keyPressed GAME Over Memory Free---->>>>>> ");
            System.out.println(" <<<<<<<<<<----------- GameShame keyPressed CALLED---------->>>>>>");
            this.freeMemory = this.runtime.freeMemory();
            this.totalMemory = this.runtime.totalMemory();
            System.out.println(" Freememory =" + this.freeMemory);
            System.out.println(" totalmemory =" + this.totalMemory);
            GameController.instance.switchState(12);
            System.gc();
            return;
        }
        // Key code -7 switches to state 2 but does not return, so the rest of the method still
        // runs for this press.
        if (keyCode == -7) {
            if (GameApp.fontSmallYellow != null) {
                GameApp.fontSmallYellow = null;
            }
            System.out.println("Memory Release FreeMemory");
            System.out.println(" <<<<<<<<<<-----------Left Button pressed GameShame keyPressed CALLED---------->>>>>>");
            this.freeMemory = this.runtime.freeMemory();
            this.totalMemory = this.runtime.totalMemory();
            System.out.println(" Freememory =" + this.freeMemory);
            System.out.println(" totalmemory =" + this.totalMemory);
            GameController.instance.switchState(2);
        }
        // All further input is ignored while a group is clearing.
        if (this.clearing) {
            return;
        }
        final int gameAction = super.canvas.getGameAction(keyCode);
        if (keyCode == 5373952) {
            System.out.println("KEY.KEY_NUM3 = " + keyCode);
            GameController.instance.switchState(2);
            System.gc();
        }
        // Fire on the instructions panel starts play without waiting for the timer.
        if (this.state == 5 && gameAction == Canvas.FIRE) {
            this.state = 1;
            return;
        }
        if (this.state != 1) {
            return;
        }
        // Each direction or fire key is matched by its game action or by a raw key code. The flag
        // is set under the screen's lock and consumed by advanceState on the next update.
        if (gameAction == Canvas.LEFT || keyCode == 5439488) {
            synchronized (this) {
                this.moveLeft = true;
                return;
            }
        }
        if (gameAction == Canvas.RIGHT || keyCode == 4587520) {
            synchronized (this) {
                this.moveRight = true;
                return;
            }
        }
        if (gameAction == Canvas.UP || keyCode == 4521984) {
            synchronized (this) {
                this.moveUp = true;
                return;
            }
        }
        if (gameAction == Canvas.DOWN || keyCode == 5767168) {
            synchronized (this) {
                this.moveDown = true;
                return;
            }
        }
        if (gameAction == Canvas.FIRE || keyCode == 4456448) {
            synchronized (this) {
                this.fireRequested = true;
            }
        }
    }
    
    /**
     * Sets the same flags as keyPressed without checking state or clearing. Move flags set outside
     * play stay set until advanceState consumes them in state 1, while fireRequested is cleared
     * after every update.
     */
    protected final void keyHeld(final int gameAction) {
        if (gameAction == Canvas.LEFT) {
            synchronized (this) {
                this.moveLeft = true;
                return;
            }
        }
        if (gameAction == Canvas.RIGHT) {
            synchronized (this) {
                this.moveRight = true;
                return;
            }
        }
        if (gameAction == Canvas.UP) {
            synchronized (this) {
                this.moveUp = true;
                return;
            }
        }
        if (gameAction == Canvas.DOWN) {
            synchronized (this) {
                this.moveDown = true;
                return;
            }
        }
        if (gameAction == Canvas.FIRE) {
            synchronized (this) {
                this.fireRequested = true;
            }
        }
    }
    
    /**
     * Drops images, releases every tile and empties all lists so prepareLevel can build a fresh
     * board. Unlike releaseResources, it keeps the frame buffer, sound reference and font image.
     */
    private void clearBoard() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
        }
        if (this.board != null) {
            for (int j = 0; j < this.board.length; ++j) {
                for (int k = 0; k < this.board[j].length; ++k) {
                    if (this.board[j][k] != null) {
                        this.board[j][k].release();
                    }
                    this.board[j][k] = null;
                }
                this.board[j] = null;
            }
        }
        this.board = null;
        this.columnTypes = null;
        this.cellStack.removeAllElements();
        this.fallingTiles.removeAllElements();
        this.shiftedCells.release();
        this.selectedCells.release();
        System.gc();
    }
    
    private void prepareLevel() {
        this.clearBoard();
        final String[] paths = { this.imagePaths[0], this.imagePaths[0], "/bl01.png", "/bl02.png", "/bl03.png", "/bl04.png", "/bl05.png", "/cursor0.png", "/cursor_sel0.png" };
        this.cellSize = 16;
        this.hudHeight = 32;
        this.images = loadImages(paths);
        System.out.println(" Img BG reload prepareLevel");
        this.soundPlayer = SoundManager.instance;
        System.out.println(" SOUND  reload PrepareLevel");
        // With the 16-pixel cell, 240 / 16 gives 15 columns and (320 - 32) / 16 gives 18 rows.
        this.cols = super.width / this.cellSize;
        this.rows = (super.height - this.hudHeight) / this.cellSize;
        // Particle's static cell size and origin are set before Particle.acquire is called below.
        Particle.cellSize = this.cellSize;
        Particle.originY = super.height - this.hudHeight;
        this.board = new Particle[this.rows][this.cols];
        this.columnTypes = new byte[this.cols];
        for (byte i = 0; i < this.cols; ++i) {
            byte type = 0;
            for (byte j = 0; j < this.rows; ++j) {
                final Particle[] line = this.board[j];
                Particle tile = null;
                if (j < this.rows) {
                    // nextInt() % 5 lies in -4 to 4. Negating a negative result gives a colour
                    // from 0 to 4, matching tile images 2 to 6.
                    type = (byte)(this.random.nextInt() % 5);
                    if (type < 0) {
                        type = (byte)-type;
                    }
                    tile = Particle.acquire(j, i, type);
                }
                line[i] = tile;
            }
            this.columnTypes[i] = type;
        }
        // On the 15 by 18 board, the cursor starts at column 7, row 9.
        this.cursorCol = this.cols >> 1;
        this.cursorRow = this.rows >> 1;
        this.boardReady = true;
        this.selecting = false;
        // The font image is loaded only when absent; a failure is just logged and the level still
        // starts.
        try {
            if (GameApp.fontSmallYellow == null) {
                GameApp.fontSmallYellow = Image.createImage("/font_small_yellow.png");
            }
        }
        catch (Exception ex) {
            System.out.println("Exception in Font Image " + ex);
        }
    }
    
    // Consecutive identical paths share one loaded image.
    private static Image[] loadImages(final String[] paths) {
        // Only IOException is caught: if a load fails, that slot and every later one stay null.
        // paths must hold at least one entry.
        final Image[] loaded = new Image[paths.length];
        try {
            loaded[0] = Image.createImage(paths[0]);
            for (int i = 1; i < loaded.length; ++i) {
                loaded[i] = (paths[i].equals(paths[i - 1]) ? loaded[i - 1] : Image.createImage(paths[i]));
            }
        }
        catch (IOException ex) {}
        return loaded;
    }
    
    // Flood-fills the tiles of the same colour under the cursor and clears them if there are at least two.
    private void selectGroup() {
        Particle particle;
        // An empty cell under the cursor ends the selection at once.
        if ((particle = this.board[this.cursorRow][this.cursorCol]) != null) {
            final byte color = particle.color;
            this.selectedCells.release();
            this.cellStack.push(particle);
            // Depth-first fill. A popped tile is skipped when selectedCells.collides reports its
            // cell; otherwise it is added and its same-coloured orthogonal neighbours are pushed
            // under the same check, so the group grows only through edge contact.
            while (!this.cellStack.empty()) {
                final Particle current;
                if (this.selectedCells.collides((current = (Particle)this.cellStack.pop()).row, current.col)) {
                    continue;
                }
                this.selectedCells.addElement(current);
                if (current.row > 0 && this.board[current.row - 1][current.col] != null && this.board[current.row - 1][current.col].color == color && !this.selectedCells.collides(current.row - 1, current.col)) {
                    this.cellStack.push(this.board[current.row - 1][current.col]);
                }
                if (current.col > 0 && this.board[current.row][current.col - 1] != null && this.board[current.row][current.col - 1].color == color && !this.selectedCells.collides(current.row, current.col - 1)) {
                    this.cellStack.push(this.board[current.row][current.col - 1]);
                }
                if (current.row < this.rows - 1 && this.board[current.row + 1][current.col] != null && this.board[current.row + 1][current.col].color == color && !this.selectedCells.collides(current.row + 1, current.col)) {
                    this.cellStack.push(this.board[current.row + 1][current.col]);
                }
                if (current.col < this.cols - 1 && this.board[current.row][current.col + 1] != null && this.board[current.row][current.col + 1].color == color && !this.selectedCells.collides(current.row, current.col + 1)) {
                    this.cellStack.push(this.board[current.row][current.col + 1]);
                }
            }
            // A lone tile is not cleared. For a group, each cell is emptied and its column flagged
            // in clearMask before scoreClear launches the tiles and dropTiles closes the gaps.
            if (this.selectedCells.size() >= 2) {
                this.clearMask = 0;
                for (int i = 0; i < this.selectedCells.size(); ++i) {
                    final Particle cell = (Particle)this.selectedCells.elementAt(i);
                    this.board[cell.row][cell.col] = null;
                    this.clearMask |= 1 << cell.col;
                }
                this.clearing = true;
                this.scoreClear();
                this.dropTiles();
                return;
            }
        }
        // Reached for an empty cell or a lone tile, so the selection ends without any animation.
        this.selecting = false;
        this.selectedCells.removeAllElements();
    }
    
    // Marks the level done when no tile has a neighbour of the same colour.
    private void checkNoMoves() {
        // Runs the same fill as selectGroup from every tile, with a fresh list and stack each
        // time. It returns at the first group of two or more, so levelDone is set only when every
        // tile is isolated or the board is empty.
        for (int i = 0; i < this.cols; ++i) {
            for (int j = 0; j < this.rows; ++j) {
                final Particle particle = this.board[j][i];
                final EntityList list = new EntityList();
                final Stack stack = new Stack();
                if (particle != null) {
                    final byte color = particle.color;
                    list.release();
                    stack.push(particle);
                    while (!stack.empty()) {
                        final Particle current;
                        if (list.collides((current = (Particle)stack.pop()).row, current.col)) {
                            continue;
                        }
                        list.addElement(current);
                        if (current.row > 0 && this.board[current.row - 1][current.col] != null && this.board[current.row - 1][current.col].color == color && !list.collides(current.row - 1, current.col)) {
                            stack.push(this.board[current.row - 1][current.col]);
                        }
                        if (current.col > 0 && this.board[current.row][current.col - 1] != null && this.board[current.row][current.col - 1].color == color && !list.collides(current.row, current.col - 1)) {
                            stack.push(this.board[current.row][current.col - 1]);
                        }
                        if (current.row < this.rows - 1 && this.board[current.row + 1][current.col] != null && this.board[current.row + 1][current.col].color == color && !list.collides(current.row + 1, current.col)) {
                            stack.push(this.board[current.row + 1][current.col]);
                        }
                        if (current.col < this.cols - 1 && this.board[current.row][current.col + 1] != null && this.board[current.row][current.col + 1].color == color && !list.collides(current.row, current.col + 1)) {
                            stack.push(this.board[current.row][current.col + 1]);
                        }
                    }
                    if (list.size() >= 2) {
                        list.removeAllElements();
                        return;
                    }
                }
            }
        }
        this.levelDone = true;
    }
    
    /**
     * Does what clearBoard does and also drops the frame buffer, sound reference and shared font
     * image. reset restores the buffer and sound reference, and prepareLevel restores the sound
     * reference and font.
     */
    private void releaseResources() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }
        }
        if (this.board != null) {
            for (int j = 0; j < this.board.length; ++j) {
                for (int k = 0; k < this.board[j].length; ++k) {
                    if (this.board[j][k] != null) {
                        this.board[j][k].release();
                    }
                    this.board[j][k] = null;
                }
                this.board[j] = null;
            }
        }
        this.board = null;
        this.frameBuffer = null;
        this.soundPlayer = null;
        this.cellStack.removeAllElements();
        this.fallingTiles.removeAllElements();
        this.shiftedCells.release();
        this.selectedCells.release();
        if (GameApp.fontSmallYellow != null) {
            GameApp.fontSmallYellow = null;
        }
        System.out.println("memory release freeMemory called ");
    }
}
