package com.zenridor.common;

import java.util.ResourceBundle;

import org.openide.util.NbBundle;

/**
 * The program's texts by key, from the i18n bundle beside this class.
 */
public class LWEI18N {

    private static final LWEI18N INSTANCE = new LWEI18N();
    private final ResourceBundle texts = NbBundle.getBundle("com.zenridor.common.i18n");

    public static LWEI18N getInstance() {
        return INSTANCE;
    }

    // the key itself when the bundle lacks it
    public String getProperty(String key) {
        return getProperty(key, key);
    }

    public String getProperty(String key, String defaultValue) {
        return texts.containsKey(key) ? texts.getString(key) : defaultValue;
    }
}
