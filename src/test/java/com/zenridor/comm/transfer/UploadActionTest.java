package com.zenridor.comm.transfer;

import device.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

public class UploadActionTest {

    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Device device;
    private File local;

    @BeforeClass
    public static void userDirectory() throws IOException {
        // Keeps lwe.properties out of the real user directory by giving NetBeans a fresh user
        // folder.
        System.setProperty("netbeans.user", Files.createTempDirectory("userdir").toString());
    }

    @Before
    public void setUp() throws IOException {
        Path card = tmp.newFolder("card").toPath();
        Files.createDirectories(card.resolve("webroot/img"));
        Files.writeString(card.resolve("webroot/project.udw"), "<project/>");
        Files.writeString(card.resolve("webroot/index.lwe"), "<p>page</p>");
        Files.write(card.resolve("webroot/img/a.png"), IMAGE);
        device = Device.start(card, "1.82.2", true);
        local = tmp.newFolder("local");
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
    }

    @Test
    public void uploadBringsTheProjectBack() throws Exception {
        TestDialogDisplayer.answerWith("127.0.0.1", "", local.getPath());
        // SystemAction.get gives the shared instance of the action; it is run with a null event.
        SystemAction.get(UploadAction.class).actionPerformed(null);
        assertEquals("<project/>", Files.readString(local.toPath().resolve("project.udw")));
        assertEquals("<p>page</p>", Files.readString(local.toPath().resolve("index.html")));
        assertArrayEquals(IMAGE, Files.readAllBytes(local.toPath().resolve("img/a.png")));
        assertTrue(TestDialogDisplayer.messages().contains("BM is stopped, do you want to  start it."));
        // Opening projects happens asynchronously, so the test waits up to 10 seconds on the
        // Future of the open projects.
        Project[] open = OpenProjects.getDefault().openProjects().get(10, TimeUnit.SECONDS);
        assertEquals(FileUtil.toFileObject(FileUtil.normalizeFile(local)), open[0].getProjectDirectory());
    }

    @Test
    public void invalidIpClosesNothing() {
        TestDialogDisplayer.answerWith("", "", local.getPath());
        SystemAction.get(UploadAction.class).actionPerformed(null);
        assertEquals("Remote Device IP address is invalid", TestDialogDisplayer.messages().get(1));
        // Only two dialogs appear, with the IP error second, so the action stops right after it
        // and copies nothing.
        assertEquals(2, TestDialogDisplayer.shown.size());
        assertFalse(new File(local, "index.html").exists());
    }
}
