/*
 * Sends RPC requests to the device as HTTP POSTs to the /rpc path and returns the trimmed reply
 * text. One instance is shared across the process. getConnection() keeps it while the host and
 * port stay the same, and otherwise disconnects it and builds a new one. Each call opens a fresh
 * HttpURLConnection and records it, so closeConnection() can disconnect the latest one.
 */
package com.zenridor.comm.transfer.lfsclient.extension;

import com.zenridor.comm.transfer.TransferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rpcclient.RPCConnection;

/**
 * One shared connection to the device's /rpc page: each call is a POST whose body is the request
 * line and whose answer is the reply line. closeConnection() closes and forgets it.
 */
public class RPCHTTPConnection extends RPCConnection {

    /**
     * In milliseconds, as setConnectTimeout and setReadTimeout take them: 3 s to connect and 30 s
     * to wait for a reply.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 30000;
    private static RPCHTTPConnection sharedConnection;
    private final URL url;
    private HttpURLConnection lastConnection;

    private RPCHTTPConnection(URL url) {
        this.url = url;
    }

    static synchronized RPCHTTPConnection getConnection(RPCHTTPAddress address) {
        // The port alone picks the scheme; any port other than HTTPS_PORT uses plain http.
        String scheme = address.getPort() == TransferUtil.HTTPS_PORT ? "https" : "http";
        try {
            URL url = new URL(scheme, address.getHostName(), address.getPort(), "/rpc");
            if (sharedConnection == null || !sharedConnection.url.equals(url)) {
                closeConnection();
                sharedConnection = new RPCHTTPConnection(url);
            }
        } catch (IOException ex) {
            // A malformed URL is an IOException and is rethrown unchecked, since
            // createConnection() declares no checked exception.
            throw new RuntimeException(ex);
        }
        return sharedConnection;
    }

    public static synchronized void closeConnection() {
        if (sharedConnection != null && sharedConnection.lastConnection != null) {
            sharedConnection.lastConnection.disconnect();
        }
        sharedConnection = null;
    }

    // opens the connection (with the TLS handshake for https) and closes it again, as a probe
    @Override
    public void Connect() {
        try {
            HttpURLConnection connection = open();
            connection.connect();
            connection.disconnect();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public synchronized String call(String request) throws IOException {
        HttpURLConnection connection = open();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream() throws an IOException when the server answers with an error status, so
        // such replies reach the caller as failures.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private HttpURLConnection open() throws IOException {
        lastConnection = (HttpURLConnection) url.openConnection();
        lastConnection.setConnectTimeout(CONNECT_TIMEOUT);
        lastConnection.setReadTimeout(READ_TIMEOUT);
        return lastConnection;
    }
}
