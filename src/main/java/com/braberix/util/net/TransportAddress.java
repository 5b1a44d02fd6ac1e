/*
 * Immutable pair of an IP address and a port, where a null address stands for every local address.
 */
package com.braberix.util.net;

import java.net.InetAddress;

/**
 * An address and port. A null address means every local address.
 */
public class TransportAddress {
    private final InetAddress address;
    private final int port;

    public TransportAddress(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public InetAddress asInetAddress() {
        return address;
    }

    @Override
    public String toString() {
        // For example, a null address with port 8080 prints as *:8080.
        return (address == null ? "*" : address.getHostAddress()) + ":" + port;
    }
}
