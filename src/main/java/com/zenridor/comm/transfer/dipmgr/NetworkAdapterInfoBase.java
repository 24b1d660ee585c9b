/*
 * Reads the IPv4 addresses of one named network adapter of this PC, each with its dotted subnet
 * mask, and caches the last read. getAddrs() and getIpaddrs(true) read the adapter anew and
 * replace the cache. getIpaddrs(false) and getNetmasks() reuse the cache and read only when there
 * is none yet, so addresses and masks line up by index.
 */
package com.zenridor.comm.transfer.dipmgr;

import com.zenridor.comm.transfer.IPV4Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * One network adapter of this PC, by name, with its IPv4 addresses and their masks.
 */
public class NetworkAdapterInfoBase {

    private final String name;
    /**
     * Cache of the last getAddrs() result; null until the first read.
     */
    private List<String[]> addrs;

    public NetworkAdapterInfoBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getIpaddrs(boolean refresh) throws IOException {
        return column(refresh, 0);
    }

    // in the order of getIpaddrs
    public List<String> getNetmasks() throws IOException {
        return column(false, 1);
    }

    // {address, mask} pairs, read anew
    public List<String[]> getAddrs() throws IOException {
        NetworkInterface adapter = NetworkInterface.getByName(name);
        if (adapter == null) {
            throw new SocketException("No network adapter " + name);
        }
        List<String[]> result = new ArrayList<>();
        for (InterfaceAddress address : adapter.getInterfaceAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                int prefix = address.getNetworkPrefixLength();
                result.add(new String[]{address.getAddress().getHostAddress(),
                    IPV4Utils.getInstance().formatToString(prefix == 0 ? 0 : -1 << (32 - prefix))});
            }
        }
        addrs = result;
        return result;
    }

    private List<String> column(boolean refresh, int index) throws IOException {
        List<String> result = new ArrayList<>();
        for (String[] addr : refresh || addrs == null ? getAddrs() : addrs) {
            result.add(addr[index]);
        }
        return result;
    }
}
