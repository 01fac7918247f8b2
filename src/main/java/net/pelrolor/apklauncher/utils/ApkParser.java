/*
 * Reads the package name, version name and version code of an APK storage entry. The constructor
 * marks the entry as being read and opens its file as a JAR. It copies the AndroidManifest.xml
 * entry into a byte array, hands that to Axml.decompress, and reads attributes of the first
 * manifest element in the resulting Document. Failures in marking, opening, reading or decoding
 * are logged and reported, and they leave the fields at null and 0 instead of throwing.
 */
package net.pelrolor.apklauncher.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.storage.IStorageEntry;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApkParser
{
	private static final String TAG = ApkParser.class.getName();
	private static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";

	/**
	 * Set only by the constructor; they stay null for the names and 0 for the code when the entry
	 * is null or its manifest cannot be read.
	 */
	private String _packageName;
	private String _versionName;
	private int _versionCode;

	public ApkParser(IStorageEntry entry)
	{
		if (entry == null)
			return;

		final Document xml = parseAndroidManifest(entry);
		if (xml == null)
			return;

		// Reads the manifest element's package, versionName and versionCode attributes; a missing
		// element or attribute leaves its field null or 0.
		final NodeList manifestList = xml.getElementsByTagName("manifest");
		if (manifestList.getLength() == 0)
			return;
		final NamedNodeMap attrs = manifestList.item(0).getAttributes();
		_packageName = getValue(attrs, "package");
		_versionName = getValue(attrs, "versionName");
		final String versionCode = getValue(attrs, "versionCode");
		// A versionCode attribute that Integer.parseInt cannot read throws NumberFormatException
		// out of the constructor.
		_versionCode = versionCode != null ? Integer.parseInt(versionCode) : 0;
	}

	private static String getValue(NamedNodeMap attrs, String name)
	{
		final Node node = attrs.getNamedItem(name);
		return node != null ? node.getNodeValue() : null;
	}

	public String getPackageName()
	{
		return _packageName;
	}

	public String getVersionName()
	{
		return _versionName;
	}

	public int getVersionCode()
	{
		return _versionCode;
	}

	private static Document parseAndroidManifest(IStorageEntry entry)
	{
		try
		{
			// If marking the entry fails, parsing stops here and the finally block below is never
			// reached, so the entry is not reset to None.
			entry.setOperation(IStorageEntry.Operation.Read, "parse AndroidManifest.xml");
		}
		catch (Exception e)
		{
			Log.e(TAG, null, e);
			Analytics.exception(e);
			return null;
		}

		try (final JarFile jarFile = new JarFile(entry.getFile()))
		{
			final ZipEntry manifestFile = jarFile.getEntry(ANDROID_MANIFEST_FILENAME);
			if (manifestFile == null)
			{
				Log.e(TAG, "parseAndroidManifest: " + ANDROID_MANIFEST_FILENAME + " entry not found");
				return null;
			}

			// The buffer is sized from the size recorded for the entry, and the read count is
			// compared with it so a short read is rejected instead of decoding a partly filled
			// buffer.
			final int fileSize = (int) manifestFile.getSize();
			final byte[] buffer = new byte[fileSize];
			try (final InputStream is = jarFile.getInputStream(manifestFile))
			{
				final int bytesCount = Bytes.read(is, 8192, buffer);
				if (bytesCount != fileSize)
				{
					Log.e(TAG, "parseAndroidManifest: wrong byte size, actual=" + bytesCount + ", expected=" + fileSize);
					return null;
				}
			}

			try
			{
				return Axml.decompress(buffer);
			}
			catch (Exception e)
			{
				Log.e(TAG, null, e);
				Analytics.exception(e);
				return null;
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, null, e);
			Analytics.exception(e);
			return null;
		}
		finally
		{
			// Runs on every exit from this try, including the early null returns and caught
			// exceptions, so the Read mark set above is cleared once it was set.
			entry.setOperation(IStorageEntry.Operation.None, "parse AndroidManifest.xml");
		}
	}
}
