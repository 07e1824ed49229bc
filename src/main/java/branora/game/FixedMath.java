/*
 * Converts between ints and 16.16 fixed point, and multiplies or divides such values through long
 * intermediates.
 */
package branora.game;

/* 16.16 fixed-point arithmetic helpers */
public final class FixedMath
{
	public static int toInt(int a)
	{
		return (a >> 16);
	}
	public static int toFixed(int a)
	{
		return (a << 16);
	}
	public static int mulFixed(int n1, int n2)
	{
		long temp = (long) n1 * n2;
		return (int) (temp >> 16);
	}
	public static int divFixed(int n1, int n2)
	{
		// Shifting by 32 keeps 16 fraction bits.
		long temp = ( (long) n1) << 32;
		return (int) ((temp / n2) >> 16);
	}
} //end CLASS FixedMath
