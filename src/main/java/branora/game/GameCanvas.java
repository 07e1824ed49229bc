/*
 * Runs a loop on its own thread that, while not paused, passes the elapsed milliseconds to the
 * current screen and then asks for a repaint, until the stopped flag is set. Painting and key
 * input go to the same screen whenever one is set. Showing and hiding the canvas clears or sets
 * the paused flag. It also starts, stops or closes the shared player held in SoundManager,
 * depending on which GameController screen is current.
 */
package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

//Canvas Class
//It runs the game loop and forwards drawing and input to the current screen

public final class GameCanvas extends Canvas implements Runnable 
{
    BaseScreen currentScreen;
    boolean hasScreen;

    protected boolean paused = false;
    protected boolean stopped = false;

    public GameCanvas()
    {
        // Starts paused, so the loop does no work until setScreen or showNotify clears the flag.
        paused = true;
        hasScreen = false;
    }

    @Override
    protected final void showNotify() {
        System.out.println("Inside showNotify() else setting paused= false");
        this.paused = false;
        // The player is resumed only if it is prefetched and the current screen is the splash or
        // play screen; a failure to start is ignored.
        if (SoundManager.player != null && GameController.splashScreen == this.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
            try {
                SoundManager.player.start();
            } catch (Exception e) {}
        } else if (SoundManager.player != null && GameController.playScreen == this.currentScreen && SoundManager.player.getState() == Player.PREFETCHED) {
            try {
                SoundManager.player.start();
            } catch (Exception e) {
            }
        }    
    }

    @Override
    protected final void hideNotify() {
        System.out.println("Inside hideNotify() setting paused=true ");
        this.paused = true;
        // A started player is only stopped. If it is not started and the play screen is current,
        // it is closed and cleared, and the catch clears it even when closing fails.
        if (SoundManager.player != null && SoundManager.player.getState() == Player.STARTED) {
            try {
                SoundManager.player.stop();
            } catch (Exception e) {
            }
        } else if (currentScreen == GameController.playScreen) {
            try {
                SoundManager.player.close();
                SoundManager.player = null;
            } catch (Exception ex) {
                SoundManager.player = null;
            }
        }
    }

    public final void setScreen(BaseScreen newScreen) {
        // Pauses the loop around the swap and unpauses it afterwards, so this call also resumes a
        // loop that hideNotify had paused.
        this.paused = true;

        synchronized (this) {
            this.currentScreen = newScreen;
            // update, paint and the key handlers all check hasScreen, so passing null turns them
            // into no-ops.
            hasScreen = (newScreen != null);
        }

        this.paused = false;
    }

    private void update(long deltaMillis) {
        //update the logic
        if (hasScreen) {
            currentScreen.update(deltaMillis);
        }
    }

    @Override
    protected final void paint(Graphics g) {
        if (hasScreen) {
            currentScreen.paint(g);
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (hasScreen) {
            currentScreen.keyPressed(keyCode);
        }

        if (keyCode == -11) {
            System.out.println(" PNCanvas ----------------->>>>>>>>>>>>> keyCode=" + keyCode);
            System.out.println(" PNCanvas ----------------->>>>>>>>>>>>> $$$$$$$$$$$$$$$$$$$$$$$=");
        }

    }

    @Override
    protected final void keyRepeated(int keyCode) {
        if (hasScreen) {
            // Repeated keys pass the game action from getGameAction, while keyPressed passes the
            // raw key code.
            currentScreen.keyHeld(getGameAction(keyCode));
        }

    }

    public final void run() {
        long lastMillis = System.currentTimeMillis();
        long deltaMillis = 0L;

        while (!stopped) {
            long sys = System.currentTimeMillis();
            // Time since the previous pass; the first pass gives about 0 ms. Paused passes still
            // move lastMillis forward, so time spent paused is never added to the next update.
            deltaMillis = sys - lastMillis;
            lastMillis = sys;

            try {
                if (!paused) {
                    update(deltaMillis);

                    try 
                    {
                        if (!stopped) 
                        {					
                            repaint();
                        }
                    } 
                    catch (Exception ex) 
                    {
                        System.out.println("exp in run method" + ex);
                    }
                }
                // Sleeping 0 ms lets other threads run between passes; an interrupt only prints
                // the class name, and the loop carries on.
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                System.out.println(getClass().getName());
            }
        }
    }
}
