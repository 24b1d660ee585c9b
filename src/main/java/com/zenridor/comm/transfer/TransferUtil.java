/*
 * Shared static helpers for talking to a remote device: they find the local address on the
 * remote's network, probe for a working RPC transport (TCP, then HTTPS, then HTTP), read firmware
 * version and run state through a LogoRPCClient, and turn SD-card error codes into localized text.
 * Slow network calls are wrapped in a Callable that a modal LogoProgressBar is given through
 * display(); the Callable disposes the bar in its finally block and the caller then reads
 * getResult(). The static tempConnectionErrorStr is shared state: doGetRemoteRPCAddress and
 * isDownloadable clear it on entry and fill it on failure, and checkAndShowSSLException later
 * reads it to decide whether a dialog is shown.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.dipmgr.NetworkAdapterInfoBase;
import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.comm.transfer.lfsclient.extension.RPCHTTPAddress;
import com.zenridor.comm.transfer.lfsclient.extension.RPCHTTPConnection;
import com.zenridor.common.LWEI18N;
import com.zenridor.core.ui.dialog.AbstractDataPanel;
import com.zenridor.core.ui.dialog.LWEDialogDescriptor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;

import rpcclient.RPCAddress;
import rpcclient.RPCCaller;
import rpcclient.RPCTCPAddress;

/**
 * Holds only constants and static helpers, so there is no instance state; tempConnectionErrorStr
 * is the one mutable field.
 */
public class TransferUtil {

    public final static String LWE_ROOT = "webroot";
    /**
     * doGetRemoteRPCAddress runs its extra testNFSAccess check only when the TCP port equals this
     * value.
     */
    public final static int LFS_PORT = 135;
    public final static int HTTP_PORT = 8080;
    public final static int HTTPS_PORT = 8443;
    public final static int TCP_PORT = 10005;
    /**
     * Built from LWE_ROOT, so it ends with a separator: "/dev/sdcard/webroot/".
     */
    public final static String LFS_LWE_DIR = "/dev/sdcard/" + LWE_ROOT + "/";
    public final static String PROJECT_FILE_NAME = "project.udw";
    public final static String LFS_XML_FILE = "file";
    public final static String LFS_XML_DIR = "dir";
    public final static String LFS_XML_PATH = "path";
    public final static String LFS_XML_SIZE = "size";
    public final static String LFS_XML_LASTMODIFIED = "last_modified";
    public final static String LFS_XML_FILE_SEPARATOR = "/";
    public final static String NETBEANS_FILE_SEPARATOR = "/";
    public final static String LFS_HTML_EXTENSION = "lwe";
    public final static String HTML_EXTENSION = "html";
    /**
     * An empty string means no stored error; being public and static it is shared by every caller
     * in the process, so a later attempt overwrites an earlier message.
     */
    public static String tempConnectionErrorStr = "";	// used to hold the last connection error message

    /**
     * Only builds the modal OK/Cancel descriptor with OK as the initial value; the caller must
     * still display it and read the chosen option.
     */
    public static DialogDescriptor getTransferDesciptior(AbstractDataPanel transferPanel, String title) {
        return new LWEDialogDescriptor(transferPanel, title,
                true, LWEDialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, 0, null, null);
    }

    // 返回remoteIP所在网络的发出的源IP地址.
    // netMask 是已经设置好的netMask
    public static String getLocalIPAddress(NetworkAdapterInfoBase nai, String remoteIP, String netMask) throws java.io.IOException {
        String result = null;
        // The address and mask lists are treated as parallel by index; if the address list is null
        // or the counts differ, the loop is skipped and null is returned.
        List<String> cur_ips = nai.getIpaddrs(true);
        List<String> cur_masks = nai.getNetmasks();
        int dstAddr = IPV4Utils.getInstance().formatToInt(remoteIP);
        int dstMsk = 0;
        if (cur_ips != null && cur_ips.size() == cur_masks.size()) {
            for (int i = 0; i < cur_ips.size(); i++) {
                int srcAddr = IPV4Utils.getInstance().formatToInt(cur_ips.get(i));
                int srcMsk = IPV4Utils.getInstance().formatToInt(cur_masks.get(i));
                // An empty netMask takes this adapter's own mask, for each adapter in turn.
                dstMsk = IPV4Utils.getInstance().formatToInt(getTargetMask(netMask, cur_masks.get(i)));
                if ((srcAddr & srcMsk) == (dstAddr & dstMsk)) {
                    result = cur_ips.get(i);
                    break;
                }
            }
        }
        // Null when no adapter shares the remote's network.
        return result;
    }

    /**
     * Runs doGetRemoteRPCAddress under a modal progress bar; any exception from the probe is
     * printed and turned into null, so callers only need to test for null.
     */
    public static RPCAddress getRemoteRPCAddress(final String localIp, final String remoteIP, final int tcpPort, final int httpPort) {
        final LogoProgressBar progressBar = new LogoProgressBar(null, true);
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public RPCAddress call() throws Exception {
                RPCAddress rpcAddress = null;
                try {
                    rpcAddress = TransferUtil.doGetRemoteRPCAddress(localIp, remoteIP, tcpPort, httpPort);
                } catch (Exception exp) {
                    exp.printStackTrace();
                } finally {
                    // Disposing in finally closes the progress bar even when the probe throws, so
                    // it is not left open.
                    progressBar.dispose();
                }
                return rpcAddress;
            }
        };
        // The task is handed to the bar here and its value is read afterwards through getResult();
        // an exception from getResult() is printed and gives null.
        progressBar.display(callable);
        RPCAddress result = null;
        try {
            result = (RPCAddress) progressBar.getResult();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }

    /*
     Tries a TCP connection first, then HTTPS and HTTP.
     Returns null if no connection could be made.
     */
    public static RPCAddress doGetRemoteRPCAddress(String localIp, String remoteIP, int tcpPort, int httpPort) {
        // Cleared first so a message from an earlier attempt is not reported for this one.
        tempConnectionErrorStr = "";

        try {

            RPCAddress tcpAddress = new RPCTCPAddress(localIp, remoteIP, tcpPort);
            // Only RuntimeExceptions are caught below; any of them, from connecting or from the
            // check that follows, moves on to HTTPS.
            tcpAddress.createConnection().Connect();

            LogoRPCClient rpcClient = LogoRPCClient.buildRPCClient(tcpAddress);
            // For other ports an open connection is enough. An RPCException with code -1151 is
            // rethrown as a RuntimeException so the TCP address is rejected and HTTPS is tried;
            // any other RPCException still keeps the TCP address.
            if (tcpPort == LFS_PORT) {
                try {
                    // try RPC call.
                    rpcClient.testNFSAccess();
                } catch (RPCCaller.RPCException ex) {
                    if (ex.getErrorCode() == -1151) {
                        throw new RuntimeException();
                    }
                }
            }
            return tcpAddress;
        } catch (RuntimeException ex) {
            System.out.println("tcp connect fail: [" + ex.getCause() + "]");
            try {
                // HTTPS on 8443 comes next; the HTTP addresses are built from remoteIP alone and
                // do not use localIp.
                RPCHTTPAddress httpAddress = new RPCHTTPAddress(remoteIP, HTTPS_PORT);
                System.out.println("Retrying:" + httpAddress.getHostName() + ":" + httpAddress.getPort());
                httpAddress.createConnection().Connect();

                return httpAddress;
            } catch (RuntimeException ex1) {
                System.out.println("error [" + ex1.getCause() + "]");
                // The cause is turned into text (a null cause gives "null") and searched for
                // SSLHandshakeException; a handshake failure stores the certificate message and
                // plain HTTP is not tried.
                if ((ex1.getCause() + "").contains("SSLHandshakeException")) {
                    tempConnectionErrorStr = LWEI18N.getInstance().getProperty("i18n.dialog.connection.certificate.fail",
                            "Connect fail:\nPlease check LOGO! certificate and LOGO! system time.");
                } else {
                    // if https connection cannot be made, try again with http
                    try {
                        // Plain HTTP on 8080 is the last attempt; its failure is dropped and the
                        // generic message below is stored instead.
                        RPCHTTPAddress httpAddress = new RPCHTTPAddress(remoteIP, HTTP_PORT);
                        System.out.println("Retrying:" + httpAddress.getHostName() + ":" + httpAddress.getPort());
                        httpAddress.createConnection().Connect();
                        return httpAddress;
                    } catch (RuntimeException ex2) {
                    }
                }
                // still fails, keep an error message for the user
                if (tempConnectionErrorStr.isEmpty()) {
                    tempConnectionErrorStr = LWEI18N.getInstance().getProperty("i18n.connect.error.timeout",
                            "Cannot connect to the remote device. Verify the network configuration.");
                }
            }
            System.out.println("[No Available Connection!]");
            return null;
        }
    }

    // check the firmware version
    // true - if fw is 82 or later version
    // false - if no connection or FW is previous 82
    public static boolean isDownloadable(String remoteIpAddress, String localIpAddress) throws Exception {

        tempConnectionErrorStr = "";
        // A null client means no connection could be made; the method then returns false and makes
        // sure tempConnectionErrorStr holds some message.
        LogoRPCClient rpcClient = LogoRPCClient.buildRPCClient(remoteIpAddress, localIpAddress, -1);

        if (rpcClient == null) {
            // A message already stored during the build attempt is kept; only an empty one gets
            // the timeout text.
            if (tempConnectionErrorStr.isEmpty()) {
                tempConnectionErrorStr = LWEI18N.getInstance().getProperty("i18n.connect.error.timeout", "Connect to remote device failed, please check network configuration of remote device and your PC");
            }
            return false;
        } else {
            // Errors while reading the version propagate to the caller as exceptions, unlike a
            // failed connection, which gives false.
            String fwVersion = doGetFWVersion(rpcClient);

            return is82OrLater(fwVersion);
        }
    }

    /**
     * Same progress-bar pattern as getRemoteRPCAddress, except that exceptions from getFWVersion
     * and from getResult() are rethrown instead of printed, so they reach isDownloadable's caller.
     */
    private static String doGetFWVersion(final LogoRPCClient rpcClient) throws Exception {
        final LogoProgressBar progressBar = new LogoProgressBar(null, true);
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public String call() throws Exception {
                String fwVersion = null;
                try {
                    fwVersion = rpcClient.getFWVersion();
                } catch (Exception exp) {
                    throw exp;
                } finally {
                    progressBar.dispose();
                }
                return fwVersion;
            }
        };
        progressBar.display(callable);
        String result = null;
        try {
            result = (String) progressBar.getResult();
        } catch (Exception exp) {
            throw exp;
        }
        return result;
    }

    /**
     * Only the second dot-separated field counts: "1.82.0" gives 82 and true, "1.81" gives false,
     * and a string without a dot gives false. A non-numeric second field throws
     * NumberFormatException and a null version throws NullPointerException.
     */
    private static boolean is82OrLater(String fwVersion) {
        boolean result = false;
        String[] versions = fwVersion.split("\\.");
        if (versions != null && versions.length >= 2) {
            int version = Integer.valueOf(versions[1]);
            if (version >= 82) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only for state 0x01 or 0x20; any exception from getDeviceState is reported through
     * Exceptions.printStackTrace and read as not running instead of being thrown.
     */
    public static boolean isBMRun(LogoRPCClient rpcClient) throws Exception {
        boolean result = false;
        try {
            int bmState = rpcClient.getDeviceState();
            if (bmState == 0x01 || bmState == 0x20) {
                result = true;
            }
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }

        return result;
    }

    // device state 0x02 means the BM is stopped
    public static boolean isBMStop(LogoRPCClient rpcClient) throws Exception {
        boolean result = false;
        // Unlike isBMRun, exceptions from getDeviceState are not caught and reach the caller; any
        // state other than 0x02 gives false.
        int bmState = rpcClient.getDeviceState();
        if (bmState == 0x02) {
            result = true;
        }
        return result;
    }

    //  检查指定的地址和子网掩码是否和本地机器在同一网络中
    public static boolean checkInSameNet(NetworkAdapterInfoBase nai, String targetIP, String targetMsk) {
        boolean result = false;
        List<String[]> cur_ips = null;
        try {
            // Each entry is used as an address at [0] and its mask at [1]; an IOException is
            // printed and leaves the list null, which gives false.
            cur_ips = nai.getAddrs();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int dstAddr = IPV4Utils.getInstance().formatToInt(targetIP);
        int dstMsk = 0;
        if (cur_ips != null) {
            for (int i = 0; i < cur_ips.size(); i++) {
                int srcAddr = IPV4Utils.getInstance().formatToInt(cur_ips.get(i)[0]);
                int srcMsk = IPV4Utils.getInstance().formatToInt(cur_ips.get(i)[1]);
                // Same fallback as getLocalIPAddress: an empty targetMsk takes each entry's own
                // mask.
                dstMsk = IPV4Utils.getInstance().formatToInt(getTargetMask(targetMsk, cur_ips.get(i)[1]));
                if ((srcAddr & srcMsk) == (dstAddr & dstMsk)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the empty string is replaced by the local mask; null is returned unchanged.
     */
    private static String getTargetMask(String targetMask, String localMask) {
        if ("".equals(targetMask)) {
            targetMask = localMask;
        }

        return targetMask;
    }

    /**
     * Runs AlertIPUtil.alterIpAddress under a titled progress bar and returns its address;
     * exceptions are printed and give null, which UploadAction treats as a reason to stop.
     */
    public static String alertIP(final NetworkAdapterInfoBase nai, final String remoteIP, final String netMask) {
        final String alertIPTitle = LWEI18N.getInstance().getProperty("i18n.LogoProgressBar.titile.alertip", "Alerting IP");
        final LogoProgressBar progressBar = new LogoProgressBar(null, true, alertIPTitle);
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public String call() throws Exception {
                String alertedIP = null;
                try {
                    alertedIP = AlertIPUtil.alterIpAddress(nai, remoteIP, netMask);
                } catch (Exception exp) {
                    exp.printStackTrace();
                } finally {
                    progressBar.dispose();
                }
                return alertedIP;
            }
        };
        progressBar.display(callable);
        String result = null;
        try {
            result = (String) progressBar.getResult();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return result;
    }

    /**
     * Only probes reachability: the found address is discarded and
     * RPCHTTPConnection.closeConnection() runs whatever the outcome, so true just means one
     * transport answered.
     */
    public static boolean connectToRemote(String remoteIP, String localIP) {
        RPCAddress rpcAddress = getRemoteRPCAddress(localIP, remoteIP, TransferUtil.TCP_PORT, TransferUtil.HTTP_PORT);
        RPCHTTPConnection.closeConnection();

        return null != rpcAddress;
    }

    /**
     * A SocketTimeoutException replaces the default text with the timeout message; any other
     * exception, or null, shows defaultErrorMsg.
     */
    public static void showConnectErrorMsg(Exception exp, String defaultErrorMsg) {
        String errorMsg = defaultErrorMsg;
        if (null != exp) {
            exp.printStackTrace();
            if (exp instanceof SocketTimeoutException) {
                errorMsg = LWEI18N.getInstance().getProperty("i18n.connect.error.timeout", "Connect to remote device failed, please check network configuration of remote device and your PC");
            }
        }
        NotifyDescriptor nd = new NotifyDescriptor.Message(errorMsg, NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(nd);
    }

    // shows the stored connection error message, if any
    public static boolean checkAndShowSSLException(Exception ex) {
        if (!tempConnectionErrorStr.isEmpty()) {
            showConnectErrorMsg(null, TransferUtil.tempConnectionErrorStr);
            return true;
        } else {
            tempConnectionErrorStr = "";
            return false;
        }
    }

    /**
     * Each known code asks LWEI18N for its own key with an English default; codes with no branch,
     * such as -2005 or -2512 to -2514, get the unknown-error text. -2010 and -2011 share the same
     * default text but use different keys.
     */
    public static String getLFSErrorMsg(int errorCode) {
        String errMsg = "";

        if (errorCode == -2001) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.pending", "SD Card operation pending");
        } else if (errorCode == -2002) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.timeout", "SD Card operation timeout");
        } else if (errorCode == -2003) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.cancel", "SD Card operation canceled by client");
        } else if (errorCode == -2004) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.notSupport", "SD Card operation is not support");
        } else if (errorCode == -2006) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.sycImpossible", "Impossible for SD Card synchronization operation");
        } else if (errorCode == -2007) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.io.invalidClass", "Invalid class");
        } else if (errorCode == -2008) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.access.conflict", "File of SD Card is occupied");
        } else if (errorCode == -2009) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.invalid.parameter", "Parameters aren't correct");
        } else if (errorCode == -2010) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.invalid.handler", "File doesn't exist");
        } else if (errorCode == -2011) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.invalid.file", "File doesn't exist");
        } else if (errorCode == -2012) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.invalid.fileSystem", "Invalid SD Card file system, file system doesn't exist or disk doen't exist");
        } else if (errorCode == -2013) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.invalid.path", "Invalid SD Card file path name");
        } else if (errorCode == -2014) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.file.notFound", "SD Card file is not found");
        } else if (errorCode == -2015) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.fileSystem.notFound", "SD Card file system is not found");
        } else if (errorCode == -2016) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.path.notFound", "SD Card file path name is not found");
        } else if (errorCode == -2017) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.dirNode.notEnough", "Too much SD Card directory accesses");
        } else if (errorCode == -2018) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.fileNode.notEnough", "Too much SD Card file accesses");
        } else if (errorCode == -2019) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.internal", "SD Card file system internal error");
        } else if (errorCode == -2500) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.driver", "Start error from SD Card driver");
        } else if (errorCode == -2501) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.notready", "SD Card isn't ready");
        } else if (errorCode == -2502) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.nofile", "There is no such file in SD Card");
        } else if (errorCode == -2503) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.nopath", "There is no such path in SD Card");
        } else if (errorCode == -2504) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.invalid.name", "Invalid name in SD Card");
        } else if (errorCode == -2505) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.invalid.drive", "Invalid drive of SD Card");
        } else if (errorCode == -2506) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.access", "SD Card access denied");
        } else if (errorCode == -2507) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.file.exist", "File already exist in SD Card");
        } else if (errorCode == -2508) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.rw", "Read/write error in SD Card");
        } else if (errorCode == -2509) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.protected", "SD Card is write protected");
        } else if (errorCode == -2510) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.register", "SD Card file system isn't registered");
        } else if (errorCode == -2511) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.nofilesystem", "There is no file system in SD Card");
        } else if (errorCode == -2515) {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.sd.nofreespace", "SD Card is full, please use another SD Card");
        } else {
            errMsg = LWEI18N.getInstance().getProperty("i18n.lfs.error.unknown", "SD Card Unknown error");
        }
        return errMsg;
    }

}
