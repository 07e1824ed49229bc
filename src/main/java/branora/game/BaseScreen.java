/*
 * Base for game screens: it keeps the canvas and a fixed 240 by 320 layout size with its centre
 * point, and provides empty update, paint, key and reset hooks that subclasses override. The
 * canvas's real size is only printed.
 */
package branora.game;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
    protected GameCanvas canvas;
    protected int width;
    protected int height;
    protected int centerX;
    protected int centerY;

    BaseScreen(GameCanvas canvas) {
        this.canvas = canvas;
        width = 240;
        centerX = (width >> 1);
        height = 320;
        centerY = (height >> 1);
        System.out.println(" getHeight()=" + canvas.getHeight());
        System.out.println(" getWidth()=" + canvas.getWidth());
    }

    protected void update(long dt) {
    }

    protected void paint(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyHeld(int gameAction) {
    }

    protected void reset() {
    }
}
