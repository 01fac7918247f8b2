/*
 * Declares how a caller gets a named storage entry for an Android context.
 */
package net.pelrolor.apklauncher.storage;

import android.content.Context;

public interface IStorage
{
    IStorageEntry getEntry(Context context, String name);
}
