/*
 * Shows one of four full-screen game pages with two buttons along the bottom and lets the player
 * page through them. keyPressed only records LEFT, RIGHT and FIRE as flags, and update, driven by
 * the canvas loop, acts on them and clears them on each pass. Leaving either end of the pages
 * drops the images and switches the controller to state 12.
 */
package branora.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//This class helps in selection of game
final class GameSelectScreen extends BaseScreen {

    private Image[] images = null;
    /**
     * Entries 0 and 1 are the normal and highlighted button frames; entries 2 to 5 are the pages,
     * drawn as images[2+page].
     */
    String imagePaths[] = {
        "/buttonframe.png", "/buttonframe_over.png", "/drsudoku.png", "/parkingjam.png",
        "/jewelminer.png", "/kontiki.png"
    };

    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    boolean reversePressed;
    /**
     * 0 highlights the left button, which goes back a page, and 1 the right button, which goes
     * forward.
     */
    byte selection;
    byte page;

    GameSelectScreen(GameCanvas canvas) {
        super(canvas);
        images = loadImages(imagePaths);
        reversePressed = false;
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        page = 0;
        selection = 0;
    }

    protected final void paint(Graphics g) {
        // Both buttons sit at y 292, at x 13 and x 187, and the highlight is drawn over the
        // selected frame.
        g.drawImage(images[2+page], 0,0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0], 13, 292, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0], 187, 292, Graphics.TOP | Graphics.LEFT);
        if (selection == 0) {
            g.drawImage(images[1], 13, 292, Graphics.TOP | Graphics.LEFT);
        } else {
             g.drawImage(images[1], 187, 292, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected final void keyPressed(int key) {

        int gameAction = canvas.getGameAction(key);

        switch (gameAction) {
            case Canvas.LEFT:
                synchronized (this) {
                    leftPressed = true;
                }
                break;

            case Canvas.RIGHT:

                synchronized (this) {
                    rightPressed = true;
                }
                break;

            case Canvas.FIRE:
                synchronized (this) {
                    firePressed = true;
                }
                break;
        }
    }

    public final void update(long deltaMillis) {

        //toggle between the two buttons
        if (leftPressed || rightPressed) {
            // Either arrow toggles the selection between 0 and 1, so left and right act the same,
            // and both together still toggle only once.
            selection = selection == 0 ? ++selection : --selection;
        }

        if (firePressed && selection == 1) {
            // Example: on page 3 with selection 1, FIRE makes page 4, which is past the last page
            // and leaves the screen.
            page++;
            if (page > 3)
            {
              images =null;
              imagePaths = null;
              System.out.println("After if(scree >3) Img & String s relese");
              GameController.instance.switchState(12);
            }
        }
        // FIRE with selection 0 goes back a page; from page 0 that gives -1, which leaves the
        // screen the same way.
        reversePressed = firePressed && selection == 0;
        if (reversePressed)
        {
            page--;
            if(page < 0)
            {
                images =null;
                imagePaths = null;
                System.out.println("if(scree <0) Img & String s relese");
                GameController.instance.switchState(12);
            }
        }
        reversePressed = false;
        // Clearing the flags makes each key press act on one update only.
        leftPressed = rightPressed = firePressed = false;
    }

    /**
     * Loads each path in order and reuses the previous image when a path matches the one before
     * it; on an IOException the array is returned with the remaining entries null.
     */
    private static Image[] loadImages(String[] paths) {
        Image[] list = new Image[paths.length];

        try {
            list[0] = Image.createImage(paths[0]);

            int i = 1;
            while (i < list.length) {
                if (paths[i].equals(paths[i - 1])) { //same path, same image
                    list[i] = list[i - 1];
                } else {
                    list[i] = Image.createImage(paths[i]);
                }
                i++;
            }
            System.out.println("before Return  loadImageList");
            return list;
        } catch (IOException ex) {
            return list;
        }
    }
}
