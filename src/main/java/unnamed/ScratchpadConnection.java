package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ScratchpadConnection
implements StreamConnection {
    public final DataInputStream openDataInputStream() {
        // Every stream opens a null name, so the Connector call decides what happens.
        return Connector.openDataInputStream(null);
    }

    public final InputStream openInputStream() {
        return Connector.openInputStream(null);
    }

    public final DataOutputStream openDataOutputStream() {
        return Connector.openDataOutputStream(null);
    }

    public final OutputStream openOutputStream() {
        return Connector.openOutputStream(null);
    }

    public final void close() {}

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
