package branora.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

//This is the Base class for all The Controlling Methods and Canvas Its self
public abstract class GameController 
{
    public MIDlet midlet = null;
    public static GameController instance = null;
    private MainMenu stage = null ;
    public static BaseScreen currentScreen = null ;
    private BaseScreen optionsScreen = null;
    private BaseScreen scoreScreen = null;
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

    public abstract MainMenu createStage();

    public abstract BaseScreen createMenuScreen();

    public abstract BaseScreen createOptionsScreen();

    public abstract BaseScreen createScoreScreen();

    public abstract BaseScreen createLevelScreen();

    public abstract BaseScreen createPauseScreen();

    public abstract BaseScreen createPlayScreen();

    public abstract void loadResources();

    public abstract void cleanup();

    public final void start() {
        if (display == null) {
            display = Display.getDisplay(midlet);

            loadResources();

            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();

            currentScreen = createMenuScreen();
            canvas.setScreen(currentScreen);
        } else {
            System.out.println("Inside StartApp() else setting paused= false");
            canvas.paused = false;
            if (SoundManager.player != null && currentScreen == canvas.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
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
        stage = null;
        playScreen = null;
        pauseScreen = null;
        scoreScreen = null;
        optionsScreen = null;
        currentScreen = null;
        display = null;
        canvas.stopped = true;

        Display.getDisplay(midlet).setCurrent(null);
    }

    public final void switchState(int state) {
        switch (state) {
            case 1:
                currentScreen = createMenuScreen();
                canvas.setScreen(currentScreen);
                break;
            case 5:
                scoreScreen = createScoreScreen();
                canvas.setScreen(scoreScreen);
                break;
            case 10:
                stage.showNewGameMenu() ;
                currentScreen = createLevelScreen();
                break;
            case 3:
                stage.showContinueMenu();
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
                if (optionsScreen == null) {
                    optionsScreen = createOptionsScreen();
                }
                canvas.setScreen(optionsScreen);
                break;

            case 6:

                break;

            case 9:
                try {
                    SoundManager.player.stop();
                } catch (Exception ex) {
                }
                cleanup();
                canvas.setScreen(null);
                canvas.stopped = true;
                gameThread = null;
                quit();
                break;
            case 12:
                if (stage != null) {
                    stage.showNewGameMenu() ;
                }
                // falls through
            case 2:
                if (stage == null) {
                    stage = createStage();
                } else {
                    stage.onResume();
                }
                canvas.setScreen(stage);
                pauseScreen = null;
                scoreScreen = null;
                optionsScreen = null;
                currentScreen = null;
                break;
        }
    }
}
