/*
 * Lets the user pick a local folder in a one-panel wizard and then copies the device's project
 * folder from its SD card into it. The panel adds a folder row under the adapter, address and mask
 * rows of TransferPanel. After the wizard, prepareUploadParameters() sets the connection details.
 * runUploadThread() then walks the device folder recursively and reads each file under the
 * progress handler. At the end it opens the folder as a project when the folder holds the project
 * file.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.comm.transfer.ui.TransferPanel;
import com.zenridor.common.LWEI18N;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Upload wizard panel; it brings the project on the device's SD card into a local folder.
 */
public class UploaderClient extends TransferPanel {

    private final JTextField folderField = new JTextField(20);

    public UploaderClient(String ip, TransferProgressHandler progressHandler) {
        super(ip, progressHandler);
        JButton browseButton = new JButton("...");
        browseButton.addActionListener(e -> {
            // The chooser opens at the folder already typed and accepts folders only; the choice
            // replaces the field's text.
            JFileChooser chooser = new JFileChooser(folderField.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folderField.setText(chooser.getSelectedFile().getPath());
            }
        });
        JPanel folderPanel = new JPanel(new BorderLayout());
        folderPanel.add(folderField);
        folderPanel.add(browseButton, BorderLayout.EAST);
        addRow(LWEI18N.getInstance().getProperty("i18n.dialog.upload.folder", "Local folder:"), folderPanel);
    }

    // shows the one-panel wizard and gives the option chosen
    public Object ShowUploadWizardDescriptor() {
        // The panel always reports itself valid and never changes, so its settings hooks and
        // change-listener methods are left empty.
        WizardDescriptor.Panel<WizardDescriptor> panel = new WizardDescriptor.Panel<WizardDescriptor>() {
            @Override
            public UploaderClient getComponent() {
                return UploaderClient.this;
            }

            @Override
            public HelpCtx getHelp() {
                return HelpCtx.DEFAULT_HELP;
            }

            @Override
            public void readSettings(WizardDescriptor settings) {
            }

            @Override
            public void storeSettings(WizardDescriptor settings) {
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public void addChangeListener(ChangeListener listener) {
            }

            @Override
            public void removeChangeListener(ChangeListener listener) {
            }
        };
        WizardDescriptor wizard = new WizardDescriptor(new WizardDescriptor.Panel[]{panel});
        // The format "{0}" makes the dialog title the title text alone.
        wizard.setTitleFormat(new MessageFormat("{0}"));
        wizard.setTitle(LWEI18N.getInstance().getProperty("i18n.dialog.upload.title", "Upload"));
        // notify() blocks until the wizard closes and returns the option the user chose, such as
        // finish or cancel.
        return DialogDisplayer.getDefault().notify(wizard);
    }

    public void prepareUploadParameters() {
        prepareParameters();
    }

    /**
     * Reads each file of the device's project folder into the local folder, pages back with the
     * html extension; Cancel stops between files. A folder holding a project is then opened.
     */
    public void runUploadThread() {
        // The folder is read on the calling thread before the transfer starts, so the target stays
        // fixed for the whole upload.
        final File folder = FileUtil.normalizeFile(new File(folderField.getText().trim()));
        runTransfer(rpcClient -> {
            List<String> files = new ArrayList<>();
            listFiles(rpcClient, TransferUtil.LFS_LWE_DIR, files);
            // The file list is built first so the bar gets one step per file; with no files the
            // bar stays at zero.
            progressHandler.setSubset(100, files.size());
            for (String path : files) {
                if (progressHandler.isCancel()) {
                    return;
                }
                // Each listed path is taken to start with the device folder; that prefix is cut
                // off to give the path relative to the local folder.
                String name = path.substring(TransferUtil.LFS_LWE_DIR.length());
                // A name ending in a dot and the device's page extension keeps the dot, loses that
                // extension and takes the local html extension.
                if (name.endsWith("." + TransferUtil.LFS_HTML_EXTENSION)) {
                    name = name.substring(0, name.length() - TransferUtil.LFS_HTML_EXTENSION.length()) + TransferUtil.HTML_EXTENSION;
                }
                File target = new File(folder, name);
                // Creates the sub-folders that a nested path needs; Files.write then creates or
                // overwrites the file.
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), rpcClient.readFile(path));
                progressHandler.increment(1);
            }
        });
        // Runs after runTransfer returns, also after a cancel or a failed transfer, whenever the
        // project file is in the folder.
        if (new File(folder, TransferUtil.PROJECT_FILE_NAME).isFile()) {
            // Refreshes the IDE's view of the folder so findProject sees the files just written to
            // disk.
            FileUtil.refreshFor(folder);
            try {
                Project project = ProjectManager.getDefault().findProject(FileUtil.toFileObject(folder));
                if (project != null) {
                    // false opens this project without its subprojects.
                    OpenProjects.getDefault().open(new Project[]{project}, false);
                }
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    // adds the file paths of the device folder and its sub-folders
    private static void listFiles(LogoRPCClient rpcClient, String folder, List<String> files) throws Exception {
        // Parses the XML listing of one folder and keeps only element children, so whitespace text
        // between them is skipped. An element named as the directory tag is walked recursively
        // through its path attribute, and any other element is a file. Files are therefore added
        // depth-first, in listing order.
        Element dir = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(rpcClient.listFiles(folder)))).getDocumentElement();
        for (Node child = dir.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                String path = ((Element) child).getAttribute(TransferUtil.LFS_XML_PATH);
                if (TransferUtil.LFS_XML_DIR.equals(child.getNodeName())) {
                    listFiles(rpcClient, path, files);
                } else {
                    files.add(path);
                }
            }
        }
    }
}
