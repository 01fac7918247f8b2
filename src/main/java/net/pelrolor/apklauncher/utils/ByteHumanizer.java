/*
 * Formats a byte count as text on a decimal (1000) or binary (1024) unit scale with a chosen
 * number of decimals.
 */
package net.pelrolor.apklauncher.utils;

import java.util.HashMap;
import java.util.Locale;

public class ByteHumanizer
{
	private static final String[] SI_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
	private static final String[] BINARY_UNITS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
	private static final HashMap<Integer, String> _formats = new HashMap<>();

	public static String toString(long bytes, boolean si, int decimals)
	{
		return toString(bytes, si, decimals, Locale.getDefault());
	}

	public static String toString(long bytes, boolean si, int decimals, Locale locale)
	{
		final String[] units = (si ? SI_UNITS : BINARY_UNITS);
		final int base = (si ? 1000 : 1024);
		if (bytes < base)
			return bytes + " " + units[0];

		// Format strings are cached per decimals value, so 2 maps to "%.2f %s".
		if (!_formats.containsKey(decimals))
			_formats.put(decimals, "%." + decimals + "f %s");

		String valueFormat = _formats.get(decimals);
		// exp is the whole power of base at or below bytes: 1536 in binary gives exp 1 and value
		// 1.5, shown as "1.5 KiB" with one decimal. The largest long reaches exp 6, the last unit
		// in either table.
		final int exp = (int) (Math.log(bytes) / Math.log(base));
		final String unit = units[exp];
		final double value = bytes / Math.pow(base, exp);
		return String.format(locale, valueFormat, value, unit);
	}
}
