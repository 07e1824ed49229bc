/*
 * Shows up to two centered images in turn, each revealed by a clip rectangle that grows from the
 * screen center over one second. It then saves a darkened copy of the first image for later
 * screens and switches to state 2. stage counts the images still to show; the constructor sets it,
 * and update lowers it each time timer expires. A key press leaves early once only the first image
 * remains and SoundManager's player is null or prefetched.
 */
package branora.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class SplashScreen extends BaseScreen
{
	
	private long timer = 2000;
	private long stage = 0;
	private Image logoImage;
	private Image prLogoImage;
	private Image currentImage;
	private int drawX;
	private int drawY;
	private int drawW;
	private int drawH;
	SoundManager sound;
		
	public SplashScreen(GameCanvas cnv, String img, String img_pr, boolean bgm)
	{
		super(cnv);
		try
		{
			// MainMenu takes this as its background.
			GameApp.introImage = Image.createImage("/yoshe/yoshe_1.png");
			if (img != null)
			{
				logoImage = Image.createImage(img);
				System.out.println("img_Name =" + img);
				currentImage = logoImage;
				stage = 1;
			}
			// Loaded after img, so with both images stage ends at 2 and the second image shows
			// first.
			if (img_pr != null)
			{
				prLogoImage = Image.createImage(img_pr);
				System.out.println("img_pr_Name =" + img_pr);
				currentImage = prLogoImage;
				stage = 2;
			}
		}
		catch (Exception e)
		{
			System.out.println("error is in PNSplash" + e);
		}
		sound = SoundManager.instance;
	}
	protected final void update(long delta)
	{
		timer -= delta;
		if (timer <= 0)
		{ // wait a while before the slide starts
			timer = 2000;
			stage--;
			if (stage <= 0)
				return;
			currentImage = logoImage;
			sound.playStartTheme();
			if (stage == 1)
			{
				// The logo's stage starts at 5000, so k stays negative for 3 seconds and its
				// reveal begins later.
				timer = 5000;
				return;
			}
		}
		long k = 2000 - timer;
		long animationDuration = 1000;
		if (k >= animationDuration)
		{
			drawX = drawY = 0;
			drawW = width;
			drawH = height;
			if (stage < 0)
			{
				// Must run before logoImage is cleared, since it draws from it.
				copyScreen();
				currentImage = null;
				logoImage = null;
				prLogoImage = null;
				sound = null;
				System.out.println("Before Menu Display Free Memory ");
				System.gc();
				/* makes garbge Collector to collect the Collect the Free Memory  */
				GameController.instance.switchState(2);
			}
		}
		else if (stage > 0)
		{
			// With timer 1500, k is 500 and drawW is width/2, centred by drawX.
			drawW = (int) (width - ((animationDuration - k) * width / animationDuration));
			drawH = (int) (height - ((animationDuration - k) * height / animationDuration));
			drawX = ( (width - drawW) / 2);
			drawY = ( (height - drawH) / 2);
		}
	}
	protected final void paint(Graphics g)
	{
		if (stage == 2)
		{
			g.setClip(0, 0, width, height);
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);
		}
		g.setClip(drawX, drawY, drawW, drawH);
		g.drawImage(currentImage, (width - currentImage.getWidth()) / 2,
		(height - currentImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}
	protected final void keyPressed(int keyCode)
	{
		if (stage < 1 || ( (stage == 1) && (SoundManager.player == null || SoundManager.player.getState() == Player.PREFETCHED)))
		{
			copyScreen();
			
			GameController.instance.switchState(2);
		}
	}
	/**
	 * Copies the logo darkened by a translucent overlay into the back buffer.
	 */
	private void copyScreen()
	{
		Image copyImg = Image.createImage(width, height);
		Graphics copyGraph = copyImg.getGraphics();
		copyGraph.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] shade = new int[width * height];
		for (int i = 0; i < shade.length; i++)
		{
			shade[i] = 0x6F000000;
		}
		copyGraph.drawImage(Image.createRGBImage(shade, width, height, true), 0, 0, Graphics.TOP | Graphics.LEFT);
		GameApp.backBuffer = Image.createImage(copyImg);
		System.out.println("copyImg Free ");
	}
}
