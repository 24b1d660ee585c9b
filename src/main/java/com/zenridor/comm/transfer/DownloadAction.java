/*
 * Downloads the current project to a remote device. The action first saves any unsaved documents,
 * then asks for the device IP in a dialog and validates it. It confirms with a message that
 * depends on project size, checks the network and whether the device accepts a download, and
 * offers to stop the device if it is running. After that it builds the HTTPS project and runs the
 * download thread. Finally it offers to start a stopped device and closes the shared RPC
 * connection. A helper saves documents behind a progress bar, and a recursive helper sums the size
 * of the project directory.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.comm.transfer.lfsclient.extension.RPCHTTPConnection;
import com.zenridor.comm.transfer.ui.DownloaderClient;
import com.zenridor.common.LWEI18N;
import com.zenridor.common.LWEImageUtils;
import com.zenridor.common.LWELogUtils;
import com.zenridor.common.LWEProperties;
import com.zenridor.common.action.LWEEventDispatcher;
import com.zenridor.common.action.LWESaveStatusEventType;
import com.zenridor.core.project.AbstractContextProjectAction;
import com.zenridor.core.project.UDWProject;
import com.zenridor.core.project.security.HttpsProjectService;
import com.zenridor.core.ui.IPAddressJTextField;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingWorker;

import org.netbeans.api.actions.Savable;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 * Context-sensitive project action; each step below can end the flow early through a cancelled
 * dialog or an error message.
 */
public final class DownloadAction extends AbstractContextProjectAction {

    /**
     * Builds an instance with no context.
     */
    public DownloadAction() {
        this(null);
    }

    public DownloadAction(Lookup context) {
        super(context);
    }

    /**
     * The passed lookup is not read; the project comes from getUDWProject, and when it returns
     * null nothing happens.
     */
    @Override
    public void actionPerformed(Lookup context) {
        LWELogUtils.log(this.getClass().getName(), Level.INFO, "DownloadAction log test");
        
        UDWProject udwProject = getUDWProject();
        if (udwProject == null) {
            return;
        }
        // Every Savable registered here has unsaved changes, so a non-empty list means the project
        // must be saved before it can be downloaded.
        List<Savable> saveObjs = (List<Savable>) Savable.REGISTRY.lookupAll(Savable.class);

        if (saveObjs.size() > 0) {
            NotifyDescriptor nd = new NotifyDescriptor.Confirmation(LWEI18N.getInstance().getProperty("i18n.action.saveas.confirm.message", "Do you want to save current project and continue?"),
                    LWEI18N.getInstance().getProperty("i18n.action.saveas.confirm", "Confirm"),
                    NotifyDescriptor.OK_CANCEL_OPTION);
            Object confirm = DialogDisplayer.getDefault().notify(nd);

            // Cancel or closing the dialog aborts without saving.
            if (confirm != NotifyDescriptor.OK_OPTION) {
                return;
            }

            saveProjectFiles(udwProject, saveObjs);
            // The project is fetched again after saving rather than reusing the earlier reference.
            udwProject = getUDWProject();
        }

        // The download only proceeds once nothing is left unsaved; if any Savable is still
        // registered, the action ends silently.
        List<Savable> saveObjsAfterSaveProgress = (List<Savable>) Savable.REGISTRY.lookupAll(Savable.class);
        if (saveObjsAfterSaveProgress.isEmpty()) {

            // The progress label is the "Downloading" text plus the project directory name.
            TransferProgressHandler progressHandler = new TransferProgressHandler(udwProject, LWEI18N.getInstance().getProperty("i18n.action.download.msg", "Downloading") + " " + udwProject.getProjectDirectory().getName());
            // The dialog is preset with the IP stored under transfer_target_ip in the application
            // properties.
            DownloaderClient downloaderClient = new DownloaderClient(LWEProperties.getInstance().getProperty("transfer_target_ip"), udwProject, progressHandler);
            DialogDescriptor downloadDialog = downloaderClient.getDownloadDialog();
            Object result = DialogDisplayer.getDefault().notify(downloadDialog);

            // Only OK continues; cancelling or closing the dialog ends the action.
            if (null != result && DialogDescriptor.OK_OPTION == result) {
                String remoteIP = downloaderClient.getRemoteIP();
                // An illegal address shows an error and stops here, before any network call is
                // made.
                if (!IPAddressJTextField.isIPAddressLegal(remoteIP)) {
                    NotifyDescriptor nd = new NotifyDescriptor.Message(LWEI18N.getInstance().getProperty("i18n.action.download.error.invalidIp", "Remote Device IP address is invalid"),
                            NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(nd);
                    return;
                }
                // Integer division turns bytes into whole megabytes. For example, 15,728,640 bytes
                // gives 15 and selects the large-file message, while 10,380,902 bytes gives 9 and
                // selects the normal one.
                long projectSize = getProjectSize(udwProject.getProjectDirectory().getPath()) / (1024 * 1024);
                String downloadMessage = projectSize >= 10 ? LWEI18N.getInstance().getProperty("i18n.action.download.confirm.message.largeFile") : LWEI18N.getInstance().getProperty("i18n.action.download.confirm.message");
                NotifyDescriptor nd = new NotifyDescriptor.Confirmation(downloadMessage,
                        LWEI18N.getInstance().getProperty("i18n.action.download.confirm"),
                        NotifyDescriptor.OK_CANCEL_OPTION);
                Object confirm = DialogDisplayer.getDefault().notify(nd);

                if (confirm == NotifyDescriptor.OK_OPTION) {
                    // Runs before the client's NAI, remote IP and net mask are read below.
                    downloaderClient.prepareDownloadParameters();

                    // When the PC and the device are not in the same subnet, alertIP either
                    // returns an IP to use as the local address or null, and null ends the action.
                    if (!TransferUtil.checkInSameNet(downloaderClient.getNAI(), downloaderClient.getRemoteIP(), downloaderClient.getNetMask())) {
                        String alertedIP = TransferUtil.alertIP(downloaderClient.getNAI(), downloaderClient.getRemoteIP(), downloaderClient.getNetMask());
                        if (alertedIP == null) {
                            return;
                        }
                        downloaderClient.setLocalIP(alertedIP);
                    }

    
                    //check whether the project can be downloaded into the remote device
                    try {
                        // On a negative answer, checkAndShowSSLException(null) gets the first
                        // chance to report. Only if it returns false is the firmware-version error
                        // shown.
                        if (!TransferUtil.isDownloadable(downloaderClient.getRemoteIP(), downloaderClient.getLocalIP())) {
                            if (TransferUtil.checkAndShowSSLException(null)) {
                                return;
                            }
                            NotifyDescriptor fwNd = new NotifyDescriptor.Message(LWEI18N.getInstance().getProperty("i18n.action.download.error.fwversion", "LWE project can only be downloaded into BM 6ED1052-xxx08 0BA0 or later"),
                                    NotifyDescriptor.ERROR_MESSAGE);
                            DialogDisplayer.getDefault().notify(fwNd);
                            return;
                        }
                    } catch (Exception ie) {
                        // Any exception ends the action. The generic connection message appears
                        // only when the SSL helper did not already handle the exception.
                        if (!TransferUtil.checkAndShowSSLException(ie)) {
                           String errorMsg = LWEI18N.getInstance().getProperty("i18n.connect.error.timeout", "Connect to remote device failed, please check network configuration of remote device and your PC");
                            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(errorMsg, NotifyDescriptor.ERROR_MESSAGE));
                        }
                        return;
                    }
                    
                    LogoRPCClient rpcClient = null;
                    try {
                        // Opens the RPC client used to query and control the device state.
                        rpcClient = LogoRPCClient.buildRPCClient(downloaderClient.getRemoteIP(), downloaderClient.getLocalIP(), -1);
                        // If the device is running, the user must agree to stop it. Declining
                        // closes the connection and ends the action without downloading.
                        if (TransferUtil.isBMRun(rpcClient)) {
                            NotifyDescriptor stopNd = new NotifyDescriptor.Confirmation(LWEI18N.getInstance().getProperty("i18n.action.download.confirm.stop", "BM is running, do you want to stop it."),
                                    LWEI18N.getInstance().getProperty("i18n.action.confirm"),
                                    NotifyDescriptor.OK_CANCEL_OPTION);
                            Object confirmNd = DialogDisplayer.getDefault().notify(stopNd);
                            if (confirmNd != NotifyDescriptor.OK_OPTION) {
                                RPCHTTPConnection.closeConnection();
                                return;
                            }
                            rpcClient.stopLogo();
                        }
                    } catch (Exception exp) {
                        // A failure while querying or stopping the device reports the error,
                        // closes the connection and aborts before the download.
                        String errorMsg = LWEI18N.getInstance().getProperty("i18n.error.stopbm", "Stop BM failed!");
                        TransferUtil.showConnectErrorMsg(exp, errorMsg);
                        RPCHTTPConnection.closeConnection();
                        return;
                    }
                    //build HTTPS project
                    HttpsProjectService.buildHttpsProject(udwProject, false);
                    downloaderClient.runDownloadThread();

                    
                    try {
                        // A fresh client is built after the download to check the device state
                        // again.
                        rpcClient = LogoRPCClient.buildRPCClient(downloaderClient.getRemoteIP(), downloaderClient.getLocalIP(), -1);
                        // Declining to start a stopped device is not an error; the flow simply
                        // goes on to close the connection.
                        if (TransferUtil.isBMStop(rpcClient)) {
                            NotifyDescriptor stopNd = new NotifyDescriptor.Confirmation(LWEI18N.getInstance().getProperty("i18n.action.download.confirm.start", "BM is stopped, do you want to  start it."),
                                    LWEI18N.getInstance().getProperty("i18n.action.confirm"),
                                    NotifyDescriptor.OK_CANCEL_OPTION);
                            Object confirmNd = DialogDisplayer.getDefault().notify(stopNd);
                            if (confirmNd == NotifyDescriptor.OK_OPTION) {
                                rpcClient.startLogo();
                            }
                        }
                    } catch (Exception exp) {
                        // Errors here are reported but do not return early, so the connection
                        // below is still closed.
                        String errorMsg = LWEI18N.getInstance().getProperty("i18n.error.startbm", "Start BM failed!");
                        TransferUtil.showConnectErrorMsg(exp, errorMsg);
                    }
                    // Closes the shared connection on the normal path of this branch.
                    RPCHTTPConnection.closeConnection();
                }

            }
        }

    }

    /**
     * Gives the platform a copy of the action bound to the given context.
     */
    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        return new DownloadAction(actionContext);
    }

    @Override
    protected String getDisplayName() {
        return LWEI18N.getInstance().getProperty("i18n.action.download.displayname", "Download");
    }

    @Override
    protected Icon getIcon() {
        return LWEImageUtils.getCompanyScaleIcon("Download", "png", "Unknown.png");
    }

    /**
     * Saves each Savable in a SwingWorker that is handed to a progress handler. The bar is split
     * into as many steps as there are objects to save. The handler's start is called only after
     * the worker is attached.
     */
    private void saveProjectFiles(final UDWProject udwProject, final List<Savable> saveObjs) {
        final TransferProgressHandler progressHandler = new TransferProgressHandler(udwProject, udwProject.getProjectDirectory().getName() + " " + LWEI18N.getInstance().getProperty("i18n.action.download.save.title", "Saving"));
        // Sized by the number of savables, so each increment(1) below counts one saved object.
        progressHandler.setSubset(100, saveObjs.size());
        SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {

                    for (Savable saveObj : saveObjs) {
                        // Cancellation is checked before each save. Returning here also skips the
                        // save-status event.
                        if (progressHandler.isCancel()) {
                            return null;
                        }
                        saveObj.save();
                        progressHandler.increment(1);
                    }
                    //fill the progress bar
                    progressHandler.getInternalHandler().setValue(100);

                } catch (IOException ex) {
                    // An IOException stops the loop, leaving later objects unsaved, but the
                    // save-status event below still fires.
                    Exceptions.printStackTrace(ex);
                }
                // Tells listeners the save status changed once the loop ends without a
                // cancellation.
                LWEEventDispatcher.getInstance().fireSaveStatusEvent(LWESaveStatusEventType.UPDATE);
                return null;
            }

            @Override
            protected void done() {
                // Runs however the background work ended, so the progress bar always finishes.
                progressHandler.finish();
            }
        };

        progressHandler.setSwingWorker(sw);
        progressHandler.start();
    }

    /**
     * Recursively sums file lengths in bytes under the given path. It returns -1 when the path is
     * not an existing directory.
     */
    public static long getProjectSize(String file) {
        long count = -1L;
        File f = new File(file);
        if (f.exists() && f.isDirectory()) {
            File[] files = f.listFiles();
            // The count starts at zero only once the path is known to be a directory, so an empty
            // directory yields 0 rather than -1.
            count = 0L;
            for (File child : files) {
                if (child.isFile()) {
                    count += child.length();
                } else {
                    // Anything that is not a plain file is measured by recursing into it, and its
                    // total is added to this directory's count.
                    count += getProjectSize(child.toString());
                }
            }
        } else {
            System.out.println("get project length error");
        }
        return count;
    }
}
