/*
 * Stand-in for the outside RPC client library: RPC over TCP, one newline-ended request and one
 * reply line on a socket, the socket bound to the local address when one is given.
 */
package rpcclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RPCTCPAddress extends RPCAddress {

    private static final int CONNECT_TIMEOUT = 3000;
    private final String localIp;
    private final String remoteIp;
    private final int port;

    public RPCTCPAddress(String localIp, String remoteIp, int port) {
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.port = port;
    }

    @Override
    public RPCConnection createConnection() {
        return new RPCConnection() {
            @Override
            public void Connect() {
                try {
                    open().close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public String call(String request) throws IOException {
                try (Socket socket = open()) {
                    OutputStream out = socket.getOutputStream();
                    out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    if (reply == null) {
                        throw new IOException("connection closed by " + remoteIp);
                    }
                    return reply;
                }
            }
        };
    }

    private Socket open() throws IOException {
        Socket socket = new Socket();
        try {
            if (localIp != null && !localIp.isEmpty()) {
                socket.bind(new InetSocketAddress(localIp, 0));
            }
            socket.connect(new InetSocketAddress(remoteIp, port), CONNECT_TIMEOUT);
            return socket;
        } catch (IOException ex) {
            socket.close();
            throw ex;
        }
    }
}
