/*
 * Describes one named file that callers drive through explicit states: select Write, Read,
 * Exclusive or Delete with setOperation, do the matching work with write, getInputStream or
 * delete, then pass None to finish. getContent, getLength and exists read the file in any state.
 */
package net.pelrolor.apklauncher.storage;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public interface IStorageEntry
{
    enum Operation
    {
        None(0),
        Write(1),
        Read(2),
        Exclusive(3),
        Delete(4);

        private final int _value;
        private Operation(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    enum UriType
    {
        File(0),
        Content(1);

        private final int _value;
        private UriType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    String getName();
    File getFile();
    Uri getUri(UriType type);
    long getLength();
    boolean exists();

    void setOperation(Operation entryOperation, String reason);
    void write(byte[] buffer, int offset, int length);

    void delete();
    InputStream getInputStream();
    String getContent();
}
