/*
 * Loads a table of sprite entries from the owner's shared buffer. The data is a byte count of
 * entries, then one byte per entry giving its element count, then six shorts per element in entry
 * order. load adds a reference only on success, and release clears and drops the tables once the
 * Resource reference count reaches zero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SpriteSet extends Resource {
    /**
     * Read as a signed byte, so a stored value above 127 becomes negative and creating the array
     * throws, which is reported as a load failure.
     */
    private byte entryCount;
    private EntryTable[] entries;

    public SpriteSet(ResourceLoader library, MenuItem file, int index) {
        super(library, file, null, 2);
    }

    public final EntryTable getEntry(int i) {
        return this.entries[i];
    }

    public final void release() {
        super.release();
        if (this.refCount == 0 && this.entries != null) {
            // The loop is bounded by entryCount, and each table is cleared before its slot is
            // nulled.
            for (int i = 0; i < this.entryCount; ++i) {
                if (this.entries[i] != null) {
                    this.entries[i].clear();
                    this.entries[i] = null;
                }
            }

            this.entries = null;
        }

    }

    public final boolean load() {
        boolean result = false;
        byte[] buffer = this.owner.getBuffer();
        DataInputStream input = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        try {
            // Copies source.value bytes of the entry to the start of the buffer, and all parsing
            // reads from that copy.
            Drawing.readFully(input = this.owner.getLoader().openEntryOf(this.source), buffer, 0, this.source.value);
            byteStream = new ByteArrayInputStream(buffer);
            dataStream = new DataInputStream(byteStream);
            this.entryCount = dataStream.readByte();
            this.entries = new EntryTable[this.entryCount];

            for (int x = 0; x < this.entryCount; ++x) {
                // All element counts come before any element data. With two entries of 3 and 1
                // elements, the header is 3 bytes and 48 bytes of shorts follow.
                this.entries[x] = new EntryTable(dataStream.readByte());
            }

            // Each entry holds six shorts per element
            for (int x = 0; x < this.entryCount; ++x) {
                for (int j = 0; j < this.entries[x].getSize(); ++j) {
                    short v = dataStream.readShort();
                    short cx = dataStream.readShort();
                    short cy = dataStream.readShort();
                    short cw = dataStream.readShort();
                    short ch = dataStream.readShort();
                    short mirror = dataStream.readShort();
                    this.entries[x].setEntry(j, v, cx, cy, cw, ch, mirror);
                }
            }

            this.addRef();
            this.size = 1;
            result = true;
        } catch (Throwable e) {
            this.owner.getContext().getApp().setError(e);
        } finally {
            // The streams are closed in reverse order of opening, and any close error is ignored
            // so it cannot hide the load result.
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Throwable e) {
                }
            }

            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Throwable e) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }

        }

        System.gc();
        return result;
    }
}
