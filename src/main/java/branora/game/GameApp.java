/*
 * Builds each screen the controller requests, loading the font strips those screens draw with into
 * shared static fields just before creating them. The sound setting and high score persist as one
 * record, which saveOptions overwrites and loadOptions reads or creates. drawText renders text by
 * clipping to one glyph's column of a font strip, so a font must be loaded before text in it is
 * drawn.
 */
package branora.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends GameController
{
	// lazy load these resources
	public static Image titleImage;
	public static Image fontYellow;
	public static Image fontRed;
	public static Image fontSmall;
	public static Image fontSmallYellow;
	/**
	 * Stored as the int after four flag bytes; MainMenu prints it.
	 */
	public static int highScore;
	
	/**
	 * Set by SplashScreen to a darkened copy of its logo as it exits.
	 */
	public static Image backBuffer;
	/**
	 * Reloaded by each SplashScreen; MainMenu takes it as its background.
	 */
	public static Image introImage;
	
	/**
	 * Lets MainMenu call saveOptions, which uses only static state, without a MIDlet.
	 */
	public GameApp()
	{
	}
	public GameApp(MIDlet midlet)
	{
		super(midlet);	
		SoundManager.getInstance();
		highScore = 0;
	}

	public final MainMenu createMainMenu()
	{		
		try
		{
			// drawText needs these for font 2 in colors 2 and 3, the pair MainMenu draws with; on
			// failure they stay null the first time.
			fontYellow = Image.createImage("/font_yelloow.png");
			fontRed = Image.createImage("/font_red.png");
		}
		catch (Exception e)
		{
			System.out.println("Exception in Font Image " + e);
		}
		return new MainMenu(canvas);
	}

	public final BaseScreen createTitleScreen()
	{
		// Both images are given, so the splash starts at stage 2 on the logo, then shows the
		// title.
		return new SplashScreen(canvas, "/yoshe/title.png", "/logo.png", false);
	}

	public final BaseScreen createMoreGamesScreen()
	{
		System.out.println("FreeMemory Before createMoreGames() called ");
		return new GameSelectScreen(canvas);		
	}

	public final BaseScreen createHelpScreen()
	{
		String instruction[] =
		{
			"",
			"        Clear the playfield by popping bubbles",
			"                    in combinations of 2 or more.",
			"                        The more you pop at once,",
			"                            the higher your score!",
			"                                         Have fun!",
			"",
			"                           2008 SAMPLE STUDIO",
			"                                VISIT OUR WEBSITE :",
			"                         WWW.SAMPLESTUDIO.EXAMPLE   ",
			"                                                          ***"
		};
		System.out.println("FreeMemory Before createHelp() called ");
		try
		{
			// drawText needs these for font 1 text.
			fontSmall = Image.createImage("/font_small.png");
			fontSmallYellow = Image.createImage("/font_small_yellow.png");				
		}
		catch (Exception e)
		{
			System.out.println("Exception in Font Image " + e);
		}
		return new CreditsScreen(canvas, "Help", instruction);			
	}

	public final BaseScreen createGameOverScreen()
	{
		System.out.println("FreeMemory Before createGameOver() called ");
		// Only one image is given, so the splash starts at stage 1.
		return new SplashScreen(canvas, "gameover.png", null, true);
	}

	public final BaseScreen createPauseScreen()
	{
		return null;
	}

	public final BaseScreen createPlayScreen()
	{
		return new GameScreen(canvas);
	}
	public final void saveOptions()
	{
		OptionsStore optionsStore = new OptionsStore("ShOptns");
		// Byte 2 is 0 when sound is on, matching the test in loadOptions; the int written after
		// the four bytes is the high score.
		byte[] data = new byte[4];
		data[0] = 1;
		data[1] = 5;
		data[2] = (SoundManager.enabled ? (byte) 0 : (byte) 1);
		data[3] = 0;
		optionsStore.saveRecord(data, highScore);
	
	}
	public final void loadOptions()
	{          
		OptionsStore optionsStore = new OptionsStore("ShOptns");
		int numRecords = optionsStore.recordCount();
		// An empty store gets an all-zero record, read later as sound on; being the first, it is
		// record 1, which saveOptions overwrites.
		if (numRecords < 1)
		{
			byte[] data = new byte[4];
			data[0] = 0;
			optionsStore.addRecord(data, highScore);
			SoundManager.enabled = true;
			highScore = 0;
			return;
		}
		else
		{
			try
			{
				byte[] record = optionsStore.readRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				dis.readByte();
				dis.readByte();
				SoundManager.enabled = dis.readByte() == 0;
				dis.readByte();
				// A record under eight bytes makes a read throw EOFException, an IOException
				// caught below, so highScore keeps its old value.
				highScore = dis.readInt();
			}
			catch (IOException e)
			{
			}
		}
	}  
	/* Text Display On the Screen down Below are The fonts are added*/
	public static void drawText(Graphics g, String str, int x, int y, int font, int color)
	{
		int glyph = 0;
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		// Each table holds a strip's column edges: glyph g spans table[g] to table[g+1].
		int[] xpos =
		{
			0, 5, 20, 36, 53, 69, 85, 102, 118, 134, 140, 154, 171, 186, 204, 219, 235, 252, 268, 284, 300, 318, 335, 351, 372, 389, 407, 422, 437, 451, 466, 480, 495, 511, 526, 542, 548, 560, 576, 583, 603, 618, 633, 648, 664, 677, 692, 707, 721, 735, 754, 770, 785, 799, 805, 812, 829, 843, 934, 941, 947, 964, 1076, 1091, 1100, 1117, 1133, 1151, 1167, 1183, 1198, 1214, 1230, 1237
		};
		int[] xposSmall =
		{
			8, 10, 19, 26, 33, 40, 47, 54, 61, 68, 71, 76, 83, 89, 98, 105, 112, 119, 126, 134, 140, 148, 154, 161, 170, 177, 184, 190, 197, 204, 212, 218, 225, 230, 237, 244, 248, 251, 257, 260, 269, 276, 283, 290, 297, 303, 310, 315, 322, 329, 340, 347, 354, 360, 363, 366, 373, 380, 423, 426, 430, 436, 481, 488, 491, 498, 505, 512, 519, 526, 533, 540, 547, 550
		};
		int[] xposSmallYellow =
		{
			0, 8, 23, 39, 56, 72, 88, 105, 121, 137, 143, 156, 173, 189, 206, 222, 237, 254, 270, 287, 303, 321, 338, 354, 374, 391, 409, 423, 438, 453, 467, 481, 496, 512, 526, 542, 548, 559, 575, 582, 602, 617, 632, 647, 663, 676, 692, 706, 720, 735, 753, 769, 785, 798, 804, 812, 829, 843, 934, 940, 947, 964, 1075, 1091, 1099, 1117, 1133, 1150, 1167, 1183, 1197, 1213, 1229, 1235
		};
		for (int i = 0; i < str.length(); i++)
		{
			char tempChar = str.charAt(i);
			// Glyph index: space 0, A–Z 1–26, a–z 27–52, digits 62–71, punctuation in fixed slots;
			// any other character stops the drawing there.
			if ((tempChar >= 65) && (tempChar <= 90))
			{
				glyph = tempChar - 65 + 1;
			}
			else if ((tempChar >= 97) && (tempChar <= 122))
			{
				glyph = tempChar - 97 + 27;
			}
			else if (tempChar == '.')
			{
				glyph = 53;
			}
			else if (tempChar == ' ')
			{
				glyph = 0;
			}
			else if (tempChar >= 48 && tempChar <= 57)
			{
				glyph = tempChar - '0' + 62;
			}
			else if (tempChar == '!')
			{
				glyph = 54;
			}
			else if (tempChar == '?')
			{
				glyph = 55;
			}
			else if (tempChar == '*')
			{
				glyph = 56;
			}
			else if (tempChar == ':')
			{
				glyph = 59;
			}
			else if (tempChar == '/')
			{
				glyph = 60;
			}
			else if (tempChar == '\'')
			{
				glyph = 72;
			}
			else if (tempChar == ',')
			{
				glyph = 58;
			}
			else
			{
				return;
			}
			// Font 2 uses xpos with the large strips, font 1 the small tables; an unlisted font
			// and color pair draws nothing and leaves x unchanged.
			if ((color == 1) && (font == 2))
			{
				// 'A' is glyph 1, columns 5 to 20: the clip is 15 wide, the strip is drawn at x-5
				// so column 5 lands on x, and the pen moves 13, so neighbours overlap by 2.
				g.setClip(x, y, xpos[glyph + 1] - xpos[glyph], titleImage.getHeight());
				g.drawImage(titleImage, x - xpos[glyph], y, 0);
				x += xpos[glyph + 1] - xpos[glyph] - 2;
			}
			else if (color == 2 && font == 2)
			{
				if (tempChar != ' ')
				{
					g.setClip(x, y, xpos[glyph + 1] - xpos[glyph], fontYellow.getHeight());
					g.drawImage(fontYellow, x - xpos[glyph], y, 0);
					x += (xpos[glyph + 1] - xpos[glyph]) - 2;
				}
				else
				{
					// Glyph 0 is 5 wide, so a space advances 7 without drawing.
					x += (xpos[glyph + 1] - xpos[glyph]) + 2;
				}
			}
			else if (color == 1 && font == 1)
			{
				g.setClip(x, y, xposSmall[glyph + 1] - xposSmall[glyph], fontSmall.getHeight());
				g.drawImage(fontSmall, x - xposSmall[glyph], y, 0);
				x += xposSmall[glyph + 1] - xposSmall[glyph];
			}
			else if (color == 3 && font == 2)
			{
				if (tempChar == ' ')
				{
					x += (xpos[glyph + 1] - xpos[glyph]) + 2;
				}
				else
				{
					g.setClip(x, y, xpos[glyph + 1] - xpos[glyph], fontRed.getHeight());
					g.drawImage(fontRed, x - xpos[glyph], y, 0);
					x += (xpos[glyph + 1] - xpos[glyph]) - 2;
				}
			}
			else if (color == 2 && font == 1)
			{
				g.setClip(x, y, xposSmallYellow[glyph + 1] - xposSmallYellow[glyph], fontSmallYellow.getHeight());
				g.drawImage(fontSmallYellow, x - xposSmallYellow[glyph], y, 0);
				x += xposSmallYellow[glyph + 1] - xposSmallYellow[glyph];
			}
		}
		// Puts back the caller's clip, overwritten for each glyph.
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}
}
