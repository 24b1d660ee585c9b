package com.zenridor.core.filetype;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * References between the files of the open project, by file path; kept while it is open.
 */
public class UDWReference {

    private static final Map<String, Set<String>> referenceMap = new HashMap<>();

    public static synchronized void cleanRefMaps() {
        referenceMap.clear();
    }
}
