package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw data input/output connection
 *
 */
public interface TransportRawConnection extends Connection {
    /**
     * Read one byte
     *
     * @return Unsigned byte or -1
     * @throws ConnectionException
     */
    int read() throws ConnectionException;

    /**
     * Read bytes
     *
     * @param data Data holder
     * @param off Offset of the position
     * @param len Number of bytes required
     * @return number of bytes read of -1 if end of stream
     * @throws ConnectionException
     */
    int read(byte[] data, int off, int len) throws ConnectionException;

    /**
     * Write one byte
     *
     * @param data Data byte
     * @throws ConnectionException
     */
    void write(byte data) throws ConnectionException;

    /**
     * Write bytes
     *
     * @param data Bytes array
     * @param off Start offset of the bytes array
     * @param len Number of bytes to write
     * @throws ConnectionException
     */
    void write(byte[] data, int off, int len) throws ConnectionException;

    /**
     * Flush buffer
     *
     * @throws ConnectionException
     */
    void flush() throws ConnectionException;

    /**
     * Adapts a raw connection to java.io InputStream. Connection exceptions pass through
     * unchanged. close() is not overridden, so closing this stream leaves the connection open.
     */
    class ConnectionInputStream extends InputStream {
        private final TransportRawConnection connection;

        /**
         * Creates instance
         *
         * @param connection Raw connection
         */
        public ConnectionInputStream(TransportRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public int read() throws IOException {
            // Passes the connection's -1 at end of stream straight through, as InputStream.read
            // requires.
            return connection.read();
        }

        @Override
        public int read(byte[] data, int off, int len) throws IOException {
            // No bounds check is made here, so off and len reach the connection as given.
            return connection.read(data, off, len);
        }
    }

    /**
     * Adapts a raw connection to java.io OutputStream. Closing this stream leaves the connection
     * open.
     */
    class ConnectionOutputStream extends OutputStream {
        private final TransportRawConnection connection;

        /**
         * Creates instance
         *
         * @param connection Raw connection
         */
        public ConnectionOutputStream(TransportRawConnection connection) {
            this.connection = connection;
        }

        @Override
        public void write(int b) throws IOException {
            // The cast keeps only the low 8 bits, as OutputStream.write(int) requires. For
            // example, 0x1FF writes 0xFF.
            connection.write((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            connection.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            // Without this, data buffered by the connection may stay unsent.
            connection.flush();
        }
    }
}
