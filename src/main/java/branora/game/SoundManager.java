/*
 * Plays MIDI resources from /sound through one static Player that GameCanvas and GameController
 * also pause, resume or close. Each play method returns at once when enabled is false. Otherwise
 * it builds a player from the resource stream, prefetches it, sets its volume and starts it.
 * playTrack and playEffect first close the previous player and stream, while playStartTheme does
 * not.
 */
package branora.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//This class Handles the Sound 
//Sounds are MIDI files loaded from the /sound resource folder

final class SoundManager 
{
	private InputStream stream ;
	
	public static SoundManager instance ;
	public static Player player ;
	public static boolean enabled = true ;
	
	private SoundManager()
	{
		
	}	
	public static SoundManager getInstance()
	{
		// Each call builds a new instance and replaces the static one.
		instance = new SoundManager() ;
		
		return instance ;
	}
	// Closes the player and stream that the next sound replaces
	private void closePlayer() throws IOException
	{
		if( player != null )
		{
			player.close() ;
		}
		if( stream != null )
		{
			stream.close() ;
		}
	}
	public final void playStartTheme()
	{
		//If disabled do nothing
		if( !enabled )
		{
			return ;
		}
		
		try 
		{
			// LOAD THE BACK GROUND SOUND
			stream = getClass().getResourceAsStream( "/sound/Applicationstart.mid" );
			player = Manager.createPlayer( stream, "audio/midi" ) ;
			player.prefetch() ;
			VolumeControl vc;
			vc = ( VolumeControl )player.getControl("VolumeControl");
			// Level 100 is the top of the VolumeControl scale of 0 to 100.
			vc.setLevel( 100 );
			player.start();
		} 
		catch ( IOException ioex ) 
		{	
			//Do Nothing
		}
		catch ( MediaException mx ) 
		{
			// An IOException is ignored and a MediaException is printed; in both cases the method
			// returns without rethrowing.
			System.out.println( mx.getMessage() );
		}	
	}
	
	public final void playTrack ( int index )
	{
		//If disabled do nothing
		if( !enabled )
		{
			return ;
		}
		try 
		{
			closePlayer() ;
			// Index 1 selects the game-over tune and index 2 the high-score tune.
			if( index == 1 )
			{
				stream = getClass().getResourceAsStream( "/sound/Gameover.mid" );
			}
			else if( index == 2 )
			{
				stream = getClass().getResourceAsStream( "/sound/Highscore.mid" );
			}
									
			player = Manager.createPlayer( stream, "audio/midi" ) ;
			player.prefetch() ;
			VolumeControl vc;
			vc = ( VolumeControl )player.getControl("VolumeControl");
			vc.setLevel( 100 );
			player.start();
		} 
		catch ( IOException ioex ) 
		{	
			//Do Nothing
		}
		catch ( MediaException mx ) 
		{
			System.out.println( mx.getMessage() );
		}	
	}
	public final void playEffect ( int effect )
	{
		//If disabled do nothing
		if( !enabled )
		{
			return ;
		}
		try 
		{
			closePlayer() ;
			// Effect 0 is the alarm, 1 the block click and 3 the game-start sound.
			switch( effect )
			{
				case 0:
					stream = getClass().getResourceAsStream( "/sound/Alarm.mid" );	
					break ;
				case 1:
					stream = getClass().getResourceAsStream( "/sound/Clickblocks.mid" );
					break ;
				case 3:
					stream = getClass().getResourceAsStream( "/sound/Gamestart.mid" );
					break ;			
			}//end switch
			
			player = Manager.createPlayer( stream, "audio/midi" ) ;
			player.prefetch() ;
			VolumeControl vc;
			vc = ( VolumeControl )player.getControl("VolumeControl");
			
			// The click plays at full volume, and the other effects at half, level 50.
			if( effect == 1 )
			{
				vc.setLevel( 100 );
			}
			else
			{
				vc.setLevel( 50 );
			}					
			player.start();
		} 
		catch ( IOException ioex ) 
		{	
			//Do Nothing
		}
		catch ( MediaException mx ) 
		{
			System.out.println( mx.getMessage() );
		}	
	}
}
