package com.zenridor.common;

import javax.swing.Icon;

import org.openide.util.ImageUtilities;

/**
 * Icons of the program, kept in com/zenridor/common/icons.
 */
public class LWEImageUtils {

    private static final String ICON_FOLDER = "com/zenridor/common/icons/";

    public static String getIconResouce(String name, String extension) {
        return ICON_FOLDER + name + "." + extension;
    }

    // the fallback file of the icon folder when the icon is missing
    public static Icon getCompanyScaleIcon(String name, String extension, String fallback) {
        Icon icon = ImageUtilities.loadImageIcon(getIconResouce(name, extension), false);
        return icon != null ? icon : ImageUtilities.loadImageIcon(ICON_FOLDER + fallback, false);
    }
}
