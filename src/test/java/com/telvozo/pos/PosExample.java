/*
 * Fills both tabs with one button per name argument, shows them in a window, then starts an echo
 * server on the port in the first argument. The server uses TLS when the javax.net.ssl.keyStore
 * property is set. An eight-thread pool runs the acceptor and every echo task. main returns after
 * printing the address, while the window and the pool's threads keep running.
 */
package com.telvozo.pos;

import com.braberix.util.net.AsyncConnector;
import com.braberix.util.net.TransportAddress;
import com.braberix.util.net.TransportRawConnection;
import com.braberix.util.net.TransportRawConnection.ConnectionInputStream;
import com.braberix.util.net.TransportRawConnection.ConnectionOutputStream;
import com.braberix.util.net.socket.SocketAcceptor;
import com.braberix.util.net.socket.SslSocketAcceptor;
import com.telvozo.pos.inventory.JProductsTab;
import com.telvozo.pos.sales.JItemsTab;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocketFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Example: a window with both button panels, and an echo server.
 * Arguments: a port, then product names. Uses TLS when javax.net.ssl.keyStore is set.
 */
public class PosExample {
    public static void main(String[] args) throws Exception {
        JProductsTab products = new JProductsTab();
        JItemsTab items = new JItemsTab();
        // args[0] is required; without it, copyOfRange throws.
        for (String name : Arrays.copyOfRange(args, 1, args.length)) {
            // Pictures are NAME.png under ~/images/products.
            products.addButton(name + ".png", name, e -> System.out.println(name));
            items.addButton(name + ".png", name, e -> System.out.println(name));
        }
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Products", products);
        tabs.addTab("Items", items);
        JFrame frame = new JFrame("POS example");
        // Closing the window exits the JVM, which stops the server too.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(tabs);
        frame.setSize(640, 400);
        frame.setVisible(true);

        // A null address listens on every local address.
        TransportAddress address = new TransportAddress(null, Integer.parseInt(args[0]));
        // Each open echo holds one of these threads until its client closes.
        ExecutorService executor = Executors.newFixedThreadPool(8);
        // The default SSL factory takes its keystore from the javax.net.ssl system properties.
        SocketAcceptor acceptor = System.getProperty("javax.net.ssl.keyStore") == null
                ? new SocketAcceptor(address, 50, null, null, null, executor)
                : new SslSocketAcceptor(address, 50, null, null, null, executor,
                        (SSLServerSocketFactory) SSLServerSocketFactory.getDefault());
        acceptor.start(new AsyncConnector.a_2<>() {
            @Override
            public void onConnection(AsyncConnector<TransportRawConnection> connector, TransportRawConnection connection) {
                // The echo runs on the pool, so onConnection returns at once.
                executor.submit(() -> echo(connection));
            }

            @Override
            public void onError(AsyncConnector<TransportRawConnection> connector, Exception e) {
                e.printStackTrace();
            }
        });
        System.out.println("Listening on " + acceptor.getBoundAddress());
    }

    /** Sends back what the client sends until it closes, then closes the connection. */
    private static void echo(TransportRawConnection connection) {
        // The connection closes on every exit, including exceptions; ConnectionException is an
        // IOException, which fits Closeable.close.
        try (Closeable closing = connection::close) {
            InputStream in = new ConnectionInputStream(connection);
            OutputStream out = new ConnectionOutputStream(connection);
            byte[] buffer = new byte[1024];
            // Flushing each chunk sends it back right away instead of leaving it in the buffer.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // The task runs on the pool, so failures are printed rather than rethrown.
            e.printStackTrace();
        }
    }
}
