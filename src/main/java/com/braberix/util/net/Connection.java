package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;

/**
 * A connection that its owner closes.
 */
public interface Connection {
    /**
     * Close the connection
     *
     * @throws ConnectionException
     */
    void close() throws ConnectionException;
}
