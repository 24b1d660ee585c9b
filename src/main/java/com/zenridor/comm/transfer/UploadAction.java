/*
 * Menu action that uploads to a remote device: it runs the upload wizard, checks the IP, closes
 * open projects, makes sure the PC has an address on the device's network, checks the firmware
 * version, stops a running device with the user's consent, runs the upload, then offers to start
 * the device again. Each step returns early on failure or cancel, usually after a dialog; RPC
 * clients are rebuilt before and after the upload, and the shared HTTP connection is closed only
 * when every step is reached.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.comm.transfer.lfsclient.extension.RPCHTTPConnection;
import com.zenridor.common.LWEI18N;
import com.zenridor.common.LWEImageUtils;
import com.zenridor.common.LWEProperties;
import com.zenridor.core.filetype.UDWReference;
import com.zenridor.core.project.LWEProjectEventDispatcher;
import com.zenridor.core.project.LWEProjectEventType;
import com.zenridor.core.ui.IPAddressJTextField;
import com.zenridor.core.ui.UDWExitDialog;

import java.awt.event.ActionEvent;

import org.netbeans.api.project.Project;
import org.netbeans.modules.project.ui.OpenProjectList;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.actions.SystemAction;

/**
 * Keeps no fields; every actionPerformed builds its own UploaderClient and progress handler.
 */
public final class UploadAction extends SystemAction {

    @Override
    public void actionPerformed(ActionEvent e) {
        System.out.println(">>>>UploadAction>>>");
        TransferProgressHandler progressHandler = new TransferProgressHandler(LWEI18N.getInstance().getProperty("i18n.UploadAction.Title", "Uploading "));
        // The client is seeded with the transfer_target_ip value stored in LWEProperties.
        UploaderClient uploaderClient = new UploaderClient(
                LWEProperties.getInstance().getProperty("transfer_target_ip"), progressHandler);

        Object result = uploaderClient.ShowUploadWizardDescriptor();
        // Anything but FINISH_OPTION, including null, ends the action silently.
        if (null == result || (result != null && WizardDescriptor.FINISH_OPTION != result)) {
            return;
        }
        // 所有设置完毕 开始上传
        String remoteIP = uploaderClient.getRemoteIP();

        // Checked before any project is closed, so an invalid address leaves the open projects
        // untouched.
        if (!IPAddressJTextField.isIPAddressLegal(remoteIP)) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(
                    LWEI18N.getInstance().getProperty("i18n.action.upload.error.invalidIp", "Remote Device IP address is invalid"), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(nd);
            return;
        }

        // 上传前关闭已打开的项目
        closeProject();

        // 准备参数
        uploaderClient.prepareUploadParameters();

        // When no local adapter is on the remote's network, alertIP is asked for one and its
        // address replaces the local IP used for every later RPC call; null ends the action
        // without a dialog here.
        if (!TransferUtil.checkInSameNet(uploaderClient.getNAI(), uploaderClient.getRemoteIP(), uploaderClient.getNetMask())) {
            String alertedIP = TransferUtil.alertIP(uploaderClient.getNAI(), uploaderClient.getRemoteIP(), uploaderClient.getNetMask());
            if (alertedIP == null) {
                return;
            }
            uploaderClient.setLocalIP(alertedIP);
        }

        try {
            // False covers both no connection and old firmware; checkAndShowSSLException shows any
            // stored message, including the timeout one, so the firmware text appears only when
            // nothing was stored.
            if (!TransferUtil.isDownloadable(uploaderClient.getRemoteIP(), uploaderClient.getLocalIP())) {
                // 可能是 SSL exception 导致连接失败
                if (TransferUtil.checkAndShowSSLException(null)) {
                    return;
                }
                // 其它情况，弹出普通信息提示框
                NotifyDescriptor fwNd = new NotifyDescriptor.Message(
                        LWEI18N.getInstance().getProperty("i18n.action.upload.error.fwversion", "LWE project can only be upload from BM 6ED1052-xxx08 0BA0 or later version."), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(fwNd);
                return;
            }
        } catch (Exception ex) {
            // 可能是SSL异常或网络连接失败，需要区分一下显示不同的异常消息
            if (!TransferUtil.checkAndShowSSLException(ex)) {
                String errorMsg = LWEI18N.getInstance().getProperty("i18n.connect.error.timeout", "Connect to remote device failed, please check network configuration of remote device and your PC");
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(errorMsg, NotifyDescriptor.ERROR_MESSAGE));
            }
            return;
        }

        LogoRPCClient rpcClient = null;
        try {
            // isBMRun catches its own errors, so exceptions reaching this catch come from
            // buildRPCClient or stopLogo.
            rpcClient = LogoRPCClient.buildRPCClient(uploaderClient.getRemoteIP(), uploaderClient.getLocalIP(), -1);
            if (TransferUtil.isBMRun(rpcClient)) {
                NotifyDescriptor stopNd = new NotifyDescriptor.Confirmation(
                        LWEI18N.getInstance().getProperty("i18n.action.download.confirm.stop", "BM is running, do you want to stop it."), LWEI18N.getInstance().getProperty("i18n.action.confirm"), NotifyDescriptor.OK_CANCEL_OPTION);
                Object confirmNd = DialogDisplayer.getDefault().notify(stopNd);
                // Declining leaves the device running and ends the action before any upload.
                if (confirmNd != NotifyDescriptor.OK_OPTION) {
                    RPCHTTPConnection.closeConnection();
                    return;
                }
                rpcClient.stopLogo();
            }
        } catch (Exception exp) {
            // 显示stop失败信息
            String errorMsg = LWEI18N.getInstance().getProperty("i18n.error.stopbm", "Stop BM failed!");
            TransferUtil.showConnectErrorMsg(exp, errorMsg);
            RPCHTTPConnection.closeConnection();
            return;
        }

        // 通过LFS上传
        uploaderClient.runUploadThread();

        try {
            // A fresh client is built after the upload; isBMStop lets exceptions through, so a
            // failed state read also shows the start-failed message.
            rpcClient = LogoRPCClient.buildRPCClient(uploaderClient.getRemoteIP(), uploaderClient.getLocalIP(), -1);
            if (TransferUtil.isBMStop(rpcClient)) {
                NotifyDescriptor stopNd = new NotifyDescriptor.Confirmation(
                        LWEI18N.getInstance().getProperty("i18n.action.download.confirm.start", "BM is stopped, do you want to  start it."), LWEI18N.getInstance().getProperty("i18n.action.confirm"), NotifyDescriptor.OK_CANCEL_OPTION);
                Object confirmNd = DialogDisplayer.getDefault().notify(stopNd);
                // Declining still falls through to closing the connection below.
                if (confirmNd == NotifyDescriptor.OK_OPTION) {
                    rpcClient.startLogo();
                }
            }
        } catch (Exception exp) {
            String errorMsg = LWEI18N.getInstance().getProperty("i18n.error.startbm", "Start BM failed!");
            TransferUtil.showConnectErrorMsg(exp, errorMsg);
            return;
        }

        // Reached only after the upload and the start check; the returns at the stop step close
        // it themselves, the other early returns skip this close.
        RPCHTTPConnection.closeConnection();
    }

    /**
     * Projects are closed, reference maps cleared and a CLOSE event fired only when
     * UDWExitDialog.showDialog() returns true; otherwise projects stay open and actionPerformed
     * still goes on with the upload.
     */
    private void closeProject() {
        if (UDWExitDialog.showDialog()) {
            Project[] projects = OpenProjectList.getDefault().getOpenProjects();
            OpenProjectList.getDefault().close(projects, true);
            //close all reference data
            UDWReference.cleanRefMaps();

            LWEProjectEventDispatcher.getInstance().firProjectEvent(LWEProjectEventType.CLOSE);
        }
    }

    protected String iconResource() {
        return LWEImageUtils.getIconResouce("Upload", "png");
    }

    @Override
    public String getName() {
        return LWEI18N.getInstance().getProperty("i18n.dialog.upload.title", "Upload");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }
}
