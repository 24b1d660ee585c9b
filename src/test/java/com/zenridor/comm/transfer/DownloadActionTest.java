/*
 * Drives DownloadAction end to end against a Device that serves a temporary card folder on this
 * machine, with TestDialogDisplayer filling in each dialog as a user would. Each test builds a
 * project folder holding project.udw, a page with an https link and a binary image, finds it
 * through ProjectManager and runs the action on it. The assertions then read what landed under
 * webroot on the card and which messages were shown. The last test checks the IP, http/https and
 * size helpers the download relies on.
 */
package com.zenridor.comm.transfer;

import com.zenridor.comm.transfer.lfsclient.extension.LogoRPCClient;
import com.zenridor.common.LWEProperties;
import com.zenridor.core.project.UDWProject;
import com.zenridor.core.project.security.HttpsProjectService;
import com.zenridor.core.ui.IPAddressJTextField;

import device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.spi.actions.AbstractSavable;
import org.openide.filesystems.FileUtil;
import org.openide.util.lookup.Lookups;

import static org.junit.Assert.*;

public class DownloadActionTest {

    /**
     * Holds non-ASCII and zero bytes, so comparing the arrays shows that the image arrives byte
     * for byte and not as text.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    private Path card;
    private File projectDir;

    @BeforeClass
    public static void userDirectory() throws IOException {
        // Points the NetBeans user directory at a fresh folder before any test runs, so that
        // LWEProperties writes its lwe.properties there and not into the real user directory.
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
    }

    @Before
    public void setUp() throws IOException {
        card = tmp.newFolder("card").toPath();
        // Firmware 1.82.2 with the TCP port open. The card folder is new for each test because the
        // TemporaryFolder rule makes a new root each time.
        device = Device.start(card, "1.82.2", true);
        projectDir = tmp.newFolder("project");
        Files.writeString(projectDir.toPath().resolve("project.udw"), "<project/>");
        Files.writeString(projectDir.toPath().resolve("index.html"), "<a href=\"https://example.com/\">x</a>");
        Files.createDirectories(projectDir.toPath().resolve("img"));
        Files.write(projectDir.toPath().resolve("img/a.png"), IMAGE);
        TestDialogDisplayer.answerWith("127.0.0.1", "");
    }

    @After
    public void tearDown() throws Exception {
        // Frees ports 10005 and 8080 so that the next test can start its own Device.
        device.stop();
    }

    private void download() throws IOException {
        // Going through ProjectManager lets UDWProjectFactory recognize the folder by its
        // project.udw. The file is normalized first because FileUtil.toFileObject rejects paths
        // that are not normalized.
        UDWProject project = (UDWProject) ProjectManager.getDefault().findProject(FileUtil.toFileObject(FileUtil.normalizeFile(projectDir)));
        new DownloadAction().createContextAwareInstance(Lookups.singleton(project)).actionPerformed(null);
    }

    @Test
    public void downloadSendsTheProjectToTheCard() throws Exception {
        // A file left from an earlier download; the assertion on old.lwe below shows that the
        // download clears webroot first.
        Files.createDirectories(card.resolve("webroot"));
        Files.writeString(card.resolve("webroot/old.lwe"), "earlier download");
        download();
        Path webroot = card.resolve("webroot");
        assertEquals("<project/>", Files.readString(webroot.resolve("project.udw")));
        // On the card the page is renamed from .html to .lwe, and its https link is turned back
        // into http.
        assertEquals("<a href=\"http://example.com/\">x</a>", Files.readString(webroot.resolve("index.lwe")));
        assertArrayEquals(IMAGE, Files.readAllBytes(webroot.resolve("img/a.png")));
        assertFalse(Files.exists(webroot.resolve("old.lwe")));
        // The Device starts in the running state, so the download asks to stop it and afterwards
        // asks to start it again; the double space is part of the expected text.
        assertTrue(TestDialogDisplayer.messages().contains("BM is running, do you want to stop it."));
        assertTrue(TestDialogDisplayer.messages().contains("BM is stopped, do you want to  start it."));
        assertTrue(TransferUtil.isBMRun(LogoRPCClient.buildRPCClient("127.0.0.1", "127.0.0.1", -1)));
        // The IP typed into the dialog is kept in lwe.properties for the next run.
        assertEquals("127.0.0.1", LWEProperties.getInstance().getProperty("transfer_target_ip"));
    }

    @Test
    public void invalidIpSendsNothing() throws Exception {
        // 300 is above 255, so the address is rejected, and webroot is never created on the card.
        TestDialogDisplayer.answerWith("300.1.1.1", "");
        download();
        assertTrue(TestDialogDisplayer.messages().contains("Remote Device IP address is invalid"));
        assertFalse(Files.exists(card.resolve("webroot")));
    }

    @Test
    public void oldFirmwareSendsNothing() throws Exception {
        // Firmware 1.81.0 is older than the 1.82.2 used by the other tests, and it is refused
        // before anything is written.
        device.stop();
        device = Device.start(card, "1.81.0", true);
        download();
        assertTrue(TestDialogDisplayer.messages().contains("LWE project can only be downloaded into BM 6ED1052-xxx08 0BA0 or later"));
        assertFalse(Files.exists(card.resolve("webroot")));
    }

    @Test
    public void unsavedDocumentsAreSavedFirst() throws Exception {
        // Constructing the document registers it as unsaved, so the download first asks to save
        // it, which is its first message, then saves it and goes on.
        Document document = new Document();
        download();
        assertTrue(document.saved);
        assertEquals("Do you want to save current project and continue?", TestDialogDisplayer.messages().get(0));
        assertTrue(Files.exists(card.resolve("webroot/index.lwe")));
    }

    @Test
    public void rulesTheDownloadRestsOn() throws IOException {
        assertTrue(IPAddressJTextField.isIPAddressLegal("192.168.0.255"));
        // A null, empty, too short, out-of-range or non-numeric address must each fail.
        for (String address : new String[]{"", "1.2.3", "1.2.3.256", "a.b.c.d", null}) {
            assertFalse(address, IPAddressJTextField.isIPAddressLegal(address));
        }

        UDWProject project = new UDWProject(FileUtil.toFileObject(FileUtil.normalizeFile(projectDir)));
        Path page = projectDir.toPath().resolve("index.html");
        // Turning https into http and back again leaves the page as it began, so the size check
        // below sees the original 36-byte page.
        HttpsProjectService.buildHttpsProject(project, false);
        assertEquals("<a href=\"http://example.com/\">x</a>", Files.readString(page));
        HttpsProjectService.buildHttpsProject(project, true);
        assertEquals("<a href=\"https://example.com/\">x</a>", Files.readString(page));

        // The expected size is the sum of the three files, 10 + 36 + 7 = 53; a folder that does
        // not exist gives -1.
        long size = "<project/>".length() + Files.size(page) + IMAGE.length;
        assertEquals(size, DownloadAction.getProjectSize(projectDir.getPath()));
        assertEquals(-1, DownloadAction.getProjectSize(new File(projectDir, "missing").getPath()));
    }

    /**
     * A savable that only records that it was saved. AbstractSavable requires equals and hashCode,
     * and the identity versions keep each instance distinct.
     */
    private static class Document extends AbstractSavable {

        boolean saved;

        Document() {
            // register() lists the document among the unsaved Savables in the global Lookup, and
            // saving removes it again.
            register();
        }

        @Override
        protected String findDisplayName() {
            return "index.html";
        }

        @Override
        protected void handleSave() {
            saved = true;
        }

        @Override
        public boolean equals(Object other) {
            return other == this;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }
}
