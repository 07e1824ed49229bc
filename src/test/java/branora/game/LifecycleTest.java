/*
 * Checks the MIDlet's life in the emulated host: the start from logo to title to menu, exit and
 * options saving, pause and resume, and closing by the host. Each test either restarts the MIDlet
 * in the same host or starts from the menu helper, and it reads private screen fields by
 * reflection. Whether the game loop still runs is judged from live thread stacks, by looking for a
 * frame in GameCanvas.run.
 */
package branora.game;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

import static branora.game.Emulator.*;
import static org.junit.Assert.*;

public class LifecycleTest {

    @Test
    public void startShowsTheLogoThenTheTitleThenTheMenu() throws Exception {
        // restart returns the screen right after launch, before the loop moves on, so the logo
        // image must still be current.
        final BaseScreen splash = restart();
        assertTrue(splash instanceof SplashScreen);
        assertSame("the logo first", get(splash, "prLogoImage"), get(splash, "currentImage"));
        waitFor("the title", () -> get(splash, "logoImage") != null && get(splash, "currentImage") == get(splash, "logoImage"));
        waitFor("the main menu", () -> screen() instanceof MainMenu);
    }

    @Test
    public void aKeyOnTheTitleWithTheSoundOffGoesToTheMenuOverTheDarkenedTitle() throws Exception {
        final BaseScreen splash = restart();
        try {
            // as on a first start with the sound off: no theme was ever played
            SoundManager.enabled = false;
            SoundManager.player = null;
            waitFor("the title", () -> get(splash, "currentImage") == get(splash, "logoImage"));
            GameController.canvas.keyPressed(key(Canvas.FIRE));
            assertTrue(screen() instanceof MainMenu);
            int[] pixel = new int[1];
            // The back buffer is sampled at its centre, 120,160 of 240x320. A blue channel above
            // zero but below 0xa0 counts as the title showing through a darker overlay.
            GameApp.backBuffer.getRGB(pixel, 0, 1, 120, 160, 1, 1);
            int blue = pixel[0] & 0xff;
            assertTrue("the title shows through the overlay, darker", blue > 0 && blue < 0xa0);
        } finally {
            // Restored because later tests share the static flag and expect the sound on.
            SoundManager.enabled = true;
        }
    }

    @Test
    public void exitSavesTheOptionsAndTheNextStartReadsThemBack() throws Exception {
        // Exits with the sound off and a high score of 77, which must be saved as the sound-off
        // flag 1 and a score of 77.
        exitFromTheMenu(false, 77);
        assertOptionsRecord("sound off", 1, 77);

        // Set on before launch, so reading false afterwards shows the value came from the record.
        SoundManager.enabled = true;
        launch();
        assertFalse("the sound setting is read back", SoundManager.enabled);
        assertEquals("the high score is read back", 77, GameApp.highScore);

        // State 9 is switched to while the MIDlet is live, as restart does before a relaunch.
        // Deleting the store then makes the next launch find no options.
        GameController.instance.switchState(9);
        RecordStore.openRecordStore("ShOptns", false).closeRecordStore();
        RecordStore.deleteRecordStore("ShOptns");
        launch();
        // With no record, the launch writes sound on (flag 0) and a high score of 0.
        assertOptionsRecord("a first start writes sound on", 0, 0);
        assertTrue(SoundManager.enabled);
    }

    @Test
    public void exitStopsTheGameLoop() throws Exception {
        exitFromTheMenu(true, 0);
        // The end of the loop thread is polled for rather than asserted at once.
        waitFor("the game loop to end", () -> !gameLoopRuns());
    }

    @Test
    public void pauseHoldsTheLoopAndTheThemeAndResumeStartsBothAgain() throws Exception {
        // The earlier player is kept, so a new player in the started state shows that the title
        // theme has begun.
        final Player before = SoundManager.player;
        final BaseScreen splash = restart();
        waitFor("the title's theme", () -> SoundManager.player != before && SoundManager.player.getState() == Player.STARTED);
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameController.instance.midlet);
        // Both the MIDlet pause and the canvas hide are sent, and both effects are checked right
        // after. The theme is stopped but left prefetched.
        host.pauseApp();
        GameController.canvas.hideNotify();
        assertTrue("the loop is paused", GameController.canvas.paused);
        assertEquals("the theme is stopped", Player.PREFETCHED, SoundManager.player.getState());

        host.startApp();
        GameController.canvas.showNotify();
        assertEquals("the theme plays again", Player.STARTED, SoundManager.player.getState());
        // Resume keeps the splash screen rather than starting the sequence over.
        assertSame(splash, screen());
        waitFor("the loop to go on to the menu", () -> screen() instanceof MainMenu);
    }

    @Test
    public void theHostClosingTheMIDletInAGameStopsTheGameLoop() throws Exception {
        menu();
        play();
        // MicroEmulator's File > Close MIDlet: destroyApp(true) through the MIDlet's access, then its launcher
        Method close = Common.class.getDeclaredMethod("startLauncher", MIDletContext.class);
        close.setAccessible(true);
        close.invoke(MIDletBridge.getMicroEmulator(), MIDletBridge.getMIDletContext());
        // destroyed compares the host's current MIDlet with the game's, so true means the host no
        // longer runs this one.
        assertTrue(destroyed());
        waitFor("the game loop to end", () -> !gameLoopRuns());
    }

    private static BaseScreen restart() throws Exception {
        // State 9 is switched to only when a live MIDlet exists. launch then starts it again in
        // the same host, or through Headless the first time.
        if (GameController.instance != null && !destroyed()) {
            GameController.instance.switchState(9);
        }
        launch();
        return screen();
    }

    private static void exitFromTheMenu(boolean sound, int highScore) throws Exception {
        final MainMenu menu = menu();
        assertTrue(gameLoopRuns());
        SoundManager.enabled = sound;
        GameApp.highScore = highScore;
        // From item 0, UP wraps to the last item, EXIT at index 3.
        pressUntil(key(Canvas.UP), "EXIT", () -> (Integer) get(menu, "selected") == 3);
        pressUntil(key(Canvas.FIRE), "the end of the MIDlet", () -> destroyed());
    }

    private static boolean gameLoopRuns() {
        // Every live thread's stack is searched, and any frame of GameCanvas.run counts as the
        // loop running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
