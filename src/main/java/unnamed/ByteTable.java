/*
 * Holds a small table of byte pairs read from one resource entry. load copies the entry into the
 * owner's shared buffer, reads a count byte, then reads that many key/value pairs into two
 * parallel arrays, which the getters index. release drops the arrays once the reference count
 * falls to zero, so getKey and getValue only work between a successful load and the last release.
 */
package unnamed;

import java.io.DataInputStream;

public final class ByteTable extends Resource
{

    public final byte getCount()
    {
        return count;
    }

    public final byte getKey(int index)
    {
        return keys[index];
    }

    public final byte getValue(int index)
    {
        return values[index];
    }

    public final void release()
    {
        super.release();
        if(super.refCount == 0)
        {
            keys = null;
            values = null;
        }
    }

    public final boolean load()
    {
        boolean result;
        byte resData[] = owner.getBuffer();
        DataInputStream entryData = null;
        java.io.ByteArrayInputStream byteStream = null;
        java.io.DataInputStream dataStream = null;
        result = false;
        try
        {
            entryData = owner.getLoader().openEntryOf(source);
            // Exactly source.value bytes are copied, and the parser then reads 1 + 2 * count of
            // them, so an entry of 7 bytes can hold a count of 3.
            Drawing.readFully(entryData, resData, 0, source.value);
            byteStream = new java.io.ByteArrayInputStream(resData);
            dataStream = new java.io.DataInputStream(byteStream);
            // count is a signed byte. A first byte above 127 gives a negative length, so new
            // byte[count] throws, the catch reports it and load returns false.
            count = dataStream.readByte();
            keys = new byte[count];
            values = new byte[count];
                for (int i = 0; i < count; i++)
                {
                    keys[i] = dataStream.readByte();
                    values[i] = dataStream.readByte();
                }

                addRef();
                size = 1;
                result = true;
        }
        catch(Throwable ex)
        {
            owner.getContext().getApp().setError(ex);
        }
        finally
        {
            if(dataStream != null)
                try
                {
                    dataStream.close();
                }
                catch(Throwable ignored) { }
            if(byteStream != null)
                try
                {
                    byteStream.close();
                }
                catch(Throwable ignored) { }
            if(entryData != null)
                try
                {
                    entryData.close();
                }
                catch(Throwable ignored) { }
        }
        System.gc();
        return result;
    }

    public ByteTable(ResourceLoader library, MenuItem file, int index)
    {
        super(library, file, null, 3);
    }

    private byte count;
    private byte keys[];
    private byte values[];
}
