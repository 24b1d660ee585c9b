/*
 * Checks TransferUtil's static helpers against a Device on this machine: how the RPC address is
 * found by probing TCP, then HTTPS, then HTTP; the firmware and run-state queries; adapter and
 * subnet matching; and the SD card error texts. Each test starts its own Device, and stopDevice
 * frees the ports afterwards.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.dipmgr.NetworkAdapterInfoBase;
import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.comm.transfer.lfsclient.extension.RPCHTTPAddress;

import device.Device;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rpcclient.RPCAddress;
import rpcclient.RPCTCPAddress;

import static org.junit.Assert.*;

public class TransferUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;

    @After
    public void stopDevice() throws Exception {
        // device is null when the test has already stopped it, so it is not stopped twice.
        if (device != null) {
            device.stop();
        }
    }

    private RPCAddress probe() {
        return TransferUtil.doGetRemoteRPCAddress("127.0.0.1", "127.0.0.1", TransferUtil.TCP_PORT, TransferUtil.HTTP_PORT);
    }

    @Test
    public void probeTriesTcpThenHttpsThenHttp() throws Exception {
        device = Device.start(tmp.getRoot().toPath(), "1.82.2", true);
        // With TCP open, the TCP address is chosen over HTTP.
        assertTrue(probe() instanceof RPCTCPAddress);
        assertTrue(TransferUtil.connectToRemote("127.0.0.1", "127.0.0.1"));

        device.stop();
        // Started without TCP, so only the HTTP port answers, and the probe falls through to it.
        device = Device.start(tmp.getRoot().toPath(), "1.82.2", false);
        assertEquals(TransferUtil.HTTP_PORT, ((RPCHTTPAddress) probe()).getPort());
        // A successful probe leaves the error text empty.
        assertEquals("", TransferUtil.tempConnectionErrorStr);

        // something on 8443 that ends each TLS handshake: the certificate text, and no plain HTTP
        try (ServerSocket https = new ServerSocket(TransferUtil.HTTPS_PORT)) {
            // Reads one byte, the start of the client's hello, then closes the connection. accept
            // throws once the try block closes the server socket, which ends the loop and the
            // thread.
            Thread closer = new Thread(() -> {
                while (true) {
                    try (Socket socket = https.accept()) {
                        socket.getInputStream().read();
                    } catch (IOException ex) {
                        return;
                    }
                }
            });
            closer.start();
            // HTTP 8080 still answers here, yet the failed HTTPS handshake makes the probe give
            // null, so HTTPS is tried before HTTP and its failure is not passed over.
            assertNull(probe());
            assertTrue(TransferUtil.tempConnectionErrorStr.contains("certificate"));
        }

        device.stop();
        device = null;
        // With nothing listening at all, the probe gives null along with the general network
        // message.
        assertNull(probe());
        assertEquals("Cannot connect to the remote device. Verify the network configuration.", TransferUtil.tempConnectionErrorStr);
        assertFalse(TransferUtil.connectToRemote("127.0.0.1", "127.0.0.1"));
    }

    @Test
    public void firmwareAndRunState() throws Exception {
        device = Device.start(tmp.getRoot().toPath(), "1.82.2", true);
        // 1.82.2 counts as downloadable, while the 1.81.0 used at the end of this test does not.
        assertTrue(TransferUtil.isDownloadable("127.0.0.1", "127.0.0.1"));
        LogoRPCClient rpcClient = LogoRPCClient.buildRPCClient("127.0.0.1", "127.0.0.1", -1);
        assertTrue(TransferUtil.isBMRun(rpcClient));
        assertFalse(TransferUtil.isBMStop(rpcClient));
        // After stopLogo the two state checks swap.
        rpcClient.stopLogo();
        assertFalse(TransferUtil.isBMRun(rpcClient));
        assertTrue(TransferUtil.isBMStop(rpcClient));

        device.stop();
        device = Device.start(tmp.getRoot().toPath(), "1.81.0", true);
        assertFalse(TransferUtil.isDownloadable("127.0.0.1", "127.0.0.1"));
    }

    @Test
    public void sameNetworkAndExtraAddress() throws Exception {
        NetworkAdapterInfoBase lo = new NetworkAdapterInfoBase("lo");
        // an empty mask takes the adapter's 255.0.0.0, a given one is used as it is
        assertTrue(TransferUtil.checkInSameNet(lo, "127.0.0.1", ""));
        assertTrue(TransferUtil.checkInSameNet(lo, "127.0.5.1", ""));
        assertFalse(TransferUtil.checkInSameNet(lo, "127.0.5.1", "255.255.255.0"));
        assertFalse(TransferUtil.checkInSameNet(lo, "10.0.0.1", ""));
        assertEquals("127.0.0.1", TransferUtil.getLocalIPAddress(lo, "127.0.0.1", ""));
        // No address of the adapter shares the device's network under this mask, so no local
        // address is chosen.
        assertNull(TransferUtil.getLocalIPAddress(lo, "127.0.5.1", "255.255.255.0"));
        // with no mask given, each address of the adapter is matched with its own mask
        NetworkAdapterInfoBase twoNets = new NetworkAdapterInfoBase("two0") {
            @Override
            public List<String[]> getAddrs() {
                return List.of(new String[]{"192.168.7.1", "255.255.255.0"}, new String[]{"10.9.0.1", "255.255.0.0"});
            }
        };
        assertTrue(TransferUtil.checkInSameNet(twoNets, "10.9.5.5", ""));
        assertEquals("10.9.0.1", TransferUtil.getLocalIPAddress(twoNets, "10.9.5.5", ""));
        // the system refuses an adapter that does not exist
        assertNull(TransferUtil.alertIP(new NetworkAdapterInfoBase("nosuchadapter0"), "127.0.5.1", "255.255.255.0"));
    }

    @Test
    public void sdCardErrorTexts() {
        // Error codes map to fixed texts; -2016 is also what the Device answers when LIST is asked
        // for a missing folder.
        assertEquals("SD Card file path name is not found", TransferUtil.getLFSErrorMsg(-2016));
        assertEquals("SD Card Unknown error", TransferUtil.getLFSErrorMsg(-2005));
    }
}
