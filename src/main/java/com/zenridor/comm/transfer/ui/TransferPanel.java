/*
 * Base panel of the transfer dialogs, with rows for the PC's network adapter, the device's IP
 * address and an optional subnet mask; subclasses append their own rows with addRow().
 * prepareParameters() turns the chosen adapter and address into the local IP to use. It also
 * stores the adapter and device IP in the program's properties, where the next panel's constructor
 * picks up the adapter again. runTransfer() then connects to the device and runs a subclass's
 * transfer on a SwingWorker inside the modal progress dialog. It blocks until the transfer ends
 * and shows any error.
 */
package com.zenridor.comm.transfer.ui;

import com.zenridor.comm.transfer.TransferProgressHandler;
import com.zenridor.comm.transfer.TransferUtil;
import com.zenridor.comm.transfer.dipmgr.NetworkAdapterInfoBase;
import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.common.LWEI18N;
import com.zenridor.common.LWEProperties;
import com.zenridor.core.ui.IPAddressJTextField;
import com.zenridor.core.ui.dialog.AbstractDataPanel;

import java.awt.GridLayout;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.openide.util.Exceptions;

import rpcclient.RPCCaller;

/**
 * The fields that a transfer to or from the device needs: the PC's network adapter, the device's
 * IP address and an optional subnet mask. The transfer itself runs under the progress handler.
 */
public class TransferPanel extends AbstractDataPanel {

    protected final TransferProgressHandler progressHandler;
    /**
     * Filled once, when the panel is built, with the names of this PC's adapters.
     */
    private final JComboBox<String> adapterCombo = new JComboBox<>(adapterNames());
    private final IPAddressJTextField ipField;
    private final JTextField netMaskField = new JTextField(15);
    /**
     * Set by prepareParameters(); null before it runs.
     */
    private NetworkAdapterInfoBase nai;
    private String localIP;

    protected TransferPanel(String ip, TransferProgressHandler progressHandler) {
        super();
        this.progressHandler = progressHandler;
        // A null address leaves the field empty.
        ipField = new IPAddressJTextField(ip == null ? "" : ip);
        String adapter = LWEProperties.getInstance().getProperty("transfer_adapter");
        if (adapter != null) {
            // Preselects the adapter stored by the last prepareParameters().
            adapterCombo.setSelectedItem(adapter);
        }
        // Any number of rows of two columns, so each addRow() fills one row with a label and its
        // field, in call order.
        setLayout(new GridLayout(0, 2, 8, 8));
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        addRow(LWEI18N.getInstance().getProperty("i18n.dialog.transfer.adapter", "PC network adapter:"), adapterCombo);
        addRow(LWEI18N.getInstance().getProperty("i18n.dialog.transfer.ip", "Remote device IP address:"), ipField);
        addRow(LWEI18N.getInstance().getProperty("i18n.dialog.transfer.netmask", "Subnet mask (optional):"), netMaskField);
    }

    private static Vector<String> adapterNames() {
        Vector<String> names = new Vector<>();
        try {
            for (NetworkInterface adapter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                names.add(adapter.getName());
            }
        } catch (SocketException ex) {
            // On failure the combo stays empty and the panel is still built.
            Exceptions.printStackTrace(ex);
        }
        return names;
    }

    protected final void addRow(String label, JComponent field) {
        add(new JLabel(label));
        add(field);
    }

    public String getRemoteIP() {
        return ipField.getText().trim();
    }

    public String getNetMask() {
        return netMaskField.getText().trim();
    }

    public NetworkAdapterInfoBase getNAI() {
        return nai;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    /**
     * Reads the chosen adapter, finds its address in the device's network (null when it has
     * none) and keeps the device IP and the adapter for the next transfer.
     */
    protected void prepareParameters() {
        String adapter = (String) adapterCombo.getSelectedItem();
        nai = new NetworkAdapterInfoBase(adapter);
        try {
            // On an IOException, localIP keeps its earlier value, and the adapter and device IP
            // are still stored below.
            localIP = TransferUtil.getLocalIPAddress(nai, getRemoteIP(), getNetMask());
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        LWEProperties.getInstance().setProperty("transfer_target_ip", getRemoteIP());
        LWEProperties.getInstance().setProperty("transfer_adapter", adapter);
    }

    protected interface Transfer {

        /**
         * Runs on the worker thread; any exception ends the transfer and is shown by
         * runTransfer().
         */
        void run(LogoRPCClient rpcClient) throws Exception;
    }

    /**
     * Runs the transfer with a client of the device under the progress handler and returns when
     * it ends; an SD card error shows its text.
     */
    protected void runTransfer(final Transfer transfer) {
        // -1 selects the default TCP port; a null client means no transport of the device
        // answered, so no progress dialog is shown.
        final LogoRPCClient rpcClient = LogoRPCClient.buildRPCClient(getRemoteIP(), getLocalIP(), -1);
        if (rpcClient == null) {
            TransferUtil.checkAndShowSSLException(null);
            return;
        }
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                transfer.run(rpcClient);
                return null;
            }

            @Override
            protected void done() {
                progressHandler.finish();
            }
        };
        // start() runs the worker and blocks on the modal dialog until done() calls finish(). By
        // the next line the worker has ended, so get() does not wait.
        progressHandler.setSwingWorker(worker);
        progressHandler.start();
        try {
            worker.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // An RPC error shows the LFS message for its code. Any other cause shows the generic
            // text, with the ExecutionException itself passed when the cause is not an Exception.
            if (cause instanceof RPCCaller.RPCException) {
                TransferUtil.showConnectErrorMsg(null, TransferUtil.getLFSErrorMsg(((RPCCaller.RPCException) cause).getErrorCode()));
            } else {
                TransferUtil.showConnectErrorMsg(cause instanceof Exception ? (Exception) cause : ex,
                        LWEI18N.getInstance().getProperty("i18n.error.transfer", "Transfer failed!"));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
