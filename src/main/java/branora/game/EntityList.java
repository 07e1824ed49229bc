/*
 * Holds particles in a vector, answers whether any particle sits at a given row and column, and
 * releases every particle it holds.
 */
package branora.game;

import java.util.Vector;

//List of Particles
final class EntityList extends Vector
{
	public EntityList()
	{
		
	}
	
	public final boolean collides( int row,int col )
	{	
		// Returns true on the first particle found at the cell; an empty list gives false.
		for( int i = 0,isize = size(); i < isize ; i++ )
		{		
			Particle particle = ( Particle )elementAt( i );
			if( particle.isAt( row,col ) )
			{
				return true ;
			}
		}
		
		return false ;
	}
	public final void release()
	{
		while( !isEmpty() )
		{
			Particle particle = ( Particle )elementAt( size() - 1 );
			removeElementAt( size() - 1 );
			particle.release() ;
		}
	}	
}
