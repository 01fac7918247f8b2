/*
 * Reverses a byte array in place by swapping mirrored pairs; the middle byte of an odd-length
 * array stays put.
 */
package net.pelrolor.apklauncher.utils;

public class ArrayUtility
{
	public static void reverse(byte[] a)
	{
		final int len = a.length;
		for (int i = 0; i < len / 2; i++)
		{
			byte x = a[i];
			int opposite = len - i - 1;
			a[i] = a[opposite];
			a[opposite] = x;
		}
	}
}
