/*
 * Builds VersionInfo pairs from the package manager for an installed package or from an APK
 * storage entry via ApkParser, so that the two can be compared with VersionInfo.compare.
 */
package net.pelrolor.apklauncher.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import net.pelrolor.apklauncher.storage.IStorageEntry;

public class ApkVersion
{
	public static VersionInfo getInstalledVersion(Context context, String packageName)
	{
		final PackageManager packageManager = context.getPackageManager();

		try
		{
			final PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return new VersionInfo(info.versionName, info.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A package not installed under this name yields null, so callers can tell absence
			// apart from a version.
			return null;
		}
	}

	public static VersionInfo getEntryVersion(Context context, IStorageEntry entry)
	{
		if (entry == null)
			return null;

		if (!entry.exists())
			return null;

		final ApkParser parser = new ApkParser(entry);
		// Once the entry exists the result is never null; a manifest that could not be parsed
		// gives a VersionInfo with a null name and code 0.
		return new VersionInfo(parser.getVersionName(), parser.getVersionCode());
	}

	public static class VersionInfo
	{
		private final String _versionName;
		private final int _versionCode;

		public VersionInfo(final String versionName, final int versionCode)
		{
			_versionName = versionName;
			_versionCode = versionCode;
		}

		public String getVersionName()
		{
			return _versionName;
		}

		public int getVersionCode()
		{
			return _versionCode;
		}

		/**
		 * Equal only when the codes match and the names match ignoring case, or are both null.
		 */
		public boolean compare(final VersionInfo other)
		{
			// other must be non-null. For example ("1.2a", 5) and ("1.2A", 5) compare equal, while
			// ("1.2", 5) and ("1.2", 6) do not.
			return _versionCode == other._versionCode
				&& (_versionName == null ? other._versionName == null : _versionName.equalsIgnoreCase(other._versionName));
		}
	}
}
