/*
 * Converts between byte arrays and hex text: bytes become lowercase two-digit pairs, and hex text
 * becomes bytes in reversed order.
 */
package net.pelrolor.apklauncher.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Hex
{
	private final static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

	public static String toString(byte[] bytes)
	{
		return toString(bytes, StandardCharsets.UTF_8);
	}

	public static String toString(byte[] bytes, Charset charset)
	{
		byte[] hexChars = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 0xFF turns a negative byte into 0..255 so both indexes stay inside the
			// table; 0xAB gives indexes 10 and 11, written as "ab".
			int v = bytes[i] & 0xFF;
			hexChars[i * 2] = HEX_ARRAY[v >>> 4];
			hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars, charset).toLowerCase();
	}

	public static byte[] toBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2)
		{
			bytes[i / 2] = toByte(hex.substring(i, i + 2));
		}
		// Pairs are decoded in string order and then reversed, so "0a0b" yields {0x0b, 0x0a}.
		ArrayUtility.reverse(bytes);
		return bytes;
	}

	public static byte toByte(String str)
	{
		if (str.length() != 2)
			throw new IllegalArgumentException("Wrong hex string length, actual=" + str.length() + ", expected=2");

		// Character.digit accepts either case; "ff" gives (15 << 4) + 15 = 255, cast to byte -1.
		return (byte) ((toDigit(str.charAt(0)) << 4) + toDigit(str.charAt(1)));
	}

	private static int toDigit(char hexChar)
	{
		int digit = Character.digit(hexChar, 16);
		if (digit == -1)
			throw new IllegalArgumentException(
				"Invalid Hexadecimal Character: " + hexChar);

		return digit;
	}
}
