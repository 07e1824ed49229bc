package branora.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CreditsScreen extends BaseScreen {
    private String[] lines;
    private String title;
    private volatile int scrollOffset = 0;
    private volatile int scrollLimit = 0;
    private long elapsed = 0L;
    private int clipTop = 0;
    private Image copyrightImage;

    public CreditsScreen(GameCanvas canvas, String title, String[] text) {
        super(canvas);
        this.lines = text;
        this.title = title;
        this.scrollOffset = 0;
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        try
        {
            this.copyrightImage = Image.createImage("/copyRight.png");
        }
        catch(Exception e)
        {
           System.out.println("Exception in CopyRight Image "+e);
        }
        this.elapsed = 0L;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameApp.drawText(g, this.title, this.centerX-30, 3, 1, 2);
        this.clipTop = 30;
        g.setClip(0, this.clipTop, this.width, this.height - this.clipTop);
        int pos = this.clipTop - this.scrollOffset;
        // Lines are 17 pixels apart. For example, 20 lines on a 320-pixel screen give 340 - 320 +
        // 30 = 50, the offset at which the last line reaches the bottom.
        this.scrollLimit = this.lines.length * 17 - this.height + this.clipTop;
        int i = 0;
        // Stops at the first line that starts below the screen; lines scrolled above the clip are
        // still drawn but cut off.
        while (i < this.lines.length && pos <= this.height) {
            drawText(g, this.lines[i], 0, pos, 1, 1);
            pos += 17;
            i++;
        }
        
        g.drawImage(copyrightImage, this.centerX - 10 - this.copyrightImage.getWidth() - 58, 148, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawText(Graphics g, String text, int x, int y, int font, int color) {
        GameApp.drawText(g, text, x, y, font, color);
    }

    protected final void update(long deltaMs) {
        this.elapsed += deltaMs;
        if (this.elapsed >= 200L) {
            if (this.scrollOffset < this.scrollLimit)
                this.scrollOffset = ((int)(this.scrollOffset + this.elapsed / 200L));
            this.elapsed %= 200L;
        }
    }

    protected final void keyPressed(int keyCode) {
        System.out.println(" ONInfo  keyCode ="+keyCode);
        if (keyCode == -7) {
        System.out.println(" ONInfo  keyCode ="+keyCode);
            try {
       if(
		GameApp.fontSmall!= null){GameApp.fontSmall= null;}			
                if (GameApp.fontSmallYellow!= null) GameApp.fontSmallYellow= null;			
		}
                catch(Exception e){}
                GameController.instance.switchState(2);
        }
    }
}
