/*
 * Stand-in for the outside RPC client library: a link to a device that carries one request line
 * and gives back its reply line.
 */
package rpcclient;

import java.io.IOException;

public abstract class RPCConnection {

    /**
     * Opens the link once to see that the device answers; a failure is a RuntimeException whose
     * cause is the IOException.
     */
    public abstract void Connect();

    public abstract String call(String request) throws IOException;
}
