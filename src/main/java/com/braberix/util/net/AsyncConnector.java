package com.braberix.util.net;

/**
 * Hands each connection it makes or accepts to a listener, off the caller's thread.
 *
 * @param <T> Connection type
 */
public interface AsyncConnector<T> {
    /**
     * @return The address really bound, once started
     */
    TransportAddress getBoundAddress();

    /**
     * Start handing connections to the listener
     *
     * @param listener Receives connections and errors
     * @throws Exception when the connector cannot start
     */
    void start(a_2<T> listener) throws Exception;

    void stop();

    void dispose();

    /**
     * Listener of an AsyncConnector
     *
     * @param <T> Connection type
     */
    interface a_2<T> {
        /**
         * Runs off the thread that called start(); from here the listener owns the connection.
         */
        void onConnection(AsyncConnector<T> connector, T connection);

        /**
         * Reports errors after start(); a failure to start is thrown by start() instead.
         */
        void onError(AsyncConnector<T> connector, Exception e);
    }
}
