/*
 * Holds the host name and port of the device's RPC service. createConnection() hands back the one
 * shared HTTP connection, which is replaced only when the host or port differs from its last use.
 */
package com.zenridor.comm.transfer.lfsclient.extension;

import rpcclient.RPCAddress;
import rpcclient.RPCConnection;

/**
 * The device's RPC service over HTTP, or HTTPS on TransferUtil.HTTPS_PORT.
 */
public class RPCHTTPAddress extends RPCAddress {

    private final String hostName;
    private final int port;

    public RPCHTTPAddress(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public RPCConnection createConnection() {
        return RPCHTTPConnection.getConnection(this);
    }
}
