// Stand-in for the DoJa phone API: JarInflater, which copies its input at once and reads the zip through java.util.zip.
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {
    private byte[] data;

    public JarInflater(InputStream in) {
        try {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The named entry's bytes, or null when there is no such entry. */
    public InputStream getInputStream(String name) {
        if (data == null) throw new IllegalStateException("closed");
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) return new ByteArrayInputStream(zip.readAllBytes());
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() { data = null; }
}
