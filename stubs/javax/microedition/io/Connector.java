// Stand-in for the CLDC Connector: resource:///NAME reads the packaged classpath resource /NAME, and
// scratchpad:///N;pos=P[,length=L] reads/writes one zero-filled file per scratchpad in the folder given by the
// system property doja.scratchpad (default ./scratchpad). No checked exceptions: failures throw UncheckedIOException.
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Serves classpath resources and bounded scratchpad files: each scratchpad URL is parsed into a
 * number, start and end, and the file is zero-filled to its declared size when opened. Only these
 * two URL schemes are handled, and there is no Connector.open or connection object, unlike the
 * CLDC class, whose main entry point is open returning a Connection.
 */
public class Connector {
    /**
     * Fixed default sizes for scratchpads 0 to 2; on a DoJa phone the sizes come from the
     * application's SPsize declaration instead.
     */
    private static int[] sizes = { 21 + 40960 * 4, 512, 4000 };

    /** Declared scratchpad sizes (SPsize), index = scratchpad number; null restores the defaults. */
    public static synchronized void setScratchpadSizes(int[] s) { sizes = s == null ? new int[] { 21 + 40960 * 4, 512, 4000 } : s.clone(); }

    public static synchronized int getScratchpadSize(int n) { return n >= 0 && n < sizes.length ? sizes[n] : -1; }

    /** The scratchpad folder: system property doja.scratchpad, default ./scratchpad. */
    public static File getScratchpadDir() { return new File(System.getProperty("doja.scratchpad", "scratchpad")); }

    public static File getScratchpadFile(int n) { return new File(getScratchpadDir(), "sp" + n + ".bin"); }

    public static InputStream openInputStream(String url) {
        try {
            if (url != null && url.startsWith("resource:///")) {
                InputStream in = Connector.class.getResourceAsStream("/" + url.substring(12));
                if (in == null) throw new FileNotFoundException(url);
                return in;
            }
            Sp sp = new Sp(url);
            RandomAccessFile f = sp.open();
            try {
                byte[] b = new byte[Math.max(0, sp.end - sp.pos)];
                f.seek(sp.pos);
                f.readFully(b);
                return new ByteArrayInputStream(b);
            } finally {
                f.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DataInputStream openDataInputStream(String url) { return new DataInputStream(openInputStream(url)); }

    /** Writes go straight to the scratchpad file from pos; writing past length (or the scratchpad end) throws IOException. */
    public static OutputStream openOutputStream(String url) {
        try {
            final Sp sp = new Sp(url);
            final RandomAccessFile f = sp.open();
            f.seek(sp.pos);
            return new OutputStream() {
                public void write(int b) throws IOException {
                    if (f.getFilePointer() >= sp.end) throw new IOException("past the end of " + sp.url);
                    f.write(b);
                }
                public void write(byte[] b, int off, int len) throws IOException {
                    if (f.getFilePointer() + len > sp.end) throw new IOException("past the end of " + sp.url);
                    f.write(b, off, len);
                }
                public void close() throws IOException { f.close(); }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DataOutputStream openDataOutputStream(String url) { return new DataOutputStream(openOutputStream(url)); }

    /** One parsed scratchpad URL: scratchpad:///N;pos=P[,length=L]. */
    private static final class Sp {
        final String url;
        final int n, size, pos, end;

        Sp(String url) throws IOException {
            this.url = url;
            if (url == null || !url.startsWith("scratchpad:///")) throw new IllegalArgumentException("unsupported URL: " + url);
            String rest = url.substring(14);
            int semi = rest.indexOf(';');
            n = Integer.parseInt(semi < 0 ? rest : rest.substring(0, semi));
            size = getScratchpadSize(n);
            if (size < 0) throw new FileNotFoundException("no scratchpad " + n);
            int p = 0, len = -1;
            if (semi >= 0) {
                String[] params = rest.substring(semi + 1).split(",");
                for (int i = 0; i < params.length; i++) {
                    String kv = params[i].trim();
                    if (kv.startsWith("pos=")) p = Integer.parseInt(kv.substring(4));
                    else if (kv.startsWith("length=")) len = Integer.parseInt(kv.substring(7));
                    else if (kv.length() > 0) throw new IllegalArgumentException("bad parameter in " + url);
                }
            }
            if (p < 0 || p > size) throw new IOException("pos out of range: " + url);
            pos = p;
            end = len < 0 ? size : (int) Math.min((long) p + len, size);
        }

        /** Opens the file, creating it / zero-filling it up to the declared size first. */
        RandomAccessFile open() throws IOException {
            File file = getScratchpadFile(n);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            RandomAccessFile f = new RandomAccessFile(file, "rw");
            long have = f.length();
            if (have < size) {
                f.seek(have);
                f.write(new byte[(int) (size - have)]);
            }
            return f;
        }
    }
}
