/*
 * Writes a message at the given level to the java.util.logging logger of that name.
 */
package com.zenridor.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LWELogUtils {

    public static void log(String loggerName, Level level, String message) {
        Logger.getLogger(loggerName).log(level, message);
    }
}
