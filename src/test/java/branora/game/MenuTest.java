/*
 * Exercises the main menu and the screens it leads to: wrapping selection, the sound toggle, help,
 * the end key, the paged more-games screen and the menu after a game over. Tests start from the
 * menu helper, send key codes to the canvas and retry presses with pressUntil. They read private
 * fields such as selected, labels, offsetX, page and selection. Some checks paint into an
 * off-screen 240x320 image and read its pixels.
 */
package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static branora.game.Emulator.*;
import static org.junit.Assert.*;

public class MenuTest {

    @Test
    public void upAndDownWrapAndFireRunsTheItemAfterTheSlideOut() throws Exception {
        final MainMenu menu = menu();
        // With four items, UP from item 0 wraps to 3 and DOWN from 3 wraps back to 0.
        pressUntil(key(Canvas.UP), "the last item", () -> (Integer) get(menu, "selected") == 3);
        pressUntil(key(Canvas.DOWN), "the first item", () -> (Integer) get(menu, "selected") == 0);
        pressUntil(key(Canvas.DOWN), "the second item", () -> (Integer) get(menu, "selected") == 1);
        pressUntil(key(Canvas.UP), "NEW GAME", () -> (Integer) get(menu, "selected") == 0);

        pressUntil(key(Canvas.FIRE), "a new game", () -> screen() instanceof GameScreen);
        int[] offsetX = (int[]) get(menu, "offsetX");
        // offsetX holds fixed-point positions. The last item being past x 240, the screen width,
        // once the game has opened shows that the slide-out ran before the item did.
        assertTrue("the last item has left the screen", FixedMath.toInt(offsetX[3]) > 240);
    }

    @Test
    public void soundFlipsItsLabelAndNothingPlaysWhileOff() throws Exception {
        final MainMenu menu = menu();
        assertTrue(SoundManager.enabled);
        // Where the label ends while it reads ON is the baseline for the OFF check and for the
        // check after switching back.
        int onEnd = soundLabelEnd(menu);
        pressUntil(key(Canvas.DOWN), "SOUND", () -> (Integer) get(menu, "selected") == 1);
        pressUntil(key(Canvas.FIRE), "sound off", () -> !SoundManager.enabled);
        // OFF is one letter longer than ON, so its text ends further right.
        assertTrue("the label reads OFF", soundLabelEnd(menu) > onEnd);
        assertEquals("SOUND does not leave the menu", menu, screen());

        // The current player is kept to tell whether play starts a new sound.
        Object before = SoundManager.player;
        play();
        assertSame("no game start sound while off", before, SoundManager.player);

        // The old menu reference is used again, which relies on this call showing the same
        // MainMenu object, reset to item 0.
        menu();
        pressUntil(key(Canvas.DOWN), "SOUND", () -> (Integer) get(menu, "selected") == 1);
        pressUntil(key(Canvas.FIRE), "sound on", () -> SoundManager.enabled);
        assertEquals(onEnd, soundLabelEnd(menu));
        play();
        assertNotSame("the game start sound plays when on", before, SoundManager.player);
    }

    @Test
    public void helpShowsTheTextAndTheRightSoftKeyReturns() throws Exception {
        final MainMenu menu = menu();
        pressUntil(key(Canvas.UP), "EXIT", () -> (Integer) get(menu, "selected") == 3);
        // Going up from item 0 passes EXIT at 3 before reaching HELP at 2.
        pressUntil(key(Canvas.UP), "HELP", () -> (Integer) get(menu, "selected") == 2);
        pressUntil(key(Canvas.FIRE), "the help", () -> screen() instanceof CreditsScreen);
        assertEquals("Help", get(screen(), "title"));
        assertNotNull(GameApp.fontSmall);
        // The three drawText calls, with different last two arguments, only have to complete
        // without an exception using the loaded small font.
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameApp.drawText(g, "Don't", 0, 0, 1, 1);
        GameApp.drawText(g, "Don't", 0, 0, 1, 2);
        GameApp.drawText(g, "Don't", 0, 0, 2, 2);

        pressUntil(SOFT_RIGHT, "the menu", () -> screen() == menu);
        // Leaving help releases the small font.
        assertNull(GameApp.fontSmall);
    }

    @Test
    public void endKeySavesTheOptionsRecord() throws Exception {
        menu();
        try {
            GameApp.highScore = 321;
            SoundManager.enabled = false;
            // The record is read right after the press, so the options are written within
            // keyPressed itself.
            GameController.canvas.keyPressed(-11);
            assertOptionsRecord("sound off", 1, 321);
        } finally {
            // Restores the shared statics for later tests.
            GameApp.highScore = 0;
            SoundManager.enabled = true;
        }
    }

    @Test
    public void leftSoftKeyOpensMoreGamesAndTheRightButtonPagesOnAndLeaves() throws Exception {
        menu();
        // The soft key is sent once and the screen is read at once, so the switch happens within
        // keyPressed.
        GameController.canvas.keyPressed(SOFT_LEFT);
        final BaseScreen more = screen();
        assertTrue(more instanceof GameSelectScreen);
        pressUntil(key(Canvas.RIGHT), "the right button", () -> (Byte) get(more, "selection") == 1);
        // Fire on the right button moves through pages 1, 2 and 3, and a fourth fire on page 3
        // leaves for the menu.
        for (int page = 1; page <= 3; page++) {
            final int next = page;
            pressUntil(key(Canvas.FIRE), "page " + next, () -> (Byte) get(more, "page") == next);
        }
        pressUntil(key(Canvas.FIRE), "the menu after the fourth page", () -> screen() instanceof MainMenu);
    }

    @Test
    public void theLeftButtonPagesBackAndLeavesFromTheFirstPage() throws Exception {
        menu();
        GameController.canvas.keyPressed(SOFT_LEFT);
        final BaseScreen more = screen();
        pressUntil(key(Canvas.RIGHT), "the right button", () -> (Byte) get(more, "selection") == 1);
        pressUntil(key(Canvas.FIRE), "the second page", () -> (Byte) get(more, "page") == 1);
        pressUntil(key(Canvas.LEFT), "the left button", () -> (Byte) get(more, "selection") == 0);
        pressUntil(key(Canvas.FIRE), "the first page", () -> (Byte) get(more, "page") == 0);
        // On page 0, fire with the left button selected leaves the screen.
        pressUntil(key(Canvas.FIRE), "the menu", () -> screen() instanceof MainMenu);
    }

    @Test
    public void gameOverStateShortensTheMenuAndLoadsTheGameOverSplash() throws Exception {
        final MainMenu menu = menu();
        GameController.instance.switchState(3);
        // Starting a game puts CONTINUE at index 1 at once, without waiting for the loop.
        assertEquals("CONTINUE", ((String[]) get(menu, "labels"))[1]);
        // State 10 drops CONTINUE, leaving SOUND second, and sets the shared splash screen to its
        // game over image.
        GameController.instance.switchState(10);
        assertEquals("no CONTINUE", "SOUND", ((String[]) get(menu, "labels"))[1]);
        BaseScreen splash = GameController.splashScreen;
        assertTrue(splash instanceof SplashScreen);
        assertNotNull("gameover.png is loaded", get(splash, "logoImage"));
        assertSame(get(splash, "logoImage"), get(splash, "currentImage"));
    }

    // Paints the menu and finds where the SOUND item's text ends.
    private static int soundLabelEnd(MainMenu menu) {
        Image image = Image.createImage(240, 320);
        menu.paint(image.getGraphics());
        int[] row = new int[240];
        // Row 110 of the painted menu is taken to cross the SOUND label, and its rightmost pixel
        // is taken as the background.
        image.getRGB(row, 0, 240, 0, 110, 240, 1);
        int end = 0;
        for (int x = 0; x < 240; x++) {
            // Each pixel unlike the background moves end forward, so end is the last such x. A row
            // that matches the background all the way across gives 0.
            if (row[x] != row[239]) {
                end = x;
            }
        }
        return end;
    }
}
