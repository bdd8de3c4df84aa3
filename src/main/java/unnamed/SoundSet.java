/*
 * Loads a sound bank into Sound objects. load reads the raw resource entry into the owner's shared
 * buffer, unpacks the "snd.dat" member with the same buffer given as source and destination, and
 * then splits the result using a leading count and a table of sizes. load and release follow the
 * Resource reference count, with load adding a reference and release dropping the sounds when the
 * count reaches zero. getSound works only after a successful load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SoundSet extends Resource {
    private Sound[] sounds;

    /**
     * The index parameter is not used.
     */
    public SoundSet(ResourceLoader library, MenuItem file, int index) {
        super(library, file, null, 4);
    }

    public final boolean load() {
        boolean result = false;
        byte[] buffer = this.owner.getBuffer();
        DataInputStream fileStream = null;

        try {
            Drawing.readFully(fileStream = this.owner.getLoader().openEntryOf(this.source), buffer, 0, this.source.value);
            // The same buffer is given as both input and output, so from here on the buffer holds
            // the unpacked data.
            Drawing.readJarEntry(buffer, 0, this.source.value, buffer, 0, "snd.dat");
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Layout: a short count, then count shorts of sizes, then the sound bytes back to
            // back.
            short count = dataStream.readShort();
            this.sounds = new Sound[count];
            int[] sizes = new int[count];

            int offset;
            for (offset = 0; offset < count; ++offset) {
                sizes[offset] = dataStream.readShort();
            }

            // Sound data follows the count and the size table
            offset = 2 + count * 2;

            for (int i = 0; i < count; ++i) {
                // Each sound's bytes are read from the unpacked data into the buffer at its offset,
                // so sounds are packed one after another.
                Drawing.readFully(dataStream, buffer, offset, sizes[i]);
                this.sounds[i] = new Sound(buffer, offset, sizes[i]);
                offset += sizes[i];
            }

            // The reference and size are set only when every sound was read; on any failure the
            // error goes to the app and load returns false.
            this.addRef();
            this.size = 1;
            result = true;
        } catch (Throwable e) {
            this.owner.getContext().getApp().setError(e);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Throwable e) {
                }
            }

        }

        System.gc();
        return result;
    }

    public final void release() {
        super.release();
        // The sounds are dropped only once super.release has brought the reference count to zero.
        if (this.refCount == 0 && this.sounds != null) {
            for (int i = 0; i < this.sounds.length; ++i) {
                if (this.sounds[i] != null) {
                    this.sounds[i] = null;
                }
            }

            this.sounds = null;
        }

    }

    /**
     * There is no bounds check, so an index out of range, or a call before load, throws.
     */
    public final Sound getSound(int i) {
        return this.sounds[i];
    }
}
