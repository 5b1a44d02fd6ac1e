/*
 * Adapts a socket to TransportRawConnection by wrapping its input and output streams once, in
 * buffers, when the object is built. Each read, write, flush and close then delegates to those
 * streams or to the socket, and any IOException is rethrown as a ConnectionException with the
 * original as its cause. Bytes written stay in the output buffer until flush() is called.
 */
package com.braberix.headstart.spi.pc;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.util.net.TransportRawConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Raw connection over a socket. Writes are buffered until flush().
 */
public class SocketConnection implements TransportRawConnection {
    /**
     * Kept only so that close() can close the socket itself.
     */
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * The streams are taken once here; if the socket cannot supply them, the IOException becomes a
     * ConnectionException and no object is built.
     */
    public SocketConnection(Socket socket) throws ConnectionException {
        this.socket = socket;
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public int read() throws ConnectionException {
        try {
            // Returns the next byte as 0 to 255, so 0x80 comes back as 128, or -1 at end of
            // stream.
            return in.read();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public int read(byte[] data, int off, int len) throws ConnectionException {
        try {
            // May return fewer than len bytes, and returns -1 at end of stream.
            return in.read(data, off, len);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte data) throws ConnectionException {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte[] data, int off, int len) throws ConnectionException {
        try {
            out.write(data, off, len);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void flush() throws ConnectionException {
        try {
            // Only here do the buffered bytes reach the socket.
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            // Closing the socket also closes both streams taken from it; bytes still in the output
            // buffer are not flushed here, so callers flush first.
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

}
