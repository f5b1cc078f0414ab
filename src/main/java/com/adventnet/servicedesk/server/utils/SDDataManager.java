/*
 * Hands out one eagerly created shared instance; getRootDir appends a separator to server.home, so
 * an unset property gives "null" followed by the separator.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Gives the server's data locations.
 */
public class SDDataManager {

    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    // The server home, ending in a separator so that a folder name can be appended to it.
    public String getRootDir() {
        return System.getProperty("server.home") + File.separator;
    }
}
