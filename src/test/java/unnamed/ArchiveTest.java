/*
 * Builds an archive by hand in scratchpad 0 at position 21, then checks how ScratchpadArchive.open
 * and ResourceLoader treat it. The bytes written are a magic int, one flag byte, a CRC32 of the
 * body, and then the body itself. The body holds the total entry data length, the entry count, the
 * index size, the index of UTF name and int length pairs, and the entry data in index order. Each
 * test rewrites the archive before it opens it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.microedition.io.Connector;

import org.junit.Before;
import org.junit.Test;

/** The archive that AppMain copies into scratchpad 0, as ScratchpadArchive and ResourceLoader read it. */
public class ArchiveTest extends GameRunner.Case {
    /**
     * The loader test expects back only the eight bytes that follow the first two of this entry.
     */
    private static final byte[] IPOS = { 0, 2, 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final byte[] TEXT = "line\r\n".getBytes();

    @Before
    public void sizes() {
        // JUnit runs the base class's @Before first, so this step comes after freshScratchpad.
        Connector.setScratchpadSizes(null);
    }

    /** Writes a TFAT archive of two entries at scratchpad 0, position 21, with the given magic and CRC change. */
    private static void write(int magic, int crcDelta) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        ix.writeUTF("/ipos.dat");
        ix.writeInt(IPOS.length);
        ix.writeUTF("/a.txt");
        ix.writeInt(TEXT.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Here 10 + 6 = 16. The index size written next is 27, because each writeUTF adds a
        // two-byte length: 2+9+4 for the first entry and 2+6+4 for the second.
        b.writeInt(IPOS.length + TEXT.length);
        b.writeInt(2);
        b.writeInt(index.size());
        b.write(index.toByteArray());
        b.write(IPOS);
        b.write(TEXT);
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        OutputStream os = Connector.openOutputStream("scratchpad:///0;pos=21");
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(magic);
        out.write(0);
        // getValue holds an unsigned 32-bit value in a long, and the cast keeps its bits. A delta
        // of 1 makes the stored CRC disagree with the body.
        out.writeInt((int) crc.getValue() + crcDelta);
        out.write(body.toByteArray());
        out.close();
    }

    @Test
    public void goodArchiveOpensAndIsMarkedVerified() throws Exception {
        write(0x54464154, 0);
        ScratchpadArchive archive = new ScratchpadArchive();
        assertEquals(0, archive.open(21));
        MenuItem entry = archive.find("/a.txt");
        assertEquals(TEXT.length, entry.value);
        DataInputStream in = archive.openEntryOf(entry);
        byte[] read = new byte[TEXT.length];
        in.readFully(read);
        assertArrayEquals(TEXT, read);
        // The entry stream ends after the entry's six bytes.
        assertEquals(-1, in.read());
        assertNull(archive.find("/missing"));
        DataInputStream flag = Connector.openDataInputStream("scratchpad:///0;pos=25,length=1");
        // Offset 25 is the flag byte just after the four-byte magic at 21. It was written as 0,
        // and a successful open leaves it as 0xBA.
        assertEquals(0xBA, flag.read());
    }

    @Test
    public void wrongMagicAndBadCrcAreRefused() throws Exception {
        write(0x54464155, 0);
        // open returns 65534 for a wrong magic and 65533 for a CRC mismatch. After the mismatch,
        // ResourceLoader.init fails as well.
        assertEquals(65534, new ScratchpadArchive().open(21));
        write(0x54464154, 1);
        assertEquals(65533, new ScratchpadArchive().open(21));
        assertTrue(!new ResourceLoader(null).init());
    }

    @Test
    public void resourceLoaderFindsAnEntry() throws Exception {
        write(0x54464154, 0);
        ResourceLoader loader = new ResourceLoader(null);
        assertTrue(loader.init());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, loader.loadIndexTable());
    }
}
