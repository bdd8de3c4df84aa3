// Stand-in for the CLDC StreamConnection interface (stream methods without checked exceptions).
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
    InputStream openInputStream();
    DataInputStream openDataInputStream();
    OutputStream openOutputStream();
    DataOutputStream openDataOutputStream();
    void close();
}
