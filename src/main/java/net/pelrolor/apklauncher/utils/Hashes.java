/*
 * Computes CRC32, SHA-1, SHA-256 and MD5 checksums of files, streams or byte arrays, plus a short
 * tag taken from the first bytes of a SHA-256 digest. File overloads open the file and pass it to
 * the stream overload, which reads to the end in chunks of BUFFER_SIZE. Array overloads hash the
 * given bytes in one update.
 */
package net.pelrolor.apklauncher.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Hashes
{
	/**
	 * 10 MiB, allocated afresh on each stream hash call.
	 */
	private static final int BUFFER_SIZE = 10 * 1024 * 1024;
	/**
	 * Number of leading digest bytes kept as the tag; a SHA-256 digest is 32 bytes, so 20 of them
	 * are dropped.
	 */
	private static final int ETAG_LENGTH = 12;

	public static byte[] crc32(File file) throws IOException
	{
		try (FileInputStream fileInput = new FileInputStream(file))
		{
			return crc32(fileInput);
		}
	}

	public static byte[] crc32(InputStream inputStream) throws IOException
	{
		final long crc32 = crc32value(inputStream);
		// The 32-bit CRC is held in a long and written big-endian into 8 bytes, so the first 4
		// bytes are always zero: 0x12345678 becomes 00 00 00 00 12 34 56 78.
		final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(crc32);
		return buffer.array();
	}

	public static long crc32value(InputStream inputStream) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		final CRC32 crc = new CRC32();

		int bytesRead;
		while ((bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1)
			crc.update(buffer, 0, bytesRead);
		return crc.getValue();
	}

	public static long crc32value(byte[] data)
	{
		return crc32value(data, 0, data.length);
	}

	public static long crc32value(byte[] data, int offset, int len)
	{
		final CRC32 crc32 = new CRC32();
		crc32.update(data, offset, len);
		return crc32.getValue();
	}

	public static byte[] sha1(File file) throws IOException, NoSuchAlgorithmException
	{
		try (FileInputStream fileInput = new FileInputStream(file))
		{
			return sha1(fileInput);
		}
	}

	public static byte[] sha1(InputStream inputStream) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA1");

		// The DigestInputStream feeds every byte read into digest, so the loop only has to drain
		// the stream. Closing it also closes the caller's inputStream, and this holds for the
		// SHA-256 and MD5 overloads too.
		try (DigestInputStream dis = new DigestInputStream(inputStream, digest))
		{

			byte[] bytes = new byte[BUFFER_SIZE];
			//noinspection StatementWithEmptyBody
			while (dis.read(bytes) != -1) { }
		}
		return digest.digest();
	}

	public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		digest.update(data);
		return digest.digest();
	}

	public static byte[] sha256(File file) throws IOException, NoSuchAlgorithmException
	{
		try (FileInputStream fileInput = new FileInputStream(file))
		{
			return sha256(fileInput);
		}
	}

	public static byte[] sha256(InputStream inputStream) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA256");
		try (DigestInputStream dis = new DigestInputStream(inputStream, digest))
		{
			byte[] bytes = new byte[BUFFER_SIZE];
			//noinspection StatementWithEmptyBody
			while (dis.read(bytes) != -1) { }
		}
		return digest.digest();
	}

	public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA256");
		digest.update(data);
		return digest.digest();
	}

	public static byte[] md5(File file) throws IOException, NoSuchAlgorithmException
	{
		try (FileInputStream fileInput = new FileInputStream(file))
		{
			return md5(fileInput);
		}
	}

	public static byte[] md5(InputStream inputStream) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (DigestInputStream dis = new DigestInputStream(inputStream, digest))
		{
			byte[] bytes = new byte[BUFFER_SIZE];
			//noinspection StatementWithEmptyBody
			while (dis.read(bytes) != -1) { }
		}
		return digest.digest();
	}

	public static byte[] md5(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(data);
		return digest.digest();
	}

	public static byte[] etag(File file) throws NoSuchAlgorithmException, IOException
	{
		try (FileInputStream fileInput = new FileInputStream(file))
		{
			return etag(fileInput);
		}
	}

	/**
	 * The stream is hashed with SHA-256 first; the tag is the first 12 of its 32 digest bytes.
	 */
	public static byte[] etag(InputStream inputStream) throws NoSuchAlgorithmException, IOException
	{
		final byte[] sha256 = sha256(inputStream);
		return etag(sha256);
	}

	/**
	 * Truncates without hashing: arrays longer than 12 bytes are cut to their first 12, and
	 * shorter or equal ones are returned as the same array, not a copy.
	 */
	public static byte[] etag(byte[] data)
	{
		return (data.length > ETAG_LENGTH ? Arrays.copyOf(data, ETAG_LENGTH) : data);
	}
}
