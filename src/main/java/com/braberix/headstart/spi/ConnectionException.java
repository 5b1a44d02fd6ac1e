package com.braberix.headstart.spi;

import java.io.IOException;

/**
 * Failure of a connection. An IOException, so the java.io stream adapters pass it through
 * unchanged.
 */
public class ConnectionException extends IOException {
    public ConnectionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, so its type and message stay reachable.
     */
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
