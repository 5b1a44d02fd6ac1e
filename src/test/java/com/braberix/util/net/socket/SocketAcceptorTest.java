/*
 * Tests the plain and TLS socket acceptors against a shared echo listener and a client helper that
 * sends DATA and reads back the reply. The listener records each connection and each error in
 * lists that the tests then check. It also tests that stop() refuses new clients, that a client
 * failing setup does not end accepting, that binding a taken port fails, and how SocketConnection
 * behaves through the stream adapters.
 */
package com.braberix.util.net.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.pc.SocketConnection;
import com.braberix.util.net.AsyncConnector;
import com.braberix.util.net.TransportAddress;
import com.braberix.util.net.TransportRawConnection;
import com.braberix.util.net.TransportRawConnection.ConnectionInputStream;
import com.braberix.util.net.TransportRawConnection.ConnectionOutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class SocketAcceptorTest {
    /**
     * Every socket binds and connects only on loopback.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Includes 0x80 and 0xFF so that bytes above 127 must survive as unsigned values and never be
     * taken for the -1 end of stream.
     */
    private static final byte[] DATA = {1, 2, (byte) 0x80, (byte) 0xFF, 'a', 'b'};

    /**
     * The accept thread and the echo threads add to these lists while the test thread reads them;
     * CopyOnWriteArrayList lets them do so without locking.
     */
    private final List<TransportRawConnection> connections = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();

    /** Echoes each connection on a thread of its own, so the accept loop goes on. */
    private final AsyncConnector.a_2<TransportRawConnection> echo = new AsyncConnector.a_2<>() {
        @Override
        public void onConnection(AsyncConnector<TransportRawConnection> connector, TransportRawConnection connection) {
            // Added before the echo starts, so by the time a client has its reply the connection
            // is already counted.
            connections.add(connection);
            new Thread(() -> {
                try {
                    OutputStream out = new ConnectionOutputStream(connection);
                    // transferTo returns only once the connection reads -1.
                    new ConnectionInputStream(connection).transferTo(out);
                    // Flush before close: a buffered connection such as SocketConnection sends
                    // nothing until flush.
                    out.flush();
                    // Closing ends the client's readAllBytes with end of stream.
                    connection.close();
                } catch (Exception e) {
                    // Each test expects this list to hold no echo failures, or an exact count.
                    errors.add(e);
                }
            }).start();
        }

        @Override
        public void onError(AsyncConnector<TransportRawConnection> connector, Exception e) {
            // Errors from the acceptor itself, such as a client it could not set up.
            errors.add(e);
        }
    };

    @Test
    void echoesEachTcpClientUntilStopped() throws Exception {
        // Runs the accept loop, so its termination after stop() shows that the loop has ended.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Port 0 lets the system pick a free port; the fifth argument is the send buffer size,
        // unset here.
        SocketAcceptor acceptor = new SocketAcceptor(new TransportAddress(LOOPBACK, 0), 10, null, null, null, executor);
        acceptor.start(echo);
        int port = acceptor.getBoundAddress().getPort();
        // getBoundAddress reports the real port, not the requested 0.
        assertNotEquals(0, port);

        assertArrayEquals(DATA, roundTrip(SocketFactory.getDefault(), port));
        assertArrayEquals(DATA, roundTrip(SocketFactory.getDefault(), port));
        // Two clients give exactly two connections.
        assertEquals(2, connections.size());

        acceptor.stop();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS), "the accept loop ends");
        // After stop() the listening socket is gone, so connecting is refused.
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, port));
        assertEquals(2, connections.size());
        // Comparing with List.of() shows any recorded error in the failure message.
        assertEquals(List.of(), errors);
    }

    @Test
    void echoesTlsClient() throws Exception {
        // The same keystore supplies the server's key and the client's trust anchors, so the
        // client accepts the server's certificate.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = getClass().getResourceAsStream("/test-keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        // The server gets only key managers and the client only trust managers, so the client
        // presents no certificate.
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);

        // Like SocketAcceptor, plus the factory that creates the TLS server socket.
        SslSocketAcceptor acceptor = new SslSocketAcceptor(new TransportAddress(LOOPBACK, 0), 10, null, null, null,
                Executors.newSingleThreadExecutor(), server.getServerSocketFactory());
        acceptor.start(echo);
        assertArrayEquals(DATA, roundTrip(client.getSocketFactory(), acceptor.getBoundAddress().getPort()));
        assertEquals(List.of(), errors);
        acceptor.dispose();
    }

    @Test
    void keepsAcceptingAfterAClientCannotBeSetUp() throws Exception {
        // A send buffer size of 0 makes setting up each accepted socket fail.
        SocketAcceptor acceptor = new SocketAcceptor(new TransportAddress(LOOPBACK, 0), 10, null, null, 0,
                Executors.newSingleThreadExecutor());
        // Each client closes at once; with the zero send buffer, each accepted socket fails setup
        // and reports through onError.
        acceptor.start(echo);
        // Waits up to 50 x 100 ms = 5 s for each new error.
        for (int clients = 1; clients <= 2; clients++) {
            new Socket(LOOPBACK, acceptor.getBoundAddress().getPort()).close();
            for (int i = 0; i < 50 && errors.size() < clients; i++) {
                Thread.sleep(100);
            }
            // The second error proves that the acceptor went on accepting after the first failure.
            assertEquals(clients, errors.size());
        }
        acceptor.dispose();
    }

    @Test
    void startOnBoundPortThrows() throws Exception {
        // Holds a port, so the acceptor's bind to it must fail.
        try (ServerSocket taken = new ServerSocket(0, 10, LOOPBACK)) {
            SocketAcceptor acceptor = new SocketAcceptor(new TransportAddress(LOOPBACK, taken.getLocalPort()), 10,
                    null, null, null, Executors.newSingleThreadExecutor());
            // The bind failure comes out of start() itself, not through onError.
            assertThrows(BindException.class, () -> acceptor.start(echo));
            acceptor.dispose();
        }
    }

    @Test
    void streamsKeepUnsignedBytesAndClosedConnectionThrows() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 10, LOOPBACK);
             Socket client = new Socket(LOOPBACK, server.getLocalPort())) {
            SocketConnection connection = new SocketConnection(server.accept());
            client.getOutputStream().write(0x80);
            // 0x80 reads back as 128, not -128.
            assertEquals(0x80, new ConnectionInputStream(connection).read());
            OutputStream out = new ConnectionOutputStream(connection);
            // Only the low 8 bits are written: 0x1FF goes out as 0xFF.
            out.write(0x1FF);
            // Without flush the byte would stay in SocketConnection's buffer and the client's read
            // would block.
            out.flush();
            assertEquals(0xFF, client.getInputStream().read());

            connection.close();
            // After close, read throws instead of returning -1.
            assertThrows(ConnectionException.class, connection::read);
        }
    }

    /** Sends DATA, ends its output, and reads all that comes back until the server closes. */
    private static byte[] roundTrip(SocketFactory factory, int port) throws Exception {
        try (Socket socket = factory.createSocket(LOOPBACK, port)) {
            // With a 5 s timeout, a server that never answers fails the test instead of hanging
            // it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(DATA);
            // Half-closing sends end of stream, which is what lets the server's transferTo return.
            socket.shutdownOutput();
            return socket.getInputStream().readAllBytes();
        }
    }
}
