package branora.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

// Runs ShameGame in MicroEmulator's headless host inside the test JVM and waits on its game loop.
final class Emulator {
    /**
     * Soft keys have no game action, so these raw key codes go to keyPressed as they are instead
     * of through key().
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private Emulator() {
    }

    // Starts the MIDlet: the first time through Headless, later again in the same host and record store.
    static void launch() throws Exception {
        // GameController.instance stays set after the MIDlet ends. A later launch therefore
        // restarts it in the same host, which keeps the in-memory record store that the lifecycle
        // tests read back.
        if (GameController.instance == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "branora.game.ShameGame" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
    }

    /**
     * When the MIDlet ends or is replaced, the host's current MIDlet no longer matches the
     * controller's.
     */
    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != GameController.instance.midlet;
    }

    // Shows the short main menu as the screens do, with the first item selected, once its items have slid in.
    static MainMenu menu() throws Exception {
        // A running MIDlet is reused, so the tests share one host and game loop.
        if (GameController.instance == null || destroyed()) {
            launch();
            waitFor("the main menu", () -> screen() instanceof MainMenu);
        }
        GameController.instance.switchState(12);
        final MainMenu menu = (MainMenu) screen();
        waitFor("the menu to slide in", () -> !(Boolean) get(menu, "firstFrame") && !(Boolean) get(menu, "sliding"));
        set(menu, "selected", 0);
        return menu;
    }

    // Starts a new game from the menu as NEW GAME does, and skips the Clear the playfield panel.
    static GameScreen play() throws Exception {
        GameController.instance.switchState(3);
        final GameScreen game = (GameScreen) screen();
        // Waiting for the panel first keeps the fire press from landing before the panel can take
        // it.
        waitFor("the Clear the playfield panel", () -> (Byte) get(game, "state") == 5);
        pressUntil(key(Canvas.FIRE), "play", () -> (Byte) get(game, "state") == 1);
        return game;
    }

    // Reads the ShOptns record as GameApp.saveOptions writes it: four bytes, the third the sound-off flag, then the high score.
    static void assertOptionsRecord(String message, int soundOff, int highScore) throws Exception {
        // Opening with false fails if the record store is missing, rather than creating an empty
        // one.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(
                RecordStore.openRecordStore("ShOptns", false).getRecord(1)));
        record.skipBytes(2);
        assertEquals(message, soundOff, record.readByte());
        record.skipBytes(1);
        // Bytes 0 to 3 are the options, so the score is read from bytes 4 to 7.
        assertEquals(highScore, record.readInt());
    }

    static BaseScreen screen() {
        return GameController.canvas.currentScreen;
    }

    static int key(int gameAction) {
        return GameController.canvas.getKeyCode(gameAction);
    }

    // The screens keep a key press as a flag until their next update, which may drop one that lands mid-update.
    static void pressUntil(int keyCode, String what, Callable<Boolean> done) throws Exception {
        // A dropped press is sent again after 2 s, so a key gets at most five presses and 10 s in
        // all. A press that took effect late may act twice, so done must hold as soon as the first
        // press has acted.
        for (int attempt = 0; attempt < 5; attempt++) {
            GameController.canvas.keyPressed(keyCode);
            long end = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < end) {
                if (done.call()) {
                    return;
                }
                Thread.sleep(5);
            }
        }
        fail("key " + keyCode + " did not lead to " + what);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The 30 s allows for image loading and animations. done is checked before the clock, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
