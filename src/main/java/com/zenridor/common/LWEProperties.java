/*
 * Holds one shared set of string settings backed by lwe.properties in the NetBeans user directory,
 * or in user.home when Places gives none. The file is loaded once, when getInstance first builds
 * the object, and is rewritten whole on each setProperty. A failed read or write is only printed,
 * which leaves empty settings or an unsaved change.
 */
package com.zenridor.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.openide.modules.Places;
import org.openide.util.Exceptions;

/**
 * Settings kept between runs in lwe.properties in the user directory.
 */
public class LWEProperties {

    private static LWEProperties instance;
    private final File file;
    private final Properties properties = new Properties();

    private LWEProperties() {
        File userDirectory = Places.getUserDirectory();
        file = new File(userDirectory != null ? userDirectory : new File(System.getProperty("user.home")), "lwe.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    public static synchronized LWEProperties getInstance() {
        if (instance == null) {
            instance = new LWEProperties();
        }
        return instance;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Synchronized so that concurrent callers do not interleave their writes to the file; each
     * call stores every key, not only the changed one.
     */
    public synchronized void setProperty(String key, String value) {
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }
}
