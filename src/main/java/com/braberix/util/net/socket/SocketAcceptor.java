/*
 * Listens on a server socket and hands each accepted client, wrapped as a SocketConnection, to the
 * listener, running the accept loop on a thread of the given executor. start stores the listener,
 * binds, sets the running flag and submits this object, and the loop then blocks in accept until
 * stop clears the flag and closes the socket. The flag is volatile so that a stop from another
 * thread is seen by the loop. Subclasses may replace bind to create a different server socket.
 */
package com.braberix.util.net.socket;

import com.braberix.headstart.spi.pc.SocketConnection;
import com.braberix.util.Assert;
import com.braberix.util.net.AsyncConnector;
import com.braberix.util.net.TransportAddress;
import com.braberix.util.net.TransportRawConnection;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketAcceptor implements AsyncConnector<TransportRawConnection>, Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(SocketAcceptor.class);
    protected final TransportAddress address;
    protected final int backlog;
    private final ExecutorService executorService;
    protected final Integer receiveBufferSize;
    private final Integer timeout;
    private final Integer sendBufferSize;
    private a_2<TransportRawConnection> listener;
    protected ServerSocket serverSocket;
    protected TransportAddress boundAddress;
    /**
     * Set by start and cleared by stop; read by the accept loop and by handleError.
     */
    private volatile boolean running;

    public SocketAcceptor(TransportAddress address, int backlog, Integer timeout,
                          Integer receiveBufferSize, Integer sendBufferSize, ExecutorService executorService) {
        Assert.notNull(address);
        this.address = address;
        this.backlog = backlog;
        this.timeout = timeout;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;

        Assert.notNull(executorService);
        this.executorService = executorService;
    }

    @Override
    public TransportAddress getBoundAddress() {
        // Null until bind has run; if the address gives port 0, this holds the port actually
        // chosen.
        return boundAddress;
    }

    @Override
    public void run() {
        try {
            // Any exception from accept() ends this loop, and no further clients are accepted.
            while (running) {
                final Socket socket = serverSocket.accept();
                handleConnection(socket);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void start(a_2<TransportRawConnection> listener) throws Exception {
        Assert.notNull(listener);
        // The listener must be stored before the loop is submitted, since the loop uses it from
        // the first accepted client on.
        this.listener = listener;

        bind();

        // Set before submitting, or the loop would see false and end at once.
        running = true;
        executorService.submit(this);
    }

    @Override
    public void stop() {
        // Cleared before closing, so the exception accept throws on the closed socket is dropped
        // by handleError instead of reported.
        running = false;
        closeServer();
    }

    @Override
    public void dispose() {
        stop();
        // Interrupts the loop's thread; the executor takes no new work after this, so start cannot
        // be called again.
        executorService.shutdownNow();
    }

    @Override
    public String toString() {
        return "SocketAcceptor {" + "address=" + address +
                ", backlog=" + backlog +
                ", timeout=" + timeout +
                ", receiveBufferSize=" + receiveBufferSize +
                ", sendBufferSize=" + sendBufferSize +
                ", executorService=" + executorService +
                ", acceptor=" + serverSocket +
                ", boundAddress=" + boundAddress +
                '}';
    }

    protected void bind() throws Exception {
        serverSocket = new ServerSocket();
        // Reuse and receive buffer are set before bind, so they apply to the listening socket and
        // the buffer size to the sockets it accepts.
        serverSocket.setReuseAddress(true);
        if (receiveBufferSize != null) {
            serverSocket.setReceiveBufferSize(receiveBufferSize);
        }
        serverSocket.bind(new InetSocketAddress(address.asInetAddress(), address.getPort()), backlog);
        // Read back from the bound socket rather than copied from address, so a wildcard host or
        // port 0 resolves to real values.
        boundAddress = new TransportAddress(
                serverSocket.getInetAddress(),
                serverSocket.getLocalPort());
    }

    /**
     * Null settings leave the system defaults; the timeout is in milliseconds and makes blocking
     * reads give up after that long.
     */
    private void configure(Socket socket) throws SocketException {
        socket.setReuseAddress(true);
        if (timeout != null) {
            socket.setSoTimeout(timeout);
        }
        if (receiveBufferSize != null) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        if (sendBufferSize != null) {
            socket.setSendBufferSize(sendBufferSize);
        }
    }

    private void handleConnection(Socket socket) {
        // Stays null until wrapping succeeds, so the catch closes the raw socket only when
        // configure or the constructor failed, not when the listener threw.
        SocketConnection connection = null;
        try {
            configure(socket);
            connection = new SocketConnection(socket);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Client connected to " + socket);
            }
            listener.onConnection(this, connection);
        } catch (Exception e) {
            // Failures here go to the listener, and the accept loop keeps running. A socket that
            // was not handed on is closed.
            if (connection == null) {
                try {
                    socket.close();
                } catch (Exception ignored) {

                }
            }
            listener.onError(this, e);
        }
    }

    private void closeServer() {
        // Null when stop runs before start.
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (Exception ignored) {

        }
    }

    private void handleError(Exception e) {
        if (running) {
            listener.onError(this, e);
        }
    }
}
