/*
 * Holds one connection and disconnects it when run, so the potentially blocking disconnect can be
 * handed to another thread.
 */
package com.soltevo.android.td.lib;

import java.net.HttpURLConnection;

/**
 * Disconnects a connection off the calling thread. A null connection is ignored.
 */
class DisconnectRunnable implements Runnable {
    final HttpURLConnection connection;

    DisconnectRunnable(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
