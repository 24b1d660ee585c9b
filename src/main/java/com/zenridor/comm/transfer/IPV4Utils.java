package com.zenridor.comm.transfer;

/**
 * Turns dotted IPv4 addresses and masks into 32-bit numbers and back.
 */
public class IPV4Utils {

    private static final IPV4Utils INSTANCE = new IPV4Utils();

    public static IPV4Utils getInstance() {
        return INSTANCE;
    }

    // "a.b.c.d" with a in the highest byte
    public int formatToInt(String address) {
        int result = 0;
        for (String part : address.trim().split("\\.")) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }

    public String formatToString(int address) {
        return (address >>> 24) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }
}
