package com.adventnet.servicedesk.server.utils;

/**
 * Checks the server's ports; SDPStarter only creates it.
 */
public class PortCheckerUtil {
}
