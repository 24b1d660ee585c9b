/*
 * Stand-in for the outside RPC client library: the address of a device's RPC service.
 */
package rpcclient;

public abstract class RPCAddress {

    public abstract RPCConnection createConnection();
}
