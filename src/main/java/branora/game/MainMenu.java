package branora.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu. Items slide in from the right and out to the right using 16.16 fixed-point motion,
 * then the chosen action runs.
 */
final class MainMenu extends BaseScreen
{
	/**
	 * Used only to save options from the key handler.
	 */
	GameApp app = new GameApp();
	boolean moveUp;
	boolean moveDown;
	boolean fire;
	private Image background;
	private int selected = 0; /** Menu item currently selected */
	private int chosen = -1; /** Menu item chosen */
	private int[] itemXFull = new int[] { 66, 66, 66, 93, 95 }; //Item X coordinates of the full menu
	private int[] itemXShort = new int[] { 66, 66, 93, 95 };
	private int[] itemX = itemXShort; //Item X cordinate
	private int[] itemYFull = new int[] { 45, 70, 95, 120, 145 };
	private int[] itemYShort = new int[] { 45, 70, 95, 120 };
	private int[] itemY = itemYShort; //Item Y Cordinate
	/**
	 * 52/40 is about 1.3 px per ms, stored as 85196.
	 */
	private final int slideStart = 52 * 0x10000 / 40;// initial slide speed, fixed point
	/**
	 * 65536 / 512 = 128, which is 1/512 px per ms per ms.
	 */
	private final int slideStep = 0x10000 / 512; // slide speed uptick per ms fixed point 

	private final int slideTarget = 186 * 0x10000; // rightmost slide pixel 
	private boolean slidingIn = true; // currently sliding in/out
	/**
	 * Six slots, one more than the longest menu. The slide ends when the last visible item
	 * (labels.length - 1) is done.
	 */
	private int[] offsetX = new int[] { 0, 0, 0, 0, 0, 0 }; //Offsets for Accelerated POP UP
	private int[] velocityX = new int[] { 0, 0, 0, 0, 0, 0 }; //Velocity of POP UP (accelerated)
	private int[] accelX = new int[] { 0, 0, 0, 0, 0, 0 };// item accelerating sliding in/out to add POP UP Effects
	private int[] slideDone = new int[] { 0, 0, 0, 0, 0, 0 }; // 0 = not sliding in/out, 1 = sliding in/out done
	private String[] labelsShort = { "NEW GAME", "SOUND", "HELP", "EXIT" };
	private String[] labelsFull = { "NEW GAME", "CONTINUE", "SOUND", "HELP", "EXIT" };
	/**
	 * 0 selects the short menu (no CONTINUE) and 1 selects the full menu.
	 */
	private int mode = 0;
	private String[] labels = labelsShort;
	private boolean sliding = false;
	private boolean firstFrame = false;
	private long memFree = 0L; /** Memory free so far (in bytes) */
	private long memTotal = 0L; /** Total memory (in bytes) */
	
	Runtime runtime = Runtime.getRuntime();

	public MainMenu(GameCanvas cnv)
	{
		super(cnv);		
		fire = false;
		moveDown = false;
		moveUp = false;	
		background = GameApp.introImage;
		firstFrame = true;
	}

	public final void onResume()
	{
		memFree = runtime.freeMemory();
		memTotal = runtime.totalMemory();
		System.out.println(" resume()called Freememory =" + memFree);
		System.out.println(" resume()called totalmemory =" + memTotal);
		startSlide(true);// true slides the items in, false slides them out
	}

	private static void drawText(Graphics g, String str, int x, int y, int font, int color)
	{
		GameApp.drawText(g, str, x, y, font, color);
	}

	public final void showContinueMenu()
	{
		// Switch to the full menu if the short one is in effect
		if (mode == 0)
		{
			labels = labelsFull;
			itemX = itemXFull;
			itemY = itemYFull;
			mode = 1;
		}
	}

	public final void showNewGameMenu()
	{
		// Switch to the short menu if the full one is in effect
		if (mode == 1)
		{
			labels = labelsShort;
			itemX = itemXShort;
			itemY = itemYShort;
			mode = 0;
		}
	}
	public final void update(long delta)
	{
		// Key flags set during a slide are not cleared. They are applied on the first update after
		// the slide ends.
		if (sliding)
		{
			animate((int) delta);
			return;
		}
		else
		{
			// get user input
			if (chosen < 0) {
				if (moveUp) //Move Up
					selected = ( (selected > 0) ? selected : labels.length) - 1;
				if (moveDown) //Move Down
					selected = ( (selected < (labels.length - 1)) ? (selected + 1) : 0);
				if (fire) //OK Pressed to select the TASK
				{
					chosen = selected;
					if (mode == 0)
					{
						// Maps short-menu rows to full-menu numbering: 0 new game, 1 continue, 2
						// sound, 3 help, 4 exit. For example, short HELP (row 2) becomes 3.
						if (chosen > 0)
						{
							chosen++;
						}
					}
					// Sound only toggles, so the menu does not slide out.
					if (chosen != 2)
					{
						// close the menu when an action is chosen
						startSlide(false);
					}
				}
			}
			fire = false;
			moveDown = false;
			moveUp = false;			
			// When a slide-out has started, the chosen action waits until it finishes and runs on
			// a later update.
			if (sliding)
			{
				return;
			}
			else
			{
				// perform the user's chosen activity
				switch (chosen)
				{
					case 0:
						{
							//newGame
							System.out.println("upload Method from PNmenu value of elpress= " + chosen);
							selected = 0;
							chosen = -1;
							System.gc();
							System.out.println("FreeMemroy upload Method from PNmenu NEW GAME ");
							GameController.instance.switchState(3);
							break;
						}	
					case 1:
						{
							selected = 0;
							chosen = -1;
							
							System.gc();
							System.out.println("upload Method from PNmenu GAME");
							GameController.instance.switchState(4);
						}
						break;
					case 2:
						{
							// selected is kept, so the highlight stays on the sound row.
							chosen = -1;
							System.gc();
							SoundManager.enabled = !SoundManager.enabled;							
							GameController.instance.switchState(6);
						}
						break;
					case 3:
						{
							selected = 0;
							chosen = -1;
							System.gc();
							GameController.instance.switchState(5);
						}
						break;
					case 4:
						{
							selected = 0;
							chosen = -1;
							System.gc();
							GameController.instance.switchState(9);
						}
						break;
					default:
						//do nothing
						return;
				}
			}
		}
	}
	protected final void paint(Graphics g)
	{
		/* show background image */
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if (firstFrame)
		{
			startSlide(true);
			firstFrame = false;
		}
		
		// Each row is drawn at itemY plus 15 per row. Row 0 lands at 45 + 15 = 60 and row 1 at 70
		// + 30 = 100.
		for (int i = 0, y = 15; i < labels.length; i++, y += 15)
		{
			// The sound row is row 1 in the short menu and row 2 in the full one. OFF is shifted 7
			// px left.
			if ( (i == 1) && (mode == 0) || (i == 2) && (mode == 1))
			{
				if (SoundManager.enabled)
				{
					drawText(g, labels[i] + " ON", itemX[i] + FixedMath.toInt(offsetX[i]), itemY[i] + y, 2,
						i == selected ? 2 : 3);
				}
				else
				{
					drawText(g, labels[i] + " OFF", itemX[i] + FixedMath.toInt(offsetX[i]) - 7, itemY[i] + y, 2,
						i == selected ? 2 : 3);
				}
			}
			else
			{
				drawText(g, labels[i], itemX[i] + FixedMath.toInt(offsetX[i]), itemY[i] + y, 2,
					i == selected ? 2 : 3);
			}
		}
		// Roughly centres the score by its digit count, clamped at 0. A score of 1234 gives x =
		// 20.
		int x = 60 - String.valueOf(GameApp.highScore).length() * 10;
		if (x <= 0)
		{
			x = 0;
		}
		drawText(g, "High Score: " + GameApp.highScore, x, 275, 2, 3);
	}

	/**
	 * Sliding in: items start 186 px right, moving left and slowing until they turn back at 0.
	 * Sliding out: items start at rest at 0 and accelerate right.
	 */
	private void startSlide(boolean forward)
	{
		slidingIn = forward;
		// setup state
		for (int i = 0; i < velocityX.length; i++)
		{
			if (slidingIn)
			{
				velocityX[i] = -slideStart;
				accelX[i] = slideStep;
				offsetX[i] = slideTarget;
			}
			else
			{
				velocityX[i] = 0;
				accelX[i] = slideStep;
				offsetX[i] = 0;
			}
			slideDone[i] = 0;
		}
		sliding = true;
	}
	private void animate(int delta)
	{
		// delta is in ms and must stay below 32768, or the shift overflows.
		delta = FixedMath.toFixed(delta);
		for (int i = 0; i < velocityX.length; i++)
		{
			if (slideDone[i] == 1)
				continue;
			if (slidingIn)
			{
				velocityX[i] += FixedMath.mulFixed(accelX[i], delta);
				// The >> 1 halves the step. With delta 16 the velocity gains 128 * 16 = 2048 (1/32
				// px per ms).
				offsetX[i] += FixedMath.mulFixed(velocityX[i], delta) >> 1;
				// The item has passed 0 while turning right, so it is snapped to rest at 0.
				if (velocityX[i] > 0 && offsetX[i] > 0)
				{ // item has reached its resting place
					offsetX[i] = 0;
					slideDone[i] = 1;
					if (i == (labels.length - 1))
					{
						sliding = false;
					}
				}
			}
			else
			{
				// Each item starts only once the one above has moved more than 5 px, which
				// staggers the exit.
				if (i == 0 || FixedMath.toInt(offsetX[i - 1]) > 5)
				{
					velocityX[i] += FixedMath.mulFixed(accelX[i], delta);
					offsetX[i] += FixedMath.mulFixed(velocityX[i], delta) >> 1;
				}
				if (FixedMath.toInt(offsetX[i]) > width)
				{ // item has left the screen
					slideDone[i] = 1;
					if (i == (labels.length - 1))
					{
						sliding = false;
					}
				}
			}
		}
	}
	protected final void keyPressed(int keyCode)
	{
		// navigation game keys are handled first
		switch (canvas.getGameAction(keyCode))
		{
			case Canvas.UP:
				// Only the flag writes are synchronized. update reads and clears the flags without
				// locking.
				synchronized (this)
				{
					moveUp = true;
				}
				return;
			case Canvas.DOWN:
				synchronized (this)
				{
					moveDown = true;
				}
				return;
			case Canvas.FIRE:
				synchronized (this)
				{
					fire = true;
				}
				System.gc();
				System.out.println(" Fire Key Pressed in PNMenu gc called ");
				return;
		}
		if (keyCode == -7)
		{
			// back key closes the application
			System.gc();
			System.out.println(" Press Back from Main Menu App must be Closed -------------------->>>>>>>>>>>>>>>>>>");
			GameController.instance.switchState(9);
		}
		else if (keyCode == -6)
		{
			// left soft key opens the more-games screen
			GameController.instance.switchState(8);
		}
		else if (keyCode == 13)
		{
			System.out.println(" Press End Key from Main Menu App must be Closed -------------------->>>>>>>>>>>>>>>>>>PNSound.isSound =" + SoundManager.enabled);
			GameController.instance.switchState(9);
		}
		else if (keyCode == -11)
		{
			// Only saves options; no state switch follows.
			System.out.println(" Press End Key from Main Menu App must be Closed -------------------->>>>>>>>>>>>>>>>>>PNSound.isSound =" + SoundManager.enabled);
			app.saveOptions();
		}
	}
}
