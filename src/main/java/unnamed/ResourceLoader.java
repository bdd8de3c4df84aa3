package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads asset files from the archive and caches the decoded objects.
 */
public final class ResourceLoader {
    /**
     * GameScreen <code>GameScreen</code> object.
     */
    private GameScreen context;

    /**
     * Working <code>byte</code> array for loading assets.
     */
    private byte[] buffer;

    /**
     * Scratchpad <code>ScratchpadArchive</code> object.
     */
    private ScratchpadArchive loader;

    /**
     * Local resource cache.
     */
    private Hashtable cache;

    /**
     * Creates a new <code>ResourceLoader</code> object.
     *
     * @param context GameScreen <code>GameScreen</code> object
     */
    public ResourceLoader(GameScreen context) {
        // Every entry is read into this one shared buffer, so no archive entry larger than 317440
        // bytes can be loaded through it.
        this.context = context;
        this.buffer = new byte[317440];
    }

    /**
     * Opens the archive and initializes the cache.
     *
     * @return <code>boolean</code> archive is successfully opened
     */
    public final boolean init() {
        this.loader = new ScratchpadArchive();

        // Any nonzero result from open is treated as failure; the cache stays null, so the load
        // methods must not be called after a false return.
        if (this.loader.open(21) != 0) {
            return false;
        }

        this.cache = new Hashtable();

        return true;
    }

    /**
     * Releases all cached resources and closes the archive.
     */
    public final void release() {
        // Dropping the buffer first means any later load through this loader fails until a new
        // loader is built.
        this.buffer = null;

        if (this.cache != null) {
            if (!this.cache.isEmpty()) {
                for (Enumeration enumeration = this.cache.elements();
                     enumeration.hasMoreElements();) {
                    Resource res;

                    // The flags value picks the concrete type to cast to; each loader passes a
                    // different value (0 image, 1 map, 2 data, 3 records, 4 sound, 5 text) when it
                    // builds the resource.
                    switch ((res = (Resource) enumeration.nextElement())
                        .getFlags()) {
                    case 0:
                        ((ImageResource) res).release();
                        break;

                    case 1:
                        ((StageLoader) res).release();
                        break;

                    case 2:
                        ((SpriteSet) res).release();
                        break;

                    case 3:
                        ((ByteTable) res).release();
                        break;

                    case 4:
                        ((SoundSet) res).release();
                        break;

                    case 5:
                        ((TextData) res).release();
                        break;

                    // Entries with any other flag are left unreleased and are only dropped from
                    // the cache below.
                    default:
                        break;
                    }
                }
            }

            this.cache.clear();
            this.cache = null;
        }

        if (this.loader != null) {
            this.loader.close();
            this.loader = null;
        }
    }

    /**
     * Loads and decodes an image asset.
     *
     * @param prefix name prefix
     * @param id entry ID
     * @param index entry index
     *
     * @return <code>ImageResource</code> object
     */
    public final ImageResource loadImage(String prefix, int id, int index) {
        // The cache key is the archive path, so two calls with the same prefix, id and index share
        // one cached object, and each cache hit adds a reference.
        String key = new StringBuffer().append("/").append(prefix).append(id)
                               .append("_").append(index).append(".gif")
                               .toString();
        ImageResource image;

        if (this.cache.containsKey(key)) {
            (image = (ImageResource) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = null;
            MenuItem palette = null;

            // A nonzero index reuses the index-0 image data of the same id and takes only its
            // colors from the matching ".pal" entry; for prefix "m", id 3, index 2 that reads
            // "/m3_0.gif" and "/m3_2.pal" but caches under "/m3_2.gif".
            if (index != 0) {
                String ref = new StringBuffer().append("/").append(prefix)
                                         .append(id).append("_0.gif").toString();
                entry = this.loader.find(ref);
                palette = this.loader.find(new StringBuffer().append("/").append(prefix)
                                              .append(id).append("_")
                                              .append(index).append(".pal")
                                              .toString());
            } else {
                entry = this.loader.find(key);
            }

            image = new ImageResource(this, entry, palette, key, 0);

            // A failed load is released and never cached, so the caller gets null and a later call
            // tries the archive again.
            if (!image.load()) {
                image.release();
                image = null;
            } else {
                this.cache.put(key, image);
            }
        }

        return image;
    }

    /**
     * Loads and decodes a map asset.
     *
     * @param name stage name
     *
     * @return <code>StageLoader</code> object
     */
    public final StageLoader loadMap(String name) {
        String key = new StringBuffer().append("/").append(name).append(".map.bin")
                               .toString();
        StageLoader map;

        if (this.cache.containsKey(key)) {
            (map = (StageLoader) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = this.loader.find(key);
            // The map is cached under its ".map.bin" path but given the bare ".map" name.
            map = new StageLoader(this, entry, new StringBuffer().append(name).append(".map")
                                         .toString(), 1);

            if (!map.load()) {
                map.release();
                map = null;
            } else {
                this.cache.put(key, map);
            }
        }

        return map;
    }

    /**
     * Loads and decodes a data table asset.
     *
     * @param number entry ID
     *
     * @return <code>SpriteSet</code> object
     */
    public final SpriteSet loadData(String number) {
        // loadData and loadRecords build the same ".dat" key, so loading one number as both types
        // returns a cached object of the wrong type and the cast fails.
        String key = new StringBuffer().append("/").append(number).append(".dat")
                               .toString();
        SpriteSet data;

        if (this.cache.containsKey(key)) {
            (data = (SpriteSet) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = this.loader.find(key);
            data = new SpriteSet(this, entry, 2);

            if (!data.load()) {
                data.release();
                data = null;
            } else {
                this.cache.put(key, data);
            }
        }

        return data;
    }

    /**
     * Loads and decodes a byte table asset.
     *
     * @param number entry ID
     *
     * @return <code>ByteTable</code> object
     */
    public final ByteTable loadRecords(String number) {
        String key = new StringBuffer().append("/").append(number).append(".dat")
                               .toString();
        ByteTable records;

        if (this.cache.containsKey(key)) {
            (records = (ByteTable) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = this.loader.find(key);
            records = new ByteTable(this, entry, 3);

            if (!records.load()) {
                records.release();
                records = null;
            } else {
                this.cache.put(key, records);
            }
        }

        return records;
    }

    /**
     * Loads and decodes a sound set asset.
     *
     * @return <code>SoundSet</code> object
     */
    public final SoundSet loadSound() {
        // The sound set has one fixed entry, so every caller shares the same cached object.
        String key = "/snd.bin";
        SoundSet sounds;

        if (this.cache.containsKey(key)) {
            (sounds = (SoundSet) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = this.loader.find(key);
            sounds = new SoundSet(this, entry, 4);

            if (!sounds.load()) {
                sounds.release();
                sounds = null;
            } else {
                this.cache.put(key, sounds);
            }
        }

        return sounds;
    }

    /**
     * Loads and decodes a text data asset.
     *
     * @param name <code>String</code> object
     *
     * @return <code>TextData</code> object
     */
    public final TextData loadText(String name) {
        String key = new StringBuffer().append("/").append(name).append(".txt")
                               .toString();
        TextData text;

        if (this.cache.containsKey(key)) {
            (text = (TextData) this.cache.get(key)).addRef();
        } else {
            MenuItem entry = this.loader.find(key);
            text = new TextData(this, entry, 5);

            if (!text.load()) {
                text.release();
                text = null;
            } else {
                this.cache.put(key, text);
            }
        }

        return text;
    }

    /**
     * Loads the index table.
     *
     * @return <code>byte</code> array
     */
    public final byte[] loadIndexTable() {
        MenuItem entry = this.loader.find("/ipos.dat");
        byte[] table = null;
        DataInputStream input = null;
        ByteArrayInputStream bos = null;
        DataInputStream dis = null;

        try {
            // The whole entry is copied into the shared buffer and parsed from there; bytes past
            // entry.value are left over from earlier loads and are never read here.
            Drawing.readFully(input = this.loader.openEntryOf(entry), this.buffer, 0,
                    entry.value);
            bos = new ByteArrayInputStream(this.buffer);
            int count;

            // The table holds four bytes per record after a leading 16-bit count, so a count of 10
            // gives a 40-byte table read from offsets 2 to 41.
            table = new byte[(count = (dis = new DataInputStream(
                bos)).readShort()) << 2];

            for (int i = 0; i < count << 2; i++) {
                table[i] = dis.readByte();
            }
        } catch (Throwable t) {
            // Any failure is passed to the application and null is returned; the streams are still
            // closed in the finally block.
            this.context.getApp().setError(t);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Throwable t) {}
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Throwable t) {}
            }

            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {}
            }
        }

        // A collection is requested after each bulk load to free the temporary streams at once.
        System.gc();

        return table;
    }

    /**
     * Loads a screen bitmap.
     *
     * @param number number
     * @param index index
     *
     * @return <code>byte</code> array
     */
    public final byte[] loadScreen(int number, int index) {
        MenuItem entry = this.loader.find(new StringBuffer().append("/").append(number)
                                                        .append(".scr.bin")
                                                        .toString());
        // The result is always 800 bytes; if loading fails the array stays all zero rather than
        // null.
        byte[] bitmap = new byte[800];
        DataInputStream input = null;

        try {
            Drawing.readFully(input = this.loader.openEntryOf(entry), this.buffer, 0,
                    entry.value);
            // The entry is decoded in place, with the output written back over the start of the
            // same buffer it was read from, before the first 800 bytes are copied out.
            Drawing.readJarEntry(this.buffer, 0, entry.value,
                    this.buffer, 0,
                    new StringBuffer().append(number).append(".scr")
                              .toString());
            System.arraycopy(this.buffer, 0, bitmap, 0, 800);
        } catch (Throwable t) {
            this.context.getApp().setError(t);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {}
            }
        }

        System.gc();

        return bitmap;
    }

    /**
     * Returns the buffer.
     *
     * @return <code>byte</code> array
     */
    public final byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Returns the archive reader.
     *
     * @return <code>ScratchpadArchive</code> object
     */
    public final ScratchpadArchive getLoader() {
        return this.loader;
    }

    /**
     * Returns the cache.
     *
     * @return <code>Hashtable</code> object
     */
    public final Hashtable getCache() {
        return this.cache;
    }

    /**
     * Returns the GameScreen context.
     *
     * @return <code>GameScreen</code> object
     */
    public final GameScreen getContext() {
        return this.context;
    }
}
