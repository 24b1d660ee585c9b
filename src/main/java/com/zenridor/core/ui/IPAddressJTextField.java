/*
 * A text field 15 columns wide, plus a static check for dotted IPv4 addresses.
 */
package com.zenridor.core.ui;

import javax.swing.JTextField;

/**
 * Text field for an IPv4 address.
 */
public class IPAddressJTextField extends JTextField {

    /**
     * One octet from 0 to 255 with no leading zero, so "01" and "256" both fail.
     */
    private static final String NUMBER = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    public IPAddressJTextField(String address) {
        super(address, 15);
    }

    // four dot-separated numbers 0-255
    public static boolean isIPAddressLegal(String address) {
        return address != null && address.matches("(" + NUMBER + "\\.){3}" + NUMBER);
    }
}
