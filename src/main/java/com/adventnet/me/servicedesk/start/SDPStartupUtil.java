/*
 * Runs each configured dependent server as a child process and ends them all together.
 * startDependentServers reads the file under the server.home property, splits each command on
 * whitespace, starts it with the home as working folder and the parent's console streams, and
 * records it by name in the static map. shutdownDependentServers destroys and awaits each recorded
 * process in start order, then empties the map. Both methods lock the map, so a stop on another
 * thread sees every process started before it.
 */
package com.adventnet.me.servicedesk.start;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the dependent servers listed in conf/dependent_servers.conf, as name=command line, in the
 * server home, and stops them again.
 */
public class SDPStartupUtil {

    private static Logger logger = Logger.getLogger("SDPStartupUtil");
    // Shared by all instances, as the shutdown hook stops the servers through a new instance.
    private static final Map<String, Process> startedServers = new LinkedHashMap<String, Process>();

    public void startDependentServers() {
        String serverHome = System.getProperty("server.home");
        File confFile = new File(serverHome + File.separator + "conf" + File.separator + "dependent_servers.conf");
        Properties servers = new Properties();
        // A missing file leaves the properties empty, so nothing starts; a read failure is logged
        // and the loop still runs over whatever entries were loaded.
        if (confFile.exists()) {
            try (FileInputStream fileIS = new FileInputStream(confFile)) {
                servers.load(fileIS);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while reading dependent_servers.conf", e);
            }
        }
        // stringPropertyNames has no set order, so servers start in no fixed order; the
        // LinkedHashMap keeps the order in which they did start.
        for (String name : servers.stringPropertyNames()) {
            try {
                // Quotes are not parsed, so no argument can hold a space: "sh dependent.sh"
                // becomes the command sh with the argument dependent.sh.
                Process process = new ProcessBuilder(servers.getProperty(name).trim().split("\\s+"))
                        .directory(new File(serverHome)).inheritIO().start();
                synchronized (startedServers) {
                    startedServers.put(name, process);
                }
                logger.log(Level.INFO, "Dependent server {0} started", name);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Dependent server " + name + " could not be started", e);
            }
        }
    }

    public void shutdownDependentServers() {
        synchronized (startedServers) {
            for (Map.Entry<String, Process> server : startedServers.entrySet()) {
                server.getValue().destroy();
                try {
                    // waitFor blocks until the process has ended, so a server that ignores destroy
                    // holds up this loop.
                    server.getValue().waitFor();
                } catch (InterruptedException e) {
                    // An interrupt only ends the wait for this one server; the loop goes on to the
                    // next.
                    logger.log(Level.INFO, "Interrupted while stopping dependent server {0}", server.getKey());
                }
                logger.log(Level.INFO, "Dependent server {0} stopped", server.getKey());
            }
            // Clearing after the loop makes a second call do nothing.
            startedServers.clear();
        }
    }
}
