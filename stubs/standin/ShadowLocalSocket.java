// Stand-in for the platform's local socket (android.net.LocalSocket) on the host: Robolectric
// cannot create one ("socket not created"). A Robolectric shadow, registered in
// src/test/resources/robolectric.properties, backed by a JDK socket on loopback to the port of the
// named ShadowLocalServerSocket. Both ends are in this process, so the peer's uid is the app's.
package standin;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Sockets accepted by a ShadowLocalServerSocket, until their shadow takes them. */
    private static final Map<LocalSocket, Socket> ACCEPTED = new WeakHashMap<>();

    @RealObject private LocalSocket real;
    private Socket socket;

    static void attach(LocalSocket local, Socket socket) {
        synchronized (ACCEPTED) {
            ACCEPTED.put(local, socket);
        }
    }

    private Socket socket() throws IOException {
        if (socket == null) {
            synchronized (ACCEPTED) {
                socket = ACCEPTED.remove(real);
            }
        }
        if (socket == null) throw new IOException("not connected");
        return socket;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        if (port == null) throw new IOException("Connection refused: " + endpoint.getName());
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    @Implementation
    protected boolean isConnected() {
        try {
            return socket().isConnected() && !socket.isClosed();
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket().getOutputStream();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        socket().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        socket().shutdownOutput();
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        socket();
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected void close() throws IOException {
        try {
            socket().close();
        } catch (IOException notConnected) {
            // nothing to close
        }
    }
}
