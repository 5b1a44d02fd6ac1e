/*
 * Acceptor whose listening socket comes from the supplied SSL factory, so accepted clients are SSL
 * sockets; the loop, client setup and stop logic are inherited unchanged.
 */
package com.braberix.util.net.socket;

import com.braberix.util.net.TransportAddress;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLServerSocketFactory;

public class SslSocketAcceptor extends SocketAcceptor {
    private final SSLServerSocketFactory sslFactory;

    public SslSocketAcceptor(
            TransportAddress address,
            int backlog,
            Integer timeout,
            Integer receiveBufferSize,
            Integer sendBufferSize,
            ExecutorService executorService,
            SSLServerSocketFactory sslFactory) {
        super(address, backlog, timeout, receiveBufferSize, sendBufferSize, executorService);
        this.sslFactory = sslFactory;
    }

    @Override
    protected void bind() throws Exception {
        // An unbound socket from the factory lets reuse and buffer size be set before binding, in
        // the same order as the parent's bind.
        serverSocket = sslFactory.createServerSocket();
        serverSocket.setReuseAddress(true);
        if (receiveBufferSize != null) {
            serverSocket.setReceiveBufferSize(receiveBufferSize);
        }
        serverSocket.bind(new InetSocketAddress(address.asInetAddress(), address.getPort()), backlog);
        boundAddress = new TransportAddress(
                serverSocket.getInetAddress(),
                serverSocket.getLocalPort());
    }
}
