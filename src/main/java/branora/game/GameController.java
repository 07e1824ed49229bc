/*
 * Owns the canvas, its game thread and the screens, and moves the game between screens by integer
 * state codes. Subclasses supply each screen, plus the loading and saving of options, through the
 * abstract factory methods. start must be called first: its first call builds the canvas and
 * thread and shows the title screen, and later calls resume the canvas and sound. switchState then
 * creates, reuses or drops screens, and both release and state 9 set the flag that ends the canvas
 * loop.
 */
package branora.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

//This is the Base class for all The Controlling Methods and Canvas Its self
public abstract class GameController 
{
    public MIDlet midlet = null;
    /**
     * Set by the MIDlet constructor so screens can reach the controller; GameSelectScreen, for
     * example, calls instance.switchState(12).
     */
    public static GameController instance = null;
    private MainMenu mainMenu = null ;
    /**
     * splashScreen and playScreen are static so GameCanvas can compare them with its current
     * screen when deciding whether to resume sound.
     */
    public static BaseScreen splashScreen = null ;
    private BaseScreen moreGamesScreen = null;
    private BaseScreen helpScreen = null;
    private BaseScreen pauseScreen = null;
    public static BaseScreen playScreen = null;
    private Display display = null;
    public static GameCanvas canvas;

    private Thread gameThread;

    public GameController() {
    }

    public GameController(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
    }

    //Call this method if u want to quit game
    public final void quit() {
        this.midlet.notifyDestroyed();
    }

    public abstract MainMenu createMainMenu();

    public abstract BaseScreen createTitleScreen();

    public abstract BaseScreen createMoreGamesScreen();

    public abstract BaseScreen createHelpScreen();

    public abstract BaseScreen createGameOverScreen();

    public abstract BaseScreen createPauseScreen();

    public abstract BaseScreen createPlayScreen();

    public abstract void loadOptions();

    public abstract void saveOptions();

    public final void start() {
        // A null display marks the first call, and release sets it back to null.
        if (display == null) {
            display = Display.getDisplay(midlet);

            loadOptions();

            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            // The loop thread starts before any screen is set; it stays idle because the canvas
            // begins paused until setScreen unpauses it.
            gameThread = new Thread(canvas);
            gameThread.start();

            splashScreen = createTitleScreen();
            canvas.setScreen(splashScreen);
        } else {
            System.out.println("Inside StartApp() else setting paused= false");
            // Later calls, such as when the MIDlet resumes, repeat GameCanvas.showNotify: they
            // unpause and restart a prefetched player on the splash or play screen.
            canvas.paused = false;
            if (SoundManager.player != null && splashScreen == canvas.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
                try {
                    SoundManager.player.start();
                } catch (Exception e) {
                }
            } else if (SoundManager.player != null && playScreen == canvas.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
                try {
                    SoundManager.player.start();
                } catch (Exception e) {
                }
            }    
        }
    }

    //Make sure if u call this u have nothing to do with this class
    public final void release() {
        mainMenu = null;
        playScreen = null;
        pauseScreen = null;
        helpScreen = null;
        moreGamesScreen = null;
        splashScreen = null;
        display = null;
        // Setting stopped ends the canvas run loop after its current pass.
        canvas.stopped = true;

        Display.getDisplay(midlet).setCurrent(null);
    }

    public final void switchState(int state) {
        switch (state) {
            case 1:
                splashScreen = createTitleScreen();
                canvas.setScreen(splashScreen);
                break;
            case 5:
                helpScreen = createHelpScreen();
                canvas.setScreen(helpScreen);
                break;
            case 10:
                // Code 10 switches the menu to new-game mode and builds the game-over screen but
                // sets no screen on the canvas; mainMenu must already exist here.
                mainMenu.showNewGameMenu() ;
                splashScreen = createGameOverScreen();
                break;
            case 3:
                mainMenu.showContinueMenu();
                // The play screen is created once and reset on later entries, so one object
                // carries the game across rounds.
                if (playScreen == null) {
                    playScreen = createPlayScreen();
                    canvas.setScreen(playScreen);
                } else {
                    playScreen.reset();
                    canvas.setScreen(playScreen);
                }
                break;

            case 7:
            case 11:
                pauseScreen = createPauseScreen();
                canvas.setScreen(pauseScreen);
                break;
            case 4:
                // Resuming play shows the existing play screen and loads the small yellow font if
                // it is not loaded yet; a load failure is only printed.
                if (playScreen != null) {
                    canvas.setScreen(playScreen);
                }
                try {
                    if (GameApp.fontSmallYellow == null) {
                        GameApp.fontSmallYellow = Image.createImage("/font_small_yellow.png");
                    }
                } catch (Exception e) {
                    System.out.println("Exception in Font Image " + e);
                }
                break;

            case 8:
                if (moreGamesScreen == null) {
                    moreGamesScreen = createMoreGamesScreen();
                }
                canvas.setScreen(moreGamesScreen);
                break;

            case 6:

                break;

            case 9:
                // Quitting stops the sound, saves options, clears the screen and ends the loop
                // before notifyDestroyed, and any failure to stop the player is ignored.
                try {
                    SoundManager.player.stop();
                } catch (Exception ex) {
                }
                saveOptions();
                canvas.setScreen(null);
                canvas.stopped = true;
                gameThread = null;
                quit();
                break;
            // Code 12 puts an existing menu into new-game mode, then falls into code 2.
            case 12:
                if (mainMenu != null) {
                    mainMenu.showNewGameMenu() ;
                }
                // falls through
            case 2:
                // The menu is built once and resumed after that; the other non-play screens are
                // dropped, while the play screen is kept.
                if (mainMenu == null) {
                    mainMenu = createMainMenu();
                } else {
                    mainMenu.onResume();
                }
                canvas.setScreen(mainMenu);
                pauseScreen = null;
                helpScreen = null;
                moreGamesScreen = null;
                splashScreen = null;
                break;
        }
    }
}
