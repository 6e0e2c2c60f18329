// Stand-in for the platform's abstract-namespace local server socket (android.net.LocalServerSocket)
// on the host: Robolectric cannot create one ("socket not created"). A Robolectric shadow, registered
// in src/test/resources/robolectric.properties, backed by a JDK server socket on loopback; the
// socket's name maps to its port for the clients in this process (ShadowLocalSocket).
package standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /** Local socket name -> loopback port, for the clients of this process. */
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    private ServerSocket server;
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (PORTS.containsKey(name)) throw new IOException("Address already in use: " + name);
        this.name = name;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        PORTS.put(name, server.getLocalPort());
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket.attach(socket, server.accept());
        return socket;
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return new LocalSocketAddress(name);
    }

    @Implementation
    protected void close() throws IOException {
        PORTS.remove(name, server.getLocalPort());
        server.close();
    }
}
