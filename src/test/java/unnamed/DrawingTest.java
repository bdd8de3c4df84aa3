package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The entry reader that the courses and screens load through, and the crossing the rider lands on. */
public class DrawingTest {

    @Test
    public void anEntryIsReadUpToTheEndOfTheBufferAndOneThatDoesNotFitThrows() throws Exception {
        byte[] entry = new byte[1500];
        Arrays.fill(entry, (byte) 7);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // ZipOutputStream deflates by default, so readJarEntry has to inflate the entry, not copy
        // it.
        ZipOutputStream zip = new ZipOutputStream(jar);
        zip.putNextEntry(new ZipEntry("a.map"));
        zip.write(entry);
        zip.close();
        byte[] data = jar.toByteArray();

        // The buffer is larger than the entry; the return value is the entry's length, not the
        // buffer's.
        byte[] out = new byte[2000];
        assertEquals(1500, Drawing.readJarEntry(data, 0, data.length, out, 0, "a.map"));
        assertArrayEquals(entry, Arrays.copyOf(out, 1500));
        assertEquals("an exact fit", 1500, Drawing.readJarEntry(data, 0, data.length, new byte[1500], 0, "a.map"));
        try {
            // A short buffer throws instead of taking a truncated entry.
            Drawing.readJarEntry(data, 0, data.length, new byte[1000], 0, "a.map");
            fail("an entry longer than the buffer is not cut short");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /**
     * Coordinates are fixed point with 12 fraction bits: 8 << 12 = 32768 is x 8. AB meets x 8 at y
     * 2, since it drops 4 over 16 across. The result is { x, y }.
     */
    @Test
    public void linesCrossWhereEitherOneIsVertical() {
        // A shallow AB (one down in four across) and a vertical CD at x 8.
        assertArrayEquals(new long[] { 8 << 12, 2 << 12 },
                Drawing.lineIntersection(0, 0, 16 << 12, 4 << 12, 8 << 12, 0, 8 << 12, 16 << 12));
        // A vertical AB at x 4 and a diagonal CD.
        assertArrayEquals(new long[] { 4 << 12, 4 << 12 },
                Drawing.lineIntersection(4 << 12, 0, 4 << 12, 16 << 12, 0, 0, 16 << 12, 16 << 12));
    }
}
