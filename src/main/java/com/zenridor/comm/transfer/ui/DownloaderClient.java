/*
 * Copies the open project's folder to the device. runDownloadThread() lists every regular file
 * under the project directory, clears the device's project folder and then writes the files one by
 * one through the RPC client under the progress handler. prepareDownloadParameters() sets the
 * local address that the transfer's connection uses.
 */
package com.zenridor.comm.transfer.ui;

import com.zenridor.comm.transfer.TransferProgressHandler;
import com.zenridor.comm.transfer.TransferUtil;
import com.zenridor.common.LWEI18N;
import com.zenridor.core.project.UDWProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openide.DialogDescriptor;
import org.openide.filesystems.FileUtil;

/**
 * Download dialog panel; it sends the project folder to the device's SD card.
 */
public class DownloaderClient extends TransferPanel {

    private final UDWProject udwProject;

    public DownloaderClient(String ip, UDWProject udwProject, TransferProgressHandler progressHandler) {
        super(ip, progressHandler);
        this.udwProject = udwProject;
    }

    public DialogDescriptor getDownloadDialog() {
        return TransferUtil.getTransferDesciptior(this, LWEI18N.getInstance().getProperty("i18n.dialog.download.title", "Download"));
    }

    public void prepareDownloadParameters() {
        prepareParameters();
    }

    /**
     * Deletes the device's project folder, then writes each file of the project under it, pages
     * stored with the device's extension; Cancel stops between files.
     */
    public void runDownloadThread() {
        final Path folder = FileUtil.toFile(udwProject.getProjectDirectory()).toPath();
        runTransfer(rpcClient -> {
            List<Path> files;
            try (Stream<Path> paths = Files.walk(folder)) {
                // Files.walk also yields folders and the root itself, which the filter drops;
                // sorting gives a stable order of writes.
                files = paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            progressHandler.setSubset(100, files.size());
            // The delete comes after the local listing, so a failure while listing leaves the
            // device as it was. After the delete, a cancel or failure leaves only the files
            // written so far.
            rpcClient.delete(TransferUtil.LFS_LWE_DIR);
            for (Path file : files) {
                if (progressHandler.isCancel()) {
                    return;
                }
                // The relative path has the local separator swapped for the device's, so
                // sub-folders keep their structure on the device. A name ending in a dot and the
                // html extension keeps the dot and takes the device's page extension.
                String name = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), TransferUtil.LFS_XML_FILE_SEPARATOR);
                if (name.endsWith("." + TransferUtil.HTML_EXTENSION)) {
                    name = name.substring(0, name.length() - TransferUtil.HTML_EXTENSION.length()) + TransferUtil.LFS_HTML_EXTENSION;
                }
                rpcClient.writeFile(TransferUtil.LFS_LWE_DIR + name, Files.readAllBytes(file));
                progressHandler.increment(1);
            }
        });
    }
}
