/*
 * Drains an input stream to its end, one bufferSize chunk at a time, either into a new growing
 * array or into an array the caller supplies.
 */
package net.pelrolor.apklauncher.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Bytes
{
	public static byte[] read(final InputStream inputStream, int bufferSize) throws IOException
	{
		try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
		{
			final byte[] buffer = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
			{
				outputStream.write(buffer, 0, bytesRead);
			}
			return outputStream.toByteArray();
		}
	}

	/**
	 * output must hold the whole remaining stream or System.arraycopy throws. The returned count
	 * lets callers check it against the length they expected.
	 */
	public static int read(final InputStream inputStream, int bufferSize, byte[] output) throws IOException
	{
		final byte[] buffer = new byte[bufferSize];
		int totalBytesRead = 0;
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
		{
			System.arraycopy(buffer, 0, output, totalBytesRead, bytesRead);
			totalBytesRead += bytesRead;
		}
		return totalBytesRead;
	}
}
