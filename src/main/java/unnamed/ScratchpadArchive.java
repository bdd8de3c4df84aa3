package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

/**
 * Scratchpad-backed archive index.
 */
public final class ScratchpadArchive {
    /** Entry name to {@link MenuItem}. */
    private Hashtable index;

    /** Reads the archive stored at scratchpad position 21; the argument is ignored. */
    public final int open(int seekPos) {
        return readArchive(21);
    }

    /** Drops the index. */
    public final void close() {
        clearIndex();
    }

    /** Clears the index table and sets it to null. */
    private void clearIndex() {
        if (index != null) {
            synchronized (index) {
                index.clear();
                index = null;
            }
            return;
        }
    }

    /**
     * Reads the archive header, verifies the checksum if the archive has not
     * been verified yet, and rebuilds {@link #index}.
     *
     * @param start scratchpad position of the archive header
     * @return 0 on success, 65534 on a wrong magic, 65533 on a checksum
     *         mismatch, 4096 if the verified flag cannot be written,
     *         65535 on any other error
     */
    private int readArchive(int start) {
        DataInputStream is = null;
        int returnValue;
        try {
            int checksum;
            int slen;
            int entryCount;
            int indexSize;
            int magic;
            boolean deflated;
            Crc32 crc = new Crc32();
            byte[] scratch = new byte[5120];
            is = openStream(start, 21);
            magic = is.readInt();
            // header magic
            if (magic != 1413890388) {
                is.close();
                return 65534;
            }
            int firstByte = is.read();
            // 0xBA marks an archive that has already been verified
            deflated = firstByte != 0x00BA;
            checksum = is.readInt();
            slen = is.readInt();
            entryCount = is.readInt();
            indexSize = is.readInt();
            is.close();
            // The checksum covers the three header ints, written byte by byte in big-endian order,
            // before the index and data bytes.
            crc.update(slen >> 24);
            crc.update(slen >> 16);
            crc.update(slen >> 8);
            crc.update(slen);
            crc.update(entryCount >> 24);
            crc.update(entryCount >> 16);
            crc.update(entryCount >> 8);
            crc.update(entryCount);
            crc.update(indexSize >> 24);
            crc.update(indexSize >> 16);
            crc.update(indexSize >> 8);
            crc.update(indexSize);
            if (deflated) {
                is = openStream(start + 21, indexSize + slen);
                int count;
                while ((count = is.read(scratch, 0, 5120)) != -1) {
                    crc.update(scratch, 0, count);
                }
                is.close();
                if (checksum != (int) crc.getValue()) {
                    return 65533;
                }
                OutputStream os = null;
                try {
                    // mark the archive as verified
                    os = Connector.openOutputStream("scratchpad:///0;pos=" + (start + 4) + ",length=" + 1);
                    os.write(186);
                } catch (Throwable t) {
                    return 4096;
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                        } catch (Throwable ignored) {
                        }
                        try {
                            os.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // read the entry table; entry data follows it back to back
            is = openStream(start + 21, indexSize);
            clearIndex();
            index = new Hashtable(256);
            synchronized (index) {
                // The first entry's data starts right after the index, and each entry begins where
                // the one before ends.
                int cursor = start + 21 + indexSize;
                for (int i = 0; i < entryCount; i++) {
                    String entryName = is.readUTF();
                    int asetSize = is.readInt();
                    index.put(entryName, new MenuItem(entryName, asetSize, cursor));
                    cursor += asetSize;
                }
            }
            is.close();
            returnValue = 0;
        } catch (Throwable t) {
            returnValue = 65535;
        }
        try {
            is.close();
        } catch (Throwable ignored) {
        }
        return returnValue;
    }

    /** Open a DataInputStream scoped to the supplied (pos, length). */
    private static DataInputStream openStream(int pos, int length) throws IOException {
        return Connector.openDataInputStream(
            "scratchpad:///0;pos=" + pos + ",length=" + length);
    }

    /** Look up an entry by name. Returns {@code null} if not indexed. */
    public final MenuItem find(String name) {
        if (index == null) return null;
        synchronized (index) {
            return (MenuItem) index.get(name);
        }
    }

    /** Open a stream positioned at the start of the named entry; null on failure. */
    public final DataInputStream openEntry(String name) {
        DataInputStream result = null;
        if (index == null) return null;
        synchronized (index) {
            MenuItem e = (MenuItem) index.get(name);
            try {
                // e is null for an unknown name; the exception is caught, and null is returned.
                result = openStream(e.index, e.value);
            } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Convenience overload - opens the entry named by a prior
     * {@link #find} result.
     */
    public final DataInputStream openEntryOf(MenuItem entry) {
        return openEntry(entry.label);
    }
}
