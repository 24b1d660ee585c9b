package com.zenridor.comm.transfer.lfsclient.extension;

import com.zenridor.comm.transfer.TransferUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCConnection;

/**
 * RPC calls of the device: firmware version, run state, stop and start, and the LFS calls on its
 * SD card. Each client keeps the connection of the address it was built for.
 */
public class LogoRPCClient {

    private final RPCCaller caller;

    private LogoRPCClient(RPCConnection connection) {
        this.caller = new RPCCaller(connection);
    }

    /**
     * Connects to the address; a failure is a RuntimeException whose cause is the IOException.
     */
    public static LogoRPCClient buildRPCClient(RPCAddress rpcAddress) {
        RPCConnection connection = rpcAddress.createConnection();
        connection.Connect();
        return new LogoRPCClient(connection);
    }

    /**
     * Probes the device's transports; null when none answers. A negative tcpPort takes TCP_PORT.
     */
    public static LogoRPCClient buildRPCClient(String remoteIP, String localIP, int tcpPort) {
        RPCAddress rpcAddress = TransferUtil.getRemoteRPCAddress(localIP, remoteIP, tcpPort < 0 ? TransferUtil.TCP_PORT : tcpPort, TransferUtil.HTTP_PORT);
        return rpcAddress == null ? null : buildRPCClient(rpcAddress);
    }

    // lists the SD card root; an IO failure is thrown as a RuntimeException
    public void testNFSAccess() throws RPCCaller.RPCException {
        try {
            caller.call("LIST", "/dev/sdcard/");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public String getFWVersion() throws RPCCaller.RPCException, IOException {
        return caller.call("FWVERSION");
    }

    public int getDeviceState() throws RPCCaller.RPCException, IOException {
        return Integer.parseInt(caller.call("STATE"));
    }

    public void stopLogo() throws RPCCaller.RPCException, IOException {
        caller.call("STOP");
    }

    public void startLogo() throws RPCCaller.RPCException, IOException {
        caller.call("START");
    }

    // one level of the folder as XML, see TransferUtil.LFS_XML_*
    public String listFiles(String path) throws RPCCaller.RPCException, IOException {
        return caller.call("LIST", path);
    }

    public byte[] readFile(String path) throws RPCCaller.RPCException, IOException {
        return Base64.getDecoder().decode(caller.call("READ", path));
    }

    public void writeFile(String path, byte[] content) throws RPCCaller.RPCException, IOException {
        caller.call("WRITE", path, Base64.getEncoder().encodeToString(content));
    }

    public void delete(String path) throws RPCCaller.RPCException, IOException {
        caller.call("DELETE", path);
    }
}
