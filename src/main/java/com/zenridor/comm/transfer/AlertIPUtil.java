package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.dipmgr.NetworkAdapterInfoBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Gives a network adapter of this PC an extra address in the remote device's network.
 */
public class AlertIPUtil {

    /**
     * Adds the last host address of the device's network (the one before it when the device has
     * that one) to the adapter with "ip address add", and returns it. An empty netMask takes the
     * adapter's own mask. A refusal of the system is thrown as an IOException.
     */
    public static String alterIpAddress(NetworkAdapterInfoBase nai, String remoteIP, String netMask) throws IOException, InterruptedException {
        IPV4Utils ipv4 = IPV4Utils.getInstance();
        String mask = netMask == null || netMask.isEmpty() ? nai.getNetmasks().get(0) : netMask;
        int maskBits = ipv4.formatToInt(mask);
        int remote = ipv4.formatToInt(remoteIP);
        int address = (remote | ~maskBits) - 1;
        if (address == remote) {
            address--;
        }
        String alertedIP = ipv4.formatToString(address);
        Process process = new ProcessBuilder("ip", "address", "add", alertedIP + "/" + Integer.bitCount(maskBits), "dev", nai.getName())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("ip address add failed: " + output.trim());
        }
        return alertedIP;
    }
}
