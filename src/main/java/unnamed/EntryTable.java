/*
 * Stores a fixed number of FramePart entries by index, filled with setEntry and freed with clear.
 */
package unnamed;

public final class EntryTable {
    private byte size;
    private FramePart[] entries;

    /**
     * size is a byte, so there are at most 127 entries; a negative size throws when the array is
     * made.
     */
    public EntryTable(byte size) {
        this.size = size;
        
        entries = new FramePart[size];
    }

    public final void setEntry(int index, short imageIndex, short imageX, short imageY, short imageWidth, short imageHeight, short imageMode) {
        entries[index] = new FramePart(imageIndex, imageX, imageY, imageWidth, imageHeight, imageMode);
    }

    public final byte getSize() {
        return size;
    }

    public final FramePart getEntry(int index) {
        return entries[index];
    }

    /**
     * After clear the array is gone, so getEntry and setEntry throw; a second clear does nothing.
     */
    public final void clear() {
        if (entries != null) {
            for (int i = 0; i < size; i++) {
                if (entries[i] != null) {
                    entries[i] = null;
                }
            }

            entries = null;
        }
    }
}
