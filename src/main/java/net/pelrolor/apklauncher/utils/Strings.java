package net.pelrolor.apklauncher.utils;

public class Strings
{
	/**
	 * Null is passed through, so optional values can be trimmed without a check.
	 */
	public static String trim(String value)
	{
		return value != null ? value.trim() : null;
	}
}
