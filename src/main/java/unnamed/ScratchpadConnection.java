/*
 * Wraps a scratchpad location as a StreamConnection. The constructor builds the URL once, and each
 * open method hands it to Connector, so every call opens a new stream that its caller must close,
 * while close itself does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ScratchpadConnection
implements StreamConnection {
    private String url;

    public ScratchpadConnection(int index, int offset, int length) {
        url = scratchpadUrl(index, offset, length);
    }

    public final DataInputStream openDataInputStream() throws IOException {
        return Connector.openDataInputStream(url);
    }

    public final InputStream openInputStream() throws IOException {
        return Connector.openInputStream(url);
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return Connector.openDataOutputStream(url);
    }

    public final OutputStream openOutputStream() throws IOException {
        return Connector.openOutputStream(url);
    }

    public final void close() {}

    /**
     * The URL holds the scratchpad index and the pos offset, plus a length part only when length
     * is positive; with a length of 0 or less, that part is omitted.
     */
    public static final String scratchpadUrl(int index, int offset, int length) {
        StringBuffer buffer;
        
        (buffer = new StringBuffer("scratchpad:///")).append(index).append(";").append("pos=");
        buffer.append(offset);
        
        if (length > 0) {
            buffer.append(",length=");
            buffer.append(length);
        }

        return buffer.toString();
    }
}
