/*
 * Backs a storage entry with a single file and allows one operation at a time. setOperation moves
 * the entry out of None into Write, Read, Exclusive or Delete, preparing the file and opening the
 * matching stream. Passing None moves it back and closes that stream, and starting a new operation
 * while another is active throws. write, getInputStream and delete check that their operation is
 * active, while getContent, getLength and exists read the file directly at any time. Failures are
 * rethrown as RuntimeException, except errors while closing streams and in getContent, which are
 * only logged or sent to analytics.
 */
package net.pelrolor.apklauncher.storage.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.pelrolor.apklauncher.analytics.Analytics;
import net.pelrolor.apklauncher.storage.IStorageEntry;

public class AndroidStorageEntry implements IStorageEntry
{
    private static final String TAG = AndroidStorageEntry.class.getName();

    private final Context _context;
    private final String _name;
    private final File _file;
    /**
     * Current state; None means idle and is the only state from which another operation may start.
     */
    private Operation _operation;
    /**
     * Open only while the state is Write; closed and cleared on return to None.
     */
    private FileOutputStream _writeStream;
    /**
     * Open only while the state is Read; this is the stream handed out by getInputStream.
     */
    private FileInputStream _readStream;
    
    public AndroidStorageEntry(Context context, String name, String path)
    {
        _context = context;
        _name = name;
        _file = new File(path);
        _operation = Operation.None;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public Uri getUri(UriType type)
    {
        // File gives a file Uri for the path. Content asks FileProvider with the package name as
        // authority, which must match a provider the app declares; FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        switch (type)
        {
            case File:
            {
                return Uri.fromFile(_file);
            }
            case Content:
            {
                String authority = _context.getPackageName();
                return FileProvider.getUriForFile(_context, authority, _file);
            }
            default:
                throw new RuntimeException("unsupported type " + type);
        }
    }

    @Override
    public File getFile()
    {
        return _file;
    }

    @Override
    public long getLength()
    {
        return _file.exists() ? _file.length() : 0;
    }

    @Override
    public boolean exists()
    {
        return _file.exists();
    }

    @Override
    public void setOperation(Operation entryOperation, String reason)
    {
        if (entryOperation == Operation.None)
        {
            // Ending while already idle does nothing, not even the log line.
            if (_operation == Operation.None)
                return;

            switch (_operation)
            {
                case Write:
                {
                    if (_writeStream != null)
                    {
                        try
                        {
                            _writeStream.flush();
                            _writeStream.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, null, e);
                            Analytics.exception(e);
                        }
                        finally
                        {
                            // Cleared even when closing fails, so write rejects further calls
                            // until a new Write opens a fresh stream.
                            _writeStream = null;
                        }
                    }
                    break;
                }
                case Read:
                {
                    if (_readStream != null)
                    {
                        try
                        {
                            _readStream.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, null, e);
                            Analytics.exception(e);
                        }
                        finally
                        {
                            _readStream = null;
                        }
                    }
                    break;
                }
                // These states hold no stream, so ending them only resets the state.
                case Exclusive:
                case Delete:
                {
                    break;
                }
                default:
                    throw new RuntimeException("unsupported type " + _operation);
            }

            _operation = entryOperation;
        }
        else
        {
            // e.g. calling setOperation(Read) while Write is active throws; the caller must pass
            // None first.
            if (_operation != Operation.None)
                throw new RuntimeException("previous operation " + _operation + " is not completed");

            // The state is stored before the file work below, so if that work throws, the entry
            // stays in the new state and None must be passed before retrying.
            _operation = entryOperation;

            switch (_operation)
            {
                case Write:
                {
                    // Creates any missing parent folders and an empty file before the stream is
                    // opened.
                    if (!_file.exists())
                    {
                        try
                        {
                            File directory = getDirectory(_file);
                            if (!directory.exists())
                                directory.mkdirs();
                            _file.createNewFile();
                        }
                        catch (IOException e)
                        {
                            throw new RuntimeException(_file.getAbsolutePath(), e);
                        }
                    }

                    try
                    {
                        // false means truncate: any previous content is discarded as soon as Write
                        // starts.
                        _writeStream = new FileOutputStream(_file, false);
                    }
                    catch (FileNotFoundException e)
                    {
                        throw new RuntimeException(e);
                    }
                    break;
                }
                case Read:
                {
                    try
                    {
                        // A missing file makes the constructor throw FileNotFoundException, which
                        // is rethrown unchecked.
                        _readStream = new FileInputStream(_file);
                    }
                    catch (FileNotFoundException e)
                    {
                        throw new RuntimeException(e);
                    }
                    break;
                }
                // Leaves the folder present and the file absent, so the caller can create the file
                // itself; an existing file that cannot be removed throws.
                case Exclusive:
                {
                    if (!_file.exists())
                    {
                        try
                        {
                            File directory = getDirectory(_file);
                            if (!directory.exists())
                                directory.mkdirs();
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(_file.getAbsolutePath(), e);
                        }
                    }
                    else
                    {
                        try
                        {
                            if (!_file.delete())
                                throw new RuntimeException("file cannot be deleted: " + _file.getAbsolutePath());
                        }
                        catch (SecurityException e)
                        {
                            throw new RuntimeException(_file.getAbsolutePath(), e);
                        }
                    }
                    break;
                }
                case Delete:
                {
                    // Nothing to prepare; the actual removal happens in delete.
                    break;
                }
                default:
                    throw new RuntimeException("unsupported type " + _operation);
            }

        }

        // Logged at warning level for every change, including the return to None, together with
        // the caller's reason.
        Log.w(TAG, "setOperation: " + _name + " changed state to " + _operation + " (reason: " + reason + ")");
    }

    @Override
    public void write(byte[] buffer, int offset, int length)
    {
        // Only a stream opened by setOperation(Write) is accepted; each call appends after the
        // previous write.
        if (_writeStream == null)
            throw new RuntimeException("you should use setOperation(Write) before");

        try
        {
            _writeStream.write(buffer, offset, length);
        }
        catch (IOException e)
        {
            throw new RuntimeException(_file.getAbsolutePath(), e);
        }
    }

    @Override
    public void delete()
    {
        if (_operation != Operation.Delete)
            throw new RuntimeException("you should use setOperation(Delete) before");

        // A missing file is not an error; the state stays Delete until None is passed.
        if (!_file.exists())
            return;

        try
        {
            _file.delete();
        }
        catch (Exception e)
        {
            throw new RuntimeException(_file.getAbsolutePath(), e);
        }
    }

    @Override
    public InputStream getInputStream()
    {
        // The returned stream belongs to this entry and is closed by setOperation(None).
        if (_readStream == null)
            throw new RuntimeException("you should use setOperation(Read) before");
        return _readStream;
    }

    @Override
    public String getContent()
    {
        // Leaves the operation state alone and opens its own stream, so it works in any state;
        // returns null for a missing or empty file or on any read failure.
        if (_file.exists())
        {
            try(FileInputStream fin = new FileInputStream(_file))
            {
                // Sized by byte count, the upper bound on chars: with the UTF-8 default charset, a
                // 6-byte file holding "héllo" reads 5 chars, and the string uses only those.
                char[] chars = new char[(int) _file.length()];
                try(InputStreamReader reader = new InputStreamReader(fin))
                {
                    // Reads until the end; multi-byte characters leave fewer chars than bytes.
                    int count = 0;
                    // Stops when the buffer is full or read returns -1 at end of stream.
                    for (int read; count < chars.length && (read = reader.read(chars, count, chars.length - count)) > 0; )
                        count += read;
                    if (count > 0)
                        return new String(chars, 0, count);
                }
            }
            catch (Exception e)
            {
                Analytics.exception(e);
            }
        }
        return null;
    }

    private static File getDirectory(File file)
    {
        // An existing directory is returned as is; anything else, including a file not yet
        // created, yields its parent folder.
        if (file.isDirectory())
            return file;
        return file.getParentFile();
    }
}
