package com.zenridor.core.project.security;

import com.zenridor.comm.transfer.TransferUtil;
import com.zenridor.core.project.UDWProject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.openide.filesystems.FileUtil;
import org.openide.util.Exceptions;

/**
 * Switches the absolute links of a project's pages between http and https.
 */
public class HttpsProjectService {

    /**
     * In each .html page, http:// links become https:// when https is true, and https:// links
     * become http:// when it is false. Pages are read as ISO-8859-1, so every other byte stays.
     */
    public static void buildHttpsProject(UDWProject project, boolean https) {
        String from = https ? "http://" : "https://";
        String to = https ? "https://" : "http://";
        Path folder = FileUtil.toFile(project.getProjectDirectory()).toPath();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path page : (Iterable<Path>) files.filter(p -> p.toString().endsWith("." + TransferUtil.HTML_EXTENSION))::iterator) {
                String text = Files.readString(page, StandardCharsets.ISO_8859_1);
                if (text.contains(from)) {
                    Files.writeString(page, text.replace(from, to), StandardCharsets.ISO_8859_1);
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
