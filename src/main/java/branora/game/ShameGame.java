/*
 * Runs the game as a MIDlet, starting a GameApp controller on start and releasing it when
 * destroyed.
 */
package branora.game;

import javax.microedition.midlet.MIDlet;

public class ShameGame extends MIDlet {
    GameController core = new GameApp(this);

    @Override
    protected void startApp() {
        this.core.start();
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean destroy) {
        this.core.release();
        this.core = null;
    }
}
